/*
 * Runs each jeopardy timer database operation through a proxy. It builds the proxy with the
 * inputs, executes it, reads any results, then closes it in finally and ignores close failures.
 */
package oracle.communications.ordermanagement.orderjeopardy;

import com.brivanex.oms.dataaccesslayer.ProxyException;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OrderJeopardyPersistenceProviderImpl implements OrderJeopardyPersistenceProvider {

	private static final Log LOG = LogFactory.getLog(OrderJeopardyPersistenceProviderImpl.class);

	@Override
	public Collection<UpdatedJeopardyTimerEvent> updateOrderJeopardyTimers(long orderId, Map<String, OrderJeopardyManager.ThresholdTypeNValue>updatedTs) throws OrderJeopardyException{
		UpdateOrderJeopardyTimerDateProxy proxy = new UpdateOrderJeopardyTimerDateProxy(orderId, updatedTs);
		try {
			proxy.execute();
			// Results are read before the finally block closes the proxy.
			return proxy.getTimerEvents();
		} catch (ProxyException e) {
			// Update failures reach the caller, with the order id added to the message.
			throw new OrderJeopardyException("Failed to update order jeopardy timers for orderId: " + orderId + " due to " + e.getMessage(), e);
		} finally {
			try {
				// A close failure is swallowed so it cannot replace the returned result or the
				// exception being thrown.
				proxy.close();
			} catch (ProxyException e) {}
		}
	}

	@Override
	public void cleanUpOrderJeopardyTimers(int maximumPausedTime, List<Long> timerEventIds, List<Long> orderIds) throws OrderJeopardyException {

		CleanupOrderJeopardyTimerProxy proxy = new CleanupOrderJeopardyTimerProxy(maximumPausedTime, timerEventIds, orderIds);
		try {
			proxy.execute();
		} catch (ProxyException e) {
			// Only logged, so a ProxyException here never reaches the caller as
			// OrderJeopardyException, and the caller proceeds as if cleanup succeeded.
			LOG.error("Failed to cleanup order jeopardy timer table due to " + e.getMessage(), e);
		} finally {
			try {
				proxy.close();
			} catch (ProxyException e) {}
		}
	}
}
