/*
 * Routes each order's requests to one member of a Coherence invocation service, chosen from a
 * weighted slot table that is rebuilt whenever members join or leave. Startup runs on its own
 * thread and builds the table inside the routing write lock. Resize events queue on a single
 * daemon thread and rebuild the table under the same lock, while getHandler, isOrderLocal,
 * getMessageRequestHandler and getNextOrderId read it under the read lock. A timer task on the
 * first member in sorted weight order gathers per-order request counts from every member and
 * writes order-to-member overrides into a shared cache, which getOrderOwner checks before the slot
 * table. State moves through STARTING, RUNNING, STOPPING and SHUTDOWN, and the routing lookups
 * throw unless it is RUNNING.
 */
package com.brivanex.oms.handler.cluster;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.cartridgemgmt.cache.DeployCartridgeCache;
import com.brivanex.oms.handler.Handler;
import com.brivanex.oms.j2ee.LifecycleListener;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.BaseRequest;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.security.HandlerFactory;
import com.brivanex.oms.security.HandlerFactoryProxy;
import com.brivanex.oms.util.AbstractConcurrentCounterMap;
import com.brivanex.oms.util.Environment;
import com.brivanex.oms.util.WeightedWorkDistributor;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.InvocationService;
import com.tangosol.net.Member;
import com.tangosol.net.MemberEvent;
import com.tangosol.net.MemberListener;
import com.tangosol.net.NamedCache;
import com.tangosol.net.Service;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import oracle.communications.ordermanagement.automation.plugin.AutomationPluginManager;
import oracle.communications.ordermanagement.cluster.BusinessRequestBalancer;
import oracle.communications.ordermanagement.cluster.ClusterMemberMetadataRefreshAgent;
import oracle.communications.ordermanagement.cluster.message.MessageRequestHandler;
import oracle.communications.ordermanagement.cluster.message.impl.LocalMessageRequestHandlerImpl;
import oracle.communications.ordermanagement.cluster.message.impl.RemoteMessageRequestHandlerImpl;
import oracle.communications.ordermanagement.handler.internalevent.InternalEventRequestCache;
import oracle.communications.ordermanagement.listener.ListenerRegistryFactory;
import oracle.communications.ordermanagement.listener.RefreshListener;
import oracle.communications.ordermanagement.listener.RefreshListenerRegistry;
import oracle.communications.ordermanagement.model.userinfo.cache.UserPerferenceCache;
import oracle.communications.ordermanagement.order.OrderIdGenerator;
import oracle.communications.ordermanagement.order.OrderIdGeneratorKey;
import oracle.communications.ordermanagement.request.ClusterBroadcastRequest;
import oracle.communications.ordermanagement.request.NonOrderCacheRequest;
import oracle.communications.ordermanagement.util.GuardHelper;
import oracle.communications.ordermanagement.util.coherence.BlockingInvocableExecutor;
import oracle.communications.ordermanagement.util.coherence.InvocableResult;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Range;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ClusteredHandlerFactory routes all requests associated with an order to the single cluster service member that owns
 * that order. Used in the cluster environment.
 * 
 * Each cluster service member is given a number of slots based on its relative weight. The affinity id of an order
 * determines the slot, and therefore the member, that processes the order. Orders with high request activity may be
 * reassigned to other members through an override cache.
 */
public final class ClusteredHandlerFactory extends HandlerFactory {

    /**
     * getNextOrderId draws at most this many ids in one round, looking for one whose slot belongs
     * to the local member, before it logs the slot summary and pauses.
     */
    private static final int MAX_GETNEXTORDERIDS_LOOP = 100;
    /**
     * Pause after a round in which none of the drawn ids was locally owned; the local member is
     * re-read before this pause.
     */
    private static final int SLEEP_TIME_BETWEEN_FAILED_GETNEXTORDER_ATTEMPTS_MS = 5000;
    /**
     * Rounds run for retries 0 through 10 inclusive, so getNextOrderId makes 11 rounds in all
     * before it stops the application.
     */
    private static final int MAX_GETNEXTORDER_RETRIES = 10;

    private static final Log LOG = LogFactory.getLog(ClusteredHandlerFactory.class);

    /**
     * Default initial delay and interval, in milliseconds, of the high activity order collection timer
     */
    public static final int DEFAULT_HIGH_ACTIVITY_ORDER_TIMER_SCHEDULR_TIME = 60000;

    /**
     * Maximum number of attempts to obtain the cluster weights from all members if an exception is encountered
     * collecting the values during a cluster resize event.
     */
    private static final int GET_CLUSTER_MEMBER_INFO_MAX_INVOCATION_ATTEMPTS = 10;

    /**
     * Metadata flag, default true, that gates three things: the collector timer at startup, the
     * immediate collector run after a resize, and the override-cache lookup in getOrderOwner.
     */
    private static final String CollectionCycleEnabledParam = ClusteredHandlerFactory.class.getName()
            + ".HighActivityOrder.CollectionCycle.Enabled";
    /**
     * Milliseconds before the first timer run of the collector; defaults to
     * DEFAULT_HIGH_ACTIVITY_ORDER_TIMER_SCHEDULR_TIME.
     */
    private static final String CollectionCycleInitialDelayParam = ClusteredHandlerFactory.class.getName()
            + ".HighActivityOrder.CollectionCycle.InitialDelay";
    /**
     * Milliseconds that getLocalOrderActivity keeps capture enabled (default 10000); the same
     * value, in whole seconds, scales the high activity threshold.
     */
    private static final String CollectionCycleDurationParam = ClusteredHandlerFactory.class.getName()
            + ".HighActivityOrder.CollectionCycle.Duration";
    /**
     * Milliseconds between timer runs of the collector; defaults to
     * DEFAULT_HIGH_ACTIVITY_ORDER_TIMER_SCHEDULR_TIME.
     */
    private static final String CollectionCycleIntervalParam = ClusteredHandlerFactory.class.getName()
            + ".HighActivityOrder.CollectionCycle.Interval";

    /**
     * Parameter that indicates the average number of requests per second per order that defines the high activity
     * threshold the server will use to collect high activity orderIds.
     */
    private static final String HighActivityOrderRequestPerSecondThresholdParam = ClusteredHandlerFactory.class
            .getName() + ".HighActivityOrder.RequestPerSecondThreshold";

    /**
     * Range of cluster service member slot range that can be filled by the local server. Note that the maximum may be
     * equal to the minimum, indicating this local server is weighted to process 1 slot, or the range may be -1.-1
     * indicating that the local server is not assigned any slots.
     */
    private Range<Integer> currentLocalMemberSlotRange = Range.between(-1, -1);

    /**
     * The Coherence member registered for the application instance
     */
    private Member localMember;

    /**
     * List of the slot distribution of the cluster members taking into account each member's relative weight.
     */
    private Member[] currentClusterServiceMemberSlots = new Member[0];

    /**
     * Map of the relative weight of each cluster member. Sorted by member.
     */
    private SortedMap<Member, Integer> relativeClusterServiceMemberWeights;

    /**
     * Registered once on the invocation service during startup; its callbacks only queue per-event
     * work on RESIZE_EXECUTOR_SERVICE.
     */
    private MemberListener memberListener;

    /**
     * The name of the Coherence invocation service where cluster members are exposed
     */
    private String invocationServiceName;

    /**
     * Map of the number of requests processed for a given order during the current request collection cycle
     */
    private final HighOrderActivityCounterMap orderRequestStats = new HighOrderActivityCounterMap();

    /**
     * Timer used to periodically collect cluster wide information about high activity orders.
     */
    private Timer highActivityOrderTimer = null;

    /**
     * Flag indicating if request activity capturing for the purpose of high activity order detection is enabled
     */
    boolean activityCapturingEnabled = false;

    /**
     * Map of the cluster members that are in an active state
     */
    private ConcurrentMap<Member, ClusterMember> activeClusterMember = new ConcurrentHashMap<Member, ClusterMember>();

    /**
     * Lifecycle of the factory. startupFactory moves it to STARTING and then RUNNING, and
     * shutdownFactory moves it to STOPPING and then SHUTDOWN.
     */
    private enum State {
        SHUTDOWN, STARTING, RUNNING, STOPPING
    }

    /**
     * Resize handling ignores events only in SHUTDOWN. getOrderOwner, isOrderLocalUnprotected and
     * getUserPerferenceCache throw unless RUNNING, and the collector task cancels itself once the
     * state leaves RUNNING.
     */
    private State currentState = State.SHUTDOWN;

    /**
     * Fair mode means a resize waiting for the write lock is served in arrival order instead of
     * being overtaken by newer readers. Readers are the routing lookups. Writers are startup,
     * cluster resize and high activity rebalancing.
     */
    private final ReadWriteLock routingTableReadWriteLock = new ReentrantReadWriteLock(true);

