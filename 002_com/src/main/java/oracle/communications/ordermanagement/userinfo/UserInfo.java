/*
 * Declares lookups that return cartridge definitions, order type and source pairs, tasks,
 * workgroups, flexible headers, headers, view templates and preference names, along with boolean
 * access checks and two query builders. Because it extends Serializable, every implementation must
 * keep its non-transient state serializable for instances to be serialized.
 */
package oracle.communications.ordermanagement.userinfo;

import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.filter.Query;
import com.brivanex.oms.model.order.OrderSource;
import com.brivanex.oms.model.order.OrderType;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.model.workgroup.Task;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.datadictionary.FlexibleHeader;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.metadata.MnemonicPathDef;
import oracle.communications.ordermanagement.model.datadictionary.Header;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.model.order.ViewTemplate;
import oracle.communications.ordermanagement.orchestration.execution.ControlDataMnemonic;
import oracle.communications.ordermanagement.userinfo.preferences.PreferenceName;
import oracle.communications.ordermanagement.userinfo.preferences.Preferences;
import oracle.communications.ordermanagement.userinfo.preferences.TablePreferences;
import oracle.communications.ordermanagement.workgroup.OSMFunction;
import oracle.communications.ordermanagement.workgroup.Workgroup;

public interface UserInfo extends Serializable {

   /**
    * Passed to the getQueryable methods so they can tell a worklist request from a query request.
    */
   public enum RequestSource {WORKLIST, QUERY};
   public Query createQuery(Collection<CartridgeDef> queryGlobalHeaders);
   /**
    * A cartridge can be looked up either by numeric id or by component name together with version.
    */
   public CartridgeDef getCartridge(long cartridgeId);
   public CartridgeDef getCartridge(String componentName, String componentVersion);
   public Set<OrderTypeNSource> getOrderTypeNSourcesForDomain(long orderTypeNSourceId);
   public Set<CartridgeDef> getCartridges();
   public Set<CartridgeDef> getCartridges(String namespace);
   public PreferenceName getCurrentWorklistPrefName();
   public String getDefaultVersion(String cartridgeName);
   public PreferenceName getDefPrefName(int scope);
   public boolean getDeletedDefault();
   public FlexibleHeader getFlexibleHeader(MnemonicPathDef mnemonicPathDef, long ctrgId);
   public Set<FlexibleHeader> getFlexibleHeaders();
   public Set<FlexibleHeader> getFlexibleHeaders(Collection<CartridgeDef> cartridges);
   public Set<FlexibleHeader> getFlexibleHeaders(MnemonicPath path);
   public Set<FlexibleHeader> getFlexibleHeaders(MnemonicPath hpath, List<CartridgeDef> clist);
   /**
    * Deprecated; the overload below resolves a header from a MnemonicPathDef plus a cartridge id
    * instead of a bare MnemonicPath.
    */
   @Deprecated
   public Header getHeader(MnemonicPath mnemonicPath);
   public Header getHeader(MnemonicPathDef mnemonicPathDef, long ctrgId);
   public String getLastQueryName();
   public String getName();
   public Map<String, OSMFunction> getOMSFunctions();
   public Set<PreferenceName> getOrderPrefNamesbyScope(int scope);
   public Set<OrderTypeNSource> getOrderTypeNSources();
   public Preferences getPreferences();
   public PreferenceName getPrefName(long nameId);
   /**
    * Preference names can be looked up by a long id alone or by component name, version and an int
    * id.
    */
   public PreferenceName getPrefName(String componentName, String componentVersion, int nameId);
   public Set<String> getPrefNames(int scope);
   public Set<PreferenceName> getPrefNamesbyScope(int scope);
   /**
    * Both queryable-cartridge lookups take the request source, so results can depend on whether
    * the caller is a worklist or a query.
    */
   public Collection<CartridgeDef> getQueryableCartridges(RequestSource source);
   public Collection<CartridgeDef> getQueryableCartridgesWithDefaults(RequestSource source);
   public Collection<Long> getQueryableOrderItemNodeIds(RequestSource source, ControlDataMnemonic cdm);
   public Collection<OrderTypeNSource> getQueryableOrders(Collection<CartridgeDef> queryCartridge, RequestSource source);
   public Collection<OrderTypeNSource> getQueryableOrdersForWorkgroup(Workgroup workgroup, RequestSource source);
   public Collection<OrderSource> getQueryableOrderSources(RequestSource source);
   public Collection<OrderType> getQueryableOrderTypes(RequestSource source);
   public Set<Task> getTasksForNonEntityCartridges();
   public Set<Task> getTasks();
   /**
    * One overload finds a view id from order source and order type spec ids, the other from a
    * filter name and a scope.
    */
   public long getUserViewID(long orderSourceSpecId, long orderTypeSpecId);
   public long getUserViewID(String filterName, long scope);
   public Set<String> getUserViewNames(OrderSource orderSourceSpec, OrderType orderTypeSpec);
   public Set<ViewTemplate> getUserViews(OrderSource orderSourceSpec, OrderType orderTypeSpec);
   public Set<ViewTemplate> getUserViews(OrderTypeNSource orderNSpec);
   public Set<Workgroup> getWorkgroups();
   public boolean hasActivityTabAccess();
   public boolean hasAmendmentsTabAccess();
   public boolean hascreateOrderShowNamespace();
   public boolean hasCreateVersionedOrdersAccess();
   public boolean hasDataTabAccess();
   public boolean hasDataTreeAccess();
   public boolean hasDependenciesTabAccess();
   public boolean hasExceptionProcessingAccess();
   public boolean hasFiltersUnionedAcrossRoles();
   public boolean hasGlobalQueryAccess();
   public boolean isWorklistExplicitRefreshRequired();
   public boolean isConcurrentQueryRequestAllowed();
   public boolean hasHideDirtyOrder();
   public boolean hasJobOrdersAccess();
   public boolean hasOrchestrationPlanTabAccess();
   public boolean hasPriorityModAccess();
   public boolean hasQueryAccess();
   public boolean hasReferenceNumberModAccess();
   public boolean hasReportingAccess();
   public boolean hasSummaryTabAccess();
   public boolean hasTaskAssignmentAccess();
   public boolean hasTaskInWorkgroup(String namespace, long typeDefId);
   /**
    * Same check as the overload above, narrowed by a task execution mode type.
    */
   public boolean hasTaskInWorkgroup(String namespace, long typeDefId, TaskExecutionMode.Type etype);
   public boolean hasWorklistAccess();
   public boolean isTaskWorkableForUser(Task cTask);
   /**
    * Unlike createQuery, this builder takes filters, table preferences and a save flag, and
    * declares a plain checked Exception that callers must handle.
    */
   public Query newQuery(List<CartridgeDef> cartridges, List<QueryFilter> queryFilters, TablePreferences tablePreferences, boolean saveQuery) throws Exception;
   public Set<FlexibleHeader> removeDuplicatedFH(Set<FlexibleHeader> fhset);
   /**
    * Accepts any collection of flexible headers, where removeDuplicatedFH above only accepts a
    * set; both return a set.
    */
   public Set<FlexibleHeader> removeDuplicateFlexibleHeaders(Collection<FlexibleHeader> fhs);
   public void setCurrentWorklistPrefName(PreferenceName select);
   public void setDeletedDefault(boolean isdeleted);
   public Set<FlexibleHeader> getFlexibleHeadersForNonEntityCartridges();
}
