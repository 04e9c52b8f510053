package com.brivanex.oms.model.base;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.order.OrderSource;
import com.brivanex.oms.model.order.OrderType;
import com.brivanex.oms.model.order.Status;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.order.statePolicy.OrderStatePolicy;
import com.brivanex.oms.model.order.statePolicy.OrderStatePolicyMgr;
import com.brivanex.oms.model.order.statePolicy.OrderStateTransaction;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.model.workgroup.UserName;
import com.brivanex.oms.model.workgroup.WorkgroupMgr;
import com.brivanex.oms.model.workgroup.WorkgroupOrderView;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.MnemonicEntity;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.model.order.ViewTemplate;
import oracle.communications.ordermanagement.workgroup.CalendarEntry;
import oracle.communications.ordermanagement.workgroup.Workgroup;
import oracle.communications.ordermanagement.workgroup.WorkgroupTask;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.MultiKeyMap;
import org.apache.commons.lang3.StringUtils;

import static java.util.stream.Collectors.toSet;

public class BaseMetaData implements MetaData
{
    private WorkgroupMgr workgroupMgr = null;
    private final OrderStatePolicyMgr orderStatePolicyMgr;

    private Map<Long, OrderType> orderTypes = null;
    private Map<MultiKey<?>, OrderType> orderTypesByMnemonicAndCartridge = null;

    private Map<Long, OrderSource> orderSources = null;
    private Map<MultiKey<?>, OrderSource> orderSourcesByMnemonicAndCartridge = null;

    /** Map containing mapping between State Long id and the state object */
    private Map<Long, oracle.communications.ordermanagement.model.order.State> statesMap = null;
    private final Map<MultiKey<?>, oracle.communications.ordermanagement.model.order.State> statesByMnemonicAndCartridge;
    private Map<Long, Status> statusesMap = null;                                     // Map object to hold the map between long id and Status object
    /**
     * Key format: mnemonic + ":" + cartridgeID, as built in getStatus(String, long).
     */
    private final Map<String, Status> statusesByMnemonicAndCartridge;

    private Set<OrderTypeNSource> orderTypeNSources = null;
    /**
     * Keyed by the (OrderType, OrderSource) pair; null is returned for a pair with no entry.
     */
    private MultiKeyMap<MnemonicEntity, OrderTypeNSource> orderTypeNSourcesByID = null;

    private Map<Long, ViewTemplate> viewTemplates = null;

    private Map<MultiKey<?>, WorkgroupOrderView> workgroupOrderViews = null;

    /** Map objects to hold the map between a Task and the State objects which apply to it */
    private Map<Task, Set<oracle.communications.ordermanagement.model.order.State>> taskStates = null;


    @Override
    public Set<Status> getStatuses(long cartridgeID) {
        return getStatuses(status -> status.getCartridgeID() == cartridgeID);
    }

    @Override
    public Set<Status> getStatuses(String mnemonic) {
        return getStatuses(status -> status.getMnemonic().equalsIgnoreCase(mnemonic));
    }

    private Set<Status> getStatuses(Predicate<Status> predicate) {
        var newStatuses = getStatuses().stream().filter(predicate).toList();
        // Copied into a new set, so later changes to the statuses are not reflected in the result.
        return Collections.unmodifiableSet(new HashSet<>(newStatuses));
    }

    @Override
    public Status getStatus(long id) {
        return statusesMap.get(id);
    }

    @Override
    public Status getStatus(String mnemonic, long cartridgeID) {
        // Statuses are keyed by the string "mnemonic:cartridgeID", e.g. "foo:3", not by MultiKey,
        // and the mnemonic must match its case exactly.
        return statusesByMnemonicAndCartridge.get(mnemonic + ":" + cartridgeID);
    }

    @Override
    @Deprecated
    public Status getStatus(String mnemonic) {
        // "N_A" is looked up as the mnemonic "n/a"; every other mnemonic is used as given.
        var newMnemonic = StringUtils.equals("N_A", mnemonic) ? "n/a" : mnemonic;
        // Returns the first match across all cartridges, ignoring case, in map iteration order.
        return statusesMap.values().stream()
                .filter(status -> status.getMnemonic().equalsIgnoreCase(newMnemonic))
                .findFirst()
                .orElse(null);
    }

    @Override
    public Set<oracle.communications.ordermanagement.model.order.State> getStates(Task task) {
        // Null for a task that has no entry in taskStates.
        return taskStates.get(task);
    }

    @Override
    public Set<oracle.communications.ordermanagement.model.order.State> getStates(long cartridgeID) {
        return getStates(state -> state.getCartridgeID() == cartridgeID);
    }

