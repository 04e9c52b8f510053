/*
 * Runs a set of JMX timers that call a database procedure to process rule and delay task positions
 * and pass the resulting events to AutomationEventInjector. At scheduling time it looks up the
 * DataSource by its JNDI name, reads the disabled flag and the interval settings, and sizes the
 * rule and delay processor counts from the smallest connection pool capacity. Each processor id
 * gets its own polling timer. A separate timer re-reads the disabled flag and calls restart() when
 * the flag changes. MaxCapacity and DataSourceList attribute changes on the DataSource MBeans also
 * call restart().
 */
package com.brivanex.oms.poller;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.cluster.ClusterMemberSlotRange;
import com.brivanex.oms.handler.transition.AutomationEventInjector;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;

import java.io.Serializable;
import java.util.List;

import javax.management.AttributeChangeNotification;
import javax.management.AttributeChangeNotificationFilter;
import javax.management.JMException;
import javax.management.Notification;
import javax.management.ObjectName;

import oracle.communications.ordermanagement.cluster.BusinessRequestBalancer;
import oracle.communications.ordermanagement.util.jmx.AbstractWLSJMXTimer;
import oracle.communications.ordermanagement.util.jmx.JMXHelper;
import oracle.communications.ordermanagement.util.txtfmt.TextTableSupport;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * TimedNotificationListener for automation rules. Periodically queries the
 * database for a list of OMS order ids and sends order events to subscribers.
 */
public class RuleDelayTaskPoller extends AbstractWLSJMXTimer {

    /**
     * Passed as both width limits of the first column in the startup log table.
     */
    private final static int COL1_MINMAX_TXTTBL_COLUMN_LENGTH = 20;

    private static final Log LOG = LogFactory.getLog(RuleDelayTaskPoller.class);

    private static final String POLLER_LOG_NAME = "RuleAndDelayTaskPoller";

    private static final int NO_INITIAL_DELAY = 0;

    /**
     * MetaData parameter names read by updateProcessingConfiguration, each with the fallback value
     * given there as the second argument.
     */
    private static final String MAX_RULE_TASK_PROCESSORS = "oracle.communications.ordermanagement.RuleDelayTaskPoller.MaxRuleTaskProcessors";
    private static final String RULE_DELAY_TASK_POLLER_INITIAL_INTERVAL = "oracle.communications.ordermanagement.RuleDelayTaskPoller.StartupDelay";
    private static final String RULE_DELAY_TASK_POLLER_REPEATING_INTERVAL = "oracle.communications.ordermanagement.RuleDelayTaskPoller.Interval";
    private static final String RULE_DELAY_TASK_POLLER_CONFIG_INTERVAL = "oracle.communications.ordermanagement.RuleDelayTaskPoller.ConfigInterval";
    private static final String MAX_DELAY_TASK_PROCESSORS = "oracle.communications.ordermanagement.RuleDelayTaskPoller.MaxDelayTaskProcessors";

    /**
     * Start value for the minimum search in getConnectionMaxCapacity, so the first pool's
     * MaxCapacity always replaces it.
     */
    private static final int MAX_CONNECTION_POOL_CAPACITY = Integer.MAX_VALUE;
    /**
     * At most 10% of the smallest pool's capacity becomes poller processors; for example, a
     * capacity of 50 gives 5.
     */
    private static final double MAX_PROCESSOR_TO_CONNECTION_RATIO = 0.10D;
    /**
     * Used when no DataSource MBean is known or reading capacities fails; 20 * 0.10 gives 2, which
     * is also the floor in getMaxProcessorCount.
     */
    private static final int DEFAULT_CONNECTION_POOL_CAPACITY = 20;

    /**
     * Given to each RulePositionProxy as its processing time limit; the proxy's timeout output
     * then decides whether handleTimerNotification runs it again.
     */
    private static final int PROCESSING_TIME_LIMIT = 10000;

    public static final String TIMER_OBJECT_NAME = "oracle.communications.ordermanagement:Name=RuleAndDelayTaskPollerTimer,Type=weblogicTimer";

    /**
     * Passed whole to the superclass; element 0 names the rule timers and element 1 the delay
     * timers, each followed by the processor id.
     */
    private static final String[] TIMER_MESSAGE_PREFIX = new String[]{"rule", "delay", "task", "poller"};
    /**
     * Sole message part of the config refresh timer.
     */
    private static final String TIMER_MESSAGE_SUFFIX_CONFIG_REFRESH = "configCheck";

