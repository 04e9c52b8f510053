package oracle.communications.ordermanagement.util.jmx;

import com.brivanex.oms.OMSException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.JMException;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationFilterSupport;
import javax.management.ObjectName;
import javax.management.timer.Timer;

import oracle.communications.ordermanagement.listener.ListenerRegistryFactory;
import oracle.communications.ordermanagement.listener.RefreshListener;
import oracle.communications.ordermanagement.listener.RefreshListenerRegistry;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Common code to set up and use WebLogic JMX based timer notifications.
 */
public abstract class AbstractWLSJMXTimer implements JMXTimerTriggeredTask {

    private static final Log LOG = LogFactory.getLog(AbstractWLSJMXTimer.class);

    // The prefix of the generated notification message value (plus the poller name attribute)
    private static final String NOTIFICATION_MSG_PREFIX = "Timeout for poller";

    // Constants for some frequency managing parameter
    protected static final int NOTIFICATIONS_UNLIMITED = 0;

    // Name of this poller
    private final String pollerName;

    // timer Notification message sent by WLS scheduler
    private final String timerNotificationMessage;

    // Notification type common prefix elements
    private final String notificationPrefix;

    // JMX name to register the WLS Timer MBean with
    private ObjectName timerName = null;

    private Timer timer;
    private final NotificationFilterSupport filter;

    protected JMXHelper jmxHelper = null;

    // MBeans on which this instance has been registered as notification listener, so it can be removed again on clean up
    private final List<ObjectName> objectNamesWithThisAsNotificationListener = new ArrayList<>();

    // Handback objects of the timer schedules, keyed by their notification type
    private final Map<String,JMXHelper.HandbackObject> handbackObjectsMap = new HashMap<>();


    /**
     * Implement this to add the timer schedules, e.g. through {@link #addTaskSchedule(int, int, int, String[], JMXHelper.HandbackObject)}.
     *
     * @throws com.brivanex.oms.OMSException if the schedules cannot be set up.
     */
    protected abstract void scheduleTimedNotifications() throws OMSException;


    /**
     * Handle a timer notification of one of the schedules added by this timer.
     *
     * @param notifHandback The handback object that was registered with the schedule that fired, or {@code null}.
     * @param <T> The type of the handback object.
     */
    protected abstract <T extends JMXHelper.HandbackObject> void handleTimerNotification(T notifHandback);


    /**
     * Override this method if further notification listeners need to be registered; it is called after
     * {@link #scheduleTimedNotifications()} and before the timer is started.<br/>
     * The <em>default</em> implementation is empty and does nothing.
     *
     * @throws com.brivanex.oms.OMSException if the listeners cannot be registered.
     */
    protected void registerAdditionalNotificationListeners() throws OMSException {
        // Nothing to do here
    }


    /**
     * Override this method to handle any <em>non-timer</em> notifications that were registered through
     * {@link #registerAdditionalNotificationListeners()}.<br/>
     * The <em>default</em> implementation is empty and does nothing.
     *
     * @param notification The notification sent by an MBean.
     * @param notifHandback The handback object passed when the listener was registered, or {@code null}.
     * @param <T> The type of the handback object.
     */
    protected <T extends JMXHelper.HandbackObject> void handleOtherNotification(Notification notification, T notifHandback) {
        // Nothing to do here
    }



    /**
     * The notification prefix joins the given prefixes with '.', e.g. {"oms","poller"} gives
     * "oms.poller". The message is "Timeout for poller <pollerName>", and handleNotification uses
     * it to recognise timer notifications of this poller.
     */
    protected AbstractWLSJMXTimer(JMXHelper.WLRuntimeMBeanServerAccess accessFromJEEComponent, String[] notificationPrefixes, String pollerName) throws OMSException {

        this.pollerName = pollerName;
        jmxHelper = JMXHelper.getInstance(accessFromJEEComponent);
        notificationPrefix = StringUtils.join(notificationPrefixes, JMXConstants.NOTIFICATION_TYPE_SEPARATOR.charValue());
        timerNotificationMessage = StringUtils.join(new String[]{NOTIFICATION_MSG_PREFIX,pollerName}, " ");

        // Basic NotificationFilter for the timer: Only notifications whose type starts with our prefix pass
        filter = new NotificationFilterSupport();
        // enableType matches by prefix, so every schedule type built in addTaskSchedule as prefix
        // + "." + suffix passes this filter.
        filter.enableType(notificationPrefix);
    }


