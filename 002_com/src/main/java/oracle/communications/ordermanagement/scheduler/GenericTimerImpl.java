/*
 * Manages one timer's events in its TimerEventStore and keeps the underlying timer at the timer
 * service provider set near the earliest due event. addEvent, rescheduleEvent and deleteEvent
 * change the store first and then call rescheduleTimerIfNecessary, which moves the timeout earlier
 * only when the gain reaches the minimum time advancement. When the provider fires,
 * executeCallback in GenericTimerSupport calls executeCallbackInternal. That method fetches at
 * most maximumEvents due events, passes them to the callback, deletes them and then schedules the
 * next run, sooner when a backlog remains. Event-changing methods reject calls after cancel, and
 * store failures are rethrown as SchedulerException.
 */
package oracle.communications.ordermanagement.scheduler;

import java.util.Date;
import java.util.Set;
import java.util.SortedSet;

import oracle.communications.ordermanagement.scheduler.eventstore.EventStoreException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of <code>GenericTimer</code>.
 */
public class GenericTimerImpl extends GenericTimerSupport {
    private static final Log LOG = LogFactory.getLog(GenericTimerImpl.class);

    public GenericTimerImpl(final String timerId, final long delay, final int maximumEvents, final GenericTimerCallback timerCallback, final TimerServiceProvider timerServiceProvider) {
        super(timerId, delay, maximumEvents, timerCallback, timerServiceProvider);
    }

    @Override
    public TimerEvent addEvent(final String eventId, final long orderId, final Date expire) throws SchedulerException {
        // Throws IllegalStateException once cancel has run, before anything touches the store.
        validateNotCancelled();
        try {
            TimerEvent timerEvent = new TimerEvent(eventId, this.getTimerId(), orderId, expire);
            // The event is inserted before rescheduling so that the store's next-timeout query
            // already sees its expire time.
            getEventStore().insertTimerEvent(timerEvent);
            rescheduleTimerIfNecessary();
            if (LOG.isDebugEnabled()) {
                LOG.debug("TimerEvent created: " + timerEvent);
            }
            return timerEvent;
        } catch (EventStoreException e) {
            throw new SchedulerException("Failed to create an event: " + eventId + "; orderId=" + orderId + "; expire=" + expire, e);
        }
    }

    @Override
    public void deleteEvent(final String eventId, final long orderId) throws SchedulerException {
        validateNotCancelled();
        // The key is the same triple of event ID, this timer's ID and order ID that addEvent
        // stores, so it only matches events of this timer.
        TimerEvent.Key timerEventKey = new TimerEvent.Key(eventId, getTimerId(), orderId);
        try {
            getEventStore().deleteTimerEvent(timerEventKey);
            rescheduleTimerIfNecessary();
        } catch (EventStoreException e) {
            throw new SchedulerException("Failed to delete event: " + timerEventKey, e);
        }
    }

    /**
     * Removes a whole delivered batch in one store call; only executeCallbackInternal uses it.
     */
    private void deleteEvents(final Set<TimerEvent> events) throws SchedulerException {
        try {
            getEventStore().deleteTimerEvents(events);
        } catch (EventStoreException e) {
            throw new SchedulerException("Failed to delete events", e);
        }
    }

    @Override
    public TimerEvent rescheduleEvent(final String eventId, final long orderId, final Date newExpire) throws SchedulerException {
        validateNotCancelled();
        TimerEvent.Key timerEventKey = new TimerEvent.Key(eventId, getTimerId(), orderId);
        try {
            // The store returns the event with its new expire time, and that event is what the
            // caller gets back.
            TimerEvent event = getEventStore().updateTimerevent(timerEventKey, newExpire);
            rescheduleTimerIfNecessary();
            if (LOG.isDebugEnabled()) {
                LOG.debug("TimerEvent rescheduled: " + event);
            }
            return event;
        } catch (EventStoreException e) {
            throw new SchedulerException("Failed to reschedule event: " + timerEventKey, e);
        }
    }

