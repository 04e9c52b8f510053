/*
 * Resolves fallout for a failed order or for a single failed task, depending on which of the two
 * overridden methods the fallout framework calls. For the order, it locks the root process and
 * checks that the transaction is allowed. A stored-procedure proxy then computes the new state,
 * which is saved, followed up and turned into notification events before the cached order is
 * reloaded. For a task, it loads the order at a given history entry and returns early unless the
 * task is in a failed mode. Otherwise it runs an order transition in ResolveFailure mode, sends
 * the resulting automation events and may queue the task for assignment. Each path closes every
 * proxy and lock it opened in a finally block.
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
import com.brivanex.oms.handler.order.cache.OrderCacheManager;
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
import oracle.communications.ordermanagement.model.order.State;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.impl.AppServerOrchestrationPlanManagerFactory;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyTimerCheckSQLData;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyTimerSQLData;
import oracle.communications.ordermanagement.response.OrchestrationOrderResponse;
import oracle.communications.ordermanagement.response.ResolveFailureResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * OSS/J Fallout Management ResolveFailure operation handler implementation
 */
public class ResolveFailureHandler extends ManageOrderFalloutHandler {

    /**
     * One logger shared by all instances; debug messages are built only when debug is enabled.
     */
    private static final Log LOG = LogFactory.getLog(ResolveFailureHandler.class);

