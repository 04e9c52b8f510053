/*
 * Gives one user a view of what their workgroups allow. It lazily builds and caches the union of
 * the workgroups' tasks, workgroup tasks, security functions and flexible headers, along with view
 * templates, creatable and queryable order type/source pairs, and cartridges. Most lookups go to a
 * MetaData held through a weak reference and fetched again from MetaDataManager once cleared.
 * setWorkgroups clears the task, function, header, view and creatable-order caches, but leaves the
 * queryable caches and the lazily computed Boolean flags alone. Preference lookups go to the user
 * preference cache from HandlerFactoryProxy on every call. Deserialization goes through
 * readResolve, which builds a fresh instance so the transient locks and caches exist again.
 */
package com.brivanex.oms.model.userinfo;

import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.FlexibleHeader;
import com.brivanex.oms.model.datadictionary.Header;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.model.filter.Filter;
import com.brivanex.oms.model.filter.FilterType;
import com.brivanex.oms.model.filter.Query;
import com.brivanex.oms.model.order.OrderSource;
import com.brivanex.oms.model.order.OrderType;
import com.brivanex.oms.model.workgroup.OMSFunction;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.model.workgroup.Workgroup;
import com.brivanex.oms.model.workgroup.WorkgroupTask;
import com.brivanex.oms.security.HandlerFactory;
import com.brivanex.oms.security.HandlerFactoryProxy;
import com.brivanex.oms.util.ObjectVisitor;
import com.brivanex.oms.util.VisitMediator;

import java.io.Serializable;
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

import oracle.communications.ordermanagement.helper.QueryHelper;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.model.order.ViewTemplate;
import oracle.communications.ordermanagement.orchestration.execution.ControlDataMnemonic;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.MultiKeyMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds a user's name and workgroups, and the permissions, headers, views and preferences derived from them.
 */

public class UserInfo implements Serializable {
    /**
     * Picks the function a workgroup must hold before its orders count as queryable:
     * worklist_viewer for WORKLIST, search_viewer for QUERY. It is also the key of every
     * per-source queryable cache.
     */
    public enum RequestSource {WORKLIST, QUERY}

    /**
     * Function keys looked up in the workgroups' function maps, both by the
     * hasQueryAccess/hasWorklistAccess checks and by addWorkgroupOrderMapEntry when it decides
     * whether a workgroup's orders count for a request source.
     */
    private static final String SEARCH_VIEWER_FUNCTION = "search_viewer";
    private static final String WORKLIST_VIEWER_FUNCTION = "worklist_viewer";

    private static final long serialVersionUID = -4459183636419284550L;
    private static transient Log log = LogFactory.getLog(UserInfo.class);
    /**
     * Used only by hasJobOrdersAccess. The cartridge is looked up in its default version, and the
     * creation task is then checked against the user's tasks in that cartridge.
     */
    private static final String JOB_CARTRIDGE_MNEMONIC = "JobControl_Solution";
    private static final String JOB_CARTRIDGE_CREATION_TASK_MNEMONIC = "JobControlOrderCreationTask";

    /**
     * Final and serialized. It is the identity passed to the preference cache and to
     * getWorkgroupViewMap, and readResolve carries it into the rebuilt instance.
     */
    private final String name;

    /**
     * Plain holder, set and read through its accessors. It is serialized and copied across by
     * readResolve.
     */
    private PreferenceName currentWorklistPrefName = null;

    /**
     * Unmodifiable wrapper around the set passed to setWorkgroups, never null. The empty default
     * is replaced straight away by the constructor's call to setWorkgroups.
     */
    private Set<Workgroup> workGroups = Collections.unmodifiableSet(new HashSet<>());
    /**
     * The same workgroups sorted by mnemonic. View lookups walk this list so that the first
     * workgroup with a view wins in a repeatable order.
     */
    private List<Workgroup> sortedWorkGroups = Collections.unmodifiableList(new ArrayList<>());
    /**
     * In this and the similar AtomicReference fields, null means "not built yet". Each getter
     * reads without locking and rebuilds under its own lock only when it finds null.
     */
    private final transient AtomicReference<Set<WorkgroupTask>> wgTasks = new AtomicReference<>();
    private final transient Lock wgTasksLock = new ReentrantLock();
    private final transient AtomicReference<Set<Task>> tasks = new AtomicReference<>();
    private final transient Lock tasksLock = new ReentrantLock();
    private final transient AtomicReference<Set<Task>> nonEntityTasks = new AtomicReference<>();
    private final transient Lock nonEntityTasksLock = new ReentrantLock();
    private final transient AtomicReference<Map<String, OMSFunction>> omsSecurityFunctions = new AtomicReference<>();
    private final transient Lock omsSecurityFunctionsLock = new ReentrantLock();
    /**
     * Index from (mnemonic path, cartridge ID) to header, built from getFlexibleHeaders on the
     * first two-argument lookup. It is cleared together with flexibleHeaders whenever the
     * workgroups change.
     */
    private final transient AtomicReference<MultiKeyMap> flexibleHeadersByMnemonicRef = new AtomicReference<>();
    private final transient AtomicReference<Set<FlexibleHeader>> flexibleHeaders = new AtomicReference<>();
    private transient Lock flexibleHeadersLock = new ReentrantLock();
    /**
     * Creatable order type/source pairs per entity domain ID; domain 0 is what
     * getOrderTypeNSources asks for. The field is not transient, but readResolve does not copy it,
     * so it starts empty again after deserialization.
     */
    private final Map<Long, Set<OrderTypeNSource>> orderTypeNSourcesByDomainMap = new ConcurrentHashMap<>();
    private transient Lock orderTypeNSourcesLock = new ReentrantLock();
    /**
     * Weak, so this object does not keep a MetaData instance alive on its own. Always read it
     * through getMetaData, which refetches once the referent has been cleared.
     */
    private transient WeakReference<MetaData> metaData;

    /**
     * Serialized flag, copied by readResolve and only set through setDeletedDefault.
     */
    private boolean deletedDefault = false;

    // Cache of views per order type and source, to avoid looping over the workgroups on every lookup
    private transient final Map<OrderTypeNSource, Set<ViewTemplate>> userWorkgroupViews = new ConcurrentHashMap<>();
    /**
     * View template mnemonics per order type/source, derived from the userWorkgroupViews entry for
     * the same key and cleared with it.
     */
    private transient final Map<OrderTypeNSource, Set<String>> userWorkgroupViewNames = new ConcurrentHashMap<>();

    /**
     * The constructor installs an empty map here, so get() never returns null afterwards. Entries
     * per RequestSource are filled by getQueryableOrders and are never cleared.
     */
    private final transient AtomicReference<Map<RequestSource, Set<OrderTypeNSource>>> queryableOrders = new AtomicReference<>();
    /**
     * Per-source cartridges of the queryable orders, initialised like queryableOrders and filled
     * by getQueryableCartridges.
     */
    private final transient AtomicReference<Map<RequestSource, Set<CartridgeDef>>> queryableCartridges = new AtomicReference<>();
    /**
     * For each source, maps each workgroup to the orders it contributed. It is filled only when
     * the user lacks global query access and is read by getQueryableOrdersForWorkgroup.
     */
    private final transient Map<RequestSource, Map<Workgroup, Collection<OrderTypeNSource>>> queryableWorkgroupOrderMapBySource = Collections.synchronizedMap(new HashMap<>());
    /**
     * Plain HashMaps. They are only touched inside synchronized(this) blocks in their getters.
     */
    private final transient Map<RequestSource, Set<OrderType>> queryableOrderTypesBySource = new HashMap<>();
    private final transient Map<RequestSource, Collection<OrderSource>> queryableOrderSourcesBySource = new HashMap<>();
    private final transient AtomicReference<Set<Long>> queryableOrderItemProcessingStateNodeIds = new AtomicReference<>();
    /**
     * Each of these Boolean flags is null until first asked, then computed once from the
     * workgroups and kept for the object's lifetime. setWorkgroups does not reset them.
     */
    private transient Boolean globalQueryAccess = null;
    private transient Boolean unionOfFiltersAcrossRoles = null;
    private transient Boolean hasJobPermissions = null;