    @Override
    protected void executeCallbackInternal() throws SchedulerException {
        // Hook that runs on every firing, even when there is no callback; PersistentTimer uses it
        // to resync the store.
        preExecuteCallback();
        // This return comes before the try block, so the finally rescheduling further down does
        // not run for a timer without a callback.
        if (getTimerCallback() == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Timer not registered, timeout ignored: " + this);
            }
            return;
        }
        boolean existsMoreExpiredEvents = false;
        try {
            Date now = new Date();
            SortedSet<TimerEvent> expiredEvents;
            try {
                // Fetches one more than the limit, taking only events due before now. With
                // maximumEvents 50 it asks for 51. If 51 come back, the last one in sort order is
                // dropped, 50 are delivered and a quick rerun is flagged.
                expiredEvents = getEventStore().getTimerEvents(getMaximumEvents() + 1, now);
                if (expiredEvents.size() == getMaximumEvents() + 1) {
                    // We fetch one more than the maximum events in order to figure out
                    // if there are more events that needs be executed after this run or
                    // not. Delete the fetched additional event...
                    existsMoreExpiredEvents = true;
                    expiredEvents.remove(expiredEvents.last());
                }
            } catch (EventStoreException e) {
                throw new SchedulerException("Failed to retrieve current events", e);
            }
            if (LOG.isTraceEnabled()) {
                LOG.trace("Timer: " + getTimerId() + " eventSize=" + expiredEvents.size() + " before " + now);
            }
            if (!expiredEvents.isEmpty()) {
                try {
                    // The callback runs before deletion. If either the callback or the delete
                    // throws, the events stay in the store and the handler decides what happens;
                    // by default it rethrows.
                    getTimerCallback().timeout(expiredEvents);
                    deleteEvents(expiredEvents);
                } catch (Exception e) {
                    handleCallbackExecutionException(expiredEvents, e);
                }
            }
        } finally {
            // Catch-up on overrun. executeCallback preset nextTimeout to start plus delay, so a
            // positive difference is the overrun. With delay 1000 and an overrun of 2500, the next
            // timeout becomes now plus 500 ms, keeping the original rhythm.
            long now = System.currentTimeMillis();
            long endTimeDiff = now - this.getNextTimeout();
            if (endTimeDiff > 0) {
                this.setNextTimeout(System.currentTimeMillis() + (endTimeDiff % this.getDelay()));
            }
            // A backlog reruns after 100 ms instead of waiting a full delay; otherwise the store
            // is asked whether an earlier timeout is worth it.
            if (existsMoreExpiredEvents) {
                rescheduleTimer(100);
            } else {
                rescheduleTimerIfNecessary();
            }
        }
    }

    @Override
    public void cancel() throws SchedulerException {
        // The flag is set before the provider cancel, so later calls are rejected even if
        // cancelTimerById throws.
        setCancelled();
        getTimerServiceProvider().cancelTimerById(getTimerId());
    }

    /**
     * This method is called when events have been added or removed, to
     * reschedule the next timeout when necessary.
     */
    protected void rescheduleTimerIfNecessary() {
        try {
            // Two gates. First, skip if the current timeout is already closer than the minimum
            // advancement. Second, reschedule only if the store's next timeout, looked up with
            // maximumEvents and the current timeout, is at least that much earlier. Example: delay
            // 60000 gives an advancement of 6000. With the timeout 30 s away and an event due in 5
            // s, the gain is 25 s, so the timer is set to fire in about 5000 ms, never less than
            // 100 ms.
            long now = System.currentTimeMillis();
            long timeDifference = getNextTimeout() - now;
            if (timeDifference < getMinimumTimeAdvancement()) {
                // Not worth rescheduling...
                return;
            }
            Date advancedTimeout = getEventStore().getNextTimeout(getMaximumEvents(), new Date(getNextTimeout()));
            long timeAdvanced = getNextTimeout() - advancedTimeout.getTime();
            if (timeAdvanced >= getMinimumTimeAdvancement()) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Reschedule timer to notify expired events. Timer: " + this.getTimerId());
                }
                long initialDelay = advancedTimeout.getTime() - System.currentTimeMillis();
                initialDelay = Math.max(initialDelay, GenericTimerSupport.MINIMUM_INITIAL_DELAY);
                rescheduleTimer(initialDelay);
            }
        } catch (EventStoreException | SchedulerException e) {
            // Failures are logged, not thrown, so addEvent, deleteEvent and rescheduleEvent still
            // succeed when only the rescheduling fails.
            LOG.error("Failed to try reschedule timer: " + getTimerId(), e);
        }
    }

    /**
     * Reschedules the underlying timer at the timer service provider to expire
     * after the given delay.
     */
    protected void rescheduleTimer(final long initialDelay) throws SchedulerException {
        try {
            // nextTimeout is updated before the provider call, so it holds the new value even when
            // createTimer throws.
            setNextTimeout(System.currentTimeMillis() + initialDelay);
            getTimerServiceProvider().createTimer(this, initialDelay);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Timer: " + this.getTimerId() + " rescheduled to expire in next " + initialDelay + "ms");
            }
        } catch (SchedulerException e) {
            throw new SchedulerException("Failed to reschedule timer: " + this.getTimerId());
        }
    }

    @Override
    public void orderAssignmentChanged() throws SchedulerException {
        // The base class only checks for cancellation; PersistentTimer adds a store resync on top.
        validateNotCancelled();

    }

    /**
     * Empty hook, overridden by PersistentTimer.
     */
    protected void preExecuteCallback() {
    }

    /**
     * Subclass can override this default implementation as necessary.
     */
    protected void handleCallbackExecutionException(final SortedSet<TimerEvent> expiredEvents, final Exception e) throws SchedulerException {
        throw new SchedulerException("Failed to execute callback for timer: " + this.getTimerId() + "; Event number: " + expiredEvents.size(), e);
    }

    @Override
    public String toString() {
        // Combines the object identity with the timer ID so that log lines from different
        // instances sharing one ID can be told apart.
        return identify(this) + ":" + getTimerId() + ": delay=" + getDelay() + "; maxEvents=" + getMaximumEvents();
    }

    @Override
    public void deleteAllEvents() throws SchedulerException {
        validateNotCancelled();
        try {
            // Clears the store without rescheduling, so an already scheduled firing still happens
            // and finds nothing to deliver.
            getEventStore().deleteAllEvents();
        } catch (EventStoreException e) {
            throw new SchedulerException("Failed to deleteAllEvents for timer: " + getTimerId() + " due to " + e.getMessage(), e);
        }
    }
}
