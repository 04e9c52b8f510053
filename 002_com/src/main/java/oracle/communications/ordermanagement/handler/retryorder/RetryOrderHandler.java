/*
 * Retries a task that is in a failed execution mode by moving it back to its normal mode. It loads
 * the order at the given history, returns it unchanged if the mode is not a failed one, and checks
 * that the transaction is allowed. It then runs an order transition in FailedToNormal mode and
 * sends the resulting automation events. When the transition reports that task assignment must be
 * checked, it queues an assignment message, and it always closes the transition proxy. The
 * returned order carries the new history ID the transition produced.
 */
package oracle.communications.ordermanagement.handler.retryorder;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.behavior.BehaviorMessage;
import com.brivanex.oms.behavior.BehaviorUtils;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.CachedOrder;
import com.brivanex.oms.handler.order.cache.OrderCacheManager;
import com.brivanex.oms.handler.transition.AutomationEventInjector;
import com.brivanex.oms.handler.transition.OrderTransitionProxy;
import com.brivanex.oms.handler.util.OrderTransactionHelper;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.Request;

import oracle.communications.ordermanagement.handler.ManageOrderFalloutHandler;
import oracle.communications.ordermanagement.model.order.State;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.response.OrchestrationOrderResponse;
import oracle.communications.ordermanagement.response.RetryOrderResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetryOrderHandler extends ManageOrderFalloutHandler {
	static private final Log LOG = LogFactory.getLog(RetryOrderHandler.class);

	@Override
	protected Order manageTask(Request request, long orderID, long orderHistID, CachedOrder cachedOrder) throws OMSException, ProxyException {
		// Replaced by the history ID of the loaded order, so the transition works from the history
		// the order actually has rather than the one requested.
		long curOrderHistID = orderHistID;
		OrderTransitionProxy orderTransitionProxy = null;
		try {
			// Retrieve the order involved in the request
			Order order = OrderViewAndData.getOrderByHistoryId(OrderCacheManager.NO_ORDER_DATA_FORMAT, getMetaData(), orderID, curOrderHistID, true, getUserInfo().getName(),
					true, request.isClientType(Request.INTERNAL_CLIENT));

			curOrderHistID = order.getOrderHistId();
			TaskExecutionMode.Type executionMode = order.getExecutionMode();

			// Is this a failed task?
			if (!com.brivanex.oms.model.order.TaskExecutionMode.isFailedMode(executionMode)) {
				if (LOG.isDebugEnabled()) {
					StringBuilder builder = new StringBuilder();
					builder.append("Task is not in failed mode. Current mode is ").append(executionMode.toString());
					LOG.debug(builder.toString());
				}
				return order; // Success...but nothing to do!
			}

			String author = request.getUserID();
			// Check the transaction is allowed
			OrderTransactionHelper.checkTransactionAllowed(cachedOrder, executionMode, getUserInfo(), request.isClientType(Request.INTERNAL_CLIENT),
					order.getState().getID() == State.ACCEPTED);
			orderTransitionProxy = new OrderTransitionProxy(orderID, curOrderHistID, 1L, -2L, getUserName(), author, getReason(),
					OrderTransitionProxy.TransitionMode.FailedToNormal);
			orderTransitionProxy.execute();

			// A failure to send events does not abort the retry here; it marks the transaction
			// rollback-only so the transition is undone when the transaction ends.
			try {
				AutomationEventInjector.sendEvents(orderTransitionProxy);
			} catch (Exception e) {
				LOG.error("Fail to send retryOrder event to event dispatcher", e);
				setRollbackOnlyWithReason("Could not inject automation events successfully", e);
			}

			long checkTaskAssignment = orderTransitionProxy.getCheckTaskAssignment();
			// The task's priority offset is added to the order priority and passed to the range
			// check of the order type and source. For example, priority 5 with offset 2 gives 7
			// before the check. The value is used only for the assignment message.
			short priority = order.getOrderViewTemplate().getOrderTypeNSource()
					.checkPriorityInRange((short) (order.getPriority() + order.getTask().getPriorityOffset()));
			// A nonzero value from the transition means the task must be queued for assignment
			// under its normal mode.
			if (checkTaskAssignment != 0) {
				TaskExecutionMode.Type normalMode = com.brivanex.oms.model.order.TaskExecutionMode.getNormalMode(order.getExecutionMode());
				BehaviorUtils behaviorUtil = new BehaviorUtils();
				try {
					behaviorUtil.createQueueConnection();
					// The message uses the new history ID from the transition. Unlike event
					// injection, a failure here is thrown as an OMSException.
					behaviorUtil.sendMessage_internal(
							new BehaviorMessage(orderID, orderTransitionProxy.getNewOrderHistID(), "A", false, normalMode), priority);
				} catch (Exception ex) {
					throw new OMSException("Fail to send the task for assignment", ex);
				} finally {
					// Runs whether or not sending failed, so the queue connection is released on
					// both paths.
					behaviorUtil.closeQueueConnection();
				}
			}

			// Callers see the history produced by the transition, not the one that was loaded.
			order.setOrderHistId(orderTransitionProxy.getNewOrderHistID());
			return order;
		} catch (BadParameterException bpe) {
			throw new ParameterException("Bad parameters exception", bpe);
		} catch (ProxyException proxyEx) {
			// If this conversion returns without throwing, the original proxy exception is
			// rethrown.
			convertProxyException(proxyEx);
			throw proxyEx;
		} finally {
			// Null when the failure happened before the proxy was built, for example while loading
			// the order.
			if (orderTransitionProxy != null) {
				orderTransitionProxy.close();
			}
		}
	}

	@Override
	public String getOperationName() {
		return "RetryOrder";
	}

	@Override
	public OrchestrationOrderResponse createResponse() {
		return new RetryOrderResponse();
	}

	/**
	 * No extra fallout handling is done for a retry; the cached order is handed back as it came
	 * in.
	 */
	@Override
	protected CachedOrder manageOrderFallout(Request request, OrchestrationOrderResponse response, CachedOrder cachedOrder) throws OMSException, ProxyException {
		return cachedOrder;
	}
}
