/*
 * Resolves a failure either on a whole order or on one task. For an order in the FAILED state,
 * manageOrderFallout locks the order's root process, checks that the transition is allowed and
 * runs ResolveFailureProxy to get the new state. It then records that state, runs the follow-up
 * and notification events, may restart orchestration, and returns a reloaded cached order. For a
 * task, manageTask runs a ResolveFailure transition through OrderTransitionProxy and may queue the
 * task for assignment again. Each proxy a method opens is closed in its finally block.
 */
package oracle.communications.ordermanagement.handler.resolvefailure;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.behavior.BehaviorMessage;
import com.brivanex.oms.behavior.BehaviorUtils;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.handler.lock.LockRootProcessProxy;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.CachedOrder;
import com.brivanex.oms.handler.transition.AutomationEventInjector;
import com.brivanex.oms.handler.transition.JMSEventSQLData;
import com.brivanex.oms.handler.transition.OrderTransitionProxy;
import com.brivanex.oms.handler.util.OrderEventHelper;
import com.brivanex.oms.handler.util.OrderTransactionHelper;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.order.statePolicy.OrderStateTransaction;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.Request;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;

import oracle.communications.ordermanagement.handler.ManageOrderFalloutHandler;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.impl.AppServerOrchestrationPlanManagerFactory;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyTimerCheckSQLData;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyTimerSQLData;
import oracle.communications.ordermanagement.response.OrchestrationOrderResponse;
import oracle.communications.ordermanagement.response.ResolveFailureResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ResolveFailureHandler
  extends ManageOrderFalloutHandler
{
  private static final Log LOG = LogFactory.getLog(ResolveFailureHandler.class);
  @Override
  public CachedOrder manageOrderFallout(Request request, OrchestrationOrderResponse response, CachedOrder cachedOrder)
    throws OMSException, ProxyException
  {
    ResolveFailureProxy resolveFailureProxy = null;
    LockRootProcessProxy lockRootProcessProxy = null;
    // An order not in FAILED skips the whole block and the caller gets its own cachedOrder back;
    // only a resolved order is replaced by a reloaded copy.
    CachedOrder localCachedOrder = cachedOrder;
    try {
      if(cachedOrder.getOrderState() == OrderState.Type.FAILED)
      	{
      		try {
      			// The lock proxy stays open through the whole resolve and is closed in the finally
      			// block, after the resolve proxy.
      			lockRootProcessProxy = OrderViewAndData.lockOrderRootProcess(getOrderID());
      			// checkTransactionAllowed fills this set with jeopardy timer checks, and they
      			// reach the resolve proxy only when at least one was added.
      			Collection<OrderJeopardyTimerCheckSQLData> orderJeopardyTimerChecks = new HashSet<OrderJeopardyTimerCheckSQLData>();
      			OrderTransactionHelper.checkTransactionAllowed(cachedOrder, OrderStateTransaction.Type.MANAGE_ORDER_FALLOUT, getUserInfo(), request.isClientType(2), orderJeopardyTimerChecks);
						resolveFailureProxy = new ResolveFailureProxy(getOrderID(), getUserName(), getReason(), cachedOrder.getOrderState(), cachedOrder.getOrderTargetState());
						if (!orderJeopardyTimerChecks.isEmpty())
							resolveFailureProxy.setOrderJeopardyTimerChecksData(orderJeopardyTimerChecks);
						resolveFailureProxy.execute();
						// The proxy reports the resulting state as an ID, which is mapped back to
						// an OrderState.Type and written with NO_STATE as the last argument.
						OrderState.Type orderState = OrderState.Type.valueOf(resolveFailureProxy.getStateID());
						OrderViewAndData.setOrderState(getMetaData(), getOrderID(), orderState, OrderState.Type.NO_STATE);
						Collection<OrderJeopardyTimerSQLData> orderJeopardyTimers = resolveFailureProxy.getOrderJeopardyTimers();
						// The follow-up and the notification events both take the state read from
						// cachedOrder as the prior state and the proxy's state as the new one.
						OrderTransactionHelper.orderStateChangeFollowup(cachedOrder, request.getUserID(), getReason(), cachedOrder.getOrderState(), orderState, orderJeopardyTimers, orderState);
						Collection<JMSEventSQLData> automationEvents = AutomationEventInjector.getEvents(resolveFailureProxy);
						OrderEventHelper.instance().processOrderNotificationAutomationEvents(
							cachedOrder.getOrderTypeNSource().getOrderType(), 
							cachedOrder.getOrderTypeNSource().getOrderSource(), 
							cachedOrder.getOrderState(), 
							orderState, 
							automationEvents);
						// Only a move to WAITING may resume work, and orchestration is restarted
						// only if it had already started; a failure of that check is wrapped in an
						// OMSException naming the order.
						if (orderState == OrderState.Type.WAITING) {
							boolean isOrchestrationStarted = false;
							try {
							    isOrchestrationStarted = AppServerOrchestrationPlanManagerFactory.getInstance(getOrderID()).isOrchestrationStarted();
							} catch (OrchestrationExecutionException x) {
							    StringBuilder sb = new StringBuilder("Failed to check if the orchestration of order [");
							    sb.append(getOrderID()).append("] has started.");
							    throw new OMSException(sb.toString(), x);
							}
							if (isOrchestrationStarted)
							  startDueOrchestrationOrder(getOrderID(), getUserName(), null);
						}
						// Reloads the order so the caller sees the state written above rather than
						// the passed-in snapshot.
						localCachedOrder = OrderViewAndData.getCachedOrder(getMetaData(), getFormatFactory(), getOrderID());
      		} catch (BadParameterException exception) {
				throw new ParameterException("Unable to parse ResolveFailureRequest", exception);
      		}finally {
		  	    if (resolveFailureProxy != null) {
		  	      resolveFailureProxy.close();
		  	    }
		  	    if (lockRootProcessProxy != null) {
		  	      lockRootProcessProxy.close();
		  	    }
  	  	 }
      }
			return localCachedOrder;
    }
	catch (SQLException x)
	{
		// Any SQLException from the resolve or the reload is logged with its stack trace and
		// rethrown as an OMSException naming the order.
		LOG.error(x.getMessage(), x);
		throw new OMSException("Error resuming order [" + getOrderID() + "]", x);
	}
	
  }
  
  	/**
  	 * Loads the order at the given history ID and returns it untouched when the task is not in a
  	 * failed execution mode. Otherwise it runs a ResolveFailure transition, sends its automation
  	 * events and, if the transition asks for it, queues the task for assignment.
  	 */
  	@Override
  	protected Order manageTask(Request request, long orderID, long orderHistID, CachedOrder cachedOrder)
  		throws OMSException, ProxyException
  	{
		if (LOG.isDebugEnabled()) {
			StringBuilder debugMessage = new StringBuilder();
			debugMessage.append("ResolveFailure on task [ orderId = ").append(orderID);
			debugMessage.append(", orderHistID = ").append(orderHistID);
			LOG.debug(debugMessage.toString());
		}
		// Starts at the caller's history ID and is replaced by the ID the transition creates,
		// which is also set on the returned order.
		long currentOrderHistID = orderHistID;
		OrderTransitionProxy orderTransitionProxy = null;
		try {
		      Order order = OrderViewAndData.getOrderByHistoryId(0, getMetaData(), orderID, currentOrderHistID, false, getUserInfo().getName(), false, request.isClientType(2));
		  		TaskExecutionMode.Type executionMode = order.getExecutionMode();
		  		
					if (!com.brivanex.oms.model.order.TaskExecutionMode.isFailedMode(executionMode)) {
						if (LOG.isDebugEnabled()) {
							StringBuilder debugMessage = new StringBuilder();
							debugMessage.append("Task is not in failed mode. Current mode is ").append(executionMode.toString());
							LOG.debug(debugMessage.toString());
						}
						return order;
					}
					
					OrderTransactionHelper.checkTransactionAllowed(cachedOrder, executionMode, getUserInfo(), request.isClientType(2), order.getState().getID() == 2);
					orderTransitionProxy = new OrderTransitionProxy(orderID,  orderHistID, 0, -2, getUserName(), request.getUserID(), getReason(),OrderTransitionProxy.TransitionMode.ResolveFailure);
					orderTransitionProxy.execute();
					currentOrderHistID = orderTransitionProxy.getNewOrderHistID();
					order.setOrderHistId(currentOrderHistID);
					// An event dispatch failure does not abort the method: it is logged, the
					// transaction is flagged rollback-only, and the method goes on.
					try
					{
						AutomationEventInjector.sendEvents(orderTransitionProxy);
					}
					catch (Exception e)
					{
						LOG.error("Fail to send retryOrder event to event dispatcher", e);
						setRollbackOnlyWithReason("Could not inject automation events successfully", e);
					}
					
					long checkTaskAssignment = orderTransitionProxy.getCheckTaskAssignment();
			
					// The task's offset is added to the order priority before the range check; for
					// example, priority 5 with offset 2 gives 7.
					short priority = order.getOrderViewTemplate().getOrderTypeNSource().checkPriorityInRange((short)(order.getPriority() + order.getTask().getPriorityOffset()));
			
					
	  				// A non-zero checkTaskAssignment sends a message with the new history ID and
	  				// the normal counterpart of the failed execution mode.
	  				if (checkTaskAssignment != 0L) {
	  					BehaviorUtils behaviorUtil = new BehaviorUtils();
	  					TaskExecutionMode.Type normalMode = com.brivanex.oms.model.order.TaskExecutionMode.getNormalMode(order.getExecutionMode());
	  					try {
							behaviorUtil.createQueueConnection();
							behaviorUtil.sendMessage_internal(new BehaviorMessage(orderID, orderTransitionProxy.getNewOrderHistID(), "A",
										false, normalMode), priority);
						} catch (Exception ex) {
							throw new OMSException("Fail to send the task for assignment", ex);
						} finally {
							// The queue connection is closed whether or not the send succeeded.
							behaviorUtil.closeQueueConnection();
						}
	  				}
	  				return order;
		} catch (BadParameterException exception) {
			throw new ParameterException("Unable to parse ResolveFailureRequest", exception);
		} catch (ProxyException proxyException) {
		    // convertProxyException sees the error first; if it returns normally, the original
		    // exception is rethrown.
		    convertProxyException(proxyException);
		    throw proxyException;
		} finally {
		    if (orderTransitionProxy != null) {
		      orderTransitionProxy.close();
		    }
		}
  	}
  @Override
  public String getOperationName()
  {
    return "ResolveFailure";
  }
  
  @Override
  public OrchestrationOrderResponse createResponse()
  {
    return new ResolveFailureResponse();
  }
}