    /**
     * Handback attached to every timer scheduled here; handleTimerNotification reads its task type
     * to choose the work and, for rule and delay timers, its processor id.
     */
    private class RuleAndDelayTaskHandbackObject extends JMXHelper.HandbackObject implements Serializable {
        private static final long serialVersionUID = 3651366491642857368L;
        public int getProcessorId() {
            return processorId;
        }

        public PollingTaskType getPollingTaskType() {
            return pollingTaskType;
        }

        private int processorId;
        private final PollingTaskType pollingTaskType;

        /**
         * Config refresh handbacks use this form and keep processor id -1, since they do not poll
         * positions.
         */
        public RuleAndDelayTaskHandbackObject(PollingTaskType pollingTaskType) {
            this.pollingTaskType = pollingTaskType;
            this.processorId = -1;
        }

        public RuleAndDelayTaskHandbackObject(int processorId, PollingTaskType pollingTaskType) {
            this(pollingTaskType);
            this.processorId = processorId;
        }
    }

    /**
     * Kind of work a timer does; the codes of RULE and DELAY are sent to the database as the
     * processor type, while REFRESH_CONFIG's code is never given to the proxy here.
     */
    private enum PollingTaskType {
        RULE("R"),
        DELAY("D"),
        REFRESH_CONFIG("N/A");

        private String typeCode;

        PollingTaskType(String code) {
            this.typeCode = code;
        }

        public String getTypeCode() {
            return typeCode;
        }
    }

    /**
     * Once the constructor enables a name, each filter passes only change notifications for that
     * attribute: MaxCapacity on pool MBeans, DataSourceList on the DataSource MBean.
     */
    private final AttributeChangeNotificationFilter maxCapAttrFilter = new AttributeChangeNotificationFilter();
    private final AttributeChangeNotificationFilter dsListAttrFilter = new AttributeChangeNotificationFilter();
    private static final String DATA_SOURCE_JNDI_NAME = "mslv/oms/oms1/internal/jdbc/DataSource";
    /**
     * First delay and period of all rule and delay timers, read from MetaData (defaults 90000 and
     * 5000).
     */
    private int initialNotificationDelay;
    private int notificationDelay;
    /**
     * Period of the config refresh timer (default 300000).
     */
    private int configRefreshDelay;
    /**
     * Processor ceiling derived from pool capacity; see getMaxProcessorCount.
     */
    private int maxParallelNotifications;
    /**
     * Requested counts from MetaData, before capping.
     */
    private int maxParallelRuleNotifications;
    private int maxParallelDelayNotifications;
    /**
     * Capped counts that are actually scheduled; ids 0 up to the rule count minus 1 poll rules,
     * the next ids up to the total poll delays, and the total goes to the database as the
     * processor number.
     */
    private int actualParallelRuleNotifications;
    private int actualParallelDelayNotifications;
    private int actualParallelNotifications;
    /**
     * Read from the database at scheduling and on each config refresh; while it is true, no
     * polling timers or pool listeners are added and running polling loops stop before their next
     * run.
     */
    private boolean taskPollerDisabled;
    /**
     * Set by populateDataSourcesList; connectionPools holds the ObjectNames of that data source's
     * connection pools.
     */
    private ObjectName dataSourceMBean = null;
    private List<ObjectName> connectionPools = null;

    public RuleDelayTaskPoller(JMXHelper.WLRuntimeMBeanServerAccess access) throws OMSException {
        super(access, TIMER_MESSAGE_PREFIX, POLLER_LOG_NAME);
        maxCapAttrFilter.enableAttribute("MaxCapacity");
        dsListAttrFilter.enableAttribute("DataSourceList");
    }