    // timeout, in seconds, for acquiring the routing table lock during a cluster resize
    private static final int DEFAULT_CLUSTER_RESIZE_TIMEOUT = 30;
    /**
     * Upper bound for the resize lock wait; a larger configured value is clamped down to 600
     * seconds during startup.
     */
    private static final int MAX_CLUSTER_RESIZE_TIMEOUT = 600;
    /**
     * Lower bound for the resize lock wait; a configured 0 or negative value is raised to 1
     * second.
     */
    private static final int MIN_CLUSTER_RESIZE_TIMEOUT = 1;
    private static final String CLUSTER_RESIZE_TIMEOUT_PARAM = "oracle.communications.ordermanagement.cluster.ClusterResizeTimeout";
    /**
     * Read from a JVM system property, not from metadata, during startup. It is clamped to 1..600
     * seconds and then used as the tryLock wait when a member joins or leaves.
     */
    private int clusterResizeTimeout;

    /**
     * Order ids that the last rebalance assigned to this member. It stays null until a rebalance
     * finds at least one high activity order, and a cycle that finds none leaves the previous
     * array in place.
     */
    private final AtomicReference<Long[]> localHighActivityOrders = new AtomicReference<Long[]>();

    /**
     * Each registered listener is called on a new thread whenever the slot table is rebuilt or the
     * overrides are rewritten. A listener registered twice is called twice.
     */
    private final List<OrderAssignmentChangeListener> orderAssignmentChangeListeners = 
            Collections.synchronizedList(new ArrayList<OrderAssignmentChangeListener>());

    /**
     * The single instance returned by getMessageRequestHandler for every order owned by this
     * member; remote orders get a new handler each time.
     */
    private static final MessageRequestHandler LOCAL_MESSAGE_HANDLER = new LocalMessageRequestHandlerImpl();

    /**
     * NamedCache instance that points to the cache containing high activity order information
     */
    private static NamedCache clusterMemberOverrideCache = null;

    /**
     * Refreshes the various cluster member weight lists in-memory used to route messages and requests to the local
     * server during scaling activities.
     * 
     * @param service
     */
    private void refreshClusterMemberRoutingInfo(InvocationService service) {
        // Snapshot of the range before the rebuild. Its minimum is -1 when the local member held
        // no slots in the previous table, as on the first build at startup.
        Range<Integer> oldLocalMemberSlotRange = Range.between(currentLocalMemberSlotRange.getMinimum(),
                currentLocalMemberSlotRange.getMaximum());

        // Invokes the weight agent on every member and keys the results by Member in sorted order.
        // Because of that order, each member that receives the same data builds the same slot
        // table.
        Map<Member, ClusterMemberInfo> activeMemberships = collectClusterMemberInfo(service);
        // Rebuilds the slot array, the weight map and the local slot range, and replaces the
        // shared fields with the new ones.
        populateClusterWeightsAndSlots(activeMemberships, service);

        // Combines the highest order ids reported by all members for each generator key. The local
        // generators are then reset with these cluster-wide values, so ids drawn next account for
        // ids already used elsewhere.
        Map<OrderIdGeneratorKey, Long> maxUsedOrderIds = ClusterMemberInfo.getMaxOrderIds(activeMemberships.values());
        resetOrderIdGenerators(maxUsedOrderIds);

        // A negative old minimum skips the immediate collector run. On the first build at startup
        // this is what happens, and the timer schedules the first collection instead.
        if (oldLocalMemberSlotRange.getMinimum() >= 0
                && MetaDataManager.getMetaData().getParameterAsBoolean(CollectionCycleEnabledParam, true)) {
            // Starts the collector right away on its own thread, so that overrides are
            // redistributed over the new member set. It does not wait for the next timer cycle.
            new Thread(new HighActivityOrderCollectorTask()).start();
        }
    }

    /**
     * Calls ClusterMemberWeightAgent on all service members through a blocking executor. An
     * attempt is repeated, with no pause, when the whole result is null, when any member returns
     * no info or reports an error, or when the call throws. There are up to
     * GET_CLUSTER_MEMBER_INFO_MAX_INVOCATION_ATTEMPTS attempts, and the map from the last attempt
     * that returned one is used even if it is incomplete.
     */
    private static SortedMap<Member, ClusterMemberInfo> collectClusterMemberInfo(InvocationService service) {

        Map<Member, InvocableResult<ClusterMemberInfo>> results = null;
        int attempts = 0;
        boolean done = false;

        BlockingInvocableExecutor<ClusterMemberInfo> executor = new BlockingInvocableExecutor<ClusterMemberInfo>();
        while (!done && attempts < GET_CLUSTER_MEMBER_INFO_MAX_INVOCATION_ATTEMPTS) {
            try {

                // The counter is incremented before the check, so the warning appears on attempts
                // 2 through 10 and never on the first.
                if (++attempts > 1) {
                    LOG.warn("Attempt #" + attempts + "/" + GET_CLUSTER_MEMBER_INFO_MAX_INVOCATION_ATTEMPTS
                            + " to collect cluster member info");
                }

                results = executor.execute(service, new ClusterMemberWeightAgent());

                // A null result counts as a failed attempt; continue goes straight back to the
                // while condition.
                if (results == null) {
                    LOG.warn("Failed to obtain cluster member info for all servers");
                    done = false;
                    continue;
                } else {
                    // assume all data has been obtained
                    done = true;
                }

                // Any failing member clears done. The inner continue moves on to the next member,
                // so every problem member in one result gets logged before the retry.
                for (Member member : results.keySet()) {
                    InvocableResult<ClusterMemberInfo> invocationResult = results.get(member);
                    ClusterMemberInfo clusterMemberInfo;
                    if (invocationResult != null) {
                        clusterMemberInfo = invocationResult.getValue();
                    } else {
                        clusterMemberInfo = null;
                    }

                    if (clusterMemberInfo == null) {
                        LOG.warn("Failed to obtain cluster member info for member " + member);
                        done = false;
                        continue;
                    }

                    // An info that reports an error is treated like a missing one for the retry
                    // decision. The log message falls back to "unknown server" when no server name
                    // is present.
                    if (clusterMemberInfo.hasError()) {
                        String errorMsg = clusterMemberInfo.getErrorMessage();
                        String serverName = clusterMemberInfo.getServerName();
                        if (StringUtils.isNotEmpty(serverName)) {
                            LOG.warn("Failed to obtain cluster member info for server " + serverName + ": " + errorMsg
                                    + " " + member);
                        } else {
                            LOG.warn("Failed to obtain cluster member info for an unknown server: " + errorMsg + " "
                                    + member);
                        }
                        done = false;
                        continue;
                    }
                } // iterator for loop

            } catch (Exception x) {
                // Any exception, including one thrown while checking results, counts as a failed
                // attempt and leads to another try if attempts remain.
                LOG.error("Problem detected obtaining cluster member info", x);
                done = false;
            }
        } // outer while loop

        // results stays null only if every attempt threw before returning a map. Swapping in an
        // empty map lets the code below yield an empty table instead of failing.
        if (results == null) {
            results = Collections.emptyMap();
        }
        if (!done) {
            LOG.warn("Failed to collect all cluster member info after " + attempts + " attempts");
        }

        // Only entries with a non-null info are kept. Infos that reported an error are still
        // included here, so they take part in weighting.
        SortedMap<Member, ClusterMemberInfo> ret = new TreeMap<Member, ClusterMemberInfo>();
        for (Member member : results.keySet()) {
            InvocableResult<ClusterMemberInfo> invocationResult = results.get(member);
            if (invocationResult != null && invocationResult.getValue() != null) {
                ret.put(member, invocationResult.getValue());
            }
        }
        // Only the collected infos are passed in, so a member that returned nothing gets no
        // relative weight and therefore no slots.
        ClusterMemberInfo.updateRelativeWeights(ret.values());

        return ret;
    }

