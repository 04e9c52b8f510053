/*
 * Static entry point that holds the process-wide timer service provider and event persistence
 * provider. initialize looks the provider up by JNDI, cancels every timer it holds, installs the
 * default persistence store and registers a listener that passes order assignment changes to each
 * registered timer. The initialized flag makes repeat calls no-ops until shutdown resets it.
 * scheduleTimer validates its arguments, builds a PersistentTimer or GenericTimerImpl on the
 * current providers and starts it. getTimer and cancelTimer resolve IDs through the provider's
 * registry, and the setters let either provider be replaced.
 */
package oracle.communications.ordermanagement.scheduler;

import com.brivanex.oms.security.HandlerFactory;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.communications.ordermanagement.cluster.BusinessRequestBalancer;
import oracle.communications.ordermanagement.scheduler.eventstore.DefaultTimerEventPersistenceStore;
import oracle.communications.ordermanagement.scheduler.eventstore.EventPersistenceProvider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static access to the <code>SchedulerEJB</code>. 
 */
public class SchedulerService {
    private static final Log LOG = LogFactory.getLog(SchedulerService.class);

    /**
     * Set only after every initialization step succeeds, so a failed lookup leaves it false and
     * the next call retries.
     */
    private static boolean initialized = false;
    private static TimerServiceProvider timerServiceProvider;
    private static EventPersistenceProvider timerEventPersistenceProvider;

    public static TimerServiceProvider getTimerServiceProvider() {
        return timerServiceProvider;
    }

    public static void setTimerServiceProvider(final TimerServiceProvider provider) {
        timerServiceProvider = provider;
    }

    public static EventPersistenceProvider getEventPersistenceProvider() {
        return timerEventPersistenceProvider;
    }

    public static void setEventPersistenceProvider(final EventPersistenceProvider eventPersistenceProvider) {
        timerEventPersistenceProvider = eventPersistenceProvider;
    }

    public static void initialize() throws SchedulerException {
        if (initialized) {
            return;
        }
        try {
            timerServiceProvider = (TimerServiceProvider)InitialContext.doLookup(RemoteSchedulerEJB.PORTABLE_JNDI_NAME);
            // Timers already held by the provider are cancelled before any new timer is created
            // here.
            timerServiceProvider.cancelAllTimers();
            timerEventPersistenceProvider = new DefaultTimerEventPersistenceStore();
            // Registration happens on every successful initialize, including each one after a
            // shutdown.
            SchedulerService.registerOrderAssignmentChangedListener();
            initialized = true;
            LOG.info("SchedulerService initialized Successfully.");
        } catch (NamingException e) {
            throw new SchedulerException("Failed to initialize SchedulerService", e);
        }
    }

    /**
     * Creates and starts a new timer for the specified maximumDelay and callback. 
     * 
     * @param timerId the timer ID.
     * @param maximumDelay the timer delay in milliseconds, must be greater than 0.
     * @param maximumEvents the maximum number of events per callback, must be greater than 0.
     * @param persistent whether the timer events are backed by the persistence provider.
     * @param callback the callback notified of expired events.
     * @return a new <code>GenericTimer</code>.
     * @throws SchedulerException if unexpected error occurs.
     */
    public static GenericTimer scheduleTimer(final String timerId, final long maximumDelay, final int maximumEvents, final boolean persistent, final GenericTimerCallback callback) throws SchedulerException {
        // Checks run in order; the first failing argument throws IllegalArgumentException before
        // any timer is built.
        if (timerId == null) {
            throw new IllegalArgumentException("timerId");
        }
        if (maximumDelay <= 0) {
            throw new IllegalArgumentException("maximumDelay > 0");
        }
        if (maximumEvents <= 0) {
            throw new IllegalArgumentException("maximumEvents > 0");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback");
        }
        // Checked up front, so non-persistent timers work without any persistence provider.
        if (persistent && getEventPersistenceProvider() == null) {
            throw new IllegalArgumentException("EventPersistenceProvider is not available for persistent timer");
        }
        GenericTimerImpl timer;
        if (persistent) {
            timer = new PersistentTimer(timerId, maximumDelay, maximumEvents, callback, getTimerServiceProvider(), getEventPersistenceProvider());
        } else {
            timer = new GenericTimerImpl(timerId, maximumDelay, maximumEvents, callback, getTimerServiceProvider());
        }
        // start has the provider fire the timer after 100 ms, so the returned timer is already
        // running.
        timer.start();
        if (LOG.isDebugEnabled()) {
            LOG.debug("GenericTimer created: " + timer);
        }
        return timer;
    }

    public static GenericTimer getTimer(final String timerId) {
        // Resolved only through the provider's registry; per the GenericTimer contract, an
        // unregistered ID gives null.
        return getTimerServiceProvider().getRegisteredTimer(timerId);
    }

    public static void cancelTimer(final String timerId) throws SchedulerException {
        GenericTimer timer = getTimer(timerId);
        // An unknown ID is ignored rather than reported.
        if (timer != null) {
            timer.cancel();
        }
    }

    public static void shutdown() {
        // Clears the flag so that a later initialize runs the full setup again.
        getTimerServiceProvider().cancelAllTimers();
        initialized = false;
    }

    private static void registerOrderAssignmentChangedListener() {
        HandlerFactory.OrderAssignmentChangeListener listener = new HandlerFactory.OrderAssignmentChangeListener() {
            @Override
            public void orderAssignedmentChanged() {
                // A SchedulerException from one timer is logged and the loop goes on to the rest.
                for (GenericTimerSupport timer : SchedulerService.getTimerServiceProvider().getAllRegisteredTimers()) {
                    try {
                        timer.orderAssignmentChanged();
                    } catch (SchedulerException e) {
                        LOG.error("GenericTimer failed to handle order assignment change event: " + timer.getTimerId());
                    }
                }
            }
        };
        BusinessRequestBalancer.instance().registerOrderAssignmentChangeListener(listener);
    }
}
