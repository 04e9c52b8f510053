package com.brivanex.oms.model;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.OrderViewNotFoundException;
import com.brivanex.oms.model.custommenuaction.CustomMenuActionModel;
import com.brivanex.oms.model.datadictionary.DataDictionary;
import com.brivanex.oms.model.datadictionary.FixedHeader;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplate;
import com.brivanex.oms.model.datadictionary.OrderTemplates;
import com.brivanex.oms.model.notification.UserNotify;
import com.brivanex.oms.model.notification.WorkgroupNotify;
import com.brivanex.oms.model.order.Fallout;
import com.brivanex.oms.model.order.OrderSource;
import com.brivanex.oms.model.order.OrderType;
import com.brivanex.oms.model.order.OrderViewTemplate;
import com.brivanex.oms.model.order.Process;
import com.brivanex.oms.model.order.Status;
import com.brivanex.oms.model.order.TaskOption;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.order.statePolicy.OrderStatePolicy;
import com.brivanex.oms.model.order.statePolicy.OrderStateTransaction;
import com.brivanex.oms.model.systemoverview.Responsibility;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.model.userinfo.UserInfoMgr;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.model.workgroup.UserName;
import com.brivanex.oms.model.workgroup.WorkgroupMgr;
import com.brivanex.oms.util.HintProvider;
import com.oracle.xmlns.communications.ordermanagement.model.EntityReferenceType;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationSequenceType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderComponentSpec;
import com.oracle.xmlns.communications.ordermanagement.model.OrderComponentSpecRef;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpec;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpecRef;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.metadata.CompositeCartridgeDef;
import oracle.communications.ordermanagement.metadata.IDEntityMetaDataAccessor;
import oracle.communications.ordermanagement.metadata.provider.ConfigurationProvider;
import oracle.communications.ordermanagement.model.notification.DataChangeNotificationDef;
import oracle.communications.ordermanagement.model.notification.NotificationDefinition;
import oracle.communications.ordermanagement.model.order.IDEntity;
import oracle.communications.ordermanagement.model.order.State;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.model.order.ViewTemplate;
import oracle.communications.ordermanagement.model.order.impl.OrchestrationProcessDefImpl;
import oracle.communications.ordermanagement.model.partitioning.PartitioningRealm;
import oracle.communications.ordermanagement.orchestration.execution.ControlDataMnemonic;
import oracle.communications.ordermanagement.orchestration.execution.provider.model.TaskProvider;
import oracle.communications.ordermanagement.orderjeopardy.model.OrderJeopardyDefinitionModelFactory;
import oracle.communications.ordermanagement.rule.def.XMLRuleDef;
import oracle.communications.ordermanagement.userinfo.UserInfo;
import oracle.communications.ordermanagement.workgroup.Workgroup;

import org.apache.commons.vfs2.impl.DefaultFileSystemManager;
import org.jaxen.Function;

/**
 * Read-only view of the loaded order management model: order types, sources, processes, tasks,
 * states, views, notifications and cartridges. A new instance is built on each MetaDataManager
 * refresh, so callers holding a reference keep the model as it was when they fetched it.
 */
public interface MetaData extends ConfigurationProvider {

    // // Common Constants

    /** Invalid id value representing a data tree node with no associated order layer */
    public static final Long INVALID_ORDER_NODE_ID = -1L;

    /** State mnemonic for 'not applicable' in the database */
    public static final String ST_MNEMONIC_DB_NA = "n/a";

    /** State mnemonic for 'not applicable' in XML orchestration models */
    public static final String ST_MNEMONIC_XML_NA = "N_A";

    // XPATH extension support
    public void registerXPathFunction (String namespace,
        String name, Function xpathFunction);

    /**
     * Resolves the task that a notification definition with this id refers to.
     */
    public Task getTaskForNotification (long id);

    public long getMinimumSuspendStateID ();

    /**
     * Returns a calendar set to the database time zone, so timestamps are compared on the database
     * clock rather than the server clock.
     */
    public Calendar newDBCalendar ();

    /**
     * Offset between the server clock and the database clock, used to line up times taken on each
     * side.
     */
    public long getSrvDBTimeDiff ();

    public TimeZone getDBTimeZone ();

    public Set<FixedHeader> getFixedHeaders ();

    public UserInfoMgr getUserInfoManager ();

    public WorkgroupMgr getWorkgroupManager ();

