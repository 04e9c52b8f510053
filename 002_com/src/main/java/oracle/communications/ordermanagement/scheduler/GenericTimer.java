package oracle.communications.ordermanagement.scheduler;

import java.util.Date;

/**
 * A <code>GenericTimer</code> schedules a task to notify a set of events each
 * time the timer expires.
 */
public interface GenericTimer {

    /**
     * The timer ID.
     * 
     * Invoking <code>SchedulerService.getTimer()</code> with a timer ID returns a registered
     * timer, or null if no timer with the given ID is registered.
     * 
     * @return the timer ID.
     */
    public String getTimerId();

    /**
     * Adds an event to this timer. The timer callback is notified when the event
     * expires, after which the event entry is deleted.
     * 
     * @param eventId The TimerEvent ID.
     * @param orderId The order ID.
     * @param expire The event expire/wake-up/due date.
     * @return A new TimerEvent entry object.
     */
    public TimerEvent addEvent(final String eventId, final long orderId, final Date expire) throws SchedulerException;

    /**
     * Reschedule TimerEvent by its key. The underlying timer is rescheduled if the
     * new expire time makes it worthwhile.
     * 
     * @param eventId The Timer-Event ID.
     * @param orderId The order ID.
     * @param newExpired The new expire time for the event.
     * @return The modified TimerEvent object
     */
    public TimerEvent rescheduleEvent(final String eventId, final long orderId, final Date newExpired) throws SchedulerException;

    /**
     * Delete event by key. The underlying timer is rescheduled if the next
     * expiring event makes it worthwhile.
     * 
     * @param eventId the Timer-Event ID.
     * @param orderId The order ID.
     */
    public void deleteEvent(final String eventId, final long orderId) throws SchedulerException;
    
    /**
     * Delete all the events that belong to the timer ID from the underlying 
     * event store. 
     *
     */
    public void deleteAllEvents() throws SchedulerException;

    /**
     * Cancel the timer. 
     * 
     * The timer is cancelled at the timer service provider. Further operations on a
     * cancelled timer are rejected.
     *
     */
    public void cancel() throws SchedulerException;
}
