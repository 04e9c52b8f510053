/*
 * Declares the steps of one jeopardy timeout, in the order the timer callback calls them: map
 * fired scheduler events to jeopardy timer events, work out the notifications due, fire them, then
 * reschedule.
 */
package oracle.communications.ordermanagement.orderjeopardy;

import com.brivanex.oms.OMSException;

import java.util.Collection;
import java.util.SortedSet;

import oracle.communications.ordermanagement.scheduler.TimerEvent;

public interface OrderJeopardyNotificationManager {
	public Collection<OrderJeopardyTimerEvent> getOrderJeopardyTimer(Collection<TimerEvent> timerEvents);
	public Collection<OrderJeopardyNotificationEvent> getOrderJeopardyNotification(Collection<OrderJeopardyTimerEvent> eventList) throws OMSException;
	public void fireOrderJeopardyNotification(Collection<OrderJeopardyNotificationEvent> eventList) throws OMSException;
	/**
	 * Receives the same notification list that was just fired, plus the scheduler's original
	 * events.
	 */
	public void rescheduleOrderJeopardyNotification(Collection<OrderJeopardyNotificationEvent> eventList, SortedSet<TimerEvent> timerEvents) throws OMSException;
}
