/*
 * Represents one user's access rights, derived from the set of workgroups given at construction
 * and from the shared metadata: tasks, security functions, flexible headers, order type and source
 * pairs, order views, and the orders and cartridges the user may query or see on the worklist.
 * Most derived sets are built on first request and cached, either in an AtomicReference read
 * without a lock and filled under a dedicated lock, or in per-key maps. setWorkgroups resets the
 * caches that come from workgroups, so they rebuild on the next call. The queryable-order methods
 * synchronize on the instance and fill the per-request-source caches for orders, cartridges,
 * types, sources and the per-workgroup order map. Preferences are not held here; each call fetches
 * them from the user preference cache through the handler factory.
 */
package com.brivanex.oms.model.userinfo;

import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.model.filter.Query;
import com.brivanex.oms.model.order.OrderSource;
import com.brivanex.oms.model.order.OrderType;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.security.HandlerFactory;
import com.brivanex.oms.security.HandlerFactoryProxy;
import com.brivanex.oms.util.ObjectVisitor;
import com.brivanex.oms.util.VisitMediator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import oracle.communications.ordermanagement.datadictionary.FlexibleHeader;
import oracle.communications.ordermanagement.helper.QueryHelper;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.metadata.MnemonicPathDef;
import oracle.communications.ordermanagement.model.datadictionary.Header;
import oracle.communications.ordermanagement.model.filter.Filter;
import oracle.communications.ordermanagement.model.filter.FilterType;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.model.order.ViewTemplate;
import oracle.communications.ordermanagement.orchestration.execution.ControlDataMnemonic;
import oracle.communications.ordermanagement.userinfo.QueryFilter;
import oracle.communications.ordermanagement.userinfo.preferences.PreferenceName;
import oracle.communications.ordermanagement.userinfo.preferences.Preferences;
import oracle.communications.ordermanagement.userinfo.preferences.TablePreferences;
import oracle.communications.ordermanagement.userinfo.preferences.UserPreferenceName;
import oracle.communications.ordermanagement.userinfo.preferences.UserPreferences;
import oracle.communications.ordermanagement.workgroup.OSMFunction;
import oracle.communications.ordermanagement.workgroup.Workgroup;
import oracle.communications.ordermanagement.workgroup.WorkgroupTask;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.MultiKeyMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class created to implement user information (assigned workgroups, tasks and
 * orders)
 */
public class UserInfoImpl implements oracle.communications.ordermanagement.userinfo.UserInfo {

	/**
	 * Function key tested by hasQueryAccess, and required of a workgroup before its orders count
	 * as queryable for the QUERY request source.
	 */
	private static final String SEARCH_VIEWER_FUNCTION = "search_viewer";

	/**
	 * Function key tested by hasWorklistAccess, and required of a workgroup before its orders
	 * count as queryable for the WORKLIST request source.
	 */
	private static final String WORKLIST_VIEWER_FUNCTION = "worklist_viewer";

	private static final long serialVersionUID = -4459183636419284550L;

	/**
	 * The logger is registered under the UserInfo interface class rather than under this
	 * implementation class.
	 */
	private static transient Log LOG = LogFactory.getLog(oracle.communications.ordermanagement.userinfo.UserInfo.class);

	/**
	 * Mnemonic whose default-version cartridge hasJobOrdersAccess looks up; when the metadata has
	 * no such cartridge, the user has no job access.
	 */
	private static final String JOB_CARTRIDGE_MNEMONIC = "JobControl_Solution";

	/**
	 * Task mnemonic that must be in one of the user's workgroups, within the job cartridge, for
	 * hasJobOrdersAccess to return true.
	 */
	private static final String JOB_CARTRIDGE_CREATION_TASK_MNEMONIC = "JobControlOrderCreationTask";

	/**
	 * User name, returned by getName and passed to the metadata when collecting workgroup views in
	 * getQueryableOrders.
	 */
	private final String name;

	/**
	 * Never null: setWorkgroups stores either an empty set or an unmodifiable view of the caller's
	 * set.
	 */
	private Set<Workgroup> workGroups = Collections.unmodifiableSet(new HashSet<Workgroup>());

	/**
	 * The same workgroups ordered by mnemonic; iteration order here decides which workgroup's view
	 * the getUserViewID methods return.
	 */
	private List<Workgroup> sortedWorkGroups = Collections.unmodifiableList(new ArrayList<Workgroup>());

	/**
	 * Union of the workgroup tasks of all workgroups; null means not built yet, and it is rebuilt
	 * under wgTasksLock.
	 */
	private final transient AtomicReference<Set<WorkgroupTask>> wgTasks = new AtomicReference<Set<WorkgroupTask>>();

	private final transient Lock wgTasksLock = new ReentrantLock();

	/**
	 * Union of the tasks of all workgroups, built by getTasks under tasksLock; null means not
	 * built.
	 */
	private final transient AtomicReference<Set<Task>> tasks = new AtomicReference<Set<Task>>();

	private final transient Lock tasksLock = new ReentrantLock();

	/**
	 * Read by getTasksForNonEntityCartridges, which builds its result from getTasks under
	 * nonEntityTasksLock.
	 */
	private final transient AtomicReference<Set<Task>> nonEntityTasks = new AtomicReference<Set<Task>>();

	private final transient Lock nonEntityTasksLock = new ReentrantLock();

	/**
	 * Merged function map of all workgroups, keyed by function name; null means not built.
	 */
	private final transient AtomicReference<Map<String, OSMFunction>> omsSecurityFunctions = new AtomicReference<Map<String, OSMFunction>>();

	private final transient Lock omsSecurityFunctionsLock = new ReentrantLock();

	/**
	 * Index of flexible headers by (mnemonic path, cartridge id), built from getFlexibleHeaders by
	 * the two-argument getFlexibleHeader.
	 */
	private final transient AtomicReference<MultiKeyMap<MultiKey<?>, FlexibleHeader>> flexibleHeadersByMnemonicRef = new AtomicReference<MultiKeyMap<MultiKey<?>, FlexibleHeader>>();

	/**
	 * Union of the flexible headers of all workgroups; null means not built, and it is filled
	 * under flexibleHeadersLock.
	 */
	private final transient AtomicReference<Set<FlexibleHeader>> flexibleHeaders = new AtomicReference<Set<FlexibleHeader>>();

	private transient Lock flexibleHeadersLock = new ReentrantLock();

	/**
	 * Order type and source pairs keyed by entity domain id, where domain 0 serves
	 * getOrderTypeNSources and getCartridges(). Unlike most caches this field is not transient,
	 * and it is cleared whenever the workgroups change.
	 */
	private final Map<Long, Set<OrderTypeNSource>> orderTypeNSourcesByDomainMap = new ConcurrentHashMap<Long, Set<OrderTypeNSource>>();

	private transient Lock orderTypeNSourcesLock = new ReentrantLock();

	/**
	 * Held weakly so this object does not keep the metadata reachable; getMetaData reloads it from
	 * MetaDataManager once the reference is cleared.
	 */
	private transient WeakReference<MetaData> metaData;

	/**
	 * Along with deletedDefault, this is the only mutable state that readResolve carries over
	 * besides the name and workgroups.
	 */
	private PreferenceName currentWorklistPrefName = null;

	/**
	 * Plain flag read and written through getDeletedDefault and setDeletedDefault.
	 */
	private boolean deletedDefault = false;

	/**
	 * Per-pair cache of the union of workgroup views, filled by getUserViews and cleared when the
	 * workgroups change.
	 */
	private final transient Map<OrderTypeNSource, Set<ViewTemplate>> userWorkgroupViews = new ConcurrentHashMap<OrderTypeNSource, Set<ViewTemplate>>();

	/**
	 * Per-pair cache of the view mnemonics, filled by getUserViewNames from getUserViews.
	 */
	private final transient Map<OrderTypeNSource, Set<String>> userWorkgroupViewNames = new ConcurrentHashMap<OrderTypeNSource, Set<String>>();

	/**
	 * The map is created in the constructor and never replaced; entries are added per request
	 * source inside synchronized(this).
	 */
	private final transient AtomicReference<Map<oracle.communications.ordermanagement.userinfo.UserInfo.RequestSource, Set<OrderTypeNSource>>> queryableOrders = new AtomicReference<Map<oracle.communications.ordermanagement.userinfo.UserInfo.RequestSource, Set<OrderTypeNSource>>>();