    @Override
    public Set<oracle.communications.ordermanagement.model.order.State> getStates(String mnemonic) {
        return getStates(state -> state.getMnemonic().equalsIgnoreCase(mnemonic));
    }

    private Set<oracle.communications.ordermanagement.model.order.State> getStates(Predicate<oracle.communications.ordermanagement.model.order.State> predicate) {
        var newStates = getStates().stream().filter(predicate).toList();
        return Collections.unmodifiableSet(new HashSet<>(newStates));
    }

    @Override
    public oracle.communications.ordermanagement.model.order.State getState(long id) {
        return statesMap.get(id);
    }

    @Override
    public oracle.communications.ordermanagement.model.order.State getState(String mnemonic, long cartridgeID) {
        // The cartridge id is boxed to Long, so it matches only keys built from a long, not from
        // an Integer.
        return statesByMnemonicAndCartridge.get(new MultiKey<>(mnemonic, cartridgeID));
    }

    @Override
    public oracle.communications.ordermanagement.model.order.State getUserOrSystemState(String mnemonic, long cartridgeID) {
        var state = getState(mnemonic, cartridgeID);
        // Falls back to the state with the same mnemonic in cartridge 0 when the given cartridge
        // has none.
        return state == null ? getState(mnemonic, 0) : state;
    }

    @Override
    @Deprecated
    public oracle.communications.ordermanagement.model.order.State getState(String mnemonic) {
        return statesMap.values().stream()
                .filter(state -> state.getMnemonic().equalsIgnoreCase(mnemonic))
                .findFirst()
                .orElse(null);
    }

    @Override
    public OrderTypeNSource getOrderTypeNSource(long taskID) {
        // Linear scan; the first entry whose creation task has this id wins.
        return orderTypeNSources.stream()
                .filter(otns -> otns.getCreationTask().getID() == taskID)
                .findFirst()
                .orElse(null);
    }

    @Override
    public OrderTypeNSource getOrderTypeNSource(long typeID, long sourceID) {
        // If either id is unknown, a null type or source is used as part of the key.
        return getOrderTypeNSource(getOrderType(typeID), getOrderSource(sourceID));
    }

    @Override
    public OrderTypeNSource getOrderTypeNSource(OrderType type, OrderSource source) {
        return orderTypeNSourcesByID.get(type, source);
    }

    @Override
    public Set<OrderTypeNSource> getOrderTypeNSources() {
        // Null until the set is loaded; otherwise a read-only view, not a copy.
        return (orderTypeNSources == null) ? null : Collections.unmodifiableSet(orderTypeNSources);
    }

    /**
     * Return the map of <code>ViewTemplate</code> objects
     * @return - the map of <code>ViewTemplate</code> objects
     */
    @Override
    public Map<Long, ViewTemplate> getViewTemplates() {
        return (viewTemplates == null) ? null : Collections.unmodifiableMap(viewTemplates);
    }

    @Override
    public Set<OrderTypeNSource> getOrderTypeNSources(long cartridgeID) {
        return Collections.unmodifiableSet(orderTypeNSources.stream().filter(otns -> otns.getCartridgeId() == cartridgeID).collect(toSet()));
    }


    @Override
    public Collection<OrderStatePolicy> getOrderStatePolicies() {
        return orderStatePolicyMgr.getOrderStatePolicies();
    }

    @Override
    public Collection<OrderState> getOrderStates(long orderStatePolicyID) {
        return orderStatePolicyMgr.getOrderStates(orderStatePolicyID);
    }

    @Override
    public Collection<OrderStateTransaction> getOrderStateTransactions(long orderStatePolicyID, OrderState.Type orderStateType) {
        return orderStatePolicyMgr.getOrderStateTransactions(orderStatePolicyID, orderStateType.value());
    }

    @Override
    public OrderStatePolicy getOrderStatePolicy(long id) {
        return orderStatePolicyMgr.getOrderStatePolicy(id);
    }

    @Override
    public boolean existsOrderStatePolicy(long orderStatePolicyID) {
        return orderStatePolicyMgr.existsOrderStatePolicy(orderStatePolicyID);
    }

    @Override
    public boolean existsOrderState(long orderStatePolicyID, OrderState.Type orderStateType) {
        return orderStatePolicyMgr.existsOrderState(orderStatePolicyID, orderStateType);
    }

    @Override
    public OrderState getOrderState(long orderStatePolicyID, OrderState.Type orderStateType) {
        return orderStatePolicyMgr.getOrderState(orderStatePolicyID, orderStateType);
    }

