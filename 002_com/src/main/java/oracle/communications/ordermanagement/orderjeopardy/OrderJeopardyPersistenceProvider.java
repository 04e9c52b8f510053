package oracle.communications.ordermanagement.orderjeopardy;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface OrderJeopardyPersistenceProvider {
	
	/**
	 * Returns the timer events that changed, so the caller can reschedule them.
	 */
	public Collection<UpdatedJeopardyTimerEvent> updateOrderJeopardyTimers(long orderId, Map<String, OrderJeopardyManager.ThresholdTypeNValue>updatedTs) throws OrderJeopardyException;

	/**
	 * This method is used to handle the data cleanup of the oms order jeopardy tables.
	 * The amount of data is controlled by the given parameters maximumPausedTime, timerEventIds and orderIds. 
	 * 
	 * @param maximumPausedTime The maximum paused time. 
	 * @param timerEventIds List of the timer event ids. Some of them will be deleted by the cleanup.
	 * @param orderIds List of the order ids. Some of them will be deleted by the cleanup.
	 * @throws OrderJeopardyException 
	 */
	public void cleanUpOrderJeopardyTimers(int maximumPausedTime, List<Long> timerEventIds, List<Long> orderIds) throws OrderJeopardyException;
}