    /**
     * Rebuilds only the user and workgroup managers and leaves the rest of the model in place;
     * MetaDataManager.refreshItems calls it for a "Workgroup" signal.
     */
    public void reloadWorkgroupNUserManager ();

    public DataDictionary getDataDictionary ();

    public MasterOrderTemplate getMasterOrderTemplate ();

    public OrderTemplates getOrderTemplates ();

    public Set<OrderType> getOrderTypes ();

    /**
     * Overloads that take cartridges limit the result to entities defined by those cartridges; the
     * overloads without arguments cover every loaded cartridge.
     */
    public Set<OrderType> getOrderTypes (Collection<CartridgeDef> cartridges);

    public Set<OrderSource> getOrderSources ();

    public Set<OrderSource> getOrderSources (Collection<CartridgeDef> cartridges);

    public Set<OrderSource> getOrderSources (long orderTypeId);

    public Set<OrderSource> getOrderSources (String orderTypeMnemonic);

    public Set<UserName> getUsernames ();

    /**
     * Also lists users known only through LDAP, not just those stored in the database.
     */
    public Set<UserName> getUsernamesIncludingLDAPUsers ();

    public Map<Long, Process> getProcesses ();

    public Set<Process> getProcesses (List<CartridgeDef> cartridges);

    public Set<Process> getProcesses (String cartridgeDefMnemonic);

    public Set<Process> getProcesses (long orderTypeId);

    /**
     * A process is identified by its mnemonic and its version together, so the same mnemonic can
     * resolve to several processes.
     */
    public Process getprocess (String mnemonic, long version);

    public OrchestrationProcessDefImpl getOrchestrationProcess (long id);

    public Set<Status> getStatuses ();

    public Set<Status> getStatuses (Collection<CartridgeDef> cartridges);

    public Set<State> getStates ();

    public Set<State> getStates (Collection<CartridgeDef> cartridges);

    public Set<TaskOption> getTaskOptions ();

    public Set<TaskOption> getTaskOptions (List<CartridgeDef> cartridges);

    public Set<TaskOption> getTaskOptions (long orderTypeId);

    public Set<Status> getStatuses (Task t);

    public Set<Status> getStatuses (long id);

    public Set<Status> getStatuses (String entityName);

    public Status getStatus (long id);

    public Status getStatus (String entityName, long id);

    /**
     * Matches on a name or part of a name, so more than one entity can fit; the overloads that
     * take an entity name and an id give an exact lookup.
     */
    @Deprecated
    public Status getStatus (String nameOrNameFragment);

    public Set<State> getStates (Task t);

    public Set<State> getStates (long id);

    public Set<State> getStates (String entityName);

    public State getState (long id);

    public State getState (String entityName, long orderTypeId);

    /**
     * Finds a state by mnemonic whether it is user-defined or system-defined.
     */
    public State getUserOrSystemState (String mnemonic, long id);

    @Deprecated
    public State getState (String nameOrNameFragment);

    public OrderTypeNSource getOrderTypeNSource (long id);

    public Set<OrderTypeNSource> getOrderTypeNSources ();

    public Map<Long, ViewTemplate> getViewTemplates ();

    public OrderTypeNSource getOrderTypeNSource (long orderSourceId,
        long orderTypeId);

    public Collection<OrderStatePolicy> getOrderStatePolicies ();

    public Collection<OrderState> getOrderStates (long orderTypeId);

    /**
     * Transactions are looked up per order type and source state type; a check with
     * existsOrderStateTransaction avoids asking for a combination that has no policy.
     */
    public Collection<OrderStateTransaction> getOrderStateTransactions(long orderTypeId, OrderState.Type stateType);

    public OrderStatePolicy getOrderStatePolicy(long orderTypeId);

    public boolean existsOrderStatePolicy(long orderTypeId);

    public boolean existsOrderState(long orderTypeId, OrderState.Type stateType);

    public OrderState getOrderState(long orderTypeId, OrderState.Type stateType);

    public boolean existsOrderStateTransaction(long orderTypeId, OrderState.Type stateType, OrderStateTransaction.Type transactionType);

    public OrderStateTransaction getOrderStateTransaction(long orderTypeId, OrderState.Type stateType, OrderStateTransaction.Type transactionType);

    /**
     * Looks up a state by type alone, without an order type, so it returns the generic definition
     * rather than one tied to a policy.
     */
    public OrderState getOrderState(OrderState.Type fromStateType);