	/**
	 * Created in the constructor; getQueryableCartridges adds one unmodifiable set per request
	 * source the first time that source is asked for.
	 */
	private final transient AtomicReference<Map<oracle.communications.ordermanagement.userinfo.UserInfo.RequestSource, Set<CartridgeDef>>> queryableCartridges = new AtomicReference<Map<oracle.communications.ordermanagement.userinfo.UserInfo.RequestSource, Set<CartridgeDef>>>();

	/**
	 * A plain HashMap that is only read and written inside synchronized(this) blocks in
	 * getQueryableOrderTypes.
	 */
	private final transient Map<oracle.communications.ordermanagement.userinfo.UserInfo.RequestSource, Set<OrderType>> queryableOrderTypes = new HashMap<oracle.communications.ordermanagement.userinfo.UserInfo.RequestSource, Set<OrderType>>();

	/**
	 * A plain HashMap that is only read and written inside synchronized(this) blocks in
	 * getQueryableOrderSources.
	 */
	private final transient Map<oracle.communications.ordermanagement.userinfo.UserInfo.RequestSource, Collection<OrderSource>> queryableOrderSources = new HashMap<oracle.communications.ordermanagement.userinfo.UserInfo.RequestSource, Collection<OrderSource>>();

	/**
	 * Per request source, each workgroup mapped to the orders it contributes. getQueryableOrders
	 * writes it and getQueryableOrdersForWorkgroup reads it.
	 */
	private final transient Map<oracle.communications.ordermanagement.userinfo.UserInfo.RequestSource, Map<Workgroup, Collection<OrderTypeNSource>>> queryableWorkgroupOrderMap = Collections.synchronizedMap(new HashMap<oracle.communications.ordermanagement.userinfo.UserInfo.RequestSource, Map<Workgroup, Collection<OrderTypeNSource>>>());

	private final transient AtomicReference<Set<Long>> queryableOrderItemProcessingStateNodeIds = new AtomicReference<Set<Long>>();

	/**
	 * Like the three Boolean fields below, null means not computed yet; the value is computed on
	 * first call and then kept for the life of the object.
	 */
	private transient Boolean globalQueryAccess = null;

	private transient Boolean unionOfFiltersAcrossRoles = null;

	private transient Boolean hasJobPermissions = null;

	private transient Boolean worklistExplicitRefreshRequired = null;
	
	private transient Boolean concurrentQueryRequestAllowed = null;
		
	/**
	 * Starts with no workgroups and with metadata loaded lazily through getMetaData.
	 */
	protected UserInfoImpl(String name) {
		this(name, null, null);
	}

	/**
	 * The two query maps are set before setWorkgroups runs, and setWorkgroups then clears the
	 * workgroup-derived caches. A null metaData yields a reference whose get() is null, so the
	 * first getMetaData call loads it from MetaDataManager.
	 */
	public UserInfoImpl(String name, Set<Workgroup> workgroups, MetaData metaData) {
			this.name = name;
		this.metaData = new WeakReference<MetaData>(metaData);
		this.queryableCartridges.set(new HashMap<oracle.communications.ordermanagement.userinfo.UserInfo.RequestSource, Set<CartridgeDef>>());
		this.queryableOrders.set(new HashMap<oracle.communications.ordermanagement.userinfo.UserInfo.RequestSource, Set<OrderTypeNSource>>());
		setWorkgroups(workgroups);
	}

	/**
	 * Rebuilds the transient locks and caches from the serialized state.
	 */
	private Object readResolve() {
		// During deserialization the field initializers do not run, so the transient locks, atomic
		// references and maps would be null. Building a fresh instance through the constructor
		// recreates them, and passing null metadata makes it load again lazily.
		UserInfoImpl copy = new UserInfoImpl(name, workGroups, null);
		copy.currentWorklistPrefName = currentWorklistPrefName;
		copy.deletedDefault = deletedDefault;
		return copy;
	}

	/**
	 * Retrieve a boolean indicating valid view ID for user given an order ID
	 * @expects OrderID and ViewID
	 * @return true/false
	 */
	public boolean isValidViewID(long OrderID, long ViewID) {
		// Resolves the order's type and source, then the view template by id, and checks that
		// template against the union of views granted by the user's workgroups. Any exception,
		// such as an unknown order or view id, is logged and gives false.
		boolean validView = false;
		try {
			
			OrderTypeNSource typeAndSource = OrderViewAndData.getOrderTypeNSource(OrderID);			
			ViewTemplate viewTemplate = getMetaData().getViewTemplate(ViewID);
			// Goes through the two-argument overload, which normalises the key through the
			// metadata and fills userWorkgroupViews on a miss.
			Set<ViewTemplate> t = getUserViews(typeAndSource.getOrderSource(), typeAndSource.getOrderType());
			if(t.contains(viewTemplate)) {
				validView = true;
			}
		} catch (Exception e) {
			LOG.error("Could not validate Valid View ID for Order " + OrderID);
		}
		return validView;
	}
	
	/**
	 * Sets the WorkgroupIds .
	 * 
	 */
	protected void setWorkgroups(Set<Workgroup> workgroups) {
		// A null set is treated as "no workgroups", so workGroups and sortedWorkGroups are never
		// null.
		if (workgroups == null) {
			this.workGroups = Collections.unmodifiableSet(new HashSet<Workgroup>());
			this.sortedWorkGroups = Collections.unmodifiableList(new ArrayList<Workgroup>());
		} else {
			this.workGroups = Collections.unmodifiableSet(workgroups);
			// Copies the set and sorts it by mnemonic with String.compareTo, which is
			// case-sensitive: "Admin", "admin" and "billing" sort in that order because 'A' is 65
			// and 'a' is 97.
			List<Workgroup> wgList = new ArrayList<Workgroup>(workgroups);
			Collections.sort(wgList, new Comparator<Workgroup>() {
				public int compare(Workgroup wgA, Workgroup wgB) {
					return wgA.getMnemonic().compareTo(wgB.getMnemonic());
				}
			});
			this.sortedWorkGroups = Collections.unmodifiableList(wgList);
		}
		// Must run after both fields are assigned so that the next getter rebuilds its tasks,
		// functions, headers, views and domain pairs from the new workgroups.
		deleteDependantCaches();
	}

	/**
	 * Only the caches listed here are reset; the per-request-source query caches, the non-entity
	 * task cache and the Boolean flags keep their values.
	 */
	private void deleteDependantCaches() {
		this.tasks.set(null);
		this.wgTasks.set(null);
		this.omsSecurityFunctions.set(null);
		this.flexibleHeaders.set(null);
		this.flexibleHeadersByMnemonicRef.set(null);
		this.userWorkgroupViews.clear();
		this.userWorkgroupViewNames.clear();
		this.orderTypeNSourcesByDomainMap.clear();
	}

	/**
	 * Gets name
	 * 
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * @return a Set of Workgroup instances.
	 * 
	 */
	public Set<Workgroup> getWorkgroups() {
		return workGroups;
	}

	/**
	 * @return a Map of OMSFunction names and OMSFunction instances. <br>
	 *         All OMSFunctions that are assigned to all of the user's workgroups are
	 *         in the Map.
	 * 
	 */
	public Map<String, OSMFunction> getOMSFunctions() {

		// Double-checked read: the common path returns the published map without locking, and the
		// second get inside the lock stops two threads that missed together from both building it.
		Map<String, OSMFunction> ret = omsSecurityFunctions.get();
		if (ret == null) {
			omsSecurityFunctionsLock.lock();
			try {
				ret = omsSecurityFunctions.get();
				if (ret == null) {
					final Map<String, OSMFunction> modifiable = new HashMap<String, OSMFunction>();

					ObjectVisitor<Workgroup> functionGrabber = new ObjectVisitor<Workgroup>() {
						@Override
						public void visitObject(Workgroup wg) {
							// putAll merges by function name, so when two workgroups carry the
							// same name the workgroup visited later supplies the instance; access
							// checks only test whether the key is present.
							modifiable.putAll(wg.getOMSFunctions());
						}
					};

					Set<Workgroup> workgroups = getWorkgroups();
					VisitMediator.visitObjects(workgroups, functionGrabber);
					ret = Collections.unmodifiableMap(modifiable);
					omsSecurityFunctions.set(ret);
				}
			} finally {
				omsSecurityFunctionsLock.unlock();
			}
		}
		return ret;

	}