    @Override
    protected void scheduleTimedNotifications() throws OMSException {
        // The pools must be known before updateProcessingConfiguration, because
        // getConnectionMaxCapacity reads their MaxCapacity.
        populateDataSourcesList();
        updateProcessingConfiguration();

        // Start DB-based Config updater
        scheduleTaskPollerConfigUpdate(configRefreshDelay);

        // The refresh timer is scheduled even while disabled, so a later change of the database
        // flag can still trigger restart().
        if (!taskPollerDisabled) {

            try {

                // Rule timers take ids 0 to actualParallelRuleNotifications - 1; with 3 rule and 2
                // delay processors they are 0, 1 and 2.
                for (int i = 0; i < actualParallelRuleNotifications; i++) {
                    RuleAndDelayTaskHandbackObject handbackObject =
                            new RuleAndDelayTaskHandbackObject(i, PollingTaskType.RULE);
                    addTaskSchedule(initialNotificationDelay, notificationDelay,
                            NO_INITIAL_DELAY, new String[]{TIMER_MESSAGE_PREFIX[0], String.valueOf(i)},
                            handbackObject);
                }

                // Delay timers continue the same id sequence, so in that example they are 3 and 4.
                for (int i = actualParallelRuleNotifications; i < actualParallelNotifications; i++) {
                    RuleAndDelayTaskHandbackObject handbackObject =
                            new RuleAndDelayTaskHandbackObject(i, PollingTaskType.DELAY);
                    addTaskSchedule(initialNotificationDelay, notificationDelay,
                            NO_INITIAL_DELAY, new String[]{TIMER_MESSAGE_PREFIX[1], String.valueOf(i)},
                            handbackObject);
                }

                TextTableSupport textTbl = new TextTableSupport(false,
                        new TextTableSupport.Column[]{
                                new TextTableSupport.Column("Scheduled Task type",
                                        COL1_MINMAX_TXTTBL_COLUMN_LENGTH, COL1_MINMAX_TXTTBL_COLUMN_LENGTH),
                                new TextTableSupport.Column("Configured parallel notifications")
                        }
                );
                textTbl.row("Delay Tasks", String.valueOf(actualParallelDelayNotifications));
                textTbl.row("Rule Tasks", String.valueOf(actualParallelRuleNotifications));

                StringBuilder startupLogMsg = new StringBuilder();
                startupLogMsg.append(SystemUtils.LINE_SEPARATOR)
                        .append("DB Poller for rule and delay tasks started with the following configuration:")
                        .append(textTbl.getText());
                LOG.info(startupLogMsg);
            } catch (JMException e) {
                // Timers added before a failing addTaskSchedule are not removed by this method.
                bailOut("Could not schedule rule and delay task pollers", e);
            }
        }
    }


    /**
     * Looks up the DataSource MBean and its connection pool MBeans; a JMX failure becomes an
     * unchecked RuntimeException that escapes scheduleTimedNotifications.
     */
    private void populateDataSourcesList() {
        try {
            dataSourceMBean = jmxHelper.getDataSourceWithJNDIName(RuleDelayTaskPoller.DATA_SOURCE_JNDI_NAME);
            connectionPools = jmxHelper.getDataSourceConnectionPools(dataSourceMBean);
        } catch(JMException jmxEx) {
            throw new RuntimeException("Cannot get the configuration of a running DataSource with JNDI name " +
                    DATA_SOURCE_JNDI_NAME, jmxEx);
        }
    }

    @Override
    protected void registerAdditionalNotificationListeners() throws OMSException {
        // Listeners are only registered while enabled. A MaxCapacity change on any pool, or a
        // DataSourceList change on the data source when there is more than one pool, reaches
        // restart() through handleAttributeChangeNotification.
        if(!taskPollerDisabled) {
            if(CollectionUtils.isEmpty(connectionPools)) {
                bailOut("Cannot configure the poller as no active OSM DataSource could get found");
            }

            try {
                for(ObjectName dsConnectionPoolParamsON : connectionPools)
                    addNotificationListener(dsConnectionPoolParamsON, maxCapAttrFilter, null);

                if(connectionPools != null && connectionPools.size() > 1)
                	addNotificationListener(dataSourceMBean, dsListAttrFilter, null);
            } catch (JMException e) {
                bailOut("Cannot create notification listeners on WebLogic's DataSource MBeans", e);
            }
        }
    }

    /**
     * Adds a timer that fires every interval with no initial delay and carries a REFRESH_CONFIG
     * handback; if it cannot be added the error is only logged, and the disabled flag then stays
     * as read at scheduling.
     */
    private void scheduleTaskPollerConfigUpdate(int interval) {
        final RuleAndDelayTaskHandbackObject handbackObj =
                new RuleAndDelayTaskHandbackObject(PollingTaskType.REFRESH_CONFIG);
        try {
            addTaskSchedule(NO_INITIAL_DELAY, interval, NO_INITIAL_DELAY,
                    new String[]{TIMER_MESSAGE_SUFFIX_CONFIG_REFRESH}, handbackObj);
        } catch (JMException e) {
            LOG.error("Could not register a notification listener for configuration updates");
        }
    }

