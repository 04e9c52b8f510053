package oracle.communications.ordermanagement.poller.flightrecorder;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.cluster.ClusterMemberSlotRange;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;

import java.util.HashMap;
import java.util.Map;

import javax.management.JMException;

import oracle.communications.ordermanagement.cluster.BusinessRequestBalancer;
import oracle.communications.ordermanagement.monitoring.FlightRecorderTask;
import oracle.communications.ordermanagement.monitoring.db.OrderMetricsDBTask;
import oracle.communications.ordermanagement.monitoring.dms.SensorManager;
import oracle.communications.ordermanagement.util.jmx.AbstractWLSJMXTimer;
import oracle.communications.ordermanagement.util.jmx.JMXHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Timer implementation to gather various metrics via polled database queries.
 * 
 * Currently this includes order metrics.
 * 
 */
public final class FlightRecorderDatabasePoller extends AbstractWLSJMXTimer {
    /**
     * The log
     */
    private final static Log LOG = LogFactory.getLog(FlightRecorderDatabasePoller.class);

    /**
     * The unique name of the timer
     */
    private final static String POLLER_NAME = "FlightRecorderDatabasePoller";

    /**
     * Passed to the super class. Key's under which to find this timer. Final key "Name" must equal
     * POLLER_NAME constant
     */
    private final static String[] POLLER_PREFIX_ITEMS = new String[]{"oracle", "communications", "ordermanagement", "flightrecorder"};

    /**
     * Used to setup a scheduled task which gathers the order metrics.
     */
    private final static String[] ORDER_METRICS_ITEMS = new String[]{"order"};

    /**
     * Meta Data key to check if metric polling is enabled at all
     */
    public final static String FLIGHT_RECORDER_ENABLED_KEY = "flightrecorder.metrics.db.Enabled";

    /**
     * Meta data key from which the initial delay is read. After this delay elapses the first task
     * will execute.
     */
    private final static String ORDER_METRICS_INITIAL_POLLING_DELAY_KEY = "flightrecorder.metrics.db.refresh.interval.order.Initial";

    /**
     * Meta data key from which to read the repeating polling interval.
     */
    private final static String ORDER_METRICS_REPEATING_POLLING_DELAY_KEY = "flightrecorder.metrics.db.refresh.interval.order.Repeating";

    /**
     * The object name for this timer.
     */
    public final static String TIMER_OBJECT_NAME = "oracle.communications.ordermanagement" + ":Name=" + POLLER_NAME
                                                   + ",Type=weblogicTimer";

    /**
     * Map of HandbackObject to scheduled tasks currently associated with this timer.
     */
    private final Map<JMXHelper.HandbackObject, FlightRecorderTask> tasks = new HashMap<JMXHelper.HandbackObject, FlightRecorderTask>();

    /**
     * Enumeration to indicate what type of handback has been received.
     */
    private enum FlightRecorderPollerHandbackType {
        /**
         * Indicates that the handback received indicates order metrics should be gathered.
         */
        ORDER_METRICS;
    }

    /**
     * HandbackObject implementation uniquely representing the various tasks the poller components
     * execute.
     */
    private final class FlightRecorderPollerHandBack extends JMXHelper.HandbackObject {
        /**
         * The type of handback this object represents.
         */
        private final FlightRecorderPollerHandbackType handBackType;

        /**
         * Constructor to create a HandbackObject with a given type.
         * 
         * @param type
         *            The enumeration identifying the type of handback this object represents.
         */
        public FlightRecorderPollerHandBack(FlightRecorderPollerHandbackType type) {
            handBackType = type;
        }

