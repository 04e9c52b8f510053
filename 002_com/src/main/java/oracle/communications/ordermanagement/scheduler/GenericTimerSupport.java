/*
 * Holds the state shared by GenericTimer implementations: the ID, delay, per-run event limit,
 * callback, provider, a 1000-entry event store, the expected next timeout and a cancelled flag.
 * start has the provider fire after 100 ms and records that time. Each firing goes through
 * executeCallback, which refuses reentry with a compare-and-set flag, presets nextTimeout to now
 * plus delay and then runs the subclass's executeCallbackInternal. setTimer records the
 * provider-specific timer handle; once a handle is confirmed it cancels the other handles still
 * marked unconfirmed. Subclasses read getNextTimeout and getMinimumTimeAdvancement to decide
 * whether moving the timeout earlier is worth it.
 */
package oracle.communications.ordermanagement.scheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import oracle.communications.ordermanagement.scheduler.eventstore.TimerEventStore;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Support class for <code>GenericTimer</code> implementations providing common 
 * functionalities used by all <code>GenericTimer</code> implementations.
 */
public abstract class GenericTimerSupport implements GenericTimer {
    private static final Log LOG = LogFactory.getLog(GenericTimerSupport.class);

    /**
     * Capacity handed to each timer's TimerEventStore.
     */
    protected static final int MAXIMUM_EVENT_STORE_ENTRIES = (int)1E3;

    protected static final long MINIMUM_INITIAL_DELAY = 100L; // Smallest delay used when scheduling
                                                              // the underlying timer

    protected static final long MAXIMUM_ADVANCED_TIME = 10000L; // Upper bound of the minimum time
                                                                // advancement

    private static final int MINIMUM_ADVANCE_FACTOR = 10;

    private final String timerId;
    private final int maximumEvents;
    private final AtomicBoolean inExecution = new AtomicBoolean(false);       // Am executing callback method, must not be reentrant
    private final long delay;                                                // The delay period in milliseconds.
    /**
     * Absolute time in epoch milliseconds, set by start, executeCallback, rescheduling and
     * catch-up logic.
     */
    private long nextTimeout;                                                // The time when this scheduler is to time out.
    private final GenericTimerCallback timerCallback;
    private final long minimumAdvancement;                                   // Minimum time advancement to be to reschedule timer
    private final TimerEventStore eventStore;                                // The events to be sent when the timer expires
    /**
     * Provider-specific handle, stored and compared only by reference.
     */
    private Object timer;
    private final TimerServiceProvider timerServiceProvider;
    /**
     * Handles reported with confirmed false wait here until a confirmed handle arrives and
     * setTimer cancels them.
     */
    private List<Object> unconfirmedTimers = Collections.synchronizedList(new ArrayList<Object>());
    private AtomicBoolean cancelled = new AtomicBoolean(false);

    public GenericTimerSupport(final String timerId, final long delay, final int maximumEvents, final GenericTimerCallback timerCallback, final TimerServiceProvider timerServiceProvider) {
        this.delay = delay;
        this.maximumEvents = maximumEvents;
        this.timerId = timerId;
        this.timerCallback = timerCallback;
        this.timerServiceProvider = timerServiceProvider;
        // Integer math: delay 60000 gives 6000, delay 500000 gives 50000, which is capped to
        // 10000, and delay 5 gives 0, which lets any earlier timeout trigger a reschedule.
        this.minimumAdvancement = Math.min(delay / MINIMUM_ADVANCE_FACTOR, MAXIMUM_ADVANCED_TIME);
        // Each timer owns its own store, keyed by its timer ID.
        this.eventStore = new TimerEventStore(timerId, MAXIMUM_EVENT_STORE_ENTRIES);

        if (LOG.isDebugEnabled()) {
            LOG.debug("Timer created: " + this);
        }
    }

    protected boolean setInExecution() {
        // True only for the caller that moves the flag from false to true; any overlapping caller
        // gets false.
        return this.inExecution.compareAndSet(false, true);
    }

    protected void resetInExecution() {
        this.inExecution.set(false);
    }