    /**
     * Runs the status proxy and returns its disabled flag; the proxy is closed in every case, and
     * a close failure is only logged, so it cannot replace the result or the original error.
     */
    private boolean updateTaskProcessorStatus() throws OMSException {
        RuleDelayProcessorStatusProxy proxy = new RuleDelayProcessorStatusProxy();
        try {
            proxy.execute();
            return proxy.isDisabled();
        } catch (ProxyException e) {
            throw new OMSException("Failed to query task processor status", e);
        } finally {
            try {
                proxy.close();
            } catch (ProxyException e) {
                LOG.warn("Failed to close proxy", e);
            }
        }
    }

    /**
     * Only attribute change notifications from the registered MBean listeners are acted on; any
     * other notification is ignored.
     */
    @Override
    protected <T extends JMXHelper.HandbackObject> void handleOtherNotification(Notification notification, T handbackObject) {
        if (notification instanceof AttributeChangeNotification)
            handleAttributeChangeNotification((AttributeChangeNotification) notification);
    }

    @Override
    protected void handleTimerNotification(JMXHelper.HandbackObject handbackObject) {
        /*
         * we have no idea what the given handback type is
         */
        if (!(handbackObject instanceof RuleAndDelayTaskHandbackObject)) {
            LOG.error("Wrong handback type received. Aborting");
            throw new RuntimeException("Wrong handback type received.");
        }

        RuleAndDelayTaskHandbackObject ruleAndDelayHandback = (RuleAndDelayTaskHandbackObject)handbackObject;
        PollingTaskType taskType = ruleAndDelayHandback.getPollingTaskType();
        switch(taskType) {
            case RULE :
            case DELAY :
                // Each RULE or DELAY firing runs one proxy repeatedly: after every execute its
                // events are sent, and the loop goes on only while the database reports a timeout
                // and the poller is still enabled.
                int processorId = ruleAndDelayHandback.getProcessorId();
                // Read once per firing; the proxy is built only on the first pass, so every run in
                // this firing uses the same slot range.
                ClusterMemberSlotRange clusterMemberSlotRange =
                        BusinessRequestBalancer.instance().getClusterMemberSlotRange();
                RulePositionProxy rulePositionProxy = null;
                try {
                    while(!taskPollerDisabled) {
                        if (rulePositionProxy == null) {
                            rulePositionProxy =
                                    new RulePositionProxy(processorId,
                                            actualParallelNotifications,
                                            taskType.getTypeCode(),
                                            actualParallelRuleNotifications,
                                            actualParallelDelayNotifications,
                                            clusterMemberSlotRange,
                                            PROCESSING_TIME_LIMIT);
                        }
                        rulePositionProxy.execute();
                        AutomationEventInjector.sendEvents(rulePositionProxy);

                        // Timeout 1 means run again at once; any other value ends this firing
                        // until the next timer period.
                        boolean timeoutReached = rulePositionProxy.isTimeout();
                        if(!timeoutReached)
                            break;
                    }

                } catch(OMSException omsEx) {
                    String errorMsg = "[rule/delay processor id: " + processorId + "] " +
                            "Could not send events to EventDispatcher";
                    throw new RuntimeException(errorMsg, omsEx);
                } catch(ProxyException e) {
                    String errorMsg = "[rule/delay processor id: " + processorId + "] " +
                            "Could not process " + taskType + " tasks";
                    throw new RuntimeException(errorMsg, e);
                } finally {
                    if(rulePositionProxy != null) {
                        try {
                            rulePositionProxy.close();
                        } catch (ProxyException e) {
                            LOG.warn("[rule/delay processor id: " + processorId + "] " +
                                    "Could not properly close database proxy");
                        }
                    }
                }
                break;

            case REFRESH_CONFIG :
                try {
                    // Only a change of the database flag calls restart(); an unchanged flag leaves
                    // the timers as they are, and a failed query or restart keeps the current
                    // value.
                    boolean newDisabled = updateTaskProcessorStatus();
                    if(taskPollerDisabled != newDisabled) {
                        taskPollerDisabled = newDisabled;
                        restart();
                    }
                } catch(OMSException omsEx) {
                    LOG.error("Error while refreshing the task processor status from the DB. Keeping current value: "
                            + taskPollerDisabled);
                }
                break;

            default: break;
        }
    }