	/**
	 * @return a Set of Flexible Header instances associated with this user.<br>
	 *         Only headers belonging to the user's workgroups are included.
	 * 
	 */
	public Set<FlexibleHeader> getFlexibleHeaders() {
		// Union of every workgroup's headers; the HashSet drops a header that two workgroups share
		// when the two are equal.
		Set<FlexibleHeader> ret = flexibleHeaders.get();
		if (ret == null) {
			flexibleHeadersLock.lock();
			try {
				ret = flexibleHeaders.get();
				if (ret == null) {
					final Set<FlexibleHeader> modifiable = new HashSet<FlexibleHeader>();
					for (Workgroup wg : getWorkgroups()) {
						modifiable.addAll(wg.getFlexibleHeaders());
					}
					ret = Collections.unmodifiableSet(modifiable);
					flexibleHeaders.set(ret);
				}
			} finally {
				flexibleHeadersLock.unlock();
			}
		}
		return ret;
	}

	/**
	 * @return the first Flexible Header of this user with the given mnemonic
	 *         path, or null if there is none.
	 */
	@Deprecated
	public FlexibleHeader getFlexibleHeader(MnemonicPath mnemonicPath) {
		// Linear scan of a HashSet, so when several cartridges have a header with this path, which
		// one comes back is not tied to any cartridge.
		if (mnemonicPath == null)
			return null;

		for (FlexibleHeader header : getFlexibleHeaders()) {
			if (mnemonicPath.equals(header.getMnemonicPath())) {
				return header;
			}
		}
		return null;
	}

	/**
	 * Given a mnemonicPath and cartridgeID, return the FlexibleHeader. Only
	 * retrieves from FlexibleHeaders that the user can see.
	 * 
	 * @param mnemonicpath
	 * @return
	 */
	public FlexibleHeader getFlexibleHeader(MnemonicPathDef mnemonicPath, long cartridgeID) {
		if (mnemonicPath == null)
			return null;
		// Each key is the pair (mnemonic path, cartridge id), so there is one header per pair, and
		// if two headers share both parts the later put wins. The index is built from the same
		// getFlexibleHeaders set that the other lookups use.
		MultiKeyMap<MultiKey<?>, FlexibleHeader> flexibleHeadersByMnemonic = flexibleHeadersByMnemonicRef.get();
		if (flexibleHeadersByMnemonic == null) {
			// The map is filled under the lock and published only once it is complete.
			synchronized (this) {
				flexibleHeadersByMnemonic = new MultiKeyMap<MultiKey<?>, FlexibleHeader>();
				for (FlexibleHeader header : getFlexibleHeaders()) {
					MultiKey key = new MultiKey(header.getMnemonicPath(), header.getCartridgeID());
					flexibleHeadersByMnemonic.put(key, header);
				}
				flexibleHeadersByMnemonicRef.set(flexibleHeadersByMnemonic);
			}
		}
		// A hit needs both the path and the cartridge id to equal those of an indexed header; for
		// example, the same path under cartridge 12 does not find a header stored under cartridge
		// 11.
		MultiKey<?> key = new MultiKey(mnemonicPath, cartridgeID);
		return flexibleHeadersByMnemonic.get(key);
	}

	/**
	 * Given a mnemonicPath, return the FlexibleHeader for the items matching the
	 * given mnemonicPath for all versions of the cartridges. Only retrieves from
	 * FlexibleHeaders that the user can see.
	 * 
	 * @param mnemonicPath
	 * @return
	 */
	public Set<FlexibleHeader> getFlexibleHeaders(MnemonicPath mnemonicpath, List<CartridgeDef> cartridges) {
		// One keyed lookup per cartridge; a cartridge with no header for this path puts null into
		// the returned set.
		Set<FlexibleHeader> flexHeaders = new HashSet<FlexibleHeader>();
		for (CartridgeDef cart : cartridges) {
			flexHeaders.add(getFlexibleHeader(mnemonicpath, cart.getID()));
		}
		return Collections.unmodifiableSet(flexHeaders);
	}

	/**
	 * Given a list of cartridges, return the FlexibleHeader for the items matching
	 * them. Only retrieves from FlexibleHeaders that the user can see.
	 * 
	 * @param cartridges
	 * @return
	 */
	public Set<FlexibleHeader> getFlexibleHeaders(Collection<CartridgeDef> cartridges) {
		// Keeps the headers whose cartridge is contained in the argument, so the cost of each
		// contains depends on the collection the caller passes.
		Set<FlexibleHeader> flexHeadersAll = getFlexibleHeaders();
		Set<FlexibleHeader> flexHeaders = new HashSet<FlexibleHeader>();
		for (FlexibleHeader header : flexHeadersAll) {
			CartridgeDef cart = header.getCartridge();
			if (cartridges.contains(cart)) {
				flexHeaders.add(header);
			}
		}
		return Collections.unmodifiableSet(flexHeaders);
	}

	/**
	 * @return a Set of Flexible Header instances associated for mnemonicPath
	 */
	public Set<FlexibleHeader> getFlexibleHeaders(MnemonicPath mnemonicPath) {
		// A null path gives an empty set rather than null.
		HashSet<FlexibleHeader> headers = new HashSet<FlexibleHeader>();
		if (mnemonicPath != null) {
			for (FlexibleHeader header : getFlexibleHeaders()) {
				if (mnemonicPath.equals(header.getMnemonicPath())) {
					headers.add(header);
				}
			}
		}
		return Collections.unmodifiableSet(headers);
	}

	/**
	 * @return a Set of WorkgroupTask instances.
	 * 
	 */
	public Set<WorkgroupTask> getWorkgroupTasks() {
		// Same double-checked pattern as getOMSFunctions, collecting every workgroup's
		// WorkgroupTask entries.
		Set<WorkgroupTask> ret = wgTasks.get();
		if (ret == null) {
			wgTasksLock.lock();
			try {
				ret = wgTasks.get();
				if (ret == null) {

					final Set<WorkgroupTask> modifiable = new HashSet<WorkgroupTask>();
					ObjectVisitor<Workgroup> taskGrabber = new ObjectVisitor<Workgroup>() {
						@Override
						public void visitObject(Workgroup wg) {
							modifiable.addAll(wg.getWorkgroupTasks());
						}
					};

					VisitMediator.visitObjects(this.getWorkgroups(), taskGrabber);
					ret = Collections.unmodifiableSet(modifiable);
					wgTasks.set(ret);
				}
			} finally {
				wgTasksLock.unlock();
			}
		}

		return ret;
	}

	/**
	 * @return a Set of Task instances for non-entity cartridges that may be
	 *         associated with a User.
	 */

	public final Set<Task> getTasksForNonEntityCartridges() {

		// Keeps each task whose cartridge id is not among the deployed entity cartridge ids; with
		// entity ids {5}, tasks from cartridges 5 and 7 yield only the task from cartridge 7.
		Set<Task> neTasks = nonEntityTasks.get();
		if (neTasks == null) {
			nonEntityTasksLock.lock();
			// getTasks takes tasksLock while nonEntityTasksLock is held, so the locks are always
			// taken in that order here.
			Set<Task> allTasks = getTasks();
			try {
				if (neTasks == null) {
					neTasks = new HashSet<Task>();
					for (Task task : allTasks) {
						if (!getMetaData().getDeployedEntityCartridgeIds().contains(task.getCartridgeID())) {
							neTasks.add(task);
						}
					}
				}
			} finally {
				nonEntityTasksLock.unlock();
			}
		}
		return neTasks;
	}

	/**
	 * @return a Set of Task instances that may be associated with a User.
	 * 
	 */
	public Set<Task> getTasks() {
		Set<Task> ret = tasks.get();
		if (ret == null) {
			tasksLock.lock();
			try {
				ret = tasks.get();
				if (ret == null) {
					final Set<Task> modifiable = new HashSet<Task>();
					ObjectVisitor<Workgroup> taskGrabber = new ObjectVisitor<Workgroup>() {
						@Override
						public void visitObject(Workgroup wg) {
							modifiable.addAll(wg.getTasks());
						}
					};
					VisitMediator.visitObjects(getWorkgroups(), taskGrabber);
					ret = Collections.unmodifiableSet(modifiable);
					tasks.set(ret);
				}
			} finally {
				tasksLock.unlock();
			}
		}
		return ret;
	}
	