        /**
         * The getter of the type of handback this object represents.
         * 
         * @return Returns the type of handback this object represents.
         */
        public FlightRecorderPollerHandbackType getHandBackType() {
            return handBackType;
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void scheduleTimedNotifications() throws OMSException {
        MetaData metaData = MetaDataManager.getMetaData();

        // Values are read from metadata in milliseconds. The defaults are 1200000 ms (20 minutes)
        // repeating and 90000 ms (90 seconds) before the first run.
        int orderMetricsPollingInterval = metaData.getParameterAsInt(ORDER_METRICS_REPEATING_POLLING_DELAY_KEY, 1200000);

        int initialPollingDelay = metaData.getParameterAsInt(ORDER_METRICS_INITIAL_POLLING_DELAY_KEY, 90000);

        scheduleOrderMetricsGathering(initialPollingDelay, orderMetricsPollingInterval);
    }

    /**
     * Setup the poller task to collect order metrics via the database.
     * 
     * @throws OMSException
     *             If scheduling the task fails.
     */
    private void scheduleOrderMetricsGathering(
            int initialOrderPollingDelay,
            int orderMetricsPollingInterval)
                    throws OMSException {

        // This same instance is given to addTaskSchedule and used as the key in tasks, so
        // handleTimerNotification can look the task up again.
        JMXHelper.HandbackObject orderMetricsPollerHandback = new FlightRecorderPollerHandBack(
                FlightRecorderPollerHandbackType.ORDER_METRICS);

        OrderMetricsDBTask task = new OrderMetricsDBTask();

        try {
            addTaskSchedule(initialOrderPollingDelay, orderMetricsPollingInterval, 0, ORDER_METRICS_ITEMS,
                    orderMetricsPollerHandback);
        } catch (JMException e) {
            throw new OMSException("Scheduling of the orer metrics DB poller failed", e);
        }

        // The task is stored only after scheduling succeeds. The timer can fire only after
        // initialOrderPollingDelay, so it does not see a missing entry.
        tasks.put(orderMetricsPollerHandback, task);
    }

    /**
     * @inheritDoc
     */
    @Override
    protected <T extends JMXHelper.HandbackObject> void handleTimerNotification(T handbackObject) {
        // Notifications of any other handback type are logged and ignored.
        if ((handbackObject instanceof FlightRecorderPollerHandBack) == false) {
            LOG.error("Unrecognized message received by flight recorder. Type was: " + handbackObject.getClass().getName());

            return;
        }

        FlightRecorderPollerHandBack frHandBack = (FlightRecorderPollerHandBack) handbackObject;

        switch (frHandBack.getHandBackType()) {
            case ORDER_METRICS:
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Getting order metrics from the database");
                }

                // A missing entry gives null here, and the instanceof check below is then false,
                // so the message build hits a NullPointerException instead of the intended
                // RuntimeException.
                FlightRecorderTask scheduledTask = tasks.get(handbackObject);

                if ((scheduledTask instanceof OrderMetricsDBTask) == false) {
                    throw new RuntimeException("Wrong task type received by flight recorder: "
                                               + scheduledTask.getClass().getName());
                }

                OrderMetricsDBTask orderMetricsTask = (OrderMetricsDBTask) scheduledTask;

                // The slot range is read on every run, so the task always queries only the slots
                // this cluster member currently owns.
                ClusterMemberSlotRange nodeSlotRange = BusinessRequestBalancer.instance().getClusterMemberSlotRange();

                orderMetricsTask.setMinSlot(nodeSlotRange.getMinimumSlot());
                orderMetricsTask.setMaxSlot(nodeSlotRange.getMaximumSlot());
                orderMetricsTask.setTotalSlots(nodeSlotRange.getTotalClusterSlots());

                // Metrics are generated before they are published, so each publish reports the
                // values just read from the database.
                orderMetricsTask.generateMetrics();

                orderMetricsTask.publishMetrics(SensorManager.getInstance());

                break;
            default:
                break;
        }
    }

    /**
     * Constructor to create a FlightReocrder database polling MBean
     * 
     * @param access
     *            The acccess of the server we are running under.
     * @throws OMSException
     */
    public FlightRecorderDatabasePoller(JMXHelper.WLRuntimeMBeanServerAccess access) throws OMSException {
        super(access, POLLER_PREFIX_ITEMS, POLLER_NAME);
    }

    /**
     * Is the polling to gather metrics done by this poller enabled at all.
     * 
     * @return {@code True} If metric pollings enabled, {@code False} otherwise.
     */
    static public boolean isFlightRecorderPollingEnabled() {
        MetaData metadata = MetaDataManager.getMetaData();

        // Polling is off unless the metadata flag is set.
        return metadata.getParameterAsBoolean(FLIGHT_RECORDER_ENABLED_KEY, false);
    }
}