    /**
     * Initializes the slot ranges for the cluster members
     * 
     * @param memberships
     * @param service
     */
    private void populateClusterWeightsAndSlots(Map<Member, ClusterMemberInfo> memberships, InvocationService service) {
        // Kept only for the summary log, which prints the old and new local ranges side by side.
        Range<Integer> oldLocalMemberSlotRange = Range.between(currentLocalMemberSlotRange.getMinimum(),
                currentLocalMemberSlotRange.getMaximum());

        // Remains -1..-1 when the local member is not among memberships, which leaves this member
        // with no slots.
        Range<Integer> newLocalMemberSlotRange = Range.between(-1, -1);
        List<Member> clusterMemberSlots = new ArrayList<Member>();
        // Set to the slot-list size just before the local member's slots are appended, so it is
        // the index of the local member's first slot.
        int currentLocalMemberSlotRangeMin = 0;

        // The local member is refreshed first so the equality checks below compare against the
        // service's current local member.
        updateLocalMember(service);
        ConcurrentMap<Member, ClusterMember> newActiveClusterMembers = new ConcurrentHashMap<Member, ClusterMember>();

        SortedMap<Member, Integer> newRelativeClusterServiceMemberWeights = new TreeMap<Member, Integer>();
        // Example: sorted members A weight 2, B (local) weight 1, C weight 3 give slots [A, A, B,
        // C, C, C], six in total, and a local range of 2..2.
        for (Member member : memberships.keySet()) {
            ClusterMemberInfo clusterMemberInfo = memberships.get(member);
            int relativeWeight = clusterMemberInfo.getRelativeWeight();

            // An existing ClusterMember is reused so per-member state survives the rebuild. A new
            // one is also put into the current map, so lookups see it before the map is replaced.
            ClusterMember clusterMember = activeClusterMember.get(member);
            if (clusterMember == null) {
                clusterMember = new ClusterMember(member, clusterMemberInfo, service);
                activeClusterMember.put(member, clusterMember);
            }
            // Members missing from memberships are not copied across, so they drop out of routing
            // when the map is replaced below.
            newActiveClusterMembers.put(member, clusterMember);
            // record the member's relative weight (at least 1) and add one slot per unit of weight
            newRelativeClusterServiceMemberWeights.put(member, Math.max(clusterMemberInfo.getRelativeWeight(), 1));

            // Read before this member's slots are appended; in the example above, B's minimum is 2
            // because A's two slots come first.
            if (member.equals(getLocalMember())) {
                currentLocalMemberSlotRangeMin = clusterMemberSlots.size();
            }
            // One slot is added per unit of relative weight. A weight of 0 adds none, while the
            // weight map still records 1, so such a member can receive high activity overrides but
            // no slot-routed orders.
            for (int counter = 0; counter < relativeWeight; counter++) {
                clusterMemberSlots.add(member);
            }

            // update the current cluster member's slot range
            if (member.equals(getLocalMember())) {
                // With a positive weight the range spans exactly this member's slots. With weight
                // 0 it collapses to the single index where its slots would have started.
                if (relativeWeight > 0) {
                    newLocalMemberSlotRange = Range.between(currentLocalMemberSlotRangeMin, clusterMemberSlots.size()
                            - 1);
                } else {
                    newLocalMemberSlotRange = Range.between(currentLocalMemberSlotRangeMin,
                            currentLocalMemberSlotRangeMin);
                }
            }
        }
        // The four routing fields are replaced with new objects, not changed in place. On the
        // normal path the caller holds the routing write lock while this happens.
        activeClusterMember = newActiveClusterMembers;
        currentLocalMemberSlotRange = newLocalMemberSlotRange;
        currentClusterServiceMemberSlots = clusterMemberSlots.toArray(new Member[0]);
        relativeClusterServiceMemberWeights = newRelativeClusterServiceMemberWeights;

        // Logged at fatal level so the slot summary is written even when lower log levels are
        // filtered out.
        String summary = getClusterMemberSlotSummary(activeClusterMember, oldLocalMemberSlotRange);
        LOG.fatal(summary);

        // Listeners run on their own thread, so this call returns while the caller may still hold
        // the write lock.
        notifyOrderAssignmentChange();
    }

    /**
     * Builds a multi-line text of member and slot counts, the local member's share of slots, the
     * old and new local ranges, and one line per member with server name and UID.
     */
    private String getClusterMemberSlotSummary(Map<Member, ClusterMember> memberships,
            Range<Integer> oldLocalMemberSlotRange) {
        StringBuilder slotsMessageBuilder = new StringBuilder();
        slotsMessageBuilder.append("(this is informational unless a cluster resize is unexpected)");
        slotsMessageBuilder.append(SystemUtils.LINE_SEPARATOR);
        slotsMessageBuilder.append(SystemUtils.LINE_SEPARATOR + "Total clustered service members: "
                + memberships.size());
        slotsMessageBuilder.append(SystemUtils.LINE_SEPARATOR + "Total clustered service slots: "
                + currentClusterServiceMemberSlots.length);

        // The share is (1 + max - min) / total slots, rounded to a whole percent. For a range of
        // 2..2 out of 6 slots this gives 1/6, about 16.7, shown as 17%.
        slotsMessageBuilder.append(SystemUtils.LINE_SEPARATOR + "Local member is weighted to handle "
                + Math.round((1.0 * (1 + currentLocalMemberSlotRange.getMaximum() - currentLocalMemberSlotRange
                        .getMinimum()) / (1.0 * currentClusterServiceMemberSlots.length)) * 100.0)
                + "% of total cluster processing");
        slotsMessageBuilder.append(SystemUtils.LINE_SEPARATOR + "Old local member slot range: start["
                + oldLocalMemberSlotRange.getMinimum() + "] end[" + oldLocalMemberSlotRange.getMaximum() + "]");
        slotsMessageBuilder.append(SystemUtils.LINE_SEPARATOR + "New local member slot range: start["
                + currentLocalMemberSlotRange.getMinimum() + "] end[" + currentLocalMemberSlotRange.getMaximum() + "]");

        slotsMessageBuilder.append(SystemUtils.LINE_SEPARATOR + "List of all clustered service members:");
        boolean localMemberFound = false;
        // Lists the members of the map passed in. A member without a ClusterMember shows as
        // "<unknown>", and the local member is marked with an arrow.
        for (Member member : memberships.keySet()) {
            String localMemberMessage;
            if (member.equals(getLocalMember())) {
                localMemberFound = true;
                localMemberMessage = " <===== local clustered service member";
            } else {
                localMemberMessage = "";
            }
            ClusterMember clusterMember = memberships.get(member);
            String serverName;
            if (clusterMember != null) {
                serverName = clusterMember.getServerName();
            } else {
                serverName = "<unknown>";
            }
            slotsMessageBuilder.append(SystemUtils.LINE_SEPARATOR).append("server=").append(serverName).append(" ")
                    .append(member.toString()).append(" UID=").append(member.getUid()).append(localMemberMessage);
        }
        // Flags the case where the local member is not among the listed members, which is also the
        // case where it holds no slots.
        if (!localMemberFound) {
            slotsMessageBuilder.append(SystemUtils.LINE_SEPARATOR)
                    .append("Local member " + getLocalMember() + " is not registered as an active cluster member");
        }
        slotsMessageBuilder.append(SystemUtils.LINE_SEPARATOR);
        return slotsMessageBuilder.toString();
    }

    /**
     * Listens for cluster membership changes and refreshes the in-memory routing tables of the
     * ClusteredHandlerFactory on a single background thread.
     */
    private class MemberListenerImpl implements MemberListener, Runnable {

        /**
         * Set only on the per-event instances queued by scheduleClusterResize. The instance
         * registered on the service leaves it null and never runs.
         */
        MemberEvent event;

        /**
         * Creates a per-event instance; run handles exactly the event it carries.
         */
        public MemberListenerImpl(MemberEvent event) {
            this.event = event;
        }

        /**
         * Creates the instance registered with the service; it only dispatches callbacks.
         */
        public MemberListenerImpl() {
        }

        /**
         * Each callback only queues work, so the thread delivering the event is not held up by the
         * rebuild or the lock wait.
         */
        @Override
        public void memberJoined(MemberEvent event) {
            try {
                scheduleClusterResize(event);
            } catch (Throwable x) {
                // Interruption ends the callback quietly; any other failure while queuing is
                // logged and the event is dropped.
                if (x instanceof InterruptedException) {
                    return;
                }
                LOG.error("Problem detected scheduling memberJoined event", x);
            }
        }

        @Override
        public void memberLeaving(MemberEvent event) {
            // Leaving events are queued like the others so they are handled in order with the
            // joins and lefts around them.
            try {
                scheduleClusterResize(event);
            } catch (Throwable x) {
                if (x instanceof InterruptedException) {
                    return;
                }
                LOG.error("Problem detected scheduling memberLeaving event", x);
            }
        }

        @Override
        public void memberLeft(MemberEvent event) {
            // Queued so the departed member is closed only after the table has been rebuilt
            // without it.
            try {
                scheduleClusterResize(event);
            } catch (Throwable x) {
                if (x instanceof InterruptedException) {
                    return;
                }
                LOG.error("Problem detected scheduling memberLeft event", x);
            }
        }

        /**
         * Single-thread executor: events are handled one at a time, in the order they were queued.
         */
        public void scheduleClusterResize(MemberEvent event) {
            ClusteredHandlerFactory.RESIZE_EXECUTOR_SERVICE.execute(new MemberListenerImpl(event));
        }

        @Override
        public void run() {
            // The event's service is cast to InvocationService because the listener is registered
            // only on the invocation service.
            handleClusterResize((InvocationService) this.event.getService());
        }