	/**
	 * Given a task the user is doing, it will retrieve if it is one of the tasks
	 * that is workgroupTask AND if is not a sub-process task that should be
	 * considered as not workable for the user.
	 * 
	 * @return boolean, True if the given task is workable by this User, false
	 *         otherwise.
	 */
	public boolean isTaskWorkableForUser(Task task) {
		// if this user has in his user's work-group this task ?
		// if is not sub-process task, return true;
		boolean ret = false;
		// Sub-process tasks are rejected before workgroup membership is checked.
		if (task.getType() == Task.SUB_PROCESS_TYPE) {
			ret = false; // sub-process task is never workable
		} else {
			// Membership in the union of workgroup tasks from getTasks.
			ret = hasTaskInWorkgroup(task); // check if task is in user's
											// workgroup
		}
		if (LOG.isDebugEnabled()) {
			if (ret == false) {
				LOG.debug("task is not workable by user(not in user worklist|sub-process task )"
						+ task.getDescription());
			} else
				LOG.debug("task is workable by user:" + task.getDescription());
		}
		return ret;

	}

	/**
	 * A pair consisting of OrderType and OrderSource
	 * 
	 * @return a Set of OrderTypeNSource instances that may be associated with a
	 *         User.
	 */
	public Set<OrderTypeNSource> getOrderTypeNSources() {
		// Domain id 0 is the domain used for these domain-less calls.
		return getOrderTypeNSourcesForDomain(0L);
	}

	/**
	 * A pair consisting of OrderType and OrderSource
	 * 
	 * @return a Set of OrderTypeNSource instances that may be associated with a
	 *         User.
	 */
	public Set<OrderTypeNSource> getOrderTypeNSourcesForDomain(long reqDomainId) {
		// ConcurrentHashMap lookup without a lock; on a miss the set is built under
		// orderTypeNSourcesLock and stored for this domain id.
		Set<OrderTypeNSource> ret = orderTypeNSourcesByDomainMap.get(reqDomainId);

		if (ret == null) {
			orderTypeNSourcesLock.lock();
			try {
				final Set<OrderTypeNSource> modifiable = new HashSet<OrderTypeNSource>();
				ObjectVisitor<WorkgroupTask> orderGrabber = new ObjectVisitor<WorkgroupTask>() {
					@Override
					public void visitObject(WorkgroupTask task) {
						// Only workgroup tasks whose task has type code 0 and whose "do"
						// permission is granted contribute pairs.
						if (task.getTask().isType(0) && task.isDoAllowed()) {
							Set<OrderTypeNSource> orderTypes = task.getTask().getViewableOrderTypesNSources();
							// keep only those of the requested domain
							for (OrderTypeNSource ots : orderTypes) {
								// The domain comes from the metadata for the pair's order type
								// mnemonic; a type in domain 3 appears only when reqDomainId is 3
								// and never in getOrderTypeNSources(), which asks for 0.
								if (getMetaData().getEntityDomainId(ots.getOrderType().getMnemonic()) == reqDomainId) {
									modifiable.add(ots);
								}
							}

						}
					}
				};

				VisitMediator.visitObjects(this.getWorkgroupTasks(), orderGrabber);
				ret = Collections.unmodifiableSet(modifiable);
				orderTypeNSourcesByDomainMap.put(reqDomainId, ret);
			} finally {
				orderTypeNSourcesLock.unlock();
			}
		} else {
			ret = orderTypeNSourcesByDomainMap.get(reqDomainId);
		}
		return ret;

	}

	/**
	 * Uses the same type-code-0 and "do" test as the domain method but applies no domain filter.
	 * It returns a fresh copy, or the immutable shared empty set when the test fails.
	 */
	private Collection<OrderTypeNSource> getCreatableOrders(WorkgroupTask task) {
		if (task.getTask().isType(0) && task.isDoAllowed()) {
			Collection<OrderTypeNSource> result = new HashSet<OrderTypeNSource>();
			Set<OrderTypeNSource> orderTypes = task.getTask().getViewableOrderTypesNSources();
			result.addAll(orderTypes);
			return result;
		}
		return Collections.emptySet();
	}

	/**
	 * Returns all OrderTypeNSourcees which the user can access and which have
	 * cartridgeID = cartridgeID param
	 */
	public Set<OrderTypeNSource> getOrderTypeNSources(long cartridgeID) {
		// Filters the domain-0 pairs by the order type's cartridge id.
		HashSet<OrderTypeNSource> orderTypeNSourcesAccessibleForUserOrderCreation = new HashSet<OrderTypeNSource>();
		for (OrderTypeNSource ordTypeNSrc : getOrderTypeNSources()) {
			if (ordTypeNSrc.getOrderType().getCartridgeID() == cartridgeID) {
				orderTypeNSourcesAccessibleForUserOrderCreation.add(ordTypeNSrc);
			}
		}
		return Collections.unmodifiableSet(orderTypeNSourcesAccessibleForUserOrderCreation);
	}

	/**
	 * Gets the set of cartridges for this user. This information is derived from
	 * the Order Types for which the user has permissions.
	 */
	public Set<CartridgeDef> getCartridges() {
		return getCartridges(0L);
	}

	/**
	 * Gets the set of cartridges for this user for a requested order domain. This
	 * information is derived from the Order Types for which the user has
	 * permissions.
	 */
	public Set<CartridgeDef> getCartridges(long reqDomainId) {
		// The cartridge comes from each pair's creation task cartridge id, not from the order
		// type's, and duplicates collapse in the set.
		Iterator<OrderTypeNSource> iterator = getOrderTypeNSourcesForDomain(reqDomainId).iterator();
		HashSet<CartridgeDef> cartridges = new HashSet<CartridgeDef>();
		while (iterator.hasNext()) {
			OrderTypeNSource ordTypeNSrc = iterator.next();
			long cartridgeID = ordTypeNSrc.getCreationTask().getCartridgeID();
			CartridgeDef cartridge = getMetaData().getCartridge(cartridgeID);
			cartridges.add(cartridge);
		}
		return Collections.unmodifiableSet(cartridges);
	}

	@Override
	public CartridgeDef getCartridge(long cartridgeID) {
		return getMetaData().getCartridge(cartridgeID);
	}

	@Override
	public CartridgeDef getCartridge(String namespace, String version) {
		return getMetaData().getCartridge(namespace, version);
	}

	@Override
	public Set<CartridgeDef> getCartridges(String namespace) {
		return getMetaData().getCartridge(namespace);
	}

	/**
	 * Gets the default version number for this cartridge.
	 */
	public String getDefaultVersion(String mnemonic) {
		// Delegates to the metadata's default-version cartridge for the mnemonic.
		return getMetaData().getCartridgeWithDefaultVersion(mnemonic).getVersion();
	}

	/**
	 * Get the OrderTypeView preference instance associated with this user's
	 * workgroups.
	 */
	public Set<ViewTemplate> getUserViews(OrderTypeNSource oTNS) {
		// The argument is tried as a cache key first; on a miss the key is rebuilt through the
		// metadata in the two-argument overload.
		Set<ViewTemplate> result = userWorkgroupViews.get(oTNS);
		if (result != null) {
			return result;
		}
		return getUserViews(oTNS.getOrderSource(), oTNS.getOrderType());
	}

	/**
	 * Get the OrderTypeView preference instance associated with this user's
	 * workgroups.
	 */
	public Set<ViewTemplate> getUserViews(OrderSource orderSource, OrderType orderType) {
		// The key is normalised to the metadata's pair instance, so both overloads share cache
		// entries.
		OrderTypeNSource typeNSource = getMetaData().getOrderTypeNSource(orderType, orderSource);
		Set<ViewTemplate> result = userWorkgroupViews.get(typeNSource);

		if (result == null) {
			result = new HashSet<ViewTemplate>();
			// Collects at most one view per workgroup and takes the union; workgroups without a
			// view for this pair add nothing.
			for (Workgroup workgroup : sortedWorkGroups) {
				final ViewTemplate viewTemplate = getMetaData().getOrderView(workgroup.getID(), orderSource, orderType);
				if (viewTemplate != null) {
					result.add(viewTemplate);
				}
			}
			// The cached set is returned as is, so callers share it with later calls. Concurrent
			// misses each compute the same set, and the last put stays.
			userWorkgroupViews.put(typeNSource, result);
		}
		return result;
	}

	/**
	 * Mnemonics of the same views that getUserViews returns; filling this cache also fills
	 * userWorkgroupViews.
	 */
	public Set<String> getUserViewNames(OrderSource orderSource, OrderType orderType) {
		OrderTypeNSource typeNSource = getMetaData().getOrderTypeNSource(orderType, orderSource);
		Set<String> result = userWorkgroupViewNames.get(typeNSource);

		if (result == null) {
			result = new HashSet<String>();
			for (ViewTemplate viewTemplate : getUserViews(orderSource, orderType)) {
				result.add(viewTemplate.getMnemonic());
			}
			userWorkgroupViewNames.put(typeNSource, result);
		}
		return result;
	}