    /**
     * Starts with no workgroups and a weak reference to null, so the first getMetaData call
     * fetches the MetaData from MetaDataManager.
     */
    protected UserInfo(final String name) {
        this(name, null, null);
    }

    /**
     * The queryable maps are installed before setWorkgroups runs, so they are in place before any
     * cache can be built. setWorkgroups then sorts the workgroups and clears the dependent caches.
     */
    public UserInfo(final String name, final Set<Workgroup> workgroups, final MetaData metaData) {
        this.name = name;
        this.metaData = new WeakReference<>(metaData);
        queryableCartridges.set(new HashMap<>());
        queryableOrders.set(new HashMap<>());
        setWorkgroups(workgroups);
    }

    /**
     * Rebuilds the transient locks and caches from the serialized state.
     */
    private Object readResolve() {
        // Passing null metadata makes the copy fetch MetaData on first use. Creating the copy
        // through the constructor is what gives it fresh locks and caches, since the transient
        // fields of the deserialized object are left null.
        final UserInfo copy = new UserInfo(name, workGroups, null);
        copy.currentWorklistPrefName = currentWorklistPrefName;
        copy.deletedDefault = deletedDefault;
        return copy;
    }

    /**
     * Gets if the views are for the order type
     *
     * @param OrderID id of the order
     * @param ViewID  id of the view
     * @return true if the view ID is related with the order type, false otherwise
     */
    public boolean isValidViewID(final long OrderID, final long ViewID) {
        // Resolves the order's type/source through OrderViewAndData and the view by ID through
        // metadata, then checks whether that view is among the user's views for the pair. Any
        // exception, such as an unknown order, is logged and gives false.
        boolean validView = false;
        try {
            final OrderTypeNSource typeAndSource = OrderViewAndData.getOrderTypeNSource(OrderID);
            final ViewTemplate viewTemplate = getMetaData().getViewTemplate(ViewID);
            // For example, if the user's workgroups map views A and B to the order's type/source,
            // ViewID of B gives true and ViewID of a view C gives false.
            final Set<ViewTemplate> t = getUserViews(typeAndSource.getOrderSource(), typeAndSource.getOrderType());
            if (t.contains(viewTemplate)) {
                validView = true;
            }
        } catch (final Exception e) {
            log.error("Could not validate Valid View ID for Order " + OrderID);
        }
        return validView;
    }

    /**
     * A null argument resets both collections to empty. Otherwise the given set is wrapped rather
     * than copied, so later changes to it show in workGroups but not in the sorted list taken
     * here.
     */
    protected void setWorkgroups(final Set<Workgroup> workgroups) {
        if (workgroups == null) {
            workGroups = Collections.unmodifiableSet(new HashSet<>());
            sortedWorkGroups = Collections.unmodifiableList(new ArrayList<>());
        } else {
            workGroups = Collections.unmodifiableSet(workgroups);
            final List<Workgroup> wgList = new ArrayList<>(workgroups);
            // The comparator orders workgroups by their mnemonics' natural order. For example,
            // workgroups named ops and admin end up as [admin, ops].
            Collections.sort(wgList, new Comparator<Workgroup>() {
                @Override
                public int compare(final Workgroup wgA, final Workgroup wgB) {
                    return wgA.getMnemonic().compareTo(wgB.getMnemonic());
                }
            });
            sortedWorkGroups = Collections.unmodifiableList(wgList);
        }
        // Runs after both collections are replaced, so any getter called later rebuilds from the
        // new workgroups. The queryable caches, the Boolean flags and nonEntityTasks are not part
        // of this reset.
        deleteDependantCaches();
    }

    /**
     * Resets the references to null and empties the maps. Each cache rebuilds lazily the next time
     * its getter is called.
     */
    private void deleteDependantCaches() {
        tasks.set(null);
        wgTasks.set(null);
        omsSecurityFunctions.set(null);
        flexibleHeaders.set(null);
        flexibleHeadersByMnemonicRef.set(null);
        userWorkgroupViews.clear();
        userWorkgroupViewNames.clear();
        orderTypeNSourcesByDomainMap.clear();
    }

    /**
     * Returns the user's name.
     */
    public String getName() {
        return name;
    }

    /**
     * Get all the workgroups the user is a member of
     */
    public Set<Workgroup> getWorkgroups() {
        return workGroups;
    }
    