    @Override
    public boolean existsOrderStateTransaction(long orderStatePolicyID, OrderState.Type orderStateType, OrderStateTransaction.Type transactionType) {
        return orderStatePolicyMgr.existsOrderStateTransaction(orderStatePolicyID, orderStateType, transactionType);
    }

    @Override
    public OrderStateTransaction getOrderStateTransaction(long orderStatePolicyID, OrderState.Type orderStateType, OrderStateTransaction.Type transactionType) {
        return orderStatePolicyMgr.getOrderStateTransaction(orderStatePolicyID, orderStateType, transactionType);
    }

    @Override
    public OrderState getOrderState(OrderState.Type orderStateType) {
        return orderStatePolicyMgr.getOrderState(orderStateType);
    }

    @Override
    public Collection<OrderState> getOrderStates() {
        return orderStatePolicyMgr.getOrderStates();
    }

    @Override
    public OrderType getOrderType(long id) {
        return orderTypes.get(id);
    }

    @Override
    @Deprecated
    public OrderType getOrderType(String typeMnemonic) {
        // Ignores the cartridge; with the same mnemonic in several cartridges, the one returned
        // depends on map iteration order.
        return orderTypes.values().stream()
                .filter(orderType -> orderType.getMnemonic().equalsIgnoreCase(typeMnemonic))
                .findFirst()
                .orElse(null);
    }

    @Override
    public OrderType getOrderType(String typeMnemonic, long cartridgeID) {
        // The cartridge id is boxed to Long inside the MultiKey, so keys must also have been built
        // with long ids for lookups to match.
        return orderTypesByMnemonicAndCartridge.get(new MultiKey<>(typeMnemonic, cartridgeID));
    }

    @Override
    public Set<OrderType> getOrderTypes(long cartridgeID) {
        return getOrderTypes(orderType -> orderType.getCartridgeID() == cartridgeID);
    }

    @Override
    public Set<OrderType> getOrderTypes(String mnemonic) {
        return getOrderTypes(orderType -> orderType.getMnemonic().equalsIgnoreCase(mnemonic));
    }

    private Set<OrderType> getOrderTypes(Predicate<OrderType> predicate) {
        var ordTypes = getOrderTypes().stream().filter(predicate).toList();
        return Collections.unmodifiableSet(new HashSet<>(ordTypes));
    }

    @Override
    public OrderSource getOrderSource(long id) {
        return orderSources.get(id);
    }

    @Override
    @Deprecated
    public OrderSource getOrderSource(String sourceMnemonic) {
        return orderSources.values().stream()
                .filter(orderSource -> orderSource.getMnemonic().equalsIgnoreCase(sourceMnemonic))
                .findFirst()
                .orElse(null);
    }

    @Override
    public OrderSource getOrderSource(String sourceMnemonic, long cartridgeID) {
        return orderSourcesByMnemonicAndCartridge.get(new MultiKey<>(sourceMnemonic, cartridgeID));
    }

    @Override
    public Task getTask(long taskID, String taskType) {
        // Looks the task up by id only; taskType does not affect the result.
        return workgroupMgr.getTask(taskID);
    }

    @Override
    public Task getTask(String taskMnemonic) {
        return workgroupMgr.getAllTasks().stream()
                .filter(task -> task.getMnemonic().equalsIgnoreCase(taskMnemonic))
                .findFirst()
                .orElse(null);
    }

    @Override
    public Task getTask(String taskMnemonic, long cartridgeID) {
        return workgroupMgr.getTask(taskMnemonic, cartridgeID);
    }

    @Override
    public Task getTask(String url, String taskMnemonic) {
        var cartridgeID = getCartridgeIdFromUri(url);
        return getTask(taskMnemonic, cartridgeID);
    }

    /**
     * Resolves a namespace URI of the form prefix:namespace[:version] to a cartridge id,
     * or -2 if it cannot be resolved.
     */
    private long getCartridgeIdFromUri(String uri) {

        // The namespace must start with this exact prefix (case-sensitive); anything else resolves
        // to -2. Example: "urn:oracle:communications:ordermanagement:foo:2.0" leaves "foo:2.0",
        // which splits into a name and a version.
        String recognizedUri = "urn:oracle:communications:ordermanagement:";
        if(uri != null && uri.startsWith(recognizedUri)) {

            var remainder = uri.substring(recognizedUri.length());
            // StringUtils.split drops empty tokens, so "foo::2.0" still yields two values, and a
            // URI that is only the prefix yields none and falls to -2.
            var values = StringUtils.split(remainder, ":");
            CartridgeDef cart = null;
            // A single value means no version was given, so the cartridge's default version is
            // used.
            if(values.length == 1) {
                cart = getCartridgeWithDefaultVersion(values[0]);
            } else if(values.length == 2) {
                cart = getCartridge(values[0], values[1]);
            } else {
                return -2;
            }

            // -2 is the "not resolved" marker; getView(long, String) checks for it before
            // searching.
            if(cart != null) return cart.getID();

        }

        return -2;
    }