	/**
	 * Get OrderTypeView with the specified OrderType, OrderSource associated with
	 * this user's workgroups.
	 * 
	 */
	public long getUserViewID(long orderTypeID, long orderSourceID) {
		// The first workgroup in mnemonic order that has a view wins; with workgroups "billing"
		// and "admin" both having one, admin's view id is returned. It returns -1 when none has a
		// view.
		OrderType orderType = getMetaData().getOrderType(orderTypeID);
		OrderSource orderSource = getMetaData().getOrderSource(orderSourceID);

		for (Workgroup wkgp : sortedWorkGroups) {
			final ViewTemplate vT = getMetaData().getOrderView(wkgp.getID(), orderSource, orderType);
			if (vT != null) {
				return vT.getID();
			}
		}
		return -1L;
	}

	/**
	 * Get OrderTypeView with the specified mnemonic, cartridgeID associated with
	 * this user's workgroups.
	 * 
	 */
	public long getUserViewID(String mnemonic, long cartridgeID) {
		// Same first-match rule and -1 result, but the view is looked up by view mnemonic and
		// cartridge id.
		for (Workgroup wkgp : sortedWorkGroups) {
			final ViewTemplate vT = getMetaData().getOrderView(wkgp.getID(), mnemonic, cartridgeID);
			if (vT != null) {
				return vT.getID();
			}
		}
		return -1L;
	}

	/**
	 * Returns only the names, so two preferences on the same table with the same name collapse
	 * into one string.
	 */
	public Set<String> getPrefNames(int tableID) {
		Set<PreferenceName> prefNames = getPreferenceNames();
		if (prefNames != null) {
			Iterator<PreferenceName> iter = prefNames.iterator();
			Set<String> subset = new HashSet<String>();
			while (iter.hasNext()) {
				PreferenceName prefName = iter.next();
				if (prefName.getTableID() == tableID)
					subset.add(prefName.getName());
			}
			return Collections.unmodifiableSet(subset);
		}
		return new HashSet<String>();
	}

	/**
	 * Get the named queries for this user for the specified scope
	 * 
	 * @param tableID
	 *            the table the named queries belong to
	 * 
	 */
	public Set<PreferenceName> getPrefNamesbyScope(int tableID) {
		// Same table filter as getPrefNames, but it keeps the PreferenceName objects.
		Set<PreferenceName> prefNames = getPreferenceNames();
		if (prefNames != null) {
			Iterator<PreferenceName> iter = prefNames.iterator();
			Set<PreferenceName> subset = new HashSet<PreferenceName>();
			while (iter.hasNext()) {
				PreferenceName prefName = iter.next();
				if (prefName.getTableID() == tableID)
					subset.add(prefName);
			}
			return Collections.unmodifiableSet(subset);
		}
		return new HashSet<PreferenceName>();
	}

	/**
	 * Get the named queries for this user for the order scope
	 * 
	 */
	public Set<PreferenceName> getOrderPrefNamesbyScope(int tableID) {
		// Same table-id filter as getPrefNamesbyScope.
		Set<PreferenceName> prefNames = getPreferenceNames();
		if (prefNames != null) {
			Iterator<PreferenceName> iter = prefNames.iterator();
			Set<PreferenceName> subset = new HashSet<PreferenceName>();
			while (iter.hasNext()) {
				PreferenceName prefName = iter.next();
				if (prefName.getTableID() == tableID)
					subset.add(prefName);
			}
			return Collections.unmodifiableSet(subset);
		}
		return new HashSet<PreferenceName>();
	}

	/**
	 * Gets a preference name for this user
	 * 
	 */
	public PreferenceName getPrefName(String name, String userName, int tableID) {
		// Table id and name must match exactly, while the owner's user name is compared ignoring
		// case, so "ADMIN" matches "admin".
		Set<PreferenceName> prefNames = getPreferenceNames();
		if (prefNames != null) {
			Iterator<PreferenceName> iter = prefNames.iterator();
			while (iter.hasNext()) {
				PreferenceName prefName = iter.next();
				if (prefName.getTableID() == tableID && prefName.getUserName().equalsIgnoreCase(userName)
						&& prefName.getName().equals(name))
					return prefName;
			}
		}
		return null;
	}

	/**
	 * Linear scan by id over freshly wrapped preference names; null when none matches.
	 */
	public PreferenceName getPrefName(long prefNameID) {
		Set<PreferenceName> prefNames = getPreferenceNames();
		if (prefNames != null) {
			Iterator<PreferenceName> iter = prefNames.iterator();
			while (iter.hasNext()) {
				PreferenceName prefName = iter.next();
				if (prefName.getID() == prefNameID)
					return prefName;
			}
		}
		return null;
	}

	/**
	 * Returns the first preference name found for the given table.
	 * 
	 */
	public PreferenceName getNextPrefName(int tableID) {
		// Iteration is over a HashSet, so when several names share the table, which one is "first"
		// follows no sort.
		Set<PreferenceName> prefNames = getPreferenceNames();
		if (prefNames != null) {
			Iterator<PreferenceName> iter = prefNames.iterator();
			while (iter.hasNext()) {
				PreferenceName prefName = iter.next();
				if (prefName.getTableID() == tableID)
					return prefName;// Return first pref name found.
			}
		}
		return null;
	}

	/**
	 * Retrieves the last query name used by a user
	 * 
	 * @return String lastQueryName
	 */
	public String getLastQueryName() {
		// Not cached here; each call asks the user preference cache.
		HandlerFactory handlerFactory = HandlerFactoryProxy.getHandlerFactory();
		return handlerFactory.getUserPerferenceCache().getLastQueryName(this);
	}

	/**
	 * Returns a default-flagged preference for the table, or null when there is none.
	 */
	public PreferenceName getDefPrefName(int tableID) {
		Set<PreferenceName> prefNames = getPreferenceNames();
		if (prefNames != null) {
			Iterator<PreferenceName> iter = prefNames.iterator();
			while (iter.hasNext()) {
				PreferenceName prefName = iter.next();
				if (prefName.getTableID() == tableID && prefName.isDefault())
					return prefName;
			}
		}
		return null;
	}

	public Set<PreferenceName> getPrefNames() {
		return getPreferenceNames();
	}

	/**
	 * Each call fetches the entries from the user preference cache and wraps each one anew: named
	 * queries become NamedQuery and all others become PreferenceName. Every preference-name lookup
	 * above therefore works on a fresh set.
	 */
	public Set<PreferenceName> getPreferenceNames() {
		HandlerFactory handlerFactory = HandlerFactoryProxy.getHandlerFactory();
		Set<UserPreferenceName> userPreferenceNames = handlerFactory.getUserPerferenceCache().getPreferenceNames(this);
		Set<PreferenceName> preferenceNames = new HashSet<PreferenceName>();
		for (UserPreferenceName userPreferenceName : userPreferenceNames) {
			if (userPreferenceName instanceof UserNamedQuery) {
				preferenceNames.add(new NamedQuery((UserNamedQuery) userPreferenceName));
			} else {
				preferenceNames.add(new PreferenceName(userPreferenceName));
			}
		}
		return preferenceNames;
	}

	/**
	 * A new wrapper is built on every call, including the ones made inside createQuery and
	 * newQuery.
	 */
	public Preferences getPreferences() {
		HandlerFactory handlerFactory = HandlerFactoryProxy.getHandlerFactory();
		UserPreferences userPreferences = handlerFactory.getUserPerferenceCache().getPreferences(this);
		return new Preferences(userPreferences);
	}

	public void setCurrentWorklistPrefName(PreferenceName currentWorklistPrefName) {
		this.currentWorklistPrefName = currentWorklistPrefName;
	}

	public PreferenceName getCurrentWorklistPrefName() {
		return currentWorklistPrefName;
	}

	public boolean getDeletedDefault() {
		return this.deletedDefault;
	}

	public void setDeletedDefault(boolean deleted) {
		this.deletedDefault = deleted;
	}