    public Collection<OrderState> getOrderStates();

    public OrderTypeNSource getOrderTypeNSource (OrderType orderType,
        OrderSource orderSource);

    public Set<OrderTypeNSource> getOrderTypeNSources (long id);

    public OrderType getOrderType (long id);

    @Deprecated
    public OrderType getOrderType (String nameOrNameFragment);

    public OrderType getOrderType (String entityName, long id);

    public Set<OrderType> getOrderTypes (long id);

    public Set<OrderType> getOrderTypes (String name);

    public OrderSource getOrderSource (long id);

    @Deprecated
    public OrderSource getOrderSource (String nameOrNameFragment);

    public OrderSource getOrderSource (String mnemonic, long id);

    @Deprecated
    public Task getTask (long id, String orderType);

    public Task getTask (long id);

    @Deprecated
    public Task getTask (String nameOrNameFragment);

    public Task getTask (String mnemonic, long orderTypeId);

    public Task getTask (String mnemonic, String orderTypeMnemonic);

    public Set<Task> getTasks (long id);

    public Set<Task> getTasks (String mnemonic);

    /**
     * The target execution mode decides which users and workgroups are eligible, so a single task
     * can give different results in different modes.
     */
    public Set<UserName> getAssignableUsers (Task task, TaskExecutionMode.Type targetMode);

    public Set<Workgroup> getAssignableWorkGroups (Task task, TaskExecutionMode.Type targetMode);

    public Set<Workgroup> getAssociatedWorkGroups (Task task, TaskExecutionMode.Type targetMode, String userLogin);

    public Set<UserName> getAssignableUsersWithSchedule (Task task, TaskExecutionMode.Type targetMode);

    public ViewTemplate getView (String mnemonic, String orderTypeMnemonic);

    public ViewTemplate getViewTemplate (long viewTemplateId);

    public ViewTemplate getOrderView (long orderTypeNSourceId,
        OrderTypeNSource orderTypeNSource);

    public ViewTemplate getOrderView (long orderTypeId,
        OrderSource orderSource,
        OrderType orderType);

    public ViewTemplate getOrderView (long id,
        String mnemonic,
        long sourceId);

    /**
     * Throws OrderViewNotFoundException when no workgroup of the user has a view for this order
     * type and source.
     */
    public long getWorkgroupView (String userLogin,
        OrderTypeNSource orderTypeNSource) throws OrderViewNotFoundException;

    public Map<Workgroup, Collection<ViewTemplate>> getWorkgroupViewMap (String userLogin, OrderTypeNSource orderTypeNSource);

    public ViewTemplate getWorkgroupViewTemplate (String mnemonic,
        long orderTypeId,
        long orderSourceId,
        long orderTypeNSourceId) throws OrderViewNotFoundException;

    /**
     * Same lookup, but takes the user info the caller already holds instead of resolving it again
     * from the login.
     */
    public long getWorkgroupView (UserInfo userInfo,
        String userLogin,
        OrderTypeNSource orderTypeNSource) throws OMSException;

    public OrderViewTemplate getOrderViewTemplate(ViewTemplate viewTemplate, OrderType orderType, OrderSource orderSource);

    public OrderViewTemplate getOrderViewTemplate(long orderTypeNSourceId, long viewTemplateId, long orderViewTemplateId);

    public Set<NotificationDefinition>  getNotifications (long internalId);

    public NotificationDefinition getNotification (String identity,
        long internalId);

    public NotificationDefinition getNotificationDefinition (long internalId);

    public Set<DataChangeNotificationDef> getDataChangeNotifications();

    public DataChangeNotificationDef getDataChangeNotification(long orderTypeNSourceId);

    public Set<WorkgroupNotify> getNotificationWorkgroups (long userId);

    public Set<WorkgroupNotify> getNotificationWorkgroups (long orderTypeId,
        long orderSourceId);

    public Set<UserNotify> getNotificationUsers (long userId);

    public Set<UserNotify> getNotificationUsers (long orderTypeId,
        long orderSourceId);

    public FixedHeader findFixedHeader (String identity);

    public Set<CartridgeDef> getCartridges ();

    /**
     * Cartridges that do not define entity models.
     */
    public Set<CartridgeDef> getNonEntityCartridges ();

    public CartridgeDef getCartridge (long id);