    @Override
    public Set<Task> getTasks(long cartridgeID) {
        return workgroupMgr.getTasks(cartridgeID);
    }

    @Override
    public Set<Task> getTasks(String mnemonic) {
        var tasks = workgroupMgr.getAllTasks().stream()
                .filter(task -> task.getMnemonic().equalsIgnoreCase(mnemonic))
                .toList();
        return Collections.unmodifiableSet(new HashSet<>(tasks));
    }

    /**
     * Only the first entry for the task decides; a later entry for the same task is never checked.
     */
    private boolean taskFoundInTaskList(Task task, Set<WorkgroupTask> taskList, TaskExecutionMode.Type executionMode) {
        for (var wgTask : taskList) {
            var t = wgTask.getTask();
            if (task.equals(t)) {
                return wgTask.isAllowed(executionMode);
            }
        }

        return false;
    }

    @Override
    public Set<UserName> getAssignableUsers(Task task, TaskExecutionMode.Type executionMode) {
        // This result set is mutable, unlike the set returned by getAssignableWorkGroups.
        Set<UserName> subset = new HashSet<>();
        Map<Long, Workgroup> workgroups = workgroupMgr.getWorkgroups();
        Iterator<Workgroup> iter = workgroups.values().iterator();

        while (iter.hasNext()) {
            var workgroup = iter.next();
            if (taskFoundInTaskList(task, workgroup.getWorkgroupTasks(), executionMode)) {
                Set<UserName> wkgpUsers = workgroupMgr.getWorkgroupUsers(workgroup.getID());
                subset.addAll(wkgpUsers);
            }
        }

        return subset;
    }

    
    @Override
    public Set<Workgroup> getAssignableWorkGroups(Task task, TaskExecutionMode.Type executionMode) {
        Set<Workgroup> assignableWorkgroups = new HashSet<>();
        for (var workgroup : workgroupMgr.getWorkgroups().values()) {
            if (taskFoundInTaskList(task, workgroup.getWorkgroupTasks(), executionMode)) {
                assignableWorkgroups.add(workgroup);
            }           
         } 
        return Collections.unmodifiableSet(assignableWorkgroups);
    }


    @Override
    public Set<Workgroup> getAssociatedWorkGroups(Task task, TaskExecutionMode.Type executionMode, String userName) {
        Set<Workgroup> assignableWorkgroups = getAssignableWorkGroups(task, executionMode); 
        // Copy the user's workgroups first so that retainAll does not change the set owned by
        // workgroupMgr.
        Set<Workgroup> userWorkgroups = new HashSet<>();
        userWorkgroups.addAll(workgroupMgr.getWorkgroupSet(userName));
        // Keeps only the user's workgroups that may perform the task in this execution mode.
        userWorkgroups.retainAll(assignableWorkgroups);
        return Collections.unmodifiableSet(userWorkgroups);
    }