    /**
     * Returns the OMS Security functions
     */
    public Map<String, OMSFunction> getOMSFunctions() {
        // Double-checked build: a lock-free read serves the common case, and the second read under
        // the lock keeps concurrent first callers from each building the map.
        Map<String, OMSFunction> ret = omsSecurityFunctions.get();
        if (ret == null) {
            omsSecurityFunctionsLock.lock();
            try {
                ret = omsSecurityFunctions.get();
                if (ret == null) {
                    final Map<String, OMSFunction> modifiable = new HashMap<String, OMSFunction>();
                    // Merges each visited workgroup's functions with putAll. When two workgroups
                    // hold the same function key, the one visited later replaces the earlier
                    // value; the key set is the same either way.
                    final ObjectVisitor functionGrabber = new ObjectVisitor() {
                        @Override
                        public void visitObject(final Object o) {
                            final Workgroup wg = (Workgroup) o;
                            modifiable.putAll(wg.getOMSFunctions());
                        }
                    };
                    Set workgroups = getWorkgroups();
                    VisitMediator.visitObjects(workgroups, functionGrabber);
                    // Stored unmodifiable because every caller shares this one instance until
                    // setWorkgroups clears it.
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
     * Get all flexible headers defined in these workgroups
     * This will include duplicate flexible headers if defined in multiple cartridges
     */
    public Set<FlexibleHeader> getFlexibleHeaders() {
        // Same double-checked pattern as getOMSFunctions. Headers from all workgroups are merged
        // by set equality, so only headers that compare equal collapse.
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
     * Get a flexible header based on mnemonic
     * This will return the first one found with the same mnemonic
     */
    @Deprecated
    public FlexibleHeader getFlexibleHeader(MnemonicPath mnemonicPath) {
        // Scans the cached set in HashSet iteration order. When several cartridges define the same
        // path, which header comes back is not fixed.
        if (mnemonicPath == null) {
            return null;
        }
        for (final FlexibleHeader header : getFlexibleHeaders()) {
            if (mnemonicPath.equals(header.getMnemonicPath())) {
                return header;
            }
        }
        return null;
    }

    /**
     * Returns null for a null path or for a path and cartridge pair with no header.
     */
    public FlexibleHeader getFlexibleHeader(MnemonicPath mnemonicPath, long cartridgeID) {
        if (mnemonicPath == null) {
            return null;
        }
        MultiKeyMap flexibleHeadersByMnemonic = flexibleHeadersByMnemonicRef.get();
        // Optimizing the searching for Flexible Header
        if (flexibleHeadersByMnemonic == null) {
            // Builds the index under the instance monitor and publishes it only once it is full,
            // so readers never see a half-built map.
            synchronized (this) {
                flexibleHeadersByMnemonic = new MultiKeyMap();
                // The map is filled under the lock and the reference is set only once it is
                // complete.

                for (final FlexibleHeader header : getFlexibleHeaders()) {
                    // The cartridge ID is boxed into the key, just as the long argument is boxed
                    // in the lookup below, so equal IDs produce equal keys.
                    final MultiKey key = new MultiKey(header.getMnemonicPath(), header.getCartridgeID());
                    // Multiple same keys will override each other
                    flexibleHeadersByMnemonic.put(key, header);
                }
                flexibleHeadersByMnemonicRef.set(flexibleHeadersByMnemonic);
            }
        }
        final MultiKey key = new MultiKey(mnemonicPath, cartridgeID);
        // Returns null when no header is defined for the path in that cartridge.
        return (FlexibleHeader) flexibleHeadersByMnemonic.get(key);
    }

    /**
     * Get all flexible headers based on mnemonic.
     * This will return flexible headers even if they belong to different cartridges
     */
    public Set<FlexibleHeader> getFlexibleHeaders(MnemonicPath mnemonicpath, List<CartridgeDef> cartridges) {
        // Makes one indexed lookup per cartridge. A cartridge without the header adds a null
        // element, and the HashSet keeps a single null however many cartridges miss.
        final Set<FlexibleHeader> flexHeaders = new HashSet<>();
        for (final CartridgeDef cart : cartridges) {
            flexHeaders.add(getFlexibleHeader(mnemonicpath, cart.getID()));
        }
        return Collections.unmodifiableSet(flexHeaders);
    }

    /**
     * Get the flexible headers for the specified cartridges
     */
    public Set<FlexibleHeader> getFlexibleHeaders(final Collection<CartridgeDef> cartridges) {
        // Keeps the headers whose cartridge is contained in the argument, as decided by the
        // argument collection's contains and CartridgeDef equality.
        final Set<FlexibleHeader> flexHeadersAll = getFlexibleHeaders();
        final Set<FlexibleHeader> flexHeaders = new HashSet<>();
        for (final FlexibleHeader header : flexHeadersAll) {
            final CartridgeDef cart = header.getCartridge();
            if (cartridges.contains(cart)) {
                flexHeaders.add(header);
            }
        }
        return Collections.unmodifiableSet(flexHeaders);
    }

    /**
     * Get flexible headers based on mnemonic
     * Flexible headers could be defined in multiple versions of a cartridge
     * or in multiple cartridges
     */
    public Set<FlexibleHeader> getFlexibleHeaders(final MnemonicPath mnemonicPath) {
        // A null path gives an empty set. Otherwise all headers with an equal path are returned,
        // across cartridges and versions.
        final HashSet<FlexibleHeader> headers = new HashSet<>();
        if (mnemonicPath != null) {
            for (final FlexibleHeader header : getFlexibleHeaders()) {
                if (mnemonicPath.equals(header.getMnemonicPath())) {
                    headers.add(header);
                }
            }
        }
        return Collections.unmodifiableSet(headers);
    }

    /**
     * Get all the workgroup tasks available for the user.
     */
    public Set<WorkgroupTask> getWorkgroupTasks() {
        // Same double-checked build as getTasks, but it collects WorkgroupTask entries, which
        // carry the per-workgroup permissions such as isDoAllowed and isAllowed(mode).
        Set<WorkgroupTask> ret = wgTasks.get();
        if (ret == null) {
            wgTasksLock.lock();
            try {
                ret = wgTasks.get();
                if (ret == null) {
                    final Set<WorkgroupTask> modifiable = new HashSet<>();
                    final ObjectVisitor taskGrabber = new ObjectVisitor() {
                        @Override
                        public void visitObject(final Object o) {
                            final Workgroup wg = (Workgroup) o;
                            modifiable.addAll(wg.getWorkgroupTasks());
                        }
                    };
                    VisitMediator.visitObjects(getWorkgroups(), taskGrabber);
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
     * Keeps the tasks whose cartridge ID is not among the metadata's deployed entity cartridge
     * IDs. getTasks is called after the lock is taken, so the task set can be built while it is
     * held.
     */
    public final Set<Task> getTasksForNonEntityCartridges() {
        Set<Task> neTasks = nonEntityTasks.get();
        if (neTasks == null) {
            nonEntityTasksLock.lock();
            Set<Task> allTasks = getTasks();
            try {
                if (neTasks == null) {
                    neTasks = new HashSet<>();
                    for (Task task : allTasks) {
                        // For example, with entity cartridge IDs {5}, a task in cartridge 5 is
                        // dropped and a task in cartridge 7 is kept.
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
     * Get all the tasks available to the user
     */
    public Set<Task> getTasks() {
        // Union of the tasks of all the user's workgroups, built once under tasksLock and shared
        // until the workgroups change.
        Set<Task> ret = tasks.get();
        if (ret == null) {
            tasksLock.lock();
            try {
                ret = tasks.get();
                if (ret == null) {
                    final Set<Task> modifiable = new HashSet<>();
                    final ObjectVisitor taskGrabber = new ObjectVisitor() {
                        @Override
                        public void visitObject(final Object o) {
                            final Workgroup wg = (Workgroup) o;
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
     * Determine whether a task can be worked by the user, i.e. it is in one of the user's workgroups
     *
     * @param task the task to check
     * @return true if the task is workable by the user
     */

    public boolean isTaskWorkableForUser(final Task task) {
        boolean ret = false;
        // Any type other than 4 is workable exactly when the task is in getTasks.
        if (task.getType() == 4) {
            ret = false; // tasks of type 4 are never workable
        } else {
            ret = hasTaskInWorkgroup(task);
        }

        // The check keeps the string concatenation from running when debug logging is off.
        if (log.isDebugEnabled()) {
            if (!ret) {
                log.debug("task is not workable by user(not in user worklist|sub-process task )" + task.getDescription());
            } else {
                log.debug("task is workable by user:" + task.getDescription());
            }
        }
        return ret;
    }

    /**
     * Returns the order type and source combinations the user can create in the default domain
     *
     * @return an unmodifiable set of order types
     */
    public Set<OrderTypeNSource> getOrderTypeNSources() {
        // Domain 0 is the default domain.
        return getOrderTypeNSourcesForDomain(0);
    }

    /**
     * On a cache miss it takes the lock and builds without re-reading the map, so two first
     * callers may both build; the later put replaces an equal set.
     */
    public Set<OrderTypeNSource> getOrderTypeNSourcesForDomain(long reqDomainId) {
        Set<OrderTypeNSource> ret = orderTypeNSourcesByDomainMap.get(reqDomainId);
        if (ret == null) {
            orderTypeNSourcesLock.lock();
            try {
                final Set<OrderTypeNSource> modifiable = new HashSet<>();
                final ObjectVisitor orderGrabber = new ObjectVisitor() {
                    @Override
                    public void visitObject(Object o) {
                        WorkgroupTask task = (WorkgroupTask) o;
                        // Counts a workgroup task only if its task is type 0 and do is allowed,
                        // the same test getCreatableOrders uses. Among that task's viewable pairs,
                        // it then keeps those whose order type's entity domain matches.
                        if (task.getTask().isType(0) && task.isDoAllowed()) {
                            Set<OrderTypeNSource> orderTypes = task.getTask().getViewableOrderTypesNSources();
                            for (OrderTypeNSource ots : orderTypes) {
                                // For example, if a task's pairs are (A, src1) in domain 0 and (B,
                                // src1) in domain 3, asking for domain 3 yields only (B, src1).
                                if (getMetaData().getEntityDomainId(ots.getOrderType().getMnemonic()) == reqDomainId)
                                    modifiable.add(ots);
                            }
                        }
                    }
                };

                VisitMediator.visitObjects(getWorkgroupTasks(), orderGrabber);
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
     * Gets all OrderTypeNSource objects that result from the given workgroup task if the task is a creation task
     * and do is allowed.
     *
     * @param task the workgroup task
     * @return a collection of OrderTypeNSource objects that represent orders that the user can create; this will
     * be an empty set if the given task is not a creation task or a do action is not allowed on the task
     */
    private Collection<OrderTypeNSource> getCreatableOrders(final WorkgroupTask task) {
        // Copies the task's pairs into a new set, so callers that add to the result do not change
        // the task. Tasks that do not qualify get the shared immutable empty set.
        if (task.getTask().isType(0) && task.isDoAllowed()) {
            final Collection<OrderTypeNSource> result = new HashSet<OrderTypeNSource>();
            Set<OrderTypeNSource> orderTypes = task.getTask().getViewableOrderTypesNSources();
            result.addAll(orderTypes);
            return result;
        }
        return Collections.emptySet();
    }

    /**
     * Filters the default-domain pairs (domain 0) by the cartridge ID of their order type. The set
     * is returned raw but holds OrderTypeNSource elements.
     */
    public Set getOrderTypeNSources(final long cartridgeID) {
        final Iterator iterator = getOrderTypeNSources().iterator();
        final HashSet<OrderTypeNSource> ordTypeNSrcs = new HashSet<OrderTypeNSource>();
        while (iterator.hasNext()) {
            final OrderTypeNSource ordTypeNSrc = (OrderTypeNSource) iterator.next();
            if (ordTypeNSrc.getOrderType().getCartridgeID() == cartridgeID) {
                ordTypeNSrcs.add(ordTypeNSrc);
            }
        }
        return Collections.unmodifiableSet(ordTypeNSrcs);
    }

    /**
     * Derives a list of unique cartridges from the order types available to the user
     */
    public Set<CartridgeDef> getCartridges() {
        return getCartridges(0);
    }

    /**
     * Takes the cartridge of each pair's creation task, not of its order type, and resolves it
     * through metadata. Pairs from the same cartridge collapse into one entry.
     */
    public Set<CartridgeDef> getCartridges(long reqDomainId) {
        final Iterator<OrderTypeNSource> iterator = getOrderTypeNSourcesForDomain(reqDomainId).iterator();
        final HashSet<CartridgeDef> cartridges = new HashSet<CartridgeDef>();
        while (iterator.hasNext()) {
            final OrderTypeNSource ordTypeNSrc = iterator.next();
            final long cartridgeID = ordTypeNSrc.getCreationTask().getCartridgeID();
            final CartridgeDef cartridge = getMetaData().getCartridge(cartridgeID);
            cartridges.add(cartridge);
        }
        return Collections.unmodifiableSet(cartridges);
    }

    /**
     * Get a cartridge with a given id
     */
    public CartridgeDef getCartridge(final long cartridgeID) {
        return getMetaData().getCartridge(cartridgeID);
    }

    /**
     * These lookups pass straight through to metadata and do not depend on the user's workgroups.
     */
    public CartridgeDef getCartridge(final String namespace, final String version) {
        return getMetaData().getCartridge(namespace, version);
    }

    public Set<CartridgeDef> getCartridges(final String namespace) {
        return getMetaData().getCartridge(namespace);
    }

    public String getDefaultVersion(final String mnemonic) {
        return getMetaData().getCartridgeWithDefaultVersion(mnemonic).getVersion();
    }

    /**
     * The cache is keyed by the pair that metadata resolves. The fast path therefore hits only
     * when the given object equals that pair; otherwise the lookup below resolves and caches it.
     */
    public Set<ViewTemplate> getUserViews(final OrderTypeNSource oTNS) {
        Set<ViewTemplate> result = userWorkgroupViews.get(oTNS);
        if (result != null)
            return result;

        return getUserViews(oTNS.getOrderSource(), oTNS.getOrderType());
    }

    /**
     * Returns the cached set itself, not a copy, so callers must not modify it.
     */
    public Set<ViewTemplate> getUserViews(final OrderSource orderSource, final OrderType orderType) {
        final OrderTypeNSource typeNSource = getMetaData().getOrderTypeNSource(orderType, orderSource);
        Set<ViewTemplate> result = userWorkgroupViews.get(typeNSource);
        if (result == null) {
            result = new HashSet<>();
            // Asks metadata for a view per workgroup in sorted order and keeps the non-null ones,
            // so each workgroup contributes at most one view for the pair.
            for (final Workgroup workgroup : sortedWorkGroups) {
                final ViewTemplate viewTemplate = getMetaData().getOrderView(workgroup.getID(), orderSource, orderType);
                if (viewTemplate != null)
                    result.add(viewTemplate);
            }
            // Built without a lock. Concurrent first callers may each build a set, and the last
            // put wins with equal content.
            userWorkgroupViews.put(typeNSource, result); // optimize performance
        }

        return result;
    }

    /**
     * Collects the mnemonics of getUserViews' templates and caches them under the same resolved
     * key. Views sharing a mnemonic collapse into one name.
     */
    public Set<String> getUserViewNames(OrderSource orderSource, OrderType orderType) {
        final OrderTypeNSource typeNSource = getMetaData().getOrderTypeNSource(orderType, orderSource);
        Set<String> result = userWorkgroupViewNames.get(typeNSource);
        if (result == null) {
            result = new HashSet<>();
            for (final ViewTemplate viewTemplate : getUserViews(orderSource, orderType)) {
                result.add(viewTemplate.getMnemonic());
            }
            userWorkgroupViewNames.put(typeNSource, result);
        }
        return result;
    }

    /**
     * Returns the view id for the given orderTypeID and orderSourceID, -1 if no view defined
     */

    public long getUserViewID(final long orderTypeID, final long orderSourceID) {
        // The first workgroup in mnemonic order that has a view decides. For example, ops with
        // view 12 and admin with view 30 gives 30, because admin sorts first.
        final OrderType orderType = getMetaData().getOrderType(orderTypeID);
        final OrderSource orderSource = getMetaData().getOrderSource(orderSourceID);

        Iterator iter = sortedWorkGroups.iterator();
        while (iter.hasNext()) {
            final Workgroup wkgp = (Workgroup) iter.next();
            final ViewTemplate vT = getMetaData().getOrderView(wkgp.getID(), orderSource, orderType);
            if (vT != null)
                return vT.getID();
        }
        return -1;
    }

    /**
     * Returns the view id for the given mnemonic and cartridgeID, -1 if no view defined
     */
    public long getUserViewID(final String mnemonic, final long cartridgeID) {
        // Same first-match rule over the sorted workgroups, with the view looked up by mnemonic
        // and cartridge ID instead of type and source IDs.
        Iterator iter = sortedWorkGroups.iterator();
        while (iter.hasNext()) {
            final Workgroup wkgp = (Workgroup) iter.next();
            final ViewTemplate vT = getMetaData().getOrderView(wkgp.getID(), mnemonic, cartridgeID);
            if (vT != null)
                return vT.getID();
        }
        return -1;
    }

    //
    // User preference methods
    //

    /**
     * Returns the preference names defined for the given table
     */
    public Set<String> getPrefNames(final int tableID) {
        // Collects the names of the preferences whose table ID matches. Preferences with the same
        // name on that table collapse into one entry.
        final Set<PreferenceName> prefNames = getPreferenceNames();
        if (prefNames != null) {
            Iterator<PreferenceName> iter = prefNames.iterator();
            Set<String> subset = new HashSet<String>();
            while (iter.hasNext()) {
                final PreferenceName prefName = iter.next();
                if (prefName.getTableID() == tableID)
                    subset.add(prefName.getName());
            }
            return Collections.unmodifiableSet(subset);
        }
        return new HashSet<String>();
    }

    /**
     * Like getPrefNames but keeps the PreferenceName objects, so preferences sharing a name stay
     * distinct as far as their equality allows.
     */
    public Set<PreferenceName> getPrefNamesbyScope(final int tableID) {
        final Set<PreferenceName> prefNames = getPreferenceNames();
        if (prefNames != null) {
            Iterator<PreferenceName> iter = prefNames.iterator();
            Set<PreferenceName> subset = new HashSet<PreferenceName>();
            while (iter.hasNext()) {
                final PreferenceName prefName = iter.next();
                if (prefName.getTableID() == tableID)
                    subset.add(prefName);
            }
            return Collections.unmodifiableSet(subset);
        }
        return new HashSet<PreferenceName>();
    }

    /**
     * Same filter as getPrefNamesbyScope, applied to the same preference set.
     */
    public Set<PreferenceName> getOrderPrefNamesbyScope(final int tableID) {
        final Set<PreferenceName> prefNames = getPreferenceNames();
        if (prefNames != null) {
            Iterator<PreferenceName> iter = prefNames.iterator();
            Set<PreferenceName> subset = new HashSet<PreferenceName>();
            while (iter.hasNext()) {
                final PreferenceName prefName = iter.next();
                if (prefName.getTableID() == tableID)
                    subset.add(prefName);
            }
            return Collections.unmodifiableSet(subset);
        }
        return new HashSet<PreferenceName>();
    }

    /**
     * Matches the table ID, then the owner name ignoring case and the preference name exactly, so
     * "Daily" and "daily" are different preferences.
     */
    public PreferenceName getPrefName(final String name, final String userName, final int tableID) {
        final Set<PreferenceName> prefNames = getPreferenceNames();
        if (prefNames != null) {
            Iterator<PreferenceName> iter = prefNames.iterator();
            while (iter.hasNext()) {
                PreferenceName prefName = iter.next();
                if (prefName.getTableID() == tableID)
                    if (prefName.getUserName().equalsIgnoreCase(userName) && prefName.getName().equals(name))
                        return prefName;
            }
        }
        return null;
    }

    /**
     * Matches on ID alone, across all tables.
     */
    public PreferenceName getPrefName(final long prefNameID) {
        final Set<PreferenceName> prefNames = getPreferenceNames();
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
     * Returns whichever preference of the table comes first in the iteration order of a freshly
     * built HashSet, so which one is not fixed when the table has several.
     */
    public PreferenceName getNextPrefName(final int tableID) {
        final Set<PreferenceName> prefNames = getPreferenceNames();
        if (prefNames != null) {
            Iterator<PreferenceName> iter = prefNames.iterator();
            while (iter.hasNext()) {
                PreferenceName prefName = iter.next();
                if (prefName.getTableID() == tableID) {
                    return prefName;
                }
            }
        }
        return null;
    }

    /**
     * Asks the preference cache on every call; nothing is kept on this object.
     */
    public String getLastQueryName() {
        final HandlerFactory handlerFactory = HandlerFactoryProxy.getHandlerFactory();
        final String lastQueryName = handlerFactory.getUserPerferenceCache().getLastQueryName(this);
        return lastQueryName;
    }

    /**
     * Returns the first preference of the table flagged as default. If several are flagged, which
     * one is returned is not fixed.
     */
    public PreferenceName getDefPrefName(final int tableID) {
        final Set<PreferenceName> prefNames = getPreferenceNames();
        if (prefNames != null) {
            Iterator<PreferenceName> iter = prefNames.iterator();
            while (iter.hasNext()) {
                PreferenceName prefName = iter.next();
                if (prefName.getTableID() == tableID && prefName.isDefault()) {
                    return prefName;
                }
            }
        }
        return null;
    }

    public Set getPrefNames() {
        return getPreferenceNames();
    }

    /**
     * Fetches the user's preference names from the cache on each call and wraps each in a new
     * object, with UserNamedQuery entries becoming NamedQuery. The returned set is new every time.
     */
    public Set<PreferenceName> getPreferenceNames() {
        final HandlerFactory handlerFactory = HandlerFactoryProxy.getHandlerFactory();
        final Set<UserPreferenceName> userPreferenceNames = handlerFactory.getUserPerferenceCache().getPreferenceNames(this);
        final Set<PreferenceName> preferenceNames = new HashSet<PreferenceName>();
        for (final UserPreferenceName userPreferenceName : userPreferenceNames) {
            if (userPreferenceName instanceof UserNamedQuery) {
                preferenceNames.add(new NamedQuery((UserNamedQuery) userPreferenceName));
            } else {
                preferenceNames.add(new PreferenceName(userPreferenceName));
            }
        }
        return preferenceNames;
    }

    /**
     * Wraps the cached preferences in a new Preferences on each call.
     */
    public Preferences getPreferences() {
        final HandlerFactory handlerFactory = HandlerFactoryProxy.getHandlerFactory();
        final UserPreferences userPreferences = handlerFactory.getUserPerferenceCache().getPreferences(this);
        return new Preferences(userPreferences);
    }

    public void setCurrentWorklistPrefName(final PreferenceName currentWorklistPrefName) {
        this.currentWorklistPrefName = currentWorklistPrefName;
    }

    public PreferenceName getCurrentWorklistPrefName() {
        return currentWorklistPrefName;
    }

    /**
     * indicates that the user had deleted a default preference
     */
    public boolean getDeletedDefault() {
        return deletedDefault;
    }

    public void setDeletedDefault(final boolean deleted) {
        deletedDefault = deleted;
    }

    //
    // Header methods
    //

    @Deprecated
    public Header getHeader(MnemonicPath mnemonicPath) {
        // Tries the deprecated first-match flexible lookup, then falls back to the fixed header
        // for the path's mnemonic.
        if (mnemonicPath == null) {
            return null;
        }
        Header header = getFlexibleHeader(mnemonicPath);
        if (header == null) {
            header = getMetaData().findFixedHeader(mnemonicPath.getMnemonic());
        }
        return header;
    }

    /**
     * Uses the per-cartridge index for flexible headers. The fixed-header fallback here looks up
     * the path's root mnemonic, while the deprecated overload uses getMnemonic.
     */
    public Header getHeader(MnemonicPath mnemonicpath, long cartridgeID) {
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
     * Returns the MetaData object referenced.
     * It is fetched again from the MetaDataManager if the reference has been cleared
     */
    public MetaData getMetaData() {
        // Also covers the protected constructor and readResolve, which start with a reference to
        // null. Callers hold the returned strong reference only for as long as they use it.
        if (metaData == null || metaData.get() == null) {
            metaData = new WeakReference<>(MetaDataManager.getMetaData());
        }
        return metaData.get();
    }

    //
    // Miscellaneous helper function
    //

    public boolean hasReferenceNumberModAccess() {
        // Each of these access checks asks whether the union of the workgroups' functions contains
        // a fixed key.
        return isFunctionFound(getOMSFunctions(), "reference_number_modification");
    }

    public boolean hasQueryAccess() {
        return isFunctionFound(getOMSFunctions(), SEARCH_VIEWER_FUNCTION);
    }

    public boolean hasWorklistAccess() {
        return isFunctionFound(getOMSFunctions(), WORKLIST_VIEWER_FUNCTION);
    }

    public boolean hasExceptionProcessingAccess() {
        return isFunctionFound(getOMSFunctions(), "exception_processing");
    }

    public boolean hasReportingAccess() {
        return isFunctionFound(getOMSFunctions(), "online_reports");
    }

    public boolean hasPriorityModAccess() {
        return isFunctionFound(getOMSFunctions(), "priority_modification");
    }

    public boolean hasTaskAssignmentAccess() {
        return isFunctionFound(getOMSFunctions(), "task_assignment");
    }

    public boolean hasCreateVersionedOrdersAccess() {
        return isFunctionFound(getOMSFunctions(), "create_versioned_orders");
    }

    /**
     * Both of these flags come from metadata parameters and are the same for every user.
     */
    public boolean hascreateOrderShowNamespace() {
        return getMetaData().getParameterAsBoolean("create_order_show_namespace");
    }

    /**
     * Returns true if the parameter that controls restricted view in case of a 'dirty order' has been set to TRUE.
     */
    public boolean hasHideDirtyOrder() {
        return getMetaData().getParameterAsBoolean("hide_dirty_order");
    }

    public boolean hasSummaryTabAccess() {
        // Tab and data tree access are decided by the workgroup manager from the user's whole
        // workgroup set.
        return getMetaData().getWorkgroupManager().hasSummaryTabAccess(getWorkgroups(), getMetaData());
    }

    public boolean hasDataTabAccess() {
        return getMetaData().getWorkgroupManager().hasDataTabAccess(getWorkgroups(), getMetaData());
    }

    public boolean hasOrchestrationPlanTabAccess() {
        return getMetaData().getWorkgroupManager().hasOrchestrationPlanTabAccess(getWorkgroups(), getMetaData());
    }

    public boolean hasDependenciesTabAccess() {
        return getMetaData().getWorkgroupManager().hasDependenciesTabAccess(getWorkgroups(), getMetaData());
    }

    public boolean hasAmendmentsTabAccess() {
        return getMetaData().getWorkgroupManager().hasAmendmentsTabAccess(getWorkgroups(), getMetaData());
    }

    public boolean hasActivityTabAccess() {
        return getMetaData().getWorkgroupManager().hasActivityTabAccess(getWorkgroups(), getMetaData());
    }

    public boolean hasDataTreeAccess() {
        return getMetaData().getWorkgroupManager().hasDataTreeAccess(getWorkgroups(), getMetaData());
    }

    /**
     * Only the key's presence counts; the OMSFunction value is never inspected.
     */
    private boolean isFunctionFound(final Map<String, OMSFunction> functions, final String func) {
        return functions.containsKey(func);
    }

    /**
     * Check if a given mnemonic and cartridge is in a users worklist
     *
     * @param mnemonic    mnemonic of the task to check
     * @param cartridgeID cartridge ID of the task
     * @return true if the task is a member of the users worklist
     */
    public boolean hasTaskInWorkgroup(final String mnemonic, final long cartridgeID) {
        // Resolves the task through metadata and checks it against the cached union of the user's
        // tasks.
        final Task taskForMnemonic = getMetaData().getTask(mnemonic, cartridgeID);
        return getTasks().contains(taskForMnemonic);
    }

    /**
     * Checks if a given mnemonic and cartridge is in the users worklist
     *
     * @param mnemonic    mnemonic of the task to check
     * @param cartridgeID cartridge ID of the task
     * @param mode        the corresponding mode for check
     * @return true if the task is a member of the users worklist and the mode check is successful
     */
    public boolean hasTaskInWorkgroup(final String mnemonic, final long cartridgeID, final TaskExecutionMode.Type mode) {
        final Task taskForMnemonic = getMetaData().getTask(mnemonic, cartridgeID);
        // The first workgroup task for this task that the set iteration reaches decides the
        // result. Another workgroup that also grants the task with the mode is not consulted.
        for (final WorkgroupTask wgTask : getWorkgroupTasks()) {
            if (wgTask.getTask().equals(taskForMnemonic)) {
                return wgTask.isAllowed(mode);
            }
        }
        return false;
    }

    public boolean hasTaskInWorkgroup(final Task task) {
        return getTasks().contains(task);
    }


    /**
     * Creates a new query based on the current user's cartridges and pre-defined preferences
     */
    public Query createQuery() {
        // The query is built by QueryHelper, then the user's stored query preferences are applied
        // as its default.
        Query query = QueryHelper.createQuery(this);
        query.setDefaultQuery(this, getPreferences().getQueryPreferences());
        return query;
    }

    /**
     * Creates a new query based on the user's cartridges and pre-defined user preferences
     * but uses cartridges passed in the parameter.
     */
    public Query createQuery(final Collection<CartridgeDef> cartridges) {
        Query query = QueryHelper.createQuery(this);
        // The cartridges are set before the default query is applied, the same order newQuery
        // follows.
        query.setCartridges(cartridges);
        query.setDefaultQuery(this, getPreferences().getQueryPreferences());
        return query;
    }

    /**
     * Creates a new query over the user's queryable cartridges, using the given preferences and filters
     */
    public Query newQuery(final List<CartridgeDef> cartridges, final List<QueryFilter> queryFilters, final TablePreferences queryPref, final boolean singleRow) throws Exception {

        final Query query = QueryHelper.createQuery(this);
        // Scopes the query to the user's QUERY-queryable cartridges, then applies the given table
        // preferences as the default.
        query.setCartridges(new ArrayList<CartridgeDef>(getQueryableCartridges(RequestSource.QUERY)));
        query.setDefaultQuery(this, queryPref);

        // This builds the list of filter types defined in the query
        final Collection<FilterType> filterTypes = query.getFilterTypes();
        final Collection<Filter> filters = new ArrayList<Filter>();

        // This loop iterates over the filter types and maps queryFilters to the filtertypes
        for (FilterType filterType : filterTypes) {
            final Header header = filterType.getHeader();
            // Each filter type of the query is matched to the supplied filter with the same
            // header. Types without a matching filter, or whose conversion yields null, get no
            // filter.
            final QueryFilter queryFilter = NamedQuery.getQueryFilterByHeader(queryFilters, header);
            if (queryFilter != null) {
                final Filter filter = queryFilter.toFilter(filterType);
                if (filter != null) {
                    filters.add(filter);
                }
            }
        }

        // The collected filters are installed on the query.
        query.setFilters(filters);
        query.setSingleRowPerOrder(singleRow);
        return query;
    }

    /**
     * Gets the flexible headers of the user that do not belong to entity cartridges.
     *
     * @return a user specific Set of header objects
     */
    public final Set<FlexibleHeader> getFlexibleHeadersForNonEntityCartridges() {
        // headers defined in several cartridge versions are reduced to one first
        final Set<FlexibleHeader> allFlexFleaders = removeDuplicatedFH(getFlexibleHeaders());
        // Headers are kept when their cartridge ID is not among the deployed entity cartridge IDs.
        // The returned set is a new modifiable set.
        Set<FlexibleHeader> retFlexibleHeaders = new HashSet<FlexibleHeader>();
        Set<Long> entityCartridgeIds = getMetaData().getDeployedEntityCartridgeIds();

        for (FlexibleHeader fh : allFlexFleaders) {
            if (!entityCartridgeIds.contains(fh.getCartridgeID()))
                retFlexibleHeaders.add(fh);
        }
        return retFlexibleHeaders;
    }

    /**
     * Keeps one header per mnemonic path. An incoming header replaces the kept one when its
     * cartridge is the default version, or when it is newer and the kept one is not the default;
     * otherwise the incoming header is dropped.
     */
    public Set<FlexibleHeader> removeDuplicatedFH(Set<FlexibleHeader> values) {
        Set<FlexibleHeader> parsedValues = new HashSet<FlexibleHeader>();
        Iterator iter2 = null;
        FlexibleHeader value2 = null;
        for (Object element : values) {
            boolean tTrue = true;
            FlexibleHeader value1 = (FlexibleHeader) element;
            iter2 = parsedValues.iterator();
            while (iter2.hasNext()) {
                value2 = (FlexibleHeader) iter2.next();
                CartridgeDef c1 = value1.getCartridge();
                CartridgeDef c2 = value2.getCartridge();

                if (value2.getMnemonicPath().equals(value1.getMnemonicPath())) {
                    // && binds tighter than ||, so the default-version test alone is enough. For
                    // example, a kept default v1 beats an incoming newer non-default v2, while an
                    // incoming default replaces any kept header.
                    if (c1.isDefaultVersion() ||
                            c1.getTimeStamp().compareTo(c2.getTimeStamp()) > 0 &&
                                    !c2.isDefaultVersion()) {
                        // The removal goes through the set, not iter2, and is followed at once by
                        // break. The iterator is never advanced afterwards, so no
                        // ConcurrentModificationException occurs.
                        parsedValues.remove(value2);
                    } else {
                        tTrue = false;
                    }
                    break;
                }
            }
            if (tTrue) {
                parsedValues.add(value1);
            }
        }
        return Collections.unmodifiableSet(parsedValues);
    }

    /**
     * Same rule as removeDuplicatedFH for any collection. When two default versions share a path,
     * the one met later in iteration wins.
     */
    public Set<FlexibleHeader> removeDuplicateFlexibleHeaders(Collection<FlexibleHeader> values) {
        Set<FlexibleHeader> parsedValues = new HashSet<FlexibleHeader>();
        boolean isNewValue;
        for (FlexibleHeader valueNew : values) {
            isNewValue = true;
            CartridgeDef cartridgeNew = valueNew.getCartridge();
            for (FlexibleHeader valueOld : parsedValues) {
                CartridgeDef cartridgeOld = valueOld.getCartridge();
                if (valueOld.getMnemonicPath().equals(valueNew.getMnemonicPath())) {
                    if (cartridgeNew.isDefaultVersion() ||
                            cartridgeNew.getTimeStamp().compareTo(cartridgeOld.getTimeStamp()) > 0 &&
                                    !cartridgeOld.isDefaultVersion()) {
                        // Safe to remove inside the for-each only because the break right after
                        // ends that loop before its iterator is used again.
                        parsedValues.remove(valueOld);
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

    /**
     * Builds each source's cartridge set once under the instance monitor, from the cartridges of
     * the queryable order types, and keeps it unmodifiable for the object's lifetime.
     */
    public Collection<CartridgeDef> getQueryableCartridges(final RequestSource source) {
        synchronized (this) {
            if (queryableCartridges.get() != null) {
                if (queryableCartridges.get().get(source) == null) {
                    final Set<CartridgeDef> cartridges = new HashSet<CartridgeDef>();
                    for (final OrderTypeNSource order : getQueryableOrders(source)) {
                        cartridges.add(order.getOrderType().getCartridge());
                    }
                    queryableCartridges.get().put(source, Collections.unmodifiableSet(cartridges));
                }
            }
            return queryableCartridges.get().get(source);
        }
    }

    /**
     * Without global access, the cartridges named default and defaultOrchestration in version 1.0
     * are added to a new modifiable copy. With global access, the cached unmodifiable set is
     * returned.
     */
    public Collection<CartridgeDef> getQueryableCartridgesWithDefaults(final RequestSource source) {
        if (!hasGlobalQueryAccess()) {
            final Collection<CartridgeDef> cartridges = new HashSet<CartridgeDef>(getQueryableCartridges(source));
            cartridges.add(getMetaData().getCartridge("default", "1.0"));
            cartridges.add(getMetaData().getCartridge("defaultOrchestration", "1.0"));
            return cartridges;
        } else
            return getQueryableCartridges(source);

    }

    /**
     * Matches on the pair's cartridge ID against the given cartridge's ID.
     */
    public Collection<OrderTypeNSource> getQueryableOrders(final CartridgeDef cartridge, final RequestSource source) {
        final Collection<OrderTypeNSource> result = new HashSet<OrderTypeNSource>();
        for (final OrderTypeNSource order : getQueryableOrders(source)) {
            if (order.getCartridgeId() == cartridge.getID()) {
                result.add(order);
            }
        }
        return result;
    }

    /**
     * Resolves each pair's cartridge through metadata, then keeps the pair if that cartridge is in
     * the argument.
     */
    public Collection<OrderTypeNSource> getQueryableOrders(final Collection<CartridgeDef> cartridges, final RequestSource source) {
        final Collection<OrderTypeNSource> result = new HashSet<OrderTypeNSource>();
        for (final OrderTypeNSource order : getQueryableOrders(source)) {
            final CartridgeDef cartridge = getCartridge(order.getCartridgeId());
            if (cartridges.contains(cartridge)) {
                result.add(order);
            }
        }
        return result;
    }

    /**
     * With global access it returns all of metadata's pairs and caches nothing, so every later
     * call checks again. Otherwise it merges four contributions: task view rights, creatable
     * orders, workgroup views and flexible-header nodes. Both result maps are cached per source.
     */
    public Collection<OrderTypeNSource> getQueryableOrders(final RequestSource source) {
        synchronized (this) {
            if (queryableOrders.get().get(source) == null) {
                if (hasGlobalQueryAccess()) {
                    return getMetaData().getOrderTypeNSources();
                } else {
                    final Map<Workgroup, Collection<OrderTypeNSource>> workgroupOrderMap = new HashMap<Workgroup, Collection<OrderTypeNSource>>();
                    final Set<OrderTypeNSource> allOrders = new HashSet<OrderTypeNSource>();
                    final Set<Workgroup> workgroups = getWorkgroups();
                    // Loop through all the tasks to which the user has access and determine what orders comprise the set of queriable orders
                    // get the view permissions for each task
                    for (final Workgroup workgroup : workgroups) {
                        for (final Task task : workgroup.getTasks()) {
                            final Set<OrderTypeNSource> orders = task.getViewableOrderTypesNSources();
                            // Each task's viewable pairs count for the workgroup that holds the
                            // task, provided that workgroup has the source's viewer function.
                            addWorkgroupOrderMapEntry(workgroupOrderMap, allOrders, workgroup, orders, source);
                        }
                    }
                    for (final WorkgroupTask wgTask : getWorkgroupTasks()) {
                        final Collection<OrderTypeNSource> creatableOrders = getCreatableOrders(wgTask);
                        // Only creatable pairs of type-0 tasks with do allowed are added here.
                        addWorkgroupOrderMapEntry(workgroupOrderMap, allOrders, wgTask.getWorkgroup(), creatableOrders, source);
                    }

                    // get the view templates the user has access to
                    MetaData metaData = getMetaData();
                    for (final OrderTypeNSource order : metaData.getOrderTypeNSources()) {
                        // Metadata reports views per workgroup for this user and pair. A workgroup
                        // counts only if its view list is not empty.
                        final Map<Workgroup, Collection<ViewTemplate>> workgroupViewMap = metaData.getWorkgroupViewMap(getName(), order);
                        for (final Workgroup wg : workgroupViewMap.keySet()) {
                            if (CollectionUtils.isNotEmpty(workgroupViewMap.get(wg))) {
                                addWorkgroupOrderMapEntry(workgroupOrderMap, allOrders, wg, order, source);
                            }
                        }
                    }

                    /* Loop through all flexible headers a Workgroup has access to and associated with it's nodeID and NodeType Code.
                     * Find the Node From the MasterOrderTemplateNode and then by using this node and nodeID find the
                     * OrderTemplateNode that this flex header points to that order type and order source. Then for those
                     * ordertype nsources add the WG perms
                     */
                    for (final Workgroup wg : getWorkgroups()) {

                        for (final FlexibleHeader flexHeader : wg.getFlexibleHeaders()) {

                            // The flexible header's node is located in the master template. The
                            // pair counts if that pair's own template contains the node.
                            final MasterOrderTemplateNode flexHeaderNode =
                                    getMetaData().getMasterOrderTemplate().findMasterOrderTemplateNode(flexHeader.getNodeID(), flexHeader.getNodeTypeCode());
                            for (final OrderTypeNSource order : getMetaData().getOrderTypeNSources(flexHeader.getCartridgeID())) {
                                final OrderTemplateNode orderTemplateNode = getMetaData().getOrderTemplates().findMasterOrderTemplateNode(order.getOrderType(), order.getOrderSource(), flexHeader.getNodeID(), flexHeaderNode.getNodeTypeCode());
                                if (orderTemplateNode != null) {
                                    addWorkgroupOrderMapEntry(workgroupOrderMap, allOrders, wg, order, source);
                                }
                            }
                        }
                    }
                    // store these allOrders in an unmodifiable set
                    queryableWorkgroupOrderMapBySource.put(source, Collections.unmodifiableMap(workgroupOrderMap));
                    queryableOrders.get().put(source, Collections.unmodifiableSet(allOrders));
                }
            }
            return queryableOrders.get().get(source);
        }
    }


    /**
     * Computed on first use without locking; concurrent first callers compute the same value. It
     * is not reset when the workgroups change.
     */
    public boolean hasGlobalQueryAccess() {
        if (globalQueryAccess == null) {
            globalQueryAccess = getMetaData().getWorkgroupManager().hasGlobalQueryAccess(getWorkgroups(), getMetaData());
        }
        return globalQueryAccess;
    }

    public boolean hasFiltersUnionedAcrossRoles() {
        if (unionOfFiltersAcrossRoles == null) {
            unionOfFiltersAcrossRoles = getMetaData().getWorkgroupManager().hasFiltersUnionedAcrossRoles(getWorkgroups(), getMetaData());
        }
        return unionOfFiltersAcrossRoles;
    }


    /**
     * The getQueryableOrders call fills queryableWorkgroupOrderMapBySource before it is read. A
     * workgroup outside the user's set, or one that contributed nothing, yields an empty list.
     */
    public Collection<OrderTypeNSource> getQueryableOrdersForWorkgroup(final Workgroup workgroup, final RequestSource source) {
        // Do this here just in case it hasn't been initialized yet
        getQueryableOrders(source);
        if (!hasGlobalQueryAccess()) {
            if (getWorkgroups().contains(workgroup)) {
                final Collection<OrderTypeNSource> result = queryableWorkgroupOrderMapBySource.get(source).get(workgroup);
                if (CollectionUtils.isNotEmpty(result)) {
                    return Collections.unmodifiableCollection(result);
                }
            }
        } else {
            return getMetaData().getOrderTypeNSources();
        }
        return Collections.emptyList();
    }

    public boolean hasJobOrdersAccess() {
        // Sets FALSE first, so it stays false when no default-version job cartridge exists.
        // Otherwise the answer is whether the user's tasks include the job creation task in that
        // cartridge.
        if (hasJobPermissions == null) {
            hasJobPermissions = Boolean.FALSE;
            final CartridgeDef jobCartridge = getMetaData().getCartridgeWithDefaultVersion(JOB_CARTRIDGE_MNEMONIC);

            if (jobCartridge != null) {
                hasJobPermissions = hasTaskInWorkgroup(JOB_CARTRIDGE_CREATION_TASK_MNEMONIC, jobCartridge.getID());
            }
        }
        return hasJobPermissions;
    }

    private void addWorkgroupOrderMapEntry(final Map<Workgroup, Collection<OrderTypeNSource>> workgroupOrderMap, final Collection<OrderTypeNSource> allOrders, final Workgroup workgroup, final Collection<OrderTypeNSource> orders, final RequestSource source) {
        // An empty function key is only possible if a new RequestSource is added. In that case no
        // workgroup has the function and nothing is recorded.
        String function = "";
        if (source == RequestSource.WORKLIST)
            function = WORKLIST_VIEWER_FUNCTION;
        else if (source == RequestSource.QUERY)
            function = SEARCH_VIEWER_FUNCTION;

        // For example, a QUERY request from a workgroup without search_viewer adds nothing. When
        // the function is present, the orders go both into the overall set and into that
        // workgroup's entry, which is created on first use.
        if (CollectionUtils.isNotEmpty(orders) && isFunctionFound(workgroup.getOMSFunctions(), function)) {
            allOrders.addAll(orders);
            Collection<OrderTypeNSource> existingOrdersForWorkgroup = workgroupOrderMap.get(workgroup);
            if (existingOrdersForWorkgroup == null) {
                existingOrdersForWorkgroup = new HashSet<OrderTypeNSource>();
                workgroupOrderMap.put(workgroup, existingOrdersForWorkgroup);
            }
            existingOrdersForWorkgroup.addAll(orders);
        }
    }

    private void addWorkgroupOrderMapEntry(final Map<Workgroup, Collection<OrderTypeNSource>> workgroupOrderMap, final Collection<OrderTypeNSource> allOrders, final Workgroup workgroup, final OrderTypeNSource order, final RequestSource source) {
        // Wraps the single pair in a one-element list so it follows the same function check as the
        // collection overload.
        final Collection<OrderTypeNSource> orders = new ArrayList<OrderTypeNSource>(1);
        orders.add(order);
        addWorkgroupOrderMapEntry(workgroupOrderMap, allOrders, workgroup, orders, source);
    }


    /**
     * Return a Set of order types that this user may query
     *
     * @return a Set of OrderType objects
     */
    public Collection<OrderType> getQueryableOrderTypes(final RequestSource source) {
        // With global access it returns all metadata order types uncached. Otherwise it caches the
        // distinct order types of the queryable pairs for the source.
        synchronized (this) {
            if (queryableOrderTypesBySource.get(source) == null) {
                if (hasGlobalQueryAccess()) {
                    return getMetaData().getOrderTypes();
                } else {
                    final Set<OrderType> result = new HashSet<OrderType>();
                    for (final OrderTypeNSource order : getQueryableOrders(source)) {
                        result.add(order.getOrderType());
                    }
                    queryableOrderTypesBySource.put(source, Collections.unmodifiableSet(result));
                }
            }
            return queryableOrderTypesBySource.get(source);
        }
    }

    /**
     * Same as getQueryableOrderTypes, but collects the order sources of the queryable pairs.
     */
    public Collection<OrderSource> getQueryableOrderSources(final RequestSource source) {
        synchronized (this) {
            if (queryableOrderSourcesBySource.get(source) == null) {
                if (hasGlobalQueryAccess()) {
                    return getMetaData().getOrderSources();
                } else {
                    final Set<OrderSource> result = new HashSet<OrderSource>();
                    for (final OrderTypeNSource order : getQueryableOrders(source)) {
                        result.add(order.getOrderSource());
                    }
                    queryableOrderSourcesBySource.put(source, Collections.unmodifiableSet(result));
                }
            }
            return queryableOrderSourcesBySource.get(source);
        }
    }

    /**
     * Return a Set of ids of nodes which represent order item processing state for the given control data mnemonic
     * and that this user may query
     *
     * @param requestSource       to define source in which the request for order item nodes is executed:
     *                            WORKLIST or QUERY
     * @param childProcessingType to define child process mnemonic representing it´s processing state (status)
     * @return a Set of order item node Ids
     */
    public Collection<Long> getQueryableOrderItemNodeIds(final RequestSource requestSource, final ControlDataMnemonic childProcessingType) {
        // Recomputed on every call. Pairs whose metadata node ID equals INVALID_ORDER_NODE_ID are
        // skipped, and the returned set is new and modifiable.
        synchronized (this) {
            final Set<Long> nodeIds = new HashSet<>();
            for (final OrderTypeNSource orderTypeNSource : getQueryableOrders(requestSource)) {
                final long nodeId = getMetaData().getOrderItemNodeId(orderTypeNSource, childProcessingType);
                if (nodeId != MetaData.INVALID_ORDER_NODE_ID) {
                    nodeIds.add(nodeId);
                }
            }
            return nodeIds;
        }
    }
}