    public RelationshipDef getRelationshipDefbyName (String name);

    public RelationshipDef getRelationshipDefbyID (long id);

    public Set<CartridgeDef> getCartridge (String mnemonic);

    public CartridgeDef getCartridge (String mnemonic,
        String entityVersion);

    /**
     * Picks the version marked as default among the cartridges that share this mnemonic.
     */
    public CartridgeDef getCartridgeWithDefaultVersion (String mnemonic);
    
    public HintProvider getHintProvider();

    /**
     * Rules that apply to a view node within the given scope path, process and state.
     */
    public Collection<XMLRuleDef> findRulesDefsForViewNode(long orderTypeId, long orderSourceId, String outerScopeDataPath, long processId, long stateId, long nodeId);

    public Process getProcess (long orchProcessId);

    public Responsibility getResponsibility (long id);

    public Set<Responsibility> getResponsibilities ();

    public Set<Responsibility> getResponsibilities (long orderTypeID);

    public Set<Responsibility> getResponsibilities (List<CartridgeDef> cartridges);

    public Date getCreationDate ();

    public Date getLastWorkgroupNUserReloadDate ();

    public CustomMenuActionModel getCustomMenuActionModel ();

    public NotificationDefinition getAutomatorNotificationForTask (Long orderTypeId, String taskMnemonic, TaskExecutionMode.Type targetMode);

    public Fallout getFallout (String falloutMnemonic,
        long falloutDomainId);

    public Fallout getFallout (long id);

    public CartridgeDef getDefaultCartridge (String orderTypeMnemonic);

    public OrderItemSpec getOrderItemSpec (OrderItemSpecRef orderItemSpecRef);

    public OrderComponentSpec getOrderComponentSpec (OrderComponentSpecRef orderComponentSpecRef);

    public OrchestrationSequenceType getOrchestrationSequence (EntityReferenceType orchestrationSequenceRef);

    /**
     * Virtual file system that serves model resources; its scheme and root URI come from
     * getModelScheme and getModelFileSystemRootUri.
     */
    public DefaultFileSystemManager getFileSystemManager ();

    /**
     * Class loader for model classes. MetaDataManager sets it as the context class loader while
     * refresh listeners run.
     */
    public ClassLoader getModelClassLoader ();

    public ClassLoader getModelClassLoader(CartridgeDef cartridge);

    public ClassLoader getModelClassLoader(String orderTypeMnemonic, String orderTypeDomainUid);

    /**
     * Frees what the model holds. MetaDataManager calls it on shutdown but not on the old instance
     * when it refreshes.
     */
    public void close();

    public String getModelScheme();

    public String getModelFileSystemRootUri ();

    /**
     * Maps each mnemonic to the ids that carry it, because different versions or cartridges can
     * reuse one mnemonic.
     */
    public Map<String, Set<String>> getOrderTypeIdsByMnemonic ();

    public Map<String, Set<String>> getOrderSourceIdsByMnemonic ();

    public Map<String, Set<String>> getProcessIdsByMnemonic ();

    public String getHealthPolicyResults();

    /**
     * Ids of the view nodes that hold external fulfillment state for this order type and source.
     */
    public Collection<Long> getExternalFulfillmentStateNodeIds(OrderTypeNSource orderTypeNSource);

    public Collection<CartridgeDef> getReferencedCartridges(CompositeCartridgeDef compositeCartridge);

    /**
     * A composite cartridge groups other cartridges; use getReferencedCartridges to list its
     * members.
     */
    public boolean isCompositeCartridge(long cartridgeId);

    public boolean isCompositeCartridge(String mnemonic, String orderTypeDomainUid);

    /** Returns all available resource folder paths in this system */
    public Collection<String> getResourceFolderUris();

    /** Searches this system for all resource folders available for the given cartridge (or its children if it is a composite) */
    public Collection<String> getResourceFolderUris(CartridgeDef cartridge);

    /** Searches this system for all resource folders available for the given context */
    public Collection<String> getResourceFolderUris(String mnemonic, String domainUid);

    /** Returns all available XML catalog resource URIs in this system */
    public Collection<String> getXmlCatalogResourceUris();

    /** Searches this system for all XML catalog resources URIs available for the given cartridge (or its children if it is a composite) */
    public Collection<String> getXmlCatalogResourceUris(CartridgeDef cartridge);