        /**
         * Logs the event. A member that is leaving is only marked, while joined and left events
         * rebuild the routing table under the write lock, or without it after a timeout. Finally,
         * a departed member's resources are closed.
         */
        private void handleClusterResize(InvocationService service) {
            try {
                // ignore all events if application shutdown is in progress
                if (currentState.equals(State.SHUTDOWN)) {
                    return;
                } else if (!event.getService().isRunning()) {
                    return; 
                }

                switch (event.getId()) {
                case MemberEvent.MEMBER_JOINED: {
                    if (LOG.isInfoEnabled()) {
                        LOG.info("Cluster member joined service[" + event.getService().getInfo().getServiceName()
                                + "]" + Environment.LINE_SEPARATOR + "member[" + event.getMember() + " UID="
                                + event.getMember().getUid() + "] local[" + event.isLocal() + "]"
                                + Environment.LINE_SEPARATOR);
                    }
                    break;
                }
                // No rebuild happens here; the leaving member keeps its slots until the matching
                // left event triggers one.
                case MemberEvent.MEMBER_LEAVING: {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn("Cluster member leaving service[" + event.getService().getInfo().getServiceName()
                                + "]" + Environment.LINE_SEPARATOR + "member[" + event.getMember() + " UID="
                                + event.getMember().getUid() + "] local[" + event.isLocal() + "]"
                                + Environment.LINE_SEPARATOR);
                    }

                    // Null when the member has not been through a rebuild yet, in which case there
                    // is nothing to mark.
                    ClusterMember clusterMember = activeClusterMember.get(event.getMember());
                    if (clusterMember != null) {
                        clusterMember.leaving();
                    }
                    break;
                }
                case MemberEvent.MEMBER_LEFT: {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn("Cluster member left service[" + event.getService().getInfo().getServiceName() + "]"
                                + Environment.LINE_SEPARATOR + "member[" + event.getMember() + " UID="
                                + event.getMember().getUid() + "] local[" + event.isLocal() + "]"
                                + Environment.LINE_SEPARATOR);
                    }
                    break;
                }
                }