    /**
     * This method creates
     * <code>{@link oracle.communications.ordermanagement.handler.resolvefailure.ResolveFailureProxy}</code>
     * run it and process the result.
     */
    @Override
    public CachedOrder manageOrderFallout(Request parm, OrchestrationOrderResponse	response, CachedOrder cachedOrder) throws OMSException, ProxyException {

        // Both start as null so the finally block closes only what was actually opened before an
        // exception.
        ResolveFailureProxy proxy = null;
        LockRootProcessProxy lockRootProcessProxy = null;
        // Returned unchanged when the order is not FAILED; replaced by a reloaded copy after a
        // successful resolve.
        CachedOrder localCachedOrder = cachedOrder;

        try {
            // Any state other than FAILED skips all work: no lock is taken, no procedure runs and
            // the passed-in cached order is returned.
            if (cachedOrder.getOrderState() == OrderState.Type.FAILED) {

                try {
                    // The root-process lock is taken before the permission check and held until
                    // the finally block, so the whole state change runs under it.
                    lockRootProcessProxy = OrderViewAndData.lockOrderRootProcess(getOrderID());

                    // collects the jeopardy timer checks of the transaction
                    Collection<OrderJeopardyTimerCheckSQLData> orderJeopardyTimerChecks = new HashSet<OrderJeopardyTimerCheckSQLData> ();


                    // Besides throwing when the transaction is not allowed, this call may add
                    // jeopardy timer checks to the set passed in, which is then handed to the
                    // proxy.
                    OrderTransactionHelper.checkTransactionAllowed(
                            cachedOrder,
                            OrderStateTransaction.Type.MANAGE_ORDER_FALLOUT,
                            getUserInfo(), // info about user who runs transaction
                            parm.isClientType(Request.INTERNAL_CLIENT), // is internal transaction by application
                            orderJeopardyTimerChecks);

                    // The proxy receives the cached order's current and target states; both must
                    // be non-null because the proxy calls value() on them.
                    proxy = new ResolveFailureProxy(
                            getOrderID(),
                            getUserName(),
                            getReason(),
                            cachedOrder.getOrderState(),
                            cachedOrder.getOrderTargetState());

                    // For an empty set the setter is skipped, so the proxy binds its dummy check
                    // data when its stored check data is null.
                    if (!orderJeopardyTimerChecks.isEmpty()) {
                        // an array with at least 1 element which means reset
                        proxy.setOrderJeopardyTimerChecksData(
                                orderJeopardyTimerChecks);
                    };

                    // Runs the procedure; the new state, jeopardy timers and JMS events become
                    // available through the proxy's getters only after this returns.
                    proxy.execute();

                    // The procedure returns a numeric state id, which is mapped back to the enum
                    // here.
                    OrderState.Type orderState = OrderState.Type.valueOf(proxy.getStateID());

                    // Stores the state computed by the procedure for this order.
                    OrderViewAndData.setOrderState(
                            getMetaData(),
                            getOrderID(),
                            orderState,
                            OrderState.Type.NO_STATE);

                    Collection<OrderJeopardyTimerSQLData> orderJeopardyTimers = 
                            proxy.getOrderJeopardyTimers();

                    // The new state is passed twice, once as the target and once as the state
                    // after the last jeopardy check. The timers come from the procedure's output
                    // array.
                    OrderTransactionHelper.orderStateChangeFollowup(
                            cachedOrder,
                            parm.getUserID(), 
                            getReason(), 
                            cachedOrder.getOrderState(),
                            orderState,
                            orderJeopardyTimers,
                            orderState); //stateAfterLastJeopardyCheck

                    // Events come from the JMS array the proxy read from the block's function
                    // result.
                    Collection<JMSEventSQLData> automationEvents = AutomationEventInjector.getEvents(proxy);

                    OrderEventHelper.instance().processOrderNotificationAutomationEvents(
                            cachedOrder.getOrderTypeNSource().getOrderType(), 
                            cachedOrder.getOrderTypeNSource().getOrderSource(), 
                            cachedOrder.getOrderState(), 
                            orderState, 
                            automationEvents);

                    /**If the order state is WAITING then the automation events are processed before checking 
                     * if we need to start the orchestration due. 
                     */
                    if(orderState == OrderState.Type.WAITING){
                        // Only reached for WAITING, after the notification events above have been
                        // processed.
                        boolean isOrchestrationStarted = false;
                        try {
                            // A failure to query the orchestration is rethrown as an OMSException
                            // naming the order, which ends the resolve with the lock released in
                            // finally.
                            isOrchestrationStarted = (AppServerOrchestrationPlanManagerFactory.getInstance(getOrderID())).isOrchestrationStarted();
                        } catch (OrchestrationExecutionException x) {
                            StringBuilder sb = new StringBuilder("Failed to check if the orchestration of order [");
                            sb.append(getOrderID()).append("] has started.");
                            throw new OMSException(sb.toString(), x);
                        }

                        if(isOrchestrationStarted){
                            // Due orchestration is started only when orchestration for this order
                            // has already begun.
                            startDueOrchestrationOrder(this.getOrderID() , this.getUserName(), null);
                        }
                    }

                    // Reloaded after all state changes so the caller receives the post-resolve
                    // view rather than the stale object passed in.
                    localCachedOrder = OrderViewAndData.getCachedOrder(getMetaData(), getFormatFactory(), getOrderID()); 

                } catch (BadParameterException e) {
                    // Bad request parameters surface to callers as a ParameterException.
                    throw new ParameterException("Unable to parse ResolveFailureRequest", e);
                } finally {
                    // The proxy is closed before the lock, and both are closed on success and on
                    // every exception.
                    if (proxy != null) {
                        proxy.close();
                    }
                    if(lockRootProcessProxy != null){
                        lockRootProcessProxy.close();
                    }
                }
            }
        } catch (SQLException ex) {
            // By the time this runs, the inner finally block has already closed the proxy and
            // lock; the error is logged and then wrapped with the order id.
            LOG.error(ex.getMessage(), ex);
            throw new OMSException("Error resuming order [" + getOrderID() + "]", ex);
        }
        return localCachedOrder;
    }