    /*
     Timer notifications are dispatched to handleTimerNotification with the handback object stored for their type,
     all other notifications to handleOtherNotification with the handback object passed in.
     */
    @Override
    public final void handleNotification(Notification notification, Object handback) {

        // A null handback is allowed; any other object must be a HandbackObject, otherwise the
        // cast below would fail.
        if (handback!=null && !(handback instanceof JMXHelper.HandbackObject)) {
            throw new IllegalArgumentException("Handback object is of wrong type");
        }

        JMXHelper.HandbackObject castedHandback = (JMXHelper.HandbackObject) handback;

        // Timer notifications are recognised by their message, not their type. Their handback
        // comes from handbackObjectsMap, because the timer listener is registered with a null
        // handback.
        if (timerNotificationMessage.equals(notification.getMessage())) {

            String notificationType = notification.getType();
            // An unknown type gives null, which the subclass handler must accept.
            JMXHelper.HandbackObject notificationHandbackItem = handbackObjectsMap.get(notificationType);
            // Delegate to the specific implementations of the timer notification handling in derived task classes
            handleTimerNotification(notificationHandbackItem);

        } else {
            // Any other notification: Let the derived class decide what to do with it.
            handleOtherNotification(notification, castedHandback);
        }
    }



    @Override
    public final void setTimerName(String timerName) throws JMException {

        // The name can be set only once and never reset, so a restart keeps using the same timer
        // ObjectName.
        if (this.timerName!=null) {
            throw new UnsupportedOperationException("Misuse of setTimerName() - the name is already set");
        } else if (timerName == null) {
            throw new IllegalArgumentException("timerName cannot be null");
        } else {
            this.timerName = new ObjectName(timerName);
        }
    }


    /**
     * Starts the timed task. {@link #setTimerName(String)} must have been called before.
     *
     * @throws OMSException If the timer cannot be registered or started.
     */
    @Override
    public final void start() throws OMSException {

        // Without a name the timer MBean cannot be registered.
        if (timerName==null) {
            throw new UnsupportedOperationException("start() called without having timerName set before");
        } else {
            initPoller();
            // The refresh listener is subscribed only after a successful initPoller; on failure
            // bailOut has already thrown.
            subscribeRefreshListener();
        }
    }

    @Override
    public final void stop() {

        // cleanUp dereferences timer, so stop() requires that start() ran initPoller at least as
        // far as creating the timer.
        cleanUp();
        unsubscribeRefreshListener();
    }



    /**
     * Adds this instance as notification listener to an MBean, so that {@link #handleNotification(Notification, Object)}
     * gets invoked when the MBean sends out notifications.
     *
     * @param <T> The type of the handback object.
     * @param objectName The {@link javax.management.ObjectName} of the MBean on which the listener should be added.
     * @param notificationFilter The filter object.
     * @param handbackObject The context to be sent to the listener when a notification is emitted, or {@code null}.
     * @throws JMException if this listener could not be registered with the MBean.
     * @see JMXHelper#addNotificationListener(ObjectName, javax.management.NotificationListener, NotificationFilter, JMXHelper.HandbackObject)
     */
    protected <T extends JMXHelper.HandbackObject> void addNotificationListener(ObjectName objectName, NotificationFilter notificationFilter, T handbackObject) throws JMException {

        // Recorded only after a successful registration, so cleanUp only tries to remove listeners
        // that were actually added.
        jmxHelper.addNotificationListener(objectName, this, notificationFilter, handbackObject);

        // Remembered so the listener can be removed again in cleanUp()
        objectNamesWithThisAsNotificationListener.add(objectName);
    }