   /**
    * Getting assignable users with schedule logic.
    * Returns the users of every workgroup allowed to perform the task that has a calendar
    * entry covering the current time. If there is none, returns the users of the allowed
    * workgroup with the earliest minimum start after the current time.
    * @param task
    * @param executionMode
    * @return the assignable users, possibly empty
    */ 
    @Override
    public Set<UserName> getAssignableUsersWithSchedule(Task task, TaskExecutionMode.Type executionMode) {

        Set<UserName> subset = new HashSet<>();
        Map<Long, Workgroup> workgroups = workgroupMgr.getWorkgroups();
        Iterator<Workgroup> iter = workgroups.values().iterator();
        Calendar currentTime = newDBCalendar();
        while (iter.hasNext()) {
            var workgroup = iter.next();
            if (taskFoundInTaskList(task, workgroup.getWorkgroupTasks(), executionMode)) {
                var calendarEntries = workgroup.getCalendarEntries();
                Iterator<CalendarEntry> iterator = calendarEntries.iterator();
                while (iterator.hasNext()) {
                    var calendar = iterator.next();
                    // Both comparisons are strict, so an entry that starts or ends exactly at the
                    // current time does not count as covering it.
                    if (calendar.getStartDate().before(currentTime) && calendar.getEndDate().after(currentTime)) {
                        Set<UserName> wkgpUsers = workgroupMgr.getWorkgroupUsers(workgroup.getID());
                        subset.addAll(wkgpUsers);
                        // One covering entry is enough; stop so the workgroup's users are added
                        // only once.
                        break;
                    }
                }
            }
        }

        // Fallback used only when no allowed workgroup is on schedule right now: pick the single
        // allowed workgroup whose next minimum start is earliest.
        if (subset.isEmpty()) {
            // 0 means no workgroup has been chosen yet.
            long wrkgId = 0;
            GregorianCalendar minStart = null;
            iter = workgroups.values().iterator();

            while (iter.hasNext()) {
                var workgroup = iter.next();
                if (taskFoundInTaskList(task, workgroup.getWorkgroupTasks(), executionMode)) {
                    if (wrkgId == 0) {
                        GregorianCalendar wkgpMinimum = workgroup.getMinimumStart(currentTime);
                        if (wkgpMinimum != null) {
                            wrkgId = workgroup.getID();
                            // minStart gets its own calendar so it does not share state with the
                            // calendar the workgroup returned.
                            minStart = new GregorianCalendar();
                            minStart.setTime(wkgpMinimum.getTime());
                        }
                    }
                    else {
                        GregorianCalendar wkgpMinimum = workgroup.getMinimumStart(currentTime);
                        // Strict before() means that on a tie the workgroup met first in map
                        // iteration order is kept.
                        if (wkgpMinimum != null && wkgpMinimum.before(minStart)) {
                            wrkgId = workgroup.getID();
                            minStart = new GregorianCalendar();
                            minStart.setTime(wkgpMinimum.getTime());
                        }
                    }
                }
            }
            // Still 0 when no allowed workgroup has a future start; the result is then empty.
            if (wrkgId != 0) {
                Set<UserName> wkgpUsers = workgroupMgr.getWorkgroupUsers(wrkgId);
                subset.addAll(wkgpUsers);
            }

        }

        return subset;
    }

    @Override
    public ViewTemplate getViewTemplate(long orderViewSeqID) {
        return viewTemplates.get(orderViewSeqID);
    }

    @Override
    public ViewTemplate getView(String viewNamespace, String viewMnemonic) {

        if(StringUtils.isNotBlank(viewNamespace) && StringUtils.isNotBlank(viewMnemonic)) {
            var viewCartridgeId = getCartridgeIdFromUri(viewNamespace);
            return getView(viewCartridgeId, viewMnemonic);
        }

        return null;
    }

    private ViewTemplate getView(CartridgeDef cartridge, String viewMnemonic) {
        return getView(cartridge.getID(), viewMnemonic);
    }

    private ViewTemplate getView(long viewCartridgeId, String viewMnemonic) {

        // -2 means the namespace could not be resolved to a cartridge, so no view can match.
        if(-2 != viewCartridgeId) {
            var viewTemplates = getViewTemplates().values();

            if(CollectionUtils.isNotEmpty(viewTemplates)) {
                for(var viewTemplate : viewTemplates) {
                    // The mnemonic must match its case exactly here, unlike the ignore-case
                    // lookups elsewhere in this class.
                    if(viewCartridgeId == viewTemplate.getCartridge().getID() && viewMnemonic.equals(viewTemplate.getMnemonic())) {
                        return viewTemplate;
                    }
                }
            }
        }

        return null;
    }

    /** get the workgroup order view for given workgroup and order source ,order type
	 * @param wkgpID - the id of the workgroup
	 * @param oTNS - the order type and order source object of specified order.
	 */
    @Override
    public ViewTemplate getOrderView(long wkgpID, OrderTypeNSource oTNS) {
        return getOrderView(wkgpID, oTNS.getOrderSource(), oTNS.getOrderType());
    }

    /**
     * Get the workgroup order view for given workgroup and order source ,order type
     * @param wkgpID - the id of the workgroup
     * @param oSource - the order source
     * @param oType - the order type
     */
    @Override
    public ViewTemplate getOrderView(long wkgpID, OrderSource oSource, OrderType oType) {
        Iterator<WorkgroupOrderView> iter = workgroupOrderViews.values().iterator();
        while (iter.hasNext()) {
            var wOV = iter.next();
            // Only the view marked as default for this workgroup, source and type is returned; the
            // first one found in map iteration order wins.
            if (wOV.getWorkgroupID() == wkgpID && wOV.getOrderSource().equals(oSource) 
                && wOV.getOrderType().equals(oType) && wOV.isDefault()) {
                return wOV.getViewTemplate();
            }
        }
        return null;
    }

}