	/**
	 * Get the header for a given mnemonic path.
	 * 
	 * @param mnemonicPath
	 * @return
	 */
	@Deprecated
	public Header getHeader(MnemonicPath mnemonicPath) {
		// A flexible header with this path takes precedence; a fixed header found by the bare
		// mnemonic is used only when no flexible header matches.
		if (mnemonicPath == null)
			return null;

		// first check to see if there is a flex attr with this mnemonic
		Header header = getFlexibleHeader(mnemonicPath);
		if (header == null) {
			// if no flex attr was found, check if this is a fixed attribute mnemonic
			// (returns null if not a fixed attr mnemonic)
			header = getMetaData().findFixedHeader(mnemonicPath.getMnemonic());
		}
		return header;
	}

	@Override
	public Header getHeader(MnemonicPathDef mnemonicpath, long cartridgeID) {
		// Same precedence as the path-only overload, but the flexible lookup is keyed by path and
		// cartridge, and the fixed-header fallback uses the root mnemonic.
		if (mnemonicpath == null) {
			return null;
		}
		Header header = getFlexibleHeader(mnemonicpath, cartridgeID);
		if (header == null) {
			header = getMetaData().findFixedHeader(mnemonicpath.getRootMnemonic());
		}
		return header;

	}

	/**
	 * Reloads when the field was never set or the weak reference has been cleared, then stores a
	 * new weak reference.
	 */
	private MetaData getMetaData() {
		if (metaData == null || metaData.get() == null) {
			metaData = new WeakReference<MetaData>(MetaDataManager.getMetaData());
		}
		return metaData.get();
	}

	/**
	 * Each of the eight checks that follow tests whether the merged function map from
	 * getOMSFunctions has the named key, so a function held by any one workgroup grants the
	 * access.
	 */
	@Override
	public boolean hasReferenceNumberModAccess() {
		return isFunctionFound(getOMSFunctions(), "reference_number_modification");
	}

	@Override
	public boolean hasQueryAccess() {
		return isFunctionFound(getOMSFunctions(), SEARCH_VIEWER_FUNCTION);
	}

	@Override
	public boolean hasWorklistAccess() {
		return isFunctionFound(getOMSFunctions(), WORKLIST_VIEWER_FUNCTION);
	}

	@Override
	public boolean hasExceptionProcessingAccess() {
		return isFunctionFound(getOMSFunctions(), "exception_processing");
	}

	@Override
	public boolean hasReportingAccess() {
		return isFunctionFound(getOMSFunctions(), "online_reports");
	}

	@Override
	public boolean hasPriorityModAccess() {
		return isFunctionFound(getOMSFunctions(), "priority_modification");
	}

	@Override
	public boolean hasTaskAssignmentAccess() {
		return isFunctionFound(getOMSFunctions(), "task_assignment");
	}

	@Override
	public boolean hasCreateVersionedOrdersAccess() {
		return isFunctionFound(getOMSFunctions(), "create_versioned_orders");
	}

	/**
	 * These two flags come from metadata parameters and do not depend on the user's workgroups.
	 */
	@Override
	public boolean hascreateOrderShowNamespace() {
		return getMetaData().getParameterAsBoolean("create_order_show_namespace");
	}

	@Override
	public boolean hasHideDirtyOrder() {
		return getMetaData().getParameterAsBoolean("hide_dirty_order");
	}

	/**
	 * Each tab check is delegated with the full workgroup set and is recomputed on every call.
	 */
	@Override
	public boolean hasSummaryTabAccess() {
		return getMetaData().getWorkgroupManager().hasSummaryTabAccess(getWorkgroups(), getMetaData());
	}

	@Override
	public boolean hasDataTabAccess() {
		return getMetaData().getWorkgroupManager().hasDataTabAccess(getWorkgroups(), getMetaData());
	}

	@Override
	public boolean hasOrchestrationPlanTabAccess() {
		return getMetaData().getWorkgroupManager().hasOrchestrationPlanTabAccess(getWorkgroups(), getMetaData());
	}

	@Override
	public boolean hasDependenciesTabAccess() {
		return getMetaData().getWorkgroupManager().hasDependenciesTabAccess(getWorkgroups(), getMetaData());
	}

	@Override
	public boolean hasAmendmentsTabAccess() {
		return getMetaData().getWorkgroupManager().hasAmendmentsTabAccess(getWorkgroups(), getMetaData());
	}

	@Override
	public boolean hasActivityTabAccess() {
		return getMetaData().getWorkgroupManager().hasActivityTabAccess(getWorkgroups(), getMetaData());
	}

	@Override
	public boolean hasDataTreeAccess() {
		return getMetaData().getWorkgroupManager().hasDataTreeAccess(getWorkgroups(), getMetaData());
	}

	/**
	 * Only the presence of the key matters; the function object itself is not inspected.
	 */
	private boolean isFunctionFound(Map<String, OSMFunction> functions, String func) {
		return functions.containsKey(func);
	}

	/**
	 * Resolves the task through the metadata, then checks membership in the union from getTasks.
	 */
	public boolean hasTaskInWorkgroup(String mnemonic, long cartridgeID) {
		Task taskForMnemonic = getMetaData().getTask(mnemonic, cartridgeID);
		return getTasks().contains(taskForMnemonic);
	}

	@Override
	public boolean hasTaskInWorkgroup(String mnemonic, long cartridgeID, TaskExecutionMode.Type mode) {
		// Unlike the two-argument form, this requires a workgroup task for that task which allows
		// the given execution mode.
		Task taskForMnemonic = getMetaData().getTask(mnemonic, cartridgeID);
		for (WorkgroupTask wgTask : this.getWorkgroupTasks()) {
			// Any workgroup task for this task that allows the mode decides the result.
			if (wgTask.getTask().equals(taskForMnemonic) && wgTask.isAllowed(mode)) {
				return true;
			}
		}
		return false;
	}

	public boolean hasTaskInWorkgroup(Task task) {
		return getTasks().contains(task);
	}

	public Query createQuery() {
		// The default query comes from the preferences fetched fresh on this call.
		Query query = QueryHelper.createQuery(this);
		query.setDefaultQuery(this, getPreferences().getQueryPreferences());
		return query;
	}

	@Override
	public Query createQuery(Collection<CartridgeDef> cartridges) {
		// The cartridges are set before the defaults are applied.
		Query query = QueryHelper.createQuery(this);
		query.setCartridges(cartridges);
		query.setDefaultQuery(this, getPreferences().getQueryPreferences());
		return query;
	}

	@Override
	public Query newQuery(List<CartridgeDef> cartridges, List<QueryFilter> queryFilters, TablePreferences queryPref,
			boolean singleRow) throws Exception {
		// Limits the query to the cartridges queryable from the QUERY source, then applies
		// queryPref as the default.
		Query query = QueryHelper.createQuery(this);
		query.setCartridges(new ArrayList<CartridgeDef>(getQueryableCartridges(oracle.communications.ordermanagement.userinfo.UserInfo.RequestSource.QUERY)));
		query.setDefaultQuery(this, queryPref);
		Collection<FilterType> filterTypes = query.getFilterTypes();
		Collection<Filter> filters = new ArrayList<Filter>();
		// For each filter type the query offers, the caller's filter is matched by header; filter
		// types with no match, or whose conversion yields null, are left out, so filters on
		// headers the query does not offer are dropped.
		for (FilterType filterType : filterTypes) {
			Header header = filterType.getHeader();
			QueryFilter queryFilter = NamedQuery.getQueryFilterByHeader(queryFilters, header);
			if (queryFilter != null) {
				Filter filter = queryFilter.toFilter(filterType);
				if (filter != null) {
					filters.add(filter);
				}
			}
		}
		query.setFilters(filters);
		// Applied last, after the filters are in place.
		query.setSingleRowPerOrder(singleRow);
		return query;
	}

	/**
	 * @return a Set of Flexible Header instances associated with this user which
	 *         DON'T belong to entity cartridges.<br>
	 *         Only headers belonging to the user's workgroups are included.
	 */
	public final Set<FlexibleHeader> getFlexibleHeadersForNonEntityCartridges() {
		// Duplicates are removed before filtering, so the version chosen for each path is picked
		// among all cartridges, entity ones included, and it is dropped if its cartridge is an
		// entity cartridge.
		Set<FlexibleHeader> allFlexFleaders = removeDuplicatedFH(getFlexibleHeaders());
		Set<FlexibleHeader> retFlexibleHeaders = new HashSet<FlexibleHeader>();
		Set<Long> entityCartridgeIds = getMetaData().getDeployedEntityCartridgeIds();
		for (FlexibleHeader fh : allFlexFleaders) {
			if (!entityCartridgeIds.contains(fh.getCartridgeID())) {
				retFlexibleHeaders.add(fh);
			}
		}
		return retFlexibleHeaders;
	}