    /**
     * Both attributes can change the smallest pool capacity and therefore the processor counts, so
     * either one restarts the poller; a restart failure is rethrown unchecked.
     */
    private void handleAttributeChangeNotification(AttributeChangeNotification notification) {
        String changedAttribute = notification.getAttributeName();
        if(changedAttribute.equals("MaxCapacity") || changedAttribute.equals("DataSourceList")) {
            try {
                restart();
            } catch(OMSException e) {
                throw  new RuntimeException("Could not successfully refresh the rule and delay " +
                        "task poller after a DataSource change. The poller is deactivated.", e);
            }
        }
    }

    /**
     * Reads the flag and settings, then caps the requested counts so that their sum never exceeds
     * the ceiling. Delay gets at most half the ceiling, rounded down, and rule gets the rest.
     * Example: a ceiling of 5 with 4 and 4 requested gives delay min(4, 2) = 2 and rule min(4, 5 -
     * 2) = 3, total 5. With the defaults of 1 and 1, both stay 1 because the ceiling is at least
     * 2.
     */
    private void updateProcessingConfiguration() throws OMSException {

        taskPollerDisabled = updateTaskProcessorStatus();
        maxParallelNotifications = getMaxProcessorCount();
        MetaData metaData = MetaDataManager.getMetaData();
        initialNotificationDelay =
                metaData.getParameterAsInt(RULE_DELAY_TASK_POLLER_INITIAL_INTERVAL, 90000);
        notificationDelay =
                metaData.getParameterAsInt(RULE_DELAY_TASK_POLLER_REPEATING_INTERVAL, 5000);
        configRefreshDelay =
                metaData.getParameterAsInt(RULE_DELAY_TASK_POLLER_CONFIG_INTERVAL, 300000);
        maxParallelDelayNotifications =
                metaData.getParameterAsInt(MAX_DELAY_TASK_PROCESSORS, 1);
        maxParallelRuleNotifications =
                metaData.getParameterAsInt(MAX_RULE_TASK_PROCESSORS, 1);

        // do not spawn more poller threads then we have database connections
        actualParallelDelayNotifications = Math.min(maxParallelDelayNotifications, maxParallelNotifications / 2);
        actualParallelRuleNotifications = Math.min(maxParallelRuleNotifications, maxParallelNotifications - actualParallelDelayNotifications);

        actualParallelNotifications = actualParallelDelayNotifications + actualParallelRuleNotifications;

        // Logs only when either count was lowered from its requested value.
        if (actualParallelDelayNotifications != maxParallelDelayNotifications || actualParallelRuleNotifications != maxParallelRuleNotifications) {
            LOG.info("The number of Task Processors has been adjusted so that it does not use more than 10% of the connection pool max capacity of data sources.");
            LOG.info("If multi data source is configured, the adjustment is based on the smallest connection pool of its generic data sources.");
            LOG.info("The adjusted number of " + "Delay" + " Task Processors is " + actualParallelDelayNotifications);
            LOG.info("The adjusted number of " + "Rule" + " Task Processors is " + actualParallelRuleNotifications);
        }
    }

    /**
     * Ten percent of the smallest pool capacity, truncated, but never below 2: capacity 50 gives
     * 5, while capacity 15 gives 1.5, which truncates to 1 and is raised to 2.
     */
    private int getMaxProcessorCount(){
        /*
         * Limit the number of parallel poller's so as not to exceed a fixed
         * percentage of total connections in the connection pool
         */
        return Math.max((int) (getConnectionMaxCapacity() * MAX_PROCESSOR_TO_CONNECTION_RATIO), 2);
    }

    /**
     * Returns the smallest MaxCapacity over all pools, or 20 when no DataSource MBean was found or
     * any read fails, including a value that is not an Integer.
     */
    private int getConnectionMaxCapacity() {
        int connectionPoolSize = MAX_CONNECTION_POOL_CAPACITY;
        try {
            if(dataSourceMBean == null)
                connectionPoolSize = DEFAULT_CONNECTION_POOL_CAPACITY;
            else {
                for(ObjectName connectionPool : connectionPools) {
                    Integer maxCapacity = (Integer) jmxHelper.getMBeanAttr(connectionPool, "MaxCapacity");
                    connectionPoolSize = Math.min(connectionPoolSize, maxCapacity);
                }
            }
        } catch (Exception ex) {
            LOG.warn("Failed to connection pool max capacity. Use default value " + DEFAULT_CONNECTION_POOL_CAPACITY + ".", ex);
            connectionPoolSize = DEFAULT_CONNECTION_POOL_CAPACITY;
        }
        return connectionPoolSize;
    }
}
