package oracle.communications.ordermanagement.orderjeopardy;

import com.brivanex.oms.OMSException;

import java.util.Collection;
import java.util.SortedSet;

import oracle.communications.ordermanagement.scheduler.GenericTimerCallback;
import oracle.communications.ordermanagement.scheduler.TimerEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * {@link GenericTimerCallback} for OrderJeopardy to process timeout events.
 *
 *
 */
public class OrderJeopardyTimerCallback implements GenericTimerCallback {

	private static final Log LOG = LogFactory.getLog(OrderJeopardyTimerCallback.class);

	/**
	 * Marked transient, so the manager is not kept if the callback is serialized.
	 */
	private final transient OrderJeopardyNotificationManager jeopardyManager;

	public OrderJeopardyTimerCallback(OrderJeopardyNotificationManager jeopardyManager) {
		this.jeopardyManager = jeopardyManager;
	}

	/**
	 * Implements the timeout method of GenericTimerCallback.
	 * This implemented timeout method will use an {@link OrderJeopardyNotificationManager}
	 * to process the notification, including find the timer definition, find notification to send, fire
	 * notification and reschedule the next notification event.
	 *
	 */
	@Override
	public void timeout(SortedSet<TimerEvent> timerEvents) {
		// Sizes are logged only at debug level.
		if (LOG.isDebugEnabled())
			LOG.debug("Order Jeopardy Timer Callback is invoked: total events count is " + timerEvents.size());

		try {
			// The steps run in a fixed order because each one uses the result of the step before;
			// rescheduling also needs the original timer events.
			Collection<OrderJeopardyTimerEvent> eventList = this.jeopardyManager.getOrderJeopardyTimer(timerEvents);

			Collection<OrderJeopardyNotificationEvent> notificationList = this.jeopardyManager.getOrderJeopardyNotification(eventList);

			this.jeopardyManager.fireOrderJeopardyNotification(notificationList);

			this.jeopardyManager.rescheduleOrderJeopardyNotification(notificationList, timerEvents);

		} catch (OMSException e) {
			LOG.error("Fail to process order jeopardy notifications in timer callback");
			// Rethrown unchecked so the scheduler sees the failure; the error log itself does not
			// include the cause.
			throw new RuntimeException("Fail to process order jeopardy notification due to " + e.getMessage(), e);
		}
	}
}