    protected boolean isInExecution() {
        return this.inExecution.get();
    }

    protected long getMinimumTimeAdvancement() {
        return minimumAdvancement;
    }

    protected long getNextTimeout() {
        return nextTimeout;
    }

    /**
     * @see oracle.communications.ordermanagement.scheduler.GenericTimer#getTimerId()
     */
    @Override
    public String getTimerId() {
        return timerId;
    }

    protected GenericTimerCallback getTimerCallback() {
        return timerCallback;
    }

    protected TimerEventStore getEventStore() {
        return eventStore;
    }

    public void start() throws SchedulerException {
        // The provider timer is created first; nextTimeout is recorded only if createTimer does
        // not throw.
        getTimerServiceProvider().createTimer(this, MINIMUM_INITIAL_DELAY);
        setNextTimeout(System.currentTimeMillis() + MINIMUM_INITIAL_DELAY);
    }

    public long getDelay() {
        return delay;
    }

    /**
     * Executes the timer callback unless it is already being executed.
     */
    public final void executeCallback() throws SchedulerException {
        // A cancelled timer throws IllegalStateException here even when the provider still fires
        // it.
        validateNotCancelled();
        // An overlapping firing is logged and dropped rather than queued.
        if (!setInExecution()) {
            LOG.error("Failed to execute callback - timer callback is being executed: " + getTimerId());
            return;
        }
        // Presetting start plus delay lets the subclass measure overrun against this value after
        // its work.
        setNextTimeout(System.currentTimeMillis() + getDelay());
        try {
            executeCallbackInternal();
        } finally {
            // The reentry flag is reset even when the subclass throws, so the next firing can run.
            resetInExecution();
        }
    }

    protected abstract void executeCallbackInternal() throws SchedulerException;

    protected void setNextTimeout(final long nextTimeout) {
        this.nextTimeout = nextTimeout;
        if (LOG.isTraceEnabled()) {
            LOG.trace("Timer: " + this.timerId + " expecting next timeout in " + (getNextTimeout() - System.currentTimeMillis()) + "ms");
        }
    }

    protected TimerServiceProvider getTimerServiceProvider() {
        return timerServiceProvider;
    }

    /** 
     * Internal method. Return the GenericTimer specific stuff.
     */
    public Object getTimer() {
        return this.timer;
    }

    /** 
     * Internal method. Set the GenericTimer specific stuff.
     */
    public void setTimer(final Object timer, boolean confirmed) {
        // Handles are compared by reference, so only a different object replaces the current one.
        if (this.timer != timer) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("GenericTimer: " + this.timerId + " underlying timer changed to: " + identify(timer));
            }
            this.timer = timer;
        }
        // On confirmation, the confirmed handle is removed from the list and each other handle is
        // cancelled. A handle is removed only when cancelTimer returns true, so failed cancels are
        // retried on the next confirmation.
        if (confirmed) {
            if (!unconfirmedTimers.isEmpty()) {
                Iterator<Object> it = unconfirmedTimers.iterator();
                while (it.hasNext()) {
                    Object underlyingTimer = it.next();
                    if (timer == underlyingTimer) {
                        it.remove();
                    } else if (getTimerServiceProvider().cancelTimer(underlyingTimer)) {
                        it.remove();
                    }
                }
            }
        } else {
            // An unconfirmed handle is also kept as the current timer until a confirmation
            // replaces or clears it.
            unconfirmedTimers.add(timer);
        }
    }

    public abstract void orderAssignmentChanged() throws SchedulerException;

    protected int getMaximumEvents() {
        return maximumEvents;
    }

    protected void validateNotCancelled() throws IllegalStateException {
        if (cancelled.get()) {
            throw new IllegalStateException("Timer is cancelled: " + this.timerId + " - " + identify(this));
        }
    }

    protected void setCancelled() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Timer cancelled: " + this.timerId + " - " + identify(this));
        }
        cancelled.set(true);
    }

    protected static String identify(final Object o) {
        // Class simple name plus identity hash in hex, used for log and exception text.
        return o.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(o));
    }

}
