/*
 * Aborts one order. It reads the order id, user and optional reason from the request, loads the
 * cached order, locks its root process and checks that the abort transition is permitted. It then
 * runs the database abort through AbortOrderProxy, marks the order ABORTED, and fires state-change
 * follow-up and notification automation events. The handler keeps per-request values in instance
 * fields, so process must fill them through getRequestParameters before abortOrder reads them.
 * Both proxies are closed in finally, whether or not the abort succeeds.
 */
package oracle.communications.ordermanagement.handler.abortorder;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.OrderNotFoundException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.handler.lock.LockRootProcessProxy;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.CachedOrder;
import com.brivanex.oms.handler.transition.AutomationEventInjector;
import com.brivanex.oms.handler.transition.JMSEventSQLData;
import com.brivanex.oms.handler.util.OrderEventHelper;
import com.brivanex.oms.handler.util.OrderTransactionHelper;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.order.statePolicy.OrderStateTransaction;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.Response;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;

import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyTimerCheckSQLData;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyTimerSQLData;
import oracle.communications.ordermanagement.request.AbortOrderRequest;
import oracle.communications.ordermanagement.response.AbortOrderResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AbortOrderHandler extends AbstractHandlerEJB {
    private static final Log LOG = LogFactory.getLog(AbortOrderHandler.class);

    /**
     * Built fresh inside abortOrder for each call and returned carrying only the order id.
     */
    private AbortOrderResponse abortOrderRes = null;
    private long orderID;
    private String userName;
    private String reason;

    // database error codes meaning the order does not exist
    private static final int[] ORDER_NOT_FOUND_ERRORCODES =
                   { 20012,
                     20011
                   };

    @Override
    public Response process(Request request)
            throws OMSException,
                   ProxyException {

        // Order matters: abortOrder and the proxy read orderID, userName and reason from the
        // fields this call sets.
        getRequestParameters(request);
        return abortOrder(request);
    }

    private Response abortOrder(Request request)
            throws OMSException,
                   ProxyException {

        AbortOrderProxy abortOrderProxy = null;
        LockRootProcessProxy lockRootProcessProxy = null;

        try {

            // retrieve the order
            CachedOrder order = OrderViewAndData.getCachedOrder(getMetaData(), getFormatFactory(), orderID);

            // construct response
            abortOrderRes = new AbortOrderResponse();
            abortOrderRes.setOrderID(orderID);

            // The lock is taken before the transition check and the database update, and is held
            // until the finally block closes its proxy.
            lockRootProcessProxy = OrderViewAndData.lockOrderRootProcess(orderID);

            // Starts empty and is passed into checkTransactionAllowed, which may add jeopardy
            // timer checks; whatever it adds is forwarded to the proxy.
            Collection<OrderJeopardyTimerCheckSQLData> orderJeopardyTimerChecks = new HashSet<OrderJeopardyTimerCheckSQLData>();
            OrderTransactionHelper.checkTransactionAllowed(order, OrderStateTransaction.Type.ABORT_ORDER, getUserInfo(), request.isClientType(Request.INTERNAL_CLIENT), orderJeopardyTimerChecks);

            abortOrderProxy = new AbortOrderProxy(orderID,
                                             userName,
                                             reason);

            // Set order jeopardy timer checks data, if any
            if (!orderJeopardyTimerChecks.isEmpty()) {
                // Left unset when empty; AbortOrderProxy.prepareStatement then binds its dummy
                // check data if the getter returns null.
                abortOrderProxy.setOrderJeopardyTimerChecksData(orderJeopardyTimerChecks);
            }

            // update order.
            abortOrderProxy.execute();

            // collect the events returned by the stored procedure
            Collection<JMSEventSQLData> automationEvents = AutomationEventInjector.getEvents(abortOrderProxy);

            // Runs only after execute returned without throwing, so the state is recorded as
            // ABORTED only once the stored procedure has completed.
            OrderViewAndData.setOrderState(getMetaData(), orderID, OrderState.Type.ABORTED, OrderState.Type.NO_STATE);

            Collection<OrderJeopardyTimerSQLData> orderJeopardyTimers = abortOrderProxy.getOrderJeopardyTimers();

            // Uses the jeopardy timers that the stored procedure returned, read from the proxy
            // after execute.
            OrderTransactionHelper.orderStateChangeFollowup(order, userName, reason, order.getOrderState(),
                    OrderState.Type.ABORTED, orderJeopardyTimers, OrderState.Type.ABORTED);

            OrderEventHelper.instance().processOrderNotificationAutomationEvents(order.getOrderTypeNSource().getOrderType(),
                order.getOrderTypeNSource().getOrderSource(), order.getOrderState(), OrderState.Type.ABORTED, automationEvents);

            return abortOrderRes;
        } catch (SQLException x) {
            LOG.error(x.getMessage(), x);
            throw new OMSException("Error in failing order [" + orderID + "]", x);
        } catch (BadParameterException bpe){
            LOG.error(bpe.getMessage(),bpe);
            throw new ParameterException(bpe.getMessage(), bpe);
        } catch (ProxyException proxyEx) {
            // Throws OrderNotFoundException when the cause matches a not-found code; otherwise it
            // returns and the original proxy exception is rethrown unchanged.
            convertProxyException(proxyEx);
            throw proxyEx;
        } finally {

            // Either proxy can still be null if loading the order, locking or the transition check
            // failed first.
            if (abortOrderProxy != null) {
                abortOrderProxy.close();
            }

            if (lockRootProcessProxy != null) {
                lockRootProcessProxy.close();
            }
        }
    }
    
    /**
     * Examines only a ProxyException whose direct cause is an SQLException. When isOneOf matches
     * that cause against ORDER_NOT_FOUND_ERRORCODES, the error is rethrown as
     * OrderNotFoundException; any other case returns normally.
     */
    private void convertProxyException(ProxyException proxyEx) throws OMSException {
        Throwable cause = proxyEx.getCause();
        if (cause instanceof SQLException) {
            SQLException sqlCause = (SQLException) cause;
            if (isOneOf(sqlCause, ORDER_NOT_FOUND_ERRORCODES)) {
                throw new OrderNotFoundException(sqlCause.getMessage());
            }            

        }

    }
    

    /**
     * The cast assumes the request is an AbortOrderRequest. A missing order id surfaces as
     * ParameterException, while a BadParameterException from getReason alone is absorbed and
     * leaves reason null.
     */
    private void getRequestParameters(Request request)
            throws OMSException {

        try {
            AbortOrderRequest abortOrderReq = (AbortOrderRequest) request;

            orderID = abortOrderReq.getOrderID();
            userName = request.getUserID();
            try {
                reason = abortOrderReq.getReason();
            } catch (BadParameterException e) {
                // reason is optional
                reason = null;
            }
        } catch (BadParameterException bpe) {
            throw new ParameterException(bpe.getMessage(), bpe);
        }
    }
}