                // if cluster membership changed, try to obtain weight data from each server to regenerate the
                // SlotRanges used for routing of order requests to servers
                if (event.getId() == MemberEvent.MEMBER_LEFT || event.getId() == MemberEvent.MEMBER_JOINED) {

                    // acquire exclusive lock on the routing table before refreshing it
                    boolean resized = false;
                    try {
                        // Waits at most clusterResizeTimeout seconds (30 by default) for the
                        // requests holding the read lock to finish, so the tables are not replaced
                        // while one of them is mid-lookup.
                        if (routingTableReadWriteLock.writeLock().tryLock(clusterResizeTimeout, TimeUnit.SECONDS)) {
                            try {
                                refreshClusterMemberRoutingInfo(service);
                                // The locally cached user preferences are released after each
                                // rebuild, both here and on the no-lock path below.
                                releaseUserPerferenceCache();
                                resized = true;
                            } finally {
                                routingTableReadWriteLock.writeLock().unlock();
                            }
                        }
                    } catch (InterruptedException e) {
                        // An interruption while waiting is logged and leaves resized false, so the
                        // rebuild still runs below without the lock.
                        LOG.error(e.getMessage(), e);
                    }

                    if (!resized) {
                        // the lock could not be acquired in time; resize anyway so the local member's
                        // view of the cluster is brought up to date
                        LOG.warn("Failed to acquire exclusive lock on routing table during cluster resize after waiting for "
                                + clusterResizeTimeout
                                + " seconds. Proceeding with cluster resize without the lock. This can occur due to very long running transactions or a potential deadlock.");
                        refreshClusterMemberRoutingInfo(service);

                        // release the user perferences cached on this local node
                        releaseUserPerferenceCache();
                    }

                    // if a member has left, release any instance data associated
                    // with this cluster member
                    if (event.getId() == MemberEvent.MEMBER_LEFT) {
                        // remove returns a member only if it is still in the map after the
                        // rebuild. That member is closed, which releases the instance data kept
                        // for it.
                        ClusterMember clusterMember = activeClusterMember.remove(event.getMember());
                        if (clusterMember != null) {
                            clusterMember.close();
                        }
                    }

                }

            } catch (Throwable x) {
                // An interrupted handler returns quietly; other failures are logged, and the
                // event's rebuild is lost until the next membership change.
                if (x instanceof InterruptedException) {
                    return;
                }
                LOG.error("Problem detected processing cluster resize event", x);
            }
        }
    }

    /**
     * Shared by all listener instances. A single daemon thread processes resize events in order
     * and does not keep the JVM alive on shutdown.
     */
    static final ExecutorService RESIZE_EXECUTOR_SERVICE;

    static {
        // Runs once when the class loads. It registers a refresh hook and creates the resize
        // executor.
        RefreshListenerRegistry refreshListenerRegistry = ListenerRegistryFactory.getRefreshListenerRegistry();
        if (refreshListenerRegistry != null) {
            // Called on each refresh notification. It rejoins the cluster and, if this factory is
            // running, drops all high activity overrides.
            refreshListenerRegistry.addListener(new RefreshListener() {
                @Override
                public void refresh() {
                    // exit the process if the Coherence cluster cannot be joined
                    try {
                        // Failing to join the cluster ends the whole process with exit code -1.
                        CacheFactory.ensureCluster();
                    } catch (Exception ex) {
                        LOG.fatal("Failed to initialize Coherence cluster", ex);
                        System.exit(-1);
                    }

                    // Acts only when the installed factory is this class and RUNNING. Clearing the
                    // cache sends every order back to slot routing until the next collection
                    // cycle.
                    if (HandlerFactoryProxy.getHandlerFactory() instanceof ClusteredHandlerFactory) {
                        ClusteredHandlerFactory clusteredHandlerFactory = (ClusteredHandlerFactory) HandlerFactoryProxy
                                .getHandlerFactory();
                        if (clusteredHandlerFactory.currentState == State.RUNNING) {
                            // clear the high activity order overrides; they are recalculated on the next
                            // collection cycle
                            clusteredHandlerFactory.getOrderToClusterMemberOverrideCache().clear();
                        }
                    }
                }
            });
        }

        // The factory marks each thread as a daemon; the executor creates threads on demand and
        // keeps one at most.
        RESIZE_EXECUTOR_SERVICE = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable);
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * Looks up the service under the name set by setInvocationServiceName. A lookup failure is
     * rethrown as RuntimeException, and the result is cast without a type check.
     */
    private InvocationService getInvocationService() {
        Service service = null;
        try {
            service = CacheFactory.getService(getInvocationServiceName());
        } catch (Exception e) {
            LOG.error("Exception in getInvocationService()" + e.getMessage());
            throw new RuntimeException("Could not initialize Coherence cache", e);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Service object from getService:" + service);
        }
        return (InvocationService) service;
    }

    /**
     * Lazily opens the override cache and keeps the handle in a static field, named after the
     * invocation service. The first call has to come after setInvocationServiceName, because the
     * name is fixed in the handle reused by every later call.
     */
    private NamedCache getOrderToClusterMemberOverrideCache() {
        if (clusterMemberOverrideCache == null) {
            clusterMemberOverrideCache = CacheFactory.getCache(getInvocationServiceName()
                    + "/orderToClusterMemberOverride");
        }
        return clusterMemberOverrideCache;
    }

    /**
     * Start the underlying cluster instance with the invocation service name.
     * This will initialize a connection to the cluster instance in a non-blocking manner.
     */
    @Override
    protected void startupFactory(final String applicationScopeIdentifier) {
        // The work runs on a new thread so the caller returns at once. The routing part runs
        // through GuardHelper.lockAndRun with the routing write lock, and lookups waiting on the
        // read lock queue behind it.
        Thread startupFactoryThread = new Thread(new Runnable() {
            @Override
            public void run() {
                GuardHelper.lockAndRun(routingTableReadWriteLock.writeLock(), new Runnable() {
                    @Override
                    public void run() {
                        LOG.info("Starting ClusteredHandlerFactory - Running");

                        // wait until the server has finished starting
                        while (!LifecycleListener.isServerRunning()) {
                            // Polls until the server reports running, sleeping the balancer's
                            // scanning interval (default 5000 ms) each time. An interruption is
                            // logged and polling continues.
                            try {
                                LOG.info("Starting ClusteredHandlerFactory (Waiting for services to finish initializing) - Running");
                                Thread.sleep(MetaDataManager.getMetaData().getParameterAsInt(
                                        BusinessRequestBalancer.SERVER_STATE_SCANNING_INTERVAL_PARAM_NAME, 5000));
                            } catch (InterruptedException e) {
                                LOG.info(e);
                            }
                        }

                        // STARTING from here on, so resize events are no longer skipped as
                        // SHUTDOWN; they wait for this write lock instead.
                        currentState = State.STARTING;
                        clusterResizeTimeout = DEFAULT_CLUSTER_RESIZE_TIMEOUT;
                        try {
                            // Examples: "0" becomes 1, "900" becomes 600, and a non-numeric value
                            // throws inside the try and falls back to 30.
                            clusterResizeTimeout = Integer.valueOf(System.getProperty(CLUSTER_RESIZE_TIMEOUT_PARAM,
                                    String.valueOf(DEFAULT_CLUSTER_RESIZE_TIMEOUT)));
                            if (clusterResizeTimeout < MIN_CLUSTER_RESIZE_TIMEOUT) {
                                clusterResizeTimeout = MIN_CLUSTER_RESIZE_TIMEOUT;
                            } else if (clusterResizeTimeout > MAX_CLUSTER_RESIZE_TIMEOUT) {
                                clusterResizeTimeout = MAX_CLUSTER_RESIZE_TIMEOUT;
                            }
                        } catch (Exception x) {
                            LOG.warn("Cannot process parameter[" + CLUSTER_RESIZE_TIMEOUT_PARAM + "] due to "
                                    + x.getMessage(), x);
                            clusterResizeTimeout = DEFAULT_CLUSTER_RESIZE_TIMEOUT;
                        }
                        LOG.info("Parameter[" + CLUSTER_RESIZE_TIMEOUT_PARAM + "] is set to[" + clusterResizeTimeout
                                + "] seconds");

                        // The name must be set before anything looks up the service or opens the
                        // override cache, since both are found by this name.
                        setInvocationServiceName(applicationScopeIdentifier);
                        CacheFactory.ensureCluster();
                        InvocationService service = getInvocationService();
                        // Opening the override cache here fixes its handle under the name just set
                        // and starts its cache service before any lookups.
                        getOrderToClusterMemberOverrideCache().getCacheService().start();
                        BusinessRequestBalancer.instance().startOrderOwnershipLocksCache();
                        startupUserPerferenceCache(applicationScopeIdentifier);

                        // Resolved here for the checks that follow; populateClusterWeightsAndSlots
                        // re-reads it on each rebuild.
                        updateLocalMember(service);
                        memberListener = new MemberListenerImpl();
                        // The listener is registered before the first table is built, so joins and
                        // leaves during the rest of startup are queued and wait for this write
                        // lock.
                        service.addMemberListener(memberListener);

                        // A service that is not running aborts startup with an exception, and the
                        // state stays STARTING.
                        if (!service.isRunning()) {
                            throw new RuntimeException("Failed to start " + getClass().getName());
                        }

                        // reset the order id generators and build the routing tables
                        resetOrderIdGenerators();
                        // The first build happens under the write lock. State becomes RUNNING only
                        // afterwards, so a lookup that gets the read lock next sees a complete
                        // table.
                        refreshClusterMemberRoutingInfo(service);
                        currentState = State.RUNNING;

                        // start up a timer which periodically collects high activity order information
                        // for the entire OSM cluster
                        if (MetaDataManager.getMetaData().getParameterAsBoolean(CollectionCycleEnabledParam, true)) {
                            // The Timer is created once and dropped to null on shutdown, so a
                            // later startup creates a new one.
                            if (highActivityOrderTimer == null) {
                                highActivityOrderTimer = new Timer();
                            }
                            // Schedules repeating collections after the configured initial delay
                            // and interval, both 60000 ms by default.
                            highActivityOrderTimer.schedule(
                                    new HighActivityOrderCollectorTask(),
                                    MetaDataManager.getMetaData().getParameterAsInt(CollectionCycleInitialDelayParam,
                                            DEFAULT_HIGH_ACTIVITY_ORDER_TIMER_SCHEDULR_TIME),
                                    MetaDataManager.getMetaData().getParameterAsInt(CollectionCycleIntervalParam,
                                            DEFAULT_HIGH_ACTIVITY_ORDER_TIMER_SCHEDULR_TIME));
                        }
                    }
                });

                // Everything from here runs after the write lock is released. Message intake and
                // the pollers start only once routing is ready.
                MetaDataManager.getMetaData().modifyStackTraceFilter();
                LOG.info("Starting ClusteredHandlerFactory - Completed");

                // JMS servers are enabled only after the first routing table exists, so incoming
                // messages can be routed.
                LifecycleListener.enableJMSServers(true);
                AutomationPluginManager.refresh(MetaDataManager.getMetaData().getFileSystemManager());
                LifecycleListener.startEventPoller();
                LifecycleListener.startRuleDelayTaskPoller();
                LifecycleListener.startFlightRecorderPoller();

                // Startup is logged as complete only after the pollers have started.
                Environment.logPostStartMessage();
            }
        });
        startupFactoryThread.start();
    }

    /**
     * Release all resources and connections used by ClusteredHandlerFactory
     */
    @Override
    protected void shutdownFactory() {
        // STOPPING is set first, so routing lookups fail fast and the collector task cancels
        // itself on its next check.
        currentState = State.STOPPING;
        LOG.info("Stopping ClusteredHandlerFactory - Running");
        // A failure releasing the override cache or the ownership lock cache is only logged, and
        // shutdown continues.
        try {
            getOrderToClusterMemberOverrideCache().release();
            BusinessRequestBalancer.instance().releaseOrderOwnershipLocksCache();
        } catch (Exception x) {
            LOG.warn("Failure releasing high activity cache: " + x.getMessage(), x);
        }

        // Cancelling the Timer stops future collector runs; a run already in progress sees the
        // state change and cancels itself.
        if (highActivityOrderTimer != null) {
            highActivityOrderTimer.cancel();
            highActivityOrderTimer = null;
        }

        DeployCartridgeCache.release();
        InternalEventRequestCache.release();
        shutdownUserPerferenceCache();

        // Leaves the cluster only after the caches above have been released.
        CacheFactory.shutdown();

        // Resize events are ignored from this point.
        currentState = State.SHUTDOWN;
        LOG.info("Stopping ClusteredHandlerFactory - Completed");
    }

    /**
     * Read-locked entry point to getOrderOwner for outside callers; it returns the override member
     * if valid, otherwise the slot owner.
     */
    public ClusterMember getOrderOwnerBylookingRoutingTable(final Long orderId) {
        return GuardHelper.lockAndRunNoChecked(routingTableReadWriteLock.readLock(),
                new Callable<ClusterMember>() {
                    @Override
                    public ClusterMember call() throws Exception {
                        return getOrderOwner(orderId);
                    }
                });
    }

    /**
     * Precondition: the caller holds the routing read lock, as every caller in this class does. A
     * null orderId maps to the local member; otherwise the override cache wins over the slot
     * table.
     */
    private ClusterMember getOrderOwner(Long orderId) {
        if (!isRunning()) {
            throw new RuntimeException("Cannot process request. ClusteredHandlerFactory is not running - current state is ["
                    + currentState
                    + "]. The likely cause of this error is that the application is in the process of being started or stopped.");
        }
        Member result;
        ClusterMember clusterMember = null;
        // A request with no order id is always handled by the local member, without consulting the
        // slot table.
        if (orderId == null) {
            return activeClusterMember.get(getLocalMember());
        } else {
            // With collection disabled, any entries left in the override cache are ignored and
            // orders follow the slot table.
            if (MetaDataManager.getMetaData().getParameterAsBoolean(CollectionCycleEnabledParam, true)) {
                result = (Member) getOrderToClusterMemberOverrideCache().get(orderId);
            } else {
                result = null;
            }
            if (result == null) {
                // no match found for order id in high activity order map, so use normal routing logic
                long affinityId = getAffinityIdFromOrderId(orderId);
                // ClusterUtils.getClusterMemberIndex maps the affinity id onto an index of the
                // current slot array, and the member in that slot owns the order.
                int memberIndex = ClusterUtils.getClusterMemberIndex(affinityId,
                        currentClusterServiceMemberSlots.length);
                clusterMember = activeClusterMember.get(currentClusterServiceMemberSlots[memberIndex]);
            } else {
                // high activity override assignment found

                if (LOG.isDebugEnabled()) {
                    LOG.debug("order[" + orderId + "] found in high activity override cache");
                }

                // the override must point to a current cluster member;
                // otherwise remove this order from the cache and recalculate
                clusterMember = activeClusterMember.get(result);
                // An override is stale when its member has no weight entry or no ClusterMember,
                // for example after that member left. The entry is removed and the lookup repeats,
                // and the repeat falls through to slot routing.
                if (!relativeClusterServiceMemberWeights.containsKey(result) || clusterMember == null) {
                    LOG.warn("found order[" + orderId + "] assigned to invalid member[" + result
                            + "] in high activity override cache - removing this order from the cache");
                    getOrderToClusterMemberOverrideCache().remove(orderId);
                    clusterMember = getOrderOwner(orderId);
                }
            }
        }
        return clusterMember;
    }

    /**
     * Given a orderId, convert to the affinity id (the absolute value of the orderId) that is used to map to the list
     * of cluster services.
     * 
     * This allows the calculation of the weighted slot of the owning servers to be calculated from the orderId.
     * 
     * @param orderId
     *            The orderId used for routing
     * @return The affinity used to map to the proper weighted cluster service slot entry
     */
    private long getAffinityIdFromOrderId(long orderId) {
        // Examples: orderId -42 and 42 both give affinity 42, so an id and its negation fall into
        // the same slot.
        return Math.abs(orderId);
    }

    /**
     * Returns the member instance of the local server for this application instance
     * 
     * @return
     */
    private Member getLocalMember() {
        return localMember;
    }

    /**
     * Refreshes the local member from the cluster of the given invocation service. Called during startup and after a
     * cluster resize event.
     * 
     * @param service
     */
    private void updateLocalMember(InvocationService service) {
        // Queried from the service's cluster each time, so a later call picks up a new local
        // member.
        localMember = service.getCluster().getLocalMember();
    }

    /**
     * Indicates if the order with the given orderId is processed on this local cluster member
     * 
     * @param orderId
     * @return
     */
    @Override
    public boolean isOrderLocal(long orderId) {
        // The read lock is held across the whole lookup so a rebuild cannot replace the tables
        // halfway through it.
        routingTableReadWriteLock.readLock().lock();
        try {
            return getLocalMember().equals(getOrderOwner(new Long(orderId)).getMember());
        } finally {
            routingTableReadWriteLock.readLock().unlock();
        }
    }

    /**
     * Checks order ownership against the slot table only, without the high activity override cache. The caller is
     * expected to hold the routing table read lock.
     * 
     * @param orderId
     * @return
     */
    private boolean isOrderLocalUnprotected(final long orderId) {
        // Unlike isOrderLocal, this ignores the override cache and answers from the slot table
        // alone, which is what getNextOrderId needs.
        if (!isRunning()) {
            throw new RuntimeException("Cannot process request. ClusteredHandlerFactory is not running - current state is ["
                    + currentState
                    + "]. The likely cause of this error is that the application is in the process of being started or stopped.");
        }
        long affinityId = getAffinityIdFromOrderId(orderId);
        int memberIndex = ClusterUtils.getClusterMemberIndex(affinityId, currentClusterServiceMemberSlots.length);
        // Same slot lookup as getOrderOwner's fallback path, repeated here to skip the override
        // cache.
        ClusterMember clusterMember = activeClusterMember.get(currentClusterServiceMemberSlots[memberIndex]);
        return getLocalMember().equals(clusterMember.getMember());
    }

    @Override
    public MessageRequestHandler getMessageRequestHandler(long orderId, List<Long> orderRequireOwnership)
            throws OMSException {

        // Picks the local shared handler or a remote handler bound to the order's owner. For local
        // orders, each id in orderRequireOwnership is tied to the current transaction and then
        // released from remote servers.
        ClusterMember targetMember = null;
        MessageRequestHandler messageRequestHandler = null;

        boolean locallyOwned = true;
        routingTableReadWriteLock.readLock().lock();
        try {
            // The owner includes any high activity override, so an overridden order goes to its
            // override member.
            targetMember = getOrderOwner(new Long(orderId));
            if (getLocalMember().equals(targetMember.getMember())) {
                // Each required id is added to the transaction while the read lock is still held,
                // so the table cannot be rebuilt between the ownership check and the registration.
                if (CollectionUtils.isNotEmpty(orderRequireOwnership)) {
                    for (Long id : orderRequireOwnership) {
                        BusinessRequestBalancer.instance().addOrderToTransactionWithoutReleaseFromRemoteServers(id);
                    }
                }
                messageRequestHandler = LOCAL_MESSAGE_HANDLER;
            } else {
                locallyOwned = false;
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Local server[" + getLocalMember().getMemberName() + "] received message for order["
                            + orderId + "] that is owned by remote cluster member[" + targetMember.getServerName()
                            + "]. This request will be routed to member[" + targetMember.getServerName() + "]");
                }
                // A new handler is created per call and bound to the owning member.
                messageRequestHandler = new RemoteMessageRequestHandlerImpl(targetMember);
            }
        } finally {
            routingTableReadWriteLock.readLock().unlock();
        }

        // Runs after the read lock is released, so these remote calls do not delay a waiting
        // resize. The first RemoteException stops the loop and is rethrown as OMSException.
        if (locallyOwned && CollectionUtils.isNotEmpty(orderRequireOwnership)) {
            for (Long id : orderRequireOwnership) {
                try {
                    BusinessRequestBalancer.instance().releaseOrderOwnershipFromRemoteServersIfNotInCache(id);
                } catch (RemoteException x) {
                    throw new OMSException(x.getMessage(), x);
                }
            }
        }

        return messageRequestHandler;
    }
    
    /**
     * Returns the Handler for the request: a clustered handler that forwards the request to the member owning the
     * order (or to all members for broadcast requests), or a local handler otherwise.
     */
    @Override
    public Handler getHandler(Request request) throws OMSException {
        // Stays null unless the request is forwarded to another member or broadcast; null means it
        // is handled locally at the end.
        Handler handler = null;
        // These requests skip routing and activity counting entirely.
        if (request instanceof NonOrderCacheRequest) {
            return super.getHandlerUnprotected(request);
        }
        Long orderId = getOrderId(request);

        // A request without the flag arrived from a client and may be routed. One carrying the
        // flag was already forwarded by another member and is handled here without routing again.
        if (request.hasParameter("DO_NOT_REFORWARD_REQUEST") == false) {
            try {
                // Routing needs both the ORDER_ID parameter and a resolved order id; requests
                // lacking either fall through to the broadcast check or to local handling.
                if (request.hasParameter("ORDER_ID") && orderId != null) {
                    // set the re-route request parameter
                    ((BaseRequest) request).setParameter("DO_NOT_REFORWARD_REQUEST", true);

                    // The flag is set on the request before it is forwarded, so the receiving
                    // member handles it locally.
                    InvocationService service = getInvocationService();

                    ClusterMember targetMember = null;
                    boolean locallyOwned = true;
                    routingTableReadWriteLock.readLock().lock();
                    try {
                        // The owner takes high activity overrides into account, under the read
                        // lock.
                        targetMember = getOrderOwner(orderId);
                        // A locally owned order joins the current transaction while the read lock
                        // still holds the table steady.
                        if (getLocalMember().equals(targetMember.getMember())) {
                            BusinessRequestBalancer.instance().
                                addOrderToTransactionWithoutReleaseFromRemoteServers(orderId);
                        } else {
                            locallyOwned = false;
                            if (LOG.isDebugEnabled()) {
                        	LOG.debug("Clustered request[" + request.getRequestName() + "] for orderId["
                            		+ orderId + "] routed to remote cluster member[" + targetMember + "]");
                            }
                            // A remote owner gets a handler that forwards the flagged request to
                            // that member only.
                            handler = new ClusteredHandler(service, targetMember.getMember());
                        }
                    } finally {
                        routingTableReadWriteLock.readLock().unlock();
                    }

                    // Remote ownership is released only for local orders, after the read lock has
                    // been dropped.
                    if (locallyOwned) {
                        BusinessRequestBalancer.instance().
                            releaseOrderOwnershipFromRemoteServersIfNotInCache(orderId);
                    }
                } else if (request instanceof ClusterBroadcastRequest) {
                    ((BaseRequest) request).setParameter("DO_NOT_REFORWARD_REQUEST", true);
                    // Broadcast requests also carry the flag, so receiving members do not
                    // broadcast them again. The handler is built without a target member.
                    InvocationService service = getInvocationService();
                    handler = new ClusteredHandler(service);
                }
            } catch (Exception x) {
                // Any failure during routing, including invocation service lookup, is rethrown as
                // RuntimeException with the cause attached.
                throw new RuntimeException("Failed to get handler for request due to " + x.getMessage(), x);
            }
        } else {
            // no need to update logging here (even in debug mode) as this
            // is for re-routed requests only
            if (orderId != null) {
                // For forwarded requests the read lock covers only the transaction step; the
                // remote release runs after the lock is dropped.
                routingTableReadWriteLock.readLock().lock();
                
                try {
                    try {
                	BusinessRequestBalancer.instance().
                	    addOrderToTransactionWithoutReleaseFromRemoteServers(orderId);                        	

                    } finally {
                	routingTableReadWriteLock.readLock().unlock();
                    }
                    BusinessRequestBalancer.instance().
                        releaseOrderOwnershipFromRemoteServersIfNotInCache(orderId);
                } catch (Exception x) {
                        throw new RuntimeException("Failed to get handler for request due to " + x.getMessage(), x);
                }
            }
        }

        // Reached for client requests owned locally, forwarded requests, and requests without an
        // order id.
        if (handler == null) {
            if (LOG.isDebugEnabled() && orderId != null) {
                try {
                    LOG.debug("Clustered request[" + request.getRequestName() + "] for orderId[" + orderId
                            + "] routed to local cluster member");
                } catch (BadParameterException eatMe) {
                    LOG.warn("Failed to retrieve parameter[ORDER_ID] during request processing status update", eatMe);
                }
            }
            // Only locally handled requests with an order id are counted, and only while a capture
            // window is open, so forwarded-away requests are counted on their owner.
            if (isActivityCapturingEnabled() && request.hasParameter("ORDER_ID") && orderId != null) {
                try {
                    updateLocalOrderRequestActivity(orderId);
                } catch (Exception eatMe) {
                    LOG.warn("Failed to retrieve parameter[ORDER_ID] during request processing status update",
                            eatMe);
                }
            }
            // The local handler is obtained from the parent class for every request that was not
            // routed elsewhere.
            handler = super.getHandlerUnprotected(request);
        }

        return handler;
    }

    private boolean isActivityCapturingEnabled() {
        // Read by request threads in getHandler on every locally handled order request.
        return activityCapturingEnabled;
    }

    /**
     * Turned on only for the duration of one capture window in getLocalOrderActivity.
     */
    private void enableActivityCapturing() {
        activityCapturingEnabled = true;
        if (LOG.isDebugEnabled()) {
            LOG.debug("local order activity capturing enabled");
        }
    }

    /**
     * Called from that method's finally block, so capture also ends when the window is cut short
     * or interrupted.
     */
    private void disableActivityCapturing() {
        activityCapturingEnabled = false;
        if (LOG.isDebugEnabled()) {
            LOG.debug("local order activity capturing disabled");
        }
    }

    /**
     * Increments the order request counter for the given orderId.
     * 
     * @param orderId
     *            The orderId to increment
     */
    private void updateLocalOrderRequestActivity(Long orderId) {
        // Counts from zero for an order first seen in this window; the returned total is used only
        // for debug logging.
        long orderHitCount = orderRequestStats.addActivityForOrder(orderId);
        if (LOG.isDebugEnabled()) {
            LOG.debug("orderId[" + orderId + "] count[" + orderHitCount + "]");
        }
    }

    private boolean isRunning() {
        // Used as the gate by the routing lookups, the collector task and rebalancing.
        return currentState == State.RUNNING;
    }

    /**
     * Locally collect order level request metrics based on the parameter values contained in
     * HighActivityOrderCollectionParams.CollectionCycle.Duration.
     * 
     * Return orderIds that met the average number of requests per second defined by
     * HighActivityOrderCollectionParams.HighActivityOrder.RequestPerSecondThreshold
     * 
     * @return
     */
    public Map<Long, Long> getLocalOrderActivity() throws InterruptedException {

        // Opens a capture window, waits out its duration, then closes capture and returns the
        // orders whose counts reached the threshold, clearing the counters afterwards.
        try {
            enableActivityCapturing();

            // capture activity for the duration of the collection cycle;
            // stop early with no results if the factory stops running
            int collectionCycleDuration = MetaDataManager.getMetaData().getParameterAsInt(CollectionCycleDurationParam,
                    10000);

            StopWatch stopWatch = new StopWatch();
            stopWatch.start();

            // Sleeps in 200 ms steps, or the whole duration if it is shorter. A 10000 ms window is
            // checked about 50 times.
            while (stopWatch.getTime() < collectionCycleDuration) {
                Thread.sleep(Math.min(200, collectionCycleDuration));
                if (!isRunning()) {
                    // A factory that stops mid-window gets an empty result; the finally block
                    // still disables capture.
                    return Collections.emptyMap();
                }
            }
        } finally {
            disableActivityCapturing();
        }

        // number of requests over the collection cycle that marks an order as high activity
        int highActivityOrderThreshold = (MetaDataManager.getMetaData().getParameterAsInt(CollectionCycleDurationParam,
                10000) / 1000)
                * MetaDataManager.getMetaData().getParameterAsInt(HighActivityOrderRequestPerSecondThresholdParam,
                        50);

        // collect the high activity orderIds, sorted by orderId
        Map<Long, Long> highActivityOrders = new TreeMap<Long, Long>();
        long value;
        // With the defaults of 10000 ms and 50 requests per second, the threshold is (10000 /
        // 1000) * 50 = 500 requests. The seconds use integer division, so 2500 ms gives 2 * 50 =
        // 100, and anything under 1000 ms gives 0, which lets every counted order qualify.
        for (Long orderId : orderRequestStats.keySet()) {
            if ((value = orderRequestStats.get(orderId)) >= highActivityOrderThreshold) {
                highActivityOrders.put(orderId, new Long(value));
            }
        }

        // Clearing after the read lets the next window start from zero for every order.
        resetLocalOrderRequestStats();

        // A TreeMap, so callers receive the orders sorted by order id.
        return highActivityOrders;
    }

    private void resetLocalOrderRequestStats() {
        // reset the local statistics for a new run
        orderRequestStats.clear();
    }

    private void setInvocationServiceName(String invocationServiceName) {
        // A fixed prefix is added to the application scope id to form the service name; the log
        // line shows the unprefixed argument.
        this.invocationServiceName = "osm-invocation-" + invocationServiceName;
        LOG.info("Clustered invocation service name[" + invocationServiceName + "]");
    }

    private String getInvocationServiceName() {
        return invocationServiceName;
    }

    public Collection<ClusterMember> getRemoteClusterMembers() throws OMSException {
        // Returns the ClusterMember of every other service member that is currently tracked in
        // activeClusterMember. Members not yet seen by a rebuild are left out, and any failure is
        // rethrown as OMSException carrying only the message.
        ArrayList<ClusterMember> remoteClusterMembers = new ArrayList<ClusterMember>();
        try {
            InvocationService service = getInvocationService();

            // Remove current server from list.
            Member memberThis = service.getCluster().getLocalMember();
            Set<Member> members = service.getInfo().getServiceMembers();

            // Removes the local member so only peers remain in the set.
            members.remove(memberThis);

            for (Member remoteMember : members) {
                ClusterMember remoteClusterMember = activeClusterMember.get(remoteMember);
                if (remoteClusterMember != null) {
                    remoteClusterMembers.add(remoteClusterMember);
                }
            }

            return remoteClusterMembers;
        } catch (Exception e) {
            throw new OMSException(e.getMessage());
        }
    }

    /**
     * Refresh the metadata on the members of the invocation service.
     * 
     */
    @Override
    public void refreshMetadata() {
        // Runs the metadata refresh agent on the service members and blocks until they answer; the
        // results are not inspected.
        BlockingInvocableExecutor<Object> executor = new BlockingInvocableExecutor<Object>();
        executor.execute(getInvocationService(), new ClusterMemberMetadataRefreshAgent());
    }

    /**
     * HighActivityOrderCollectorTask is run by highActivityOrderTimer at the configured interval. On the first cluster
     * service member it collects the high activity orders of all members and rebalances them across the cluster.
     * 
     */
    class HighActivityOrderCollectorTask extends TimerTask {
        @Override
        public boolean cancel() {
            // Logs every cancellation, including the ones the task triggers itself when the
            // factory stops.
            LOG.warn("high activity order collector task has been cancelled");
            return super.cancel();
        }

        @Override
        public void run() {
            // Stops the repeating task once the state leaves RUNNING.
            if (!isRunning()) {
                cancel();
                return;
            }
            // before processing this task, lock the OrderToClusterMembersCache
            getOrderToClusterMemberOverrideCache().lock(getClass().getName());
            try {
                // Only the member that sorts first in the weight map collects, and only when the
                // cluster has more than one member. This is the same member that isPrimaryServer
                // reports.
                if (getLocalMember()
                        .equals(relativeClusterServiceMemberWeights.keySet().iterator().next())
                        && getInvocationService().getCluster().getMemberSet().size() > 1) {
                    if (LOG.isInfoEnabled()) {
                        LOG.info("Querying for high activity orders across the cluster");
                    }
                    BlockingInvocableExecutor<Map<Long, Long>> executor = new BlockingInvocableExecutor<Map<Long, Long>>();
                    // Blocks while every member runs ClusterMemberActivityAgent; each result maps
                    // order ids to request counts for that member.
                    Map<Member, InvocableResult<Map<Long, Long>>> highActivityOrders = executor.execute(
                            getInvocationService(), new ClusterMemberActivityAgent());
                    // Checked again because the collection can take a whole capture window, during
                    // which shutdown may have begun.
                    if (!isRunning()) {
                        cancel();
                        return;
                    }
                    rebalanceHighActivityOrderLoad(highActivityOrders);
                } else if (LOG.isDebugEnabled()) {
                    LOG.debug("Not first cluster service member");
                }
            } catch (Exception x) {
                LOG.error("Failed to collect high activity order information", x);
            } finally {
                // Unlocks only while still running; otherwise the task cancels itself instead.
                if (!isRunning()) {
                    cancel();
                } else {
                    getOrderToClusterMemberOverrideCache().unlock(getClass().getName());
                }
            }
        }
    };

    /**
     * Merges every member's high activity orders, spreads the order ids across members by weight,
     * and rewrites the override cache and the local list under the write lock.
     */
    private void rebalanceHighActivityOrderLoad(Map<Member, InvocableResult<Map<Long, Long>>> highActivityOrders) {
        if (!isRunning()) {
            return;
        }
        Map<Long, Long> serviceWideHighActivityOrders = new HashMap<Long, Long>();
        for (Member member : highActivityOrders.keySet()) {
            InvocableResult<Map<Long, Long>> invocationResult = highActivityOrders.get(member);
            // Members with no result are skipped, so their orders take no part in this rebalance.
            if (invocationResult == null) {
                continue;
            }
            Map<Long, Long> memberHighActivityOrders = invocationResult.getValue();
            if (memberHighActivityOrders != null) {
                // When two members report the same order, the later map's count wins. Counts are
                // only logged, because just the order ids are distributed.
                serviceWideHighActivityOrders.putAll(memberHighActivityOrders);
            }
            if (LOG.isInfoEnabled() && memberHighActivityOrders != null && memberHighActivityOrders.size() > 0) {
                StringBuffer buff = new StringBuffer("{");
                for (Long orderId : memberHighActivityOrders.keySet()) {
                    buff.append(orderId + "[" + memberHighActivityOrders.get(orderId) + "], ");
                }
                buff.append("}");
                LOG.info("member[" + member + "] has [" + memberHighActivityOrders.size() + "] high activity orders"
                        + SystemUtils.LINE_SEPARATOR + buff);
            }
        }

        // Checked again before taking the write lock, in case shutdown began while the results
        // were being merged.
        if (!isRunning()) {
            return;
        }

        // if any high activity orders are found in the cluster,
        // distribute them across cluster members by relative weight
        if (serviceWideHighActivityOrders.size() > 0) {
            Map<Long, Member> highActivityOrderToMember;

            // acquire exclusive lock
            // before updating the highActivityOrder override map
            routingTableReadWriteLock.writeLock().lock();
            try {
                // The weights are the relative weights, each at least 1. The result maps each
                // order id to the member that will own it.
                highActivityOrderToMember = new WeightedWorkDistributor<Member, Long>().distributeJobsToWorkers(
                        relativeClusterServiceMemberWeights, serviceWideHighActivityOrders.keySet());

                // reset the cache to apply the new override map
                getOrderToClusterMemberOverrideCache().clear();
                // The full cache is replaced, so an order no longer reported as high activity
                // returns to slot routing.
                getOrderToClusterMemberOverrideCache().putAll(highActivityOrderToMember);

                Member localMember = getLocalMember();
                // Gathers the orders assigned to this member for getLocalHighActivityOrders.
                ArrayList<Long> orders = new ArrayList<Long>();
                for (Long orderId : highActivityOrderToMember.keySet()) {
                    if (highActivityOrderToMember.get(orderId) == localMember) {
                        orders.add(orderId);
                    }
                }
                localHighActivityOrders.set(orders.toArray(new Long[orders.size()]));
                // Listeners are notified on their own thread while the write lock is still held
                // here.
                notifyOrderAssignmentChange();
            } finally {
                routingTableReadWriteLock.writeLock().unlock();
            }

            // Logged after the lock is released so lookups are not held up by logging.
            if (LOG.isInfoEnabled()) {
                for (Long orderId : highActivityOrderToMember.keySet()) {
                    Member member = highActivityOrderToMember.get(orderId);
                    LOG.info("Order [" + orderId + "] assigned to member [" + member + "] with relative weight ["
                            + relativeClusterServiceMemberWeights.get(member) + "]");
                }
            }
        } else {
            // The override cache and the local list are left untouched when no high activity
            // orders are found.
            LOG.info("No high activity orders detected in the cluster");
        }
    }

    /**
     * Map of the number of requests processed for a series of orderIds per the HighActivity Request rate polling cycle
     */
    class HighOrderActivityCounterMap extends AbstractConcurrentCounterMap<Long, Long> {

        /**
         * Passed, with the load factor and concurrency level below, to the base counter map's
         * constructor.
         */
        private static final int INITIAL_SIZE = 10000;
        private static final float LOAD_FACTOR = 10.0f;

        private static final int CONCURRENY_LEVEL = 100;

        public HighOrderActivityCounterMap() {
            super(INITIAL_SIZE, LOAD_FACTOR, CONCURRENY_LEVEL);
        }

        /**
         * Increments the order's count and returns the new total.
         */
        public long addActivityForOrder(Long orderId) {
            return incrementAndGet(orderId);
        }

        @Override
        protected final long getValueSeed(Long key) {
            // Every order starts counting from 0.
            return 0;
        }

        @Override
        protected final Long getHashedKey(Long key) {
            // The order id is used directly as the hash key, with no transformation.
            return key; // the order id is its own key
        }

        /**
         * Exposes the counted order ids so getLocalOrderActivity can read each count.
         */
        public Set<Long> keySet() {
            return hashKeySet();
        }
    }

    @Override
    public boolean isCluster() {
        // Always reports clustered mode.
        return true;
    }

    @Override
    public boolean isPrimaryServer() {
        // Never primary while not RUNNING, which includes startup and shutdown.
        if (!isRunning()) {
            return false;
        }
        
        // Primary when it is the only member of the cluster, or when it sorts first in the weight
        // map, matching the member that runs the collector.
        return getInvocationService().getCluster().getMemberSet().size() == 1
                || getLocalMember().equals(relativeClusterServiceMemberWeights.keySet().iterator().next());
    }

    @Override
    public long getNextOrderId(long partitioningRealmId) throws OMSException {
        // Each round draws up to 100 ids and returns the first one whose slot belongs to the local
        // member. After 11 failed rounds the application is stopped and an exception is thrown.
        for (int retries = 0; retries <= MAX_GETNEXTORDER_RETRIES; retries++) {
            // Fetched anew each round so a generator reset by a resize is picked up. A missing
            // generator throws at once, without retrying.
            OrderIdGenerator generator = orderIdGenerators.get(partitioningRealmId);

            for (int counter = 0; counter < MAX_GETNEXTORDERIDS_LOOP; counter++) {
                if (generator == null) {
                    throw new OMSException("Order ID Generator not found with partitioning realm id ["
                            + partitioningRealmId + "].");
                }
                // Ids owned by another member's slot are skipped and not reused; only an id that
                // maps to a local slot is returned.
                long nextOrderId = generator.getNextOrderId();
                final long orderId = nextOrderId;

                // The read lock is taken per id and released between draws, so a resize can run
                // during a long search.
                routingTableReadWriteLock.readLock().lock();
                try {
                    if (isOrderLocalUnprotected(orderId)) {
                        return orderId;
                    }
                } finally {
                    routingTableReadWriteLock.readLock().unlock();
                }
            }

            try {
                ClusterMember localClusterMember = activeClusterMember.get(getLocalMember());
                String reason;
                // Examples: a range of -1..-1 has maximum -1, giving "no slots"; a range of 2..2
                // passes both tests, giving "not in the expected slot"; a null local ClusterMember
                // is checked first.
                if (localClusterMember == null) {
                    reason = "Local cluster member is not an active cluster member";
                } else if ((currentLocalMemberSlotRange.getMaximum() - currentLocalMemberSlotRange.getMinimum()) >= 0
                        && currentLocalMemberSlotRange.getMaximum() >= 0) {
                    reason = "Local cluster member is not in the expected cluster member slot";
                } else {
                    reason = "Local cluster member does not have any cluster member slots";
                }
                LOG.fatal("Cannot generate a new order id that is owned by the local cluster member. "
                        + "This likely indicates that this cluster member is out of synch with the rest of the cluster. "
                        + "This thread will attempt to resynch with the cluster and then retry. " + "Reason:" + reason);
                String summary = getClusterMemberSlotSummary(activeClusterMember, currentLocalMemberSlotRange);
                LOG.fatal(summary);
            } catch (Exception x) {
                LOG.error(x.getMessage(), x);
            }

            // resynch the local member before retrying
            try {
                // Only the local member is re-read here; the slot table itself changes only
                // through a resize.
                updateLocalMember(getInvocationService());
            } catch (Exception x) {
                LOG.error("Failed to update local cluster member due to:" + x.getMessage(), x);
            }

            try {
                // A 5 second pause between rounds; an interruption aborts the search with a
                // RuntimeException.
                Thread.sleep(SLEEP_TIME_BETWEEN_FAILED_GETNEXTORDER_ATTEMPTS_MS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }

        String fatalMessage = "Cannot generate new orderId - local cluster member is not a valid member of the cluster";

        LOG.fatal("Cannot generate new orderId - local cluster member is not a valid member of the cluster");
        LOG.fatal("Shutting down OSM application due to inability to successfully allocate an order id for this local cluster member.");
        // Reached only after all rounds fail. The application is stopped before the exception
        // reaches the caller.
        LifecycleListener.stopOsm();

        throw new RuntimeException(fatalMessage);
    }

    @Override
    public UserPerferenceCache getUserPerferenceCache() {
        // The inherited preference cache is only handed out while RUNNING.
        if (!isRunning()) {
            throw new RuntimeException("Cannot process request. ClusteredHandlerFactory is not running - current state is ["
                    + currentState
                    + "]. The likely cause of this error is that the application is in the process of being started or stopped.");
        }
        return super.getUserPerferenceCache();
    }

    @Override
    public ClusterMemberSlotRange getClusterMemberSlotRange() {

        // The read lock makes the two range bounds and the slot count come from one table.
        routingTableReadWriteLock.readLock().lock();
        try {
            return new ClusterMemberSlotRange(currentLocalMemberSlotRange.getMinimum(),
                    currentLocalMemberSlotRange.getMaximum(), currentClusterServiceMemberSlots.length);
        } finally {
            routingTableReadWriteLock.readLock().unlock();
        }
    }

    @Override
    public Long[] getLocalHighActivityOrders() {
        // May return null until a rebalance has assigned at least one high activity order.
        return localHighActivityOrders.get();
    }

    @Override
    public void registerOrderAssignmentChangeListener(OrderAssignmentChangeListener listener) {
        // A null listener is rejected with IllegalArgumentException; duplicates are accepted.
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        orderAssignmentChangeListeners.add(listener);
    }

    private void notifyOrderAssignmentChange() {
        // Each notification starts a new thread. A listener that throws is logged, and the
        // remaining listeners are still called.
        new Thread() {
            public void run() {
                for (OrderAssignmentChangeListener listener : orderAssignmentChangeListeners) {
                    try {
                        listener.orderAssignedmentChanged();
                    } catch (Exception e) {
                        LOG.error("Failed to notify listener: " + listener.getClass().getName(), e);
                    }
                }
            };
        }.start();
    }
}