    /** Searches this system for all XML catalog resource URIs available for the given context */
    public Collection<String> getXmlCatalogResourceUris(String mnemonic, String domainUid);

    /** Returns configured role patterns having global query access */
    public Collection<String> getRolePatternsWithGlobalQueryAccess();

    /** Returns configured role patterns having union-of-filters access across roles */
    public Collection<String> getRolePatternsWithUnionOfFiltersAcrossRoles();

    /** Returns configured role patterns having summary tab access */
    public Collection<String> getRolePatternsWithSummaryTabAccess();

    /** Returns configured role patterns requiring explicit worklist refresh */
    public Collection<String> getRolePatternsRequiringWorklistExplicitRefresh();

    /** Returns configured role patterns allowing concurrent query requests */
    public Collection<String> getRolePatternsAllowingConcurrentQueryRequests();

    /** Returns configured role patterns having data tab access */
    public Collection<String> getRolePatternsWithDataTabAccess();

    /** Returns configured role patterns having orchestration plan tab access */
    public Collection<String> getRolePatternsWithOrchestrationPlanTabAccess();

    /** Returns configured role patterns having dependencies tab access */
    public Collection<String> getRolePatternsWithDependenciesTabAccess();

    /** Returns configured role patterns having amendments tab access */
    public Collection<String> getRolePatternsWithAmendmentsTabAccess();

    /** Returns configured role patterns having activity tab access */
    public Collection<String> getRolePatternsWithActivityTabAccess();

    /** Returns configured role patterns having data tree access */
    public Collection<String> getRolePatternsWithDataTreeAccess();

    /**
     * Task provider for tasks that run outside the orchestration execution model.
     */
    public TaskProvider getLegacyTaskProvider();

    /**
     * Return the full mnemonic path string for the node id
     *
     * @return The node path mnemonic
     */
    public String getMnemonicPath (long nodeId);

    /**
     * Return the id corresponding to the view node represented by the given mnemonic path within
     * the orchestration model belonging to the given order type / source association.
     *
     * @param orderTypeNSourceId The id of the order type / source association for the orchestration model
     * @return The node id or -1 if its not found
     */
    public long getMnemonicPathId (String mnemonicPath, long orderTypeNSourceId);

    /**
     * Function view nodes shown in the given order view template.
     */
    public Collection<ViewNode> getFunctionsViewNodes (OrderTypeNSource orderTypeNSource,
        OrderViewTemplate orderViewTemplate);

    /**
     * The cartridge id is part of the key, since the same type and source mnemonics can appear in
     * several cartridges.
     */
    public OrderTypeNSource getOrderTypeNSource (String orderTypeMnemonic, String orderSourceMnemonic, long cartridgeId);

    public OrderJeopardyDefinitionModelFactory getOrderJeopardyDefinitionModelFactory();

    /**
     * Return the id corresponding to the view node (unparameterized) that constitutes the top level item node
     * for the orchestration model belonging to the given order type / source association.
     *
     * @param orderTypeNSource The order type / source association for the orchestration model
     * @return The node id
     */
    public long getOrderItemNodeId (OrderTypeNSource orderTypeNSource,
        ControlDataMnemonic controlDataMnemonic);

    /**
     * Refresh the stacktrace filter based on ot processes loaded into the system
     */
    public void modifyStackTraceFilter();

    /**
     * Get the meta data accessor specific to the entity cartridge with the given domain identifier, intended for accessing
     * model metadata relating to specific entity types and applicability of these
     */
    public <T extends IDEntity> IDEntityMetaDataAccessor<T> getMetaDataAccessorForID(long entityCartridgeDomainId, Class<T> metaDataObjectClass);

    /**
     * Get the unique identifier z_domain_id of the entity cartridge model that defines the given type name
     * 
     * @return The domain ID of the entity model
     */
    public long getEntityDomainId(String typeName);

    /**
     * Get the set of domain identifiers of all entity models currently deployed in the system
     * 
     * @return A set of domain uids
     */
    public Set<Long> getDeployedEntityCartridgeIds();

    /**
     * Get the list of registered partitioning realms
     * 
     * @return A list of partitioning realms
     */
    public List<PartitioningRealm> getPartitioningRealms();

    /**
     * Get the OrderTypeNSource associated with the particular EventDef.Id
     */
    public OrderTypeNSource getOrderTypeNSourceForEventDef(long eventDefId);

}