	@Override
	public Set<FlexibleHeader> removeDuplicatedFH(Set<FlexibleHeader> values) {
		// Keeps one header per mnemonic path. A newcomer replaces the kept header when its
		// cartridge is the default version, or when its cartridge timestamp is later and the kept
		// cartridge is not the default. Example: kept v1 is the default and newcomer v2 is newer
		// but not default, so v1 stays.
		Set<FlexibleHeader> parsedValues = new HashSet<FlexibleHeader>();
		for (FlexibleHeader value1 : values) {
			boolean keep = true;
			for (FlexibleHeader value2 : parsedValues) {
				CartridgeDef c1 = value1.getCartridge();
				CartridgeDef c2 = value2.getCartridge();
				if (value2.getMnemonicPath().equals(value1.getMnemonicPath())) {
					// get later one
					if (c1.isDefaultVersion() || (c1.getTimeStamp().compareTo(c2.getTimeStamp()) > 0
							&& !c2.isDefaultVersion())) {
						parsedValues.remove(value2);
					} else {
						keep = false;
					}
					// Breaking right after the remove keeps the for-each from advancing its
					// iterator over a set that has just changed.
					break;
				}
			}
			if (keep)
				parsedValues.add(value1);
		}
		return Collections.unmodifiableSet(parsedValues);
	}

	@Override
	public Set<FlexibleHeader> removeDuplicateFlexibleHeaders(Collection<FlexibleHeader> values) {
		// Same selection rule as removeDuplicatedFH, but it accepts any collection and removes the
		// old header through the iterator.
		Set<FlexibleHeader> parsedValues = new HashSet<FlexibleHeader>();
		boolean isNewValue = true;

		for (FlexibleHeader valueNew : values) {
			isNewValue = true;
			CartridgeDef cartridgeNew = valueNew.getCartridge();
			for (Iterator<FlexibleHeader> it = parsedValues.iterator(); it.hasNext();) {
				FlexibleHeader valueOld = it.next();
				CartridgeDef cartridgeOld = valueOld.getCartridge();
				if (valueOld.getMnemonicPath().equals(valueNew.getMnemonicPath())) {
					if (cartridgeNew.isDefaultVersion()
							|| (cartridgeNew.getTimeStamp().compareTo(cartridgeOld.getTimeStamp()) > 0
									&& !cartridgeOld.isDefaultVersion())) {
						it.remove();
					} else {
						isNewValue = false;
					}
					break;
				}
			}

			if (isNewValue) {
				parsedValues.add(valueNew);
			}
		}
		return Collections.unmodifiableSet(parsedValues);
	}

	@Override
	public Collection<CartridgeDef> getQueryableCartridges(oracle.communications.ordermanagement.userinfo.UserInfo.RequestSource source) {
		// Computed once per source from getQueryableOrders and cached; a source asked for later
		// gets its own set.
		synchronized (this) {
			if (this.queryableCartridges.get() != null && this.queryableCartridges.get().get(source) == null) {
				Set<CartridgeDef> cartridges = new HashSet<CartridgeDef>();
				for (OrderTypeNSource order : getQueryableOrders(source)) {
					cartridges.add(order.getOrderType().getCartridge());
				}
				this.queryableCartridges.get().put(source, Collections.unmodifiableSet(cartridges));
			}
			return this.queryableCartridges.get().get(source);
		}
	}

	@Override
	public Collection<CartridgeDef> getQueryableCartridgesWithDefaults(oracle.communications.ordermanagement.userinfo.UserInfo.RequestSource source) {
		// Without global access, the "default" and "defaultOrchestration" cartridges at version
		// 1.0 are added to a copy. With global access the cached set is returned, and it already
		// covers every pair in the metadata.
		if (!hasGlobalQueryAccess()) {
			Collection<CartridgeDef> cartridges = new HashSet<CartridgeDef>(getQueryableCartridges(source));
			cartridges.add(getMetaData().getCartridge("default", "1.0"));
			cartridges.add(getMetaData().getCartridge("defaultOrchestration", "1.0"));
			return cartridges;
		} else {
			return getQueryableCartridges(source);
		}
	}

	/**
	 * @return a Collection of OrderTypeNSource objects that is valid for the
	 *         provided cartridge.
	 */
	public Collection<OrderTypeNSource> getQueryableOrders(CartridgeDef cartridge,
			oracle.communications.ordermanagement.userinfo.UserInfo.RequestSource source) {
		// Filters the cached queryable pairs by cartridge id.
		Collection<OrderTypeNSource> result = new HashSet<OrderTypeNSource>();
		for (OrderTypeNSource order : getQueryableOrders(source)) {
			if (order.getCartridgeId() == cartridge.getID()) {
				result.add(order);
			}
		}
		return result;
	}

	/**
	 * @return a Collection of OrderTypeNSource objects that is valid for the
	 *         provided cartridges.
	 */
	@Override
	public Collection<OrderTypeNSource> getQueryableOrders(Collection<CartridgeDef> cartridges,
			oracle.communications.ordermanagement.userinfo.UserInfo.RequestSource source) {
		Collection<OrderTypeNSource> result = new HashSet<OrderTypeNSource>();
		for (OrderTypeNSource order : getQueryableOrders(source)) {
			// Each pair's cartridge id is resolved to a CartridgeDef so it can be tested against
			// the given collection.
			CartridgeDef cartridge = getCartridge(order.getCartridgeId());
			if (cartridges.contains(cartridge)) {
				result.add(order);
			}
		}
		return result;
	}

	public Collection<OrderTypeNSource> getQueryableOrders(oracle.communications.ordermanagement.userinfo.UserInfo.RequestSource source) {
		synchronized (this) {
			if (queryableOrders.get().get(source) == null) {
				// With global access the metadata's full list is returned without caching, and
				// queryableWorkgroupOrderMap is left unset for this source.
				if (hasGlobalQueryAccess()) {
					return getMetaData().getOrderTypeNSources();
				} else {

					Map<Workgroup, Collection<OrderTypeNSource>> workgroupOrderMap = new HashMap<Workgroup, Collection<OrderTypeNSource>>();
					Set<OrderTypeNSource> allOrders = new HashSet<OrderTypeNSource>();
					Set<Workgroup> workgroups = getWorkgroups();

					// First contribution: the viewable pairs of every task of every workgroup.
					// Each contribution counts only if that workgroup holds the viewer function
					// for the source.
					for (Workgroup workgroup : workgroups) {
						for (Task task : workgroup.getTasks()) {
							Set<OrderTypeNSource> orders = task.getViewableOrderTypesNSources();
							addWorkgroupOrderMapEntry(workgroupOrderMap, allOrders, workgroup, orders, source);
						}

					}

					// Second contribution: pairs of workgroup tasks with type code 0 and the "do"
					// permission, credited to the workgroup task's own workgroup.
					for (WorkgroupTask wgTask : getWorkgroupTasks()) {
						Collection<OrderTypeNSource> creatableOrders = getCreatableOrders(wgTask);
						addWorkgroupOrderMapEntry(workgroupOrderMap, allOrders, wgTask.getWorkgroup(), creatableOrders,
								source);
					}

					MetaData metaData = getMetaData();
					// Third contribution: every metadata pair for which the metadata reports a
					// non-empty view collection for a workgroup under this user's name, credited
					// to that workgroup.
					for (OrderTypeNSource order : metaData.getOrderTypeNSources()) {
						Map<Workgroup, Collection<ViewTemplate>> workgroupViewMap = metaData
								.getWorkgroupViewMap(getName(), order);
						for (Workgroup wg : workgroupViewMap.keySet()) {
							if (CollectionUtils.isNotEmpty(workgroupViewMap.get(wg))) {
								addWorkgroupOrderMapEntry(workgroupOrderMap, allOrders, wg, order, source);
							}
						}
					}

					for (Workgroup wg : this.getWorkgroups()) {
						// Note this only addresses top-level flex attrs
						for (FlexibleHeader flexHeader : wg.getFlexibleHeaders()) {
							// Fourth contribution: the header's node is found in the master
							// template, then each pair of the header's cartridge whose order
							// template contains that node id and type code is credited to the
							// header's workgroup.
							MasterOrderTemplateNode flexHeaderNode = getMetaData().getMasterOrderTemplate()
									.findMasterOrderTemplateNode(flexHeader.getNodeID(), flexHeader.getNodeTypeCode());
							for (OrderTypeNSource order : getMetaData().getOrderTypeNSources(flexHeader.getCartridgeID())) {
								OrderTemplateNode orderTemplateNode = getMetaData()
										.getOrderTemplates()
										.findMasterOrderTemplateNode(order.getOrderType(), order.getOrderSource(),
												flexHeader.getNodeID(), flexHeaderNode.getNodeTypeCode());
								if (orderTemplateNode != null) {
									addWorkgroupOrderMapEntry(workgroupOrderMap, allOrders, wg, order, source);
								}
							}
						}
					}

					// One map is kept per source, like the order set below.
					queryableWorkgroupOrderMap.put(source, Collections.unmodifiableMap(workgroupOrderMap));

					// Stored last, after all four contributions; this is the set later calls for
					// this source return.
					queryableOrders.get().put(source, Collections.unmodifiableSet(allOrders));
				}
			}
			return queryableOrders.get().get(source);
		}
	}

