/*
 * Fails a whole order, or one task of it, in answer to a fail-order request. process copies the
 * request into instance fields, then uses the history ID to pick a path. With no history ID,
 * failOrder locks the order's root process, checks that the transition is allowed, and runs
 * FailOrderProxy to fail the order at once or after a grace period. With a history ID, failTask
 * moves that task into its failed execution mode through OrderTransitionProxy, or only records
 * error details if the task is failed already. Both paths read the fields that
 * getRequestParameters fills, so it must run first, and both map database "order not found" errors
 * through convertProxyException.
 */
package oracle.communications.ordermanagement.handler.failorder;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.automation.AddAutomatioErrorDetailsProxy;
import com.brivanex.oms.behavior.BehaviorMessage;
import com.brivanex.oms.behavior.BehaviorUtils;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.OrderNotFoundException;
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
import com.brivanex.oms.model.order.statePolicy.OrderStatePolicy;
import com.brivanex.oms.model.order.statePolicy.OrderStateTransaction;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.Response;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;

import oracle.communications.ordermanagement.model.order.State;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyTimerCheckSQLData;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyTimerSQLData;
import oracle.communications.ordermanagement.request.FailOrderRequest;
import oracle.communications.ordermanagement.response.FailOrderResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FailOrderHandler extends AbstractHandlerEJB
{
    private static final Log LOG = LogFactory.getLog(FailOrderHandler.class);
    
    /**
     * Default for eventInterval when the request gives none; getRequestParameters restores it
     * whenever reading the interval fails.
     */
    private static final long INFINITE_INTERVAL = Long.MAX_VALUE;

    /**
     * Order and history IDs taken from the request. An orderHistID of -1 means no task was named,
     * so the whole order is failed.
     */
    private long    orderID;
    private long    orderHistID;

    /**
     * Starts as the request's user ID; failTask overwrites it with the logged-in user's name
     * before using it.
     */
    private String  userName;

    /**
     * Optional request values. getRequestParameters overwrites each one on every call and uses its
     * own default when a getter throws BadParameterException, so these initialisers only matter
     * before the first request. For example, a missing accept flag becomes false, not the true
     * shown here.
     */
    private String reason = null;
    private String message = null;
    private boolean accept = true;
    private String gracePeriodExpiry = null;

    /**
     * failOrder can also force immediate to true when the order is suspended or waiting for
     * revision.
     */
    private boolean immediate = false;
    private boolean infinite = false;
    private long eventInterval = INFINITE_INTERVAL;
    
    @Override
    public Response process(Request request) throws OMSException, ProxyException
    {
        // Reset before parsing so a value left from an earlier request on this instance cannot
        // steer the branch below.
        orderHistID = -1;

        getRequestParameters(request);

        // For example, orderHistID 42 fails only the task at that history entry, while -1 fails
        // the whole order.
        if(orderHistID == -1)
            return failOrder(request);
        else
            return failTask(request);
    }

    private Response failOrder(Request request) throws OMSException, ProxyException
    {
        FailOrderProxy            failOrderProxy = null;
        LockRootProcessProxy      lockRootProcessProxy = null;

        try
        {
            FailOrderResponse    failOrderRes = new FailOrderResponse();

            failOrderRes.setOrderID(orderID);

            // The root process is locked before the order is read, so the state checks and the
            // update below see one order. The lock is released in finally, after the proxy is
            // closed.
            lockRootProcessProxy = OrderViewAndData.lockOrderRootProcess(orderID);

            CachedOrder order = OrderViewAndData.getCachedOrder(getMetaData(), getFormatFactory(), orderID);

            // checkTransactionAllowed fills this set with jeopardy timer checks; it is handed to
            // the proxy only when it is not empty.
            Collection<OrderJeopardyTimerCheckSQLData> orderJeopardyTimerChecks = new HashSet<OrderJeopardyTimerCheckSQLData>();
            OrderTransactionHelper.checkTransactionAllowed(order, OrderStateTransaction.Type.FAIL_ORDER,
                                                 getUserInfo(), request.isClientType(Request.INTERNAL_CLIENT),
                                                 orderJeopardyTimerChecks);

            OrderStatePolicy orderStatePolicy = getMetaData().getOrderStatePolicy(order.getOrderTypeNSource()
                    .getOrderStatePolicyId());
            OrderState orderState = orderStatePolicy.getOrderState(order.getOrderState());
            OrderStateTransaction failOrderTransaction = orderState.getOrderStateTransaction(OrderStateTransaction.Type.FAIL_ORDER);
            // Both bounds stay at Long.MAX_VALUE if the current state defines no FAIL_ORDER
            // transaction.
            long minGracePeriod = Long.MAX_VALUE;
            long maxGracePeriod = Long.MAX_VALUE;
            if(failOrderTransaction != null)
            {
                maxGracePeriod = failOrderTransaction.getMaxGracePeriod();
                minGracePeriod = failOrderTransaction.getMinGracePeriod();
            }
            // Suspended or waiting-for-revision orders fail at once. The grace expiry is dropped
            // and immediate is forced true, which also makes the proxy send "Y" for its immediate
            // flag.
            if(orderState.getID() == OrderState.Type.SUSPENDED || orderState.getID() == OrderState.Type.WAITING_FOR_REVISION)
            {
                gracePeriodExpiry = null;
                immediate = true;
            }

            failOrderProxy = new FailOrderProxy(orderID, userName, reason, gracePeriodExpiry, eventInterval, minGracePeriod, maxGracePeriod, immediate, infinite);
            if(!orderJeopardyTimerChecks.isEmpty())
                failOrderProxy.setOrderJeopardyTimerChecksData(orderJeopardyTimerChecks);

            // Runs the database call. The proxy's out values (immediate-fail flag, jeopardy
            // timers, events) can be read only after this returns.
            failOrderProxy.execute();
            
            // The order fails now if the request or its state asked for it, or if the database
            // reported an immediate fail. For example, no grace expiry and no infinite grace makes
            // the proxy send "Y". Otherwise the current state is kept and FAILED is passed as the
            // second state to setOrderState.
            if (immediate || failOrderProxy.isImmediateFail())
            {
                OrderViewAndData.setOrderState(getMetaData(), orderID, OrderState.Type.FAILED, OrderState.Type.NO_STATE);

                // Follow-up and notification use the timers and automation events the proxy
                // returned, so both steps must come after execute.
                Collection<OrderJeopardyTimerSQLData> orderJeopardyTimers = failOrderProxy.getOrderJeopardyTimers();
                OrderTransactionHelper.orderStateChangeFollowup(order, userName, reason, order.getOrderState(),
                        OrderState.Type.FAILED, orderJeopardyTimers, OrderState.Type.FAILED);

                Collection<JMSEventSQLData> automationEvents = AutomationEventInjector.getEvents(failOrderProxy);
                OrderEventHelper.instance().processOrderNotificationAutomationEvents(
                                order.getOrderTypeNSource().getOrderType(), order.getOrderTypeNSource().getOrderSource(),
                                order.getOrderState(), OrderState.Type.FAILED, automationEvents);
            }
            else
                OrderViewAndData.setOrderState(getMetaData(), orderID, order.getOrderState(), OrderState.Type.FAILED);

            return failOrderRes;
        }
        catch(SQLException x)
        {
            // The order ID is added to the message so the failing order can be identified from the
            // log.
            throw new OMSException("Error in failing order [" + orderID + "]", x);
        }
        catch(BadParameterException bpe)
        {
            throw new ParameterException("Bad parameter exception: " + bpe.getMessage(), bpe);
        }
        catch(ProxyException proxyEx)
        {
            // Throws OrderNotFoundException for the listed database error codes; any other proxy
            // error falls through and is rethrown unchanged.
            convertProxyException(proxyEx);
            throw proxyEx;
        }
        finally
        {
            // The proxy is closed before the lock is released. Each is null-checked because an
            // exception can occur before it is created.
            if(failOrderProxy != null)
                failOrderProxy.close();

            if(lockRootProcessProxy != null)
                lockRootProcessProxy.close();
        }
    }
    

    private Response failTask(Request request) throws OMSException, ProxyException
    {
        OrderTransitionProxy     orderTransitionProxy = null;

        try
        {
            FailOrderResponse      failOrderRes = new FailOrderResponse();

            failOrderRes.setOrderID(orderID);

            if (LOG.isDebugEnabled()) {
                LOG.debug("Fail Task [ orderId = " + orderID + ", orderHistID = " + orderHistID);
            }
            // The transition is recorded under the logged-in user's name, while author keeps the
            // user ID from the request.
            userName = getUserInfo().getName();
            String author = request.getUserID();

            CachedOrder cachedOrder;
            // A failure to read the cached order is wrapped together with the order and history
            // IDs.
            try
            {
                cachedOrder = OrderViewAndData.getCachedOrder(getMetaData(), getFormatFactory(), orderID);
            }
            catch (SQLException x)
            {
                throw new OMSException(
                        "Error setting state 'received' in failed mode for order [" + orderID + "], " + " histID [" + orderHistID
                                + "]", x);
            }

            // Loads the order at the requested history ID, passing the accept flag and whether the
            // client is internal.
            Order order = OrderViewAndData.getOrderByHistoryId(OrderCacheManager.NO_ORDER_DATA_FORMAT,
                                                            getMetaData(),
                                                            orderID,
                                                            orderHistID,
                                                            accept,
                                                            getUserInfo().getName(),
                                                            true,
                                                            request.isClientType(Request.INTERNAL_CLIENT));

            // Later steps use the history ID of the order that was actually returned.
            orderHistID = order.getOrderHistId();
            TaskExecutionMode.Type executionMode = order.getExecutionMode();

            Task task = order.getTask();

            // Only automated and manual tasks have a failed mode; any other task type reaches the
            // exception in the else branch.
            if(task.getType() == Task.AUTOMATED_TYPE || task.getType() == Task.MANUAL_TYPE)
            {
                // If the task is not failed yet, the transaction is checked and the NormalToFailed
                // transition runs. That transition creates a new history entry, and its ID goes
                // into the response.
                if(!com.brivanex.oms.model.order.TaskExecutionMode.isFailedMode(executionMode))
                {
                    OrderTransactionHelper.checkTransactionAllowed(cachedOrder, executionMode, getUserInfo(), request.isClientType(Request.INTERNAL_CLIENT), 
                            order.getState().getID() == State.ACCEPTED);
                    orderTransitionProxy = new OrderTransitionProxy(   orderID, orderHistID,
                                                                1L, -2L,
                                                                userName, author, reason, OrderTransitionProxy.TransitionMode.NormalToFailed);

                    // The optional message is attached only when the request supplied one.
                    if(message != null)
                        orderTransitionProxy.setTransitionMessage(message);

                    orderTransitionProxy.execute();
                    // Keeps the in-memory order in step with the transition that just ran.
                    TaskExecutionMode.Type failedMode = com.brivanex.oms.model.order.TaskExecutionMode.getFailedMode(order.getExecutionMode());
                    order.setExecutionMode(failedMode);

                    // Send the automation events produced by the transition.
                    try
                    {
                    	// A failure here is not thrown. It is logged and passed to
                    	// setRollbackOnlyWithReason, and the response is still built.
                    	AutomationEventInjector.sendEvents(orderTransitionProxy);
                    }
                    catch (Exception e)
                    {
                        LOG.error("Fail to send failTask event to event dispatcher", e);
                    	setRollbackOnlyWithReason("Could not inject automation events successfully", e);
                    }

                    failOrderRes.setOrderHistID(orderTransitionProxy.getNewOrderHistID());

                    long checkTaskAssignment = orderTransitionProxy.getCheckTaskAssignment();
                    // Priority is the order's priority plus the task's offset, cast to short and
                    // passed through checkPriorityInRange. For example, priority 5 with offset 2
                    // gives 7 before the range check.
                    short priority = order.getOrderViewTemplate()
                            .getOrderTypeNSource()
                            .checkPriorityInRange((short) (order.getPriority() + order.getTask().getPriorityOffset()));

                    // A non-zero value from the proxy means the new history entry is queued for
                    // assignment through a behavior message.
                    if (checkTaskAssignment != 0) 
                    {
                        BehaviorUtils bu = new BehaviorUtils();
                        try
                        {
                            bu.createQueueConnection();
                            bu.sendMessage_internal(new BehaviorMessage(orderID, orderTransitionProxy.getNewOrderHistID(),
                                    "A", false, executionMode), priority);
                        }
                        catch (Exception ex)
                        {
                            throw new OMSException("Fail to send the task for assignment", ex);
                        }
                        finally
                        {
                             // Runs even when the send fails, so the queue connection is closed
                             // before the wrapped OMSException leaves.
                             bu.closeQueueConnection();
                        }
                    }
                }
                else
                {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Task is in failed mode already. Current mode is " + executionMode.toString());
                    }

                    // The task is already failed, so no new transition runs. The reason and
                    // message are stored as automation error details, and the response keeps the
                    // current history ID.
                    AddAutomatioErrorDetailsProxy proxy = null;
                    try {
                        proxy = new AddAutomatioErrorDetailsProxy(orderID, orderHistID, reason, message, cachedOrder.getCartridgeId());
                        proxy.execute();
                    } finally {
                        if (proxy != null) {
                            proxy.close();
                        }
                    }

                    failOrderRes.setOrderHistID(orderHistID);
                }
            }
            else
            {
                throw new OMSException(
                        "Error setting state 'received' in failed mode for order [" + orderID + "], " + " histID [" + orderHistID
                                + "]. " + task.getMnemonic() + " does not have failed mode.");
            }

            return failOrderRes;
        }
        catch(BadParameterException bpe)
        {
            throw new ParameterException("Bad parameters exception", bpe);
        }
        catch(ProxyException proxyEx)
        {
            convertProxyException(proxyEx);
            throw proxyEx;
        }
        finally
        {
            // Null when the task was already failed or the transition proxy was never created.
            if(orderTransitionProxy != null)
                orderTransitionProxy.close();
        }
    }

    /**
     * Database error codes that convertProxyException treats as "order not found".
     */
    private static final int[] ORDER_NOT_FOUND_ERRORCODES = {20012, 20011};

    /**
     * Returns normally when the cause is not an SQLException or its code is not in the list,
     * leaving the caller to rethrow the original exception.
     */
    private void convertProxyException(ProxyException proxyEx) throws OMSException
    {
        Throwable cause = proxyEx.getCause();

        if(cause instanceof SQLException)
        {
            SQLException sqlCause = (SQLException)cause;

            if(isOneOf(sqlCause, ORDER_NOT_FOUND_ERRORCODES))
                throw new OrderNotFoundException(sqlCause.getMessage());
        }

    }

    /**
     * Each optional getter has its own catch, so one missing or bad value falls back to its
     * default without failing the request.
     */
    private void getRequestParameters(Request request) throws OMSException
    {
        try
        {
            // A BadParameterException that no inner handler catches, such as one from getOrderID,
            // becomes a ParameterException.
            FailOrderRequest failOrderReq = (FailOrderRequest) request;

            orderID = failOrderReq.getOrderID();
            userName = request.getUserID();

            try{    orderHistID = failOrderReq.getOrderHistID();}
            catch(BadParameterException bpe){ orderHistID = -1; }

            try{    reason = failOrderReq.getReason();}
            catch(BadParameterException bpe){ reason = null; }

            try{    message = failOrderReq.getMessage();}
            catch(BadParameterException bpe){ message = null; }

            try{    accept = failOrderReq.isAccept();}
            catch(BadParameterException bpe){ accept = false; }

            try{    gracePeriodExpiry = failOrderReq.getGracePeriodExpiry();}
            catch(BadParameterException bpe){ gracePeriodExpiry = null; }

            try{    immediate = failOrderReq.isFailImmediate();}
            catch(BadParameterException bpe){ immediate = false; }

            try{    infinite = failOrderReq.isGracePeriodInfinite();}
            catch(BadParameterException bpe){ infinite = false; }
            
            try{    eventInterval = failOrderReq.getEventInterval();}
            catch(BadParameterException bpe){ eventInterval = INFINITE_INTERVAL; }
        }
        catch(BadParameterException bpe)
        {
            throw new ParameterException("Bad parameter exception " + bpe.getMessage(), bpe);
        }

    }
}