    /**
     * Resolves the failure of an order task
     */
    @Override
    protected Order manageTask(Request parm, long orderID, long orderHistID, CachedOrder cachedOrder) throws OMSException, ProxyException {

        // The guard avoids building the message when debug logging is off.
        if (LOG.isDebugEnabled()) {
            StringBuilder debugMessage = new StringBuilder();
            debugMessage.append("ResolveFailure on task [ ");
            debugMessage.append("orderId = ").append(orderID);
            debugMessage.append(", orderHistID = ").append(orderHistID);
            LOG.debug(debugMessage.toString());
        }

        OrderTransitionProxy orderTransitionProxy = null;
        // Starts as the given history id and is replaced by the id the transition creates.
        long currentOrderHistID = orderHistID;
        try {
            // Loads the order as it was at the given history entry, with no order data format.
            Order order = OrderViewAndData.getOrderByHistoryId(OrderCacheManager.NO_ORDER_DATA_FORMAT, getMetaData(), orderID, currentOrderHistID, false,
                    getUserInfo().getName(), false, parm.isClientType(Request.INTERNAL_CLIENT));

            TaskExecutionMode.Type executionMode = order.getExecutionMode();

            // A task that is not in a failed mode is returned as loaded. No check or transition is
            // run, and the finally block finds the proxy still null.
            if (!com.brivanex.oms.model.order.TaskExecutionMode.isFailedMode(executionMode)) {
                if (LOG.isDebugEnabled()){
                    StringBuilder debugMessage = new StringBuilder();
                    debugMessage.append("Task is not in failed mode. Current mode is ").append(executionMode.toString());
                    LOG.debug(debugMessage.toString());
                }
                return order;
            }

            // The last argument is true only when the task's state is ACCEPTED.
            OrderTransactionHelper.checkTransactionAllowed(
                    cachedOrder,
                    executionMode, // current execution mode of the task
                    getUserInfo(), 
                    parm.isClientType(Request.INTERNAL_CLIENT),
                    order.getState().getID() == State.ACCEPTED);

            // The transition runs against the given history id in ResolveFailure mode, recording
            // this handler's user name, the request's user id and the reason.
            orderTransitionProxy = new OrderTransitionProxy(orderID, orderHistID, 0L, -2L, this.getUserName(), parm.getUserID(), getReason(), OrderTransitionProxy.TransitionMode.ResolveFailure);
            orderTransitionProxy.execute();
            currentOrderHistID = orderTransitionProxy.getNewOrderHistID();
            // Points the returned order at the new history entry so later steps and the caller use
            // the post-transition record.
            order.setOrderHistId(currentOrderHistID);

            // ----------------------------------------------------------------------
            // Send the generated automation events
            // ----------------------------------------------------------------------
            try {
                // A send failure does not throw. It marks the transaction rollback-only and
                // execution continues, so the assignment message below can still be sent.
                AutomationEventInjector.sendEvents(orderTransitionProxy);
            }
            catch (Exception ex) {
                LOG.error("Fail to send retryOrder event to event dispatcher", ex);
                setRollbackOnlyWithReason("Could not inject automation events successfully", ex);
            }

            // A non-zero value means the task must be sent for assignment.
            long checkTaskAssignment = orderTransitionProxy.getCheckTaskAssignment();

            // ----------------------------------------------------------------------
            // Order priority
            // ----------------------------------------------------------------------                    
            short priority = order.getOrderViewTemplate().getOrderTypeNSource().checkPriorityInRange((short)(order.getPriority() + order.getTask().getPriorityOffset()));

            if (checkTaskAssignment != 0) {

                BehaviorUtils behaviorUtil = new BehaviorUtils();
                // Derives the normal execution mode from the current failed mode; the message
                // carries that mode.
                TaskExecutionMode.Type normalMode = com.brivanex.oms.model.order.TaskExecutionMode.getNormalMode(order.getExecutionMode());

                try {
                    behaviorUtil.createQueueConnection();
                    // The message references the new history id, not the one passed in.
                    behaviorUtil.sendMessage_internal(new BehaviorMessage(orderID, orderTransitionProxy.getNewOrderHistID(), "A", false, normalMode), priority);
                }
                catch (Exception ex) {
                    // Any failure to open the queue or send is rethrown as OMSException, unlike
                    // the event-send failure above.
                    throw new OMSException("Fail to send the task for assignment", ex);
                }
                finally {
                    // Runs whether or not the send succeeded.
                    behaviorUtil.closeQueueConnection();
                }
            }
            return order;
        } catch (BadParameterException e) {
            throw new ParameterException("Unable to parse ResolveFailureRequest", e);
        } catch (ProxyException ex) {
            // The exception is passed to the conversion helper; if that returns normally, the
            // original exception is rethrown unchanged.
            convertProxyException(ex);

            throw ex;
        } finally {
            // Closes the transition proxy on every path that created it, including exceptions.
            if (orderTransitionProxy != null) {
                orderTransitionProxy.close();
            }
        }
    }

    @Override
    public String getOperationName() {
        // Fixed name reported for this handler's operation.
        return "ResolveFailure";
    }

    @Override
    public OrchestrationOrderResponse createResponse() {
        // A new response object is created on each call.
        return new ResolveFailureResponse();
    }
}