    /**
     * Adds a schedule for notifications from the Timer to this instance.
     *
     * @param initialDelayMillis The time in milliseconds to wait before sending off the first notification.
     * @param repeatingMillis The time in milliseconds between the notifications after the first one.
     * @param numIterations The number of notifications to be sent; {@link #NOTIFICATIONS_UNLIMITED} for no limit.
     * @param notificationTypeSuffix Elements appended to the notification prefix to build the notification type of this schedule.
     * @param handbackObj A context to be passed to {@link #handleTimerNotification(JMXHelper.HandbackObject)} when this schedule fires, or {@code null}.
     * @param <T> The type of the handback object.
     * @throws JMException If the notification cannot be added to the timer.
     * @see Timer#addNotification(String, String, Object, Date, long, long, boolean)
     */
    protected <T extends JMXHelper.HandbackObject> void addTaskSchedule(int initialDelayMillis, int repeatingMillis, int numIterations, String[] notificationTypeSuffix, T handbackObj) throws JMException {

        // An absolute start time, e.g. now + 5000 ms for an initialDelayMillis of 5000.
        Date firstScheduledExecution = new Date(System.currentTimeMillis() + initialDelayMillis);
        // Type is prefix + "." + suffixes joined by ".", e.g. "oms.poller" + {"a","b"} gives
        // "oms.poller.a.b". The type must start with the filter prefix or the notification is
        // dropped.
        String notificationTypeName = StringUtils.join(new String[]{notificationPrefix,StringUtils.join(notificationTypeSuffix, JMXConstants.NOTIFICATION_TYPE_SEPARATOR.charValue())}, JMXConstants.NOTIFICATION_TYPE_SEPARATOR.charValue());
        boolean fixedInjection = false; // fixed-delay rather than fixed-rate execution
        // timer must already exist, so this may only be called from scheduleTimedNotifications
        // during initPoller.
        timer.addNotification(notificationTypeName, timerNotificationMessage, handbackObj, firstScheduledExecution, repeatingMillis, numIterations, fixedInjection);

        // Adding a second schedule with the same type replaces the earlier handback in the map.
        handbackObjectsMap.put(notificationTypeName,handbackObj);
    }


    /**
     * Initialize the timer poller.
     *
     * @throws OMSException if the MBean registration fails or the timer cannot be set up and started.
     * @see #cleanUp()
     */
    private final void initPoller() throws OMSException {

        if(LOG.isDebugEnabled()) {
            LOG.debug("Initializing JMX timed poller "+ pollerName +"...");
        }

        // A new timer instance is created on every init, including restarts.
        timer = jmxHelper.getWebLogicTimer();

        try {
            // Registration fails if the name is still registered, for example when an earlier
            // cleanUp could not unregister it.
            jmxHelper.registerMBean(timer, timerName);
        } catch (JMException jmxEx) {
            throw new OMSException("Could not configure and start JMX scheduled task", jmxEx);
        }

        try {

            // The order matters: schedules and extra listeners are set up before this listener is
            // attached and the timer starts, so no notification arrives before the schedules
            // exist.
            scheduleTimedNotifications();
            registerAdditionalNotificationListeners();

            // Register this Notification Listener for the timer notifications passing the filter
            timer.addNotificationListener(this, filter, null);
            timer.start();

        } catch (Exception e) {
            // bailOut cleans up the partly initialised timer and listeners and then always throws.
            bailOut("Cannot start poller", e);
        }
    }