	@Override
	public boolean hasGlobalQueryAccess() {
		// The global-access answer is computed once and then reused by every queryable-order
		// method.
		if (globalQueryAccess == null) {
			globalQueryAccess = getMetaData().getWorkgroupManager().hasGlobalQueryAccess(getWorkgroups(), getMetaData());
		}
		return globalQueryAccess;
	}
	
	@Override
	public boolean isWorklistExplicitRefreshRequired() {
		if (worklistExplicitRefreshRequired == null) {
			worklistExplicitRefreshRequired = getMetaData().getWorkgroupManager().isWorklistExplicitRefreshRequired(getWorkgroups(), getMetaData());
		}
		return worklistExplicitRefreshRequired;
	}

	@Override
	public boolean isConcurrentQueryRequestAllowed() {
		if (concurrentQueryRequestAllowed == null) {
			concurrentQueryRequestAllowed = getMetaData().getWorkgroupManager().isConcurrentQueryRequestAllowed(getWorkgroups(), getMetaData());
		}
		return concurrentQueryRequestAllowed;
	}

	@Override
	public boolean hasFiltersUnionedAcrossRoles() {
		if (unionOfFiltersAcrossRoles == null) {
			unionOfFiltersAcrossRoles = getMetaData().getWorkgroupManager().hasFiltersUnionedAcrossRoles(getWorkgroups(),
					getMetaData());
		}
		return unionOfFiltersAcrossRoles;
	}

	@Override
	public Collection<OrderTypeNSource> getQueryableOrdersForWorkgroup(Workgroup workgroup,
			oracle.communications.ordermanagement.userinfo.UserInfo.RequestSource source) {
		// Called first so that the source's entry in queryableWorkgroupOrderMap is filled before it
		// is read. With global access the entry stays unset, and that branch never reads it.
		getQueryableOrders(source);
		// A workgroup that is not the user's, or that contributed no orders, gives an empty list.
		if (!hasGlobalQueryAccess()) {
			if (getWorkgroups().contains(workgroup)) {
				// The per-workgroup set is returned as an unmodifiable view.
				Collection<OrderTypeNSource> result = queryableWorkgroupOrderMap.get(source).get(workgroup);
				if (CollectionUtils.isNotEmpty(result)) {
					return Collections.unmodifiableCollection(result);
				}
			}
			return Collections.emptyList();
		} else {
			return getMetaData().getOrderTypeNSources();
		}
	}

	@Override
	public boolean hasJobOrdersAccess() {
		// Set to false first, so a missing job cartridge is cached as no access and is not looked
		// up again.
		if (hasJobPermissions == null) {
			hasJobPermissions = false;
			CartridgeDef jobCartridge = getMetaData().getCartridgeWithDefaultVersion(JOB_CARTRIDGE_MNEMONIC);
			if (jobCartridge != null) {
				hasJobPermissions = hasTaskInWorkgroup(JOB_CARTRIDGE_CREATION_TASK_MNEMONIC, jobCartridge.getID());
			}
		}
		return hasJobPermissions;
	}

	private void addWorkgroupOrderMapEntry(Map<Workgroup, Collection<OrderTypeNSource>> workgroupOrderMap,
			Collection<OrderTypeNSource> allOrders, Workgroup workgroup, Collection<OrderTypeNSource> orders,
			oracle.communications.ordermanagement.userinfo.UserInfo.RequestSource source) {
		String function = "";
		// The function chosen depends on the source: worklist_viewer for WORKLIST and
		// search_viewer for QUERY.
		if (source == oracle.communications.ordermanagement.userinfo.UserInfo.RequestSource.WORKLIST) {
			function = WORKLIST_VIEWER_FUNCTION;
		} else if (source == oracle.communications.ordermanagement.userinfo.UserInfo.RequestSource.QUERY) {
			function = SEARCH_VIEWER_FUNCTION;
		}
		if (CollectionUtils.isNotEmpty(orders) && isFunctionFound(workgroup.getOMSFunctions(), function)) {
			// Orders go into both the overall set and the workgroup's set. Workgroup A adding
			// {X,Y} and then {Y,Z} ends with A mapped to {X,Y,Z}.
			allOrders.addAll(orders);
			Collection<OrderTypeNSource> existingOrdersForWorkgroup = workgroupOrderMap.get(workgroup);
			if (existingOrdersForWorkgroup == null) {
				existingOrdersForWorkgroup = new HashSet<OrderTypeNSource>();
				workgroupOrderMap.put(workgroup, existingOrdersForWorkgroup);
			}
			existingOrdersForWorkgroup.addAll(orders);
		}
	}

	private void addWorkgroupOrderMapEntry(Map<Workgroup, Collection<OrderTypeNSource>> workgroupOrderMap,
			Collection<OrderTypeNSource> allOrders, Workgroup workgroup, OrderTypeNSource order,
			oracle.communications.ordermanagement.userinfo.UserInfo.RequestSource source) {
		// Wraps a single pair so the same function and empty-collection check applies.
		Collection<OrderTypeNSource> orders = new ArrayList<OrderTypeNSource>(1);
		orders.add(order);
		addWorkgroupOrderMapEntry(workgroupOrderMap, allOrders, workgroup, orders, source);
	}

	public Collection<OrderType> getQueryableOrderTypes(oracle.communications.ordermanagement.userinfo.UserInfo.RequestSource source) {
		synchronized (this) {
			// One type set is cached per request source.
			if (queryableOrderTypes.get(source) == null) {
				// With global access all metadata order types are returned without being cached.
				if (hasGlobalQueryAccess()) {
					return getMetaData().getOrderTypes();
				} else {
					Set<OrderType> result = new HashSet<OrderType>();
					for (OrderTypeNSource order : getQueryableOrders(source)) {
						result.add(order.getOrderType());
					}
					// Types are collected from the queryable pairs, so each type appears once
					// however many sources it has.
					queryableOrderTypes.put(source, Collections.unmodifiableSet(result));
				}
			}
			return queryableOrderTypes.get(source);
		}
	}

	public Collection<OrderSource> getQueryableOrderSources(oracle.communications.ordermanagement.userinfo.UserInfo.RequestSource source) {
		synchronized (this) {
			// Like the order types, one set is cached per request source.
			if (queryableOrderSources.get(source) == null) {
				// With global access all metadata order sources are returned without being cached.
				if (hasGlobalQueryAccess()) {
					return getMetaData().getOrderSources();
				} else {
					Set<OrderSource> result = new HashSet<OrderSource>();
					for (OrderTypeNSource order : getQueryableOrders(source)) {
						result.add(order.getOrderSource());
					}
					queryableOrderSources.put(source, Collections.unmodifiableSet(result));
				}
			}
			return queryableOrderSources.get(source);
		}
	}

	public Collection<Long> getQueryableOrderItemNodeIds(oracle.communications.ordermanagement.userinfo.UserInfo.RequestSource requestSource,
			ControlDataMnemonic mnemonic) {
		synchronized (this) {
			// Recomputed on every call: each queryable pair's node id for the mnemonic is
			// collected, INVALID_ORDER_NODE_ID results are skipped, and shared ids collapse in the
			// set.
			Set<Long> nodeIds = new HashSet<Long>();
			for (OrderTypeNSource orderTypeNSource : getQueryableOrders(requestSource)) {
				long nodeId = getMetaData().getOrderItemNodeId(orderTypeNSource, mnemonic);
				if (nodeId != MetaData.INVALID_ORDER_NODE_ID.longValue()) {
					nodeIds.add(nodeId);
				}
			}
			return nodeIds;
		}
	}
}