    /**
     * Removes the registered notification listeners and schedules, stops the timer and unregisters its MBean.
     * Errors are only logged.
     *
     * @see #initPoller()
     */
    private void cleanUp() {

        // Each removal failure is only logged, so the remaining listeners are still removed.
        for (ObjectName objectName : objectNamesWithThisAsNotificationListener) {
            try {
                jmxHelper.removeNotificationListener(objectName, this);
            } catch (JMException jmxEx) {
                LOG.error("Could not remove previously registered notification listener on MBean with ObjectName " + objectName.toString() + SystemUtils.LINE_SEPARATOR + "Reason was: " + jmxEx.getLocalizedMessage());
            }
        }
        objectNamesWithThisAsNotificationListener.clear();

        handbackObjectsMap.clear();

        // The timer is stopped first so that no notifications fire while the teardown runs.
        timer.stop();
        try {
            // Not yet added when bailOut runs before the end of initPoller's setup; the schedules
            // and the MBean are removed below all the same.
            timer.removeNotificationListener(this);

        } catch (JMException jmxEx) {
            LOG.error("Could not remove previously registered notification listener on MBean with ObjectName " + timerName + SystemUtils.LINE_SEPARATOR + "Reason was: " + jmxEx.getLocalizedMessage());
        }
        timer.removeAllNotifications();
        // unregisterMBean logs its own failures at debug level and does not throw them.
        jmxHelper.unregisterMBean(timerName);

    }


    /**
     * Call this when something breaks while trying to set up whatever was scheduled here the way we want it.
     *
     * @param reasonTxt The error message to be used for the exception.
     * @param cause The exception's cause (the original exception which induced this mechanism).
     * @throws OMSException Always.
     */
    @SuppressWarnings("squid:S00112")
    protected void bailOut(String reasonTxt, Exception cause) throws OMSException {

        // The refresh listener is also removed, so a failed poller is not restarted by later
        // metadata refreshes.
        cleanUp();
        unsubscribeRefreshListener();

        throw new OMSException(reasonTxt, cause);
    }

    /**
     * Call this when something breaks while trying to set up whatever was scheduled here the way we want it.
     *
     * @param reasonTxt The error message to be used for the exception.
     * @throws OMSException Always.
     */
    @SuppressWarnings("squid:S00112")
    protected final void bailOut(String reasonTxt) throws OMSException {

        cleanUp();
        unsubscribeRefreshListener();

        throw new OMSException(reasonTxt);
    }


    /**
     * Null until start() succeeds; unsubscribing before that has nothing to remove.
     */
    private RefreshListener refreshListener = null;

    /**
     * Subscribe a {@link RefreshListener} on metadata refresh events, which restarts the poller.
     */
    private void subscribeRefreshListener() {

        RefreshListenerRegistry refreshListenerRegistry = ListenerRegistryFactory.getRefreshListenerRegistry();

        // A refresh restarts the poller. A failure is rethrown unchecked, and by then cleanUp has
        // left the poller stopped.
        refreshListener = new RefreshListener() {
            @Override
            public void refresh() {
                try {
                    restart();
                } catch (OMSException e) {
                    throw new RuntimeException("Could not refresh poller " + pollerName + " after metadata refresh. Poller is now deactivated.", e);
                }
            }
        };

        // Registered without an immediate refresh call, because the poller has just been started.
        refreshListenerRegistry.addListenerWithoutImmediatelyRefresh(refreshListener);
    }

    /** Unsubscribe the {@link RefreshListener} from metadata refresh events. */
    private void unsubscribeRefreshListener() {

        RefreshListenerRegistry refreshListenerRegistry = ListenerRegistryFactory.getRefreshListenerRegistry();
        if (refreshListener != null) {
            refreshListenerRegistry.removeListener(refreshListener);
        }
    }

    /**
     * Restarts the poller; called through the {@link RefreshListener} after a metadata refresh event occurred.
     *
     * @throws OMSException if the poller setup fails post refresh.
     */
    protected final void restart() throws OMSException {

        LOG.info("Refreshing JMX timed poller " + pollerName);
        // Everything, including all schedules, is torn down and rebuilt, so
        // scheduleTimedNotifications runs again.
        cleanUp();
        initPoller();
    }

}
