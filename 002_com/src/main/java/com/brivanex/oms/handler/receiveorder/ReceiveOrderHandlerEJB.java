/*
 * Handles a request to move an order into the received state. process reads the order and history
 * ids into instance fields and loads both the cached order and the order at that history id. It
 * then checks that the transaction is allowed and runs an OrderTransitionProxy with state RECEIVED
 * and no status. After the transition it injects automation events and builds the response with
 * the new history id. When the proxy says task assignment must be checked, it also queues a
 * behavior message at the order's new priority. Database errors from the proxy are turned into
 * order-not-found, invalid-transition or security exceptions by their SQL error codes.
 */
package com.brivanex.oms.handler.receiveorder;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.behavior.BehaviorMessage;
import com.brivanex.oms.behavior.BehaviorUtils;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.InvalidTransitionException;
import com.brivanex.oms.handler.OrderNotFoundException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.CachedOrder;
import com.brivanex.oms.handler.order.cache.OrderCacheManager;
import com.brivanex.oms.handler.transition.AutomationEventInjector;
import com.brivanex.oms.handler.transition.OrderTransitionProxy;
import com.brivanex.oms.handler.util.OrderTransactionHelper;
import com.brivanex.oms.logging.OMSCatalogLogger;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.order.Status;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.BaseRequest;
import com.brivanex.oms.request.ReceiveOrderRequest;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.ReceiveOrderResponse;
import com.brivanex.oms.response.Response;
import com.brivanex.oms.security.OMSSecurityException;

import java.sql.SQLException;

import oracle.communications.ordermanagement.logging.LogFactory;
import oracle.communications.ordermanagement.model.order.State;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;

import org.apache.commons.logging.Log;

/**
 * Per-call values live in instance fields, so getRequestParameters must run before any other step
 * of process reads them.
 */
public class ReceiveOrderHandlerEJB extends AbstractHandlerEJB {

   private static final Log LOG = LogFactory.getLog(ReceiveOrderHandlerEJB.class);

   /**
    * Set near the end of process and returned from it, with the order id and the history id
    * produced by the transition.
    */
   private ReceiveOrderResponse receiveOrderRes = null;

    /**
     * Filled by getRequestParameters from the request; orderHistID is the history id the caller
     * sent, not the one the transition creates.
     */
    private long orderID;
    private long orderHistID;
    /**
     * Fixed in process to RECEIVED and no status just before they are handed to the transition
     * proxy.
     */
    private long stateID;
    private long statusID;
    /**
     * userName comes from the signed-in user info, while author is the user id carried by the
     * request; both go to the proxy.
     */
    private String userName;
    private String author;

    // Error codes
    private static final int[] ORDER_NOT_FOUND_ERRORCODES = { 20012, 20040,
                                                              20006, 20011 };
    /**
     * Each list groups the SQL error codes that convertProxyException maps to one exception type:
     * not found, invalid transition or not authorized. The not-found list is checked first.
     */
    private static final int[] TRANSITION_INVALID_ERRORCODES = { 20069, 20074,
                                                                 20049, 20072,
                                                                 20002, 20023,
                                                                 20074 };
    private static final int[] NOT_AUTHORIZED_ERRORCODES = { 20022 };


    /**
     * Returns a ReceiveOrderResponse. The transition proxy is closed in the finally block whether
     * the call succeeds or throws, and it is still null if the failure came before it was built.
     */
    @Override
    public Response process(Request request) throws OMSException,
                                                    ProxyException {

        OrderTransitionProxy orderTransitionProxy = null;

        try {
            // get the request parameters
            getRequestParameters(request);
            // Logged before any check runs, so a receive attempt is recorded even if a later step
            // rejects it.
            OMSCatalogLogger.logOrderChange(orderID, orderHistID, "receive");
            userName = getUserInfo().getName();
            // checkTaskAssignment below depends on stateID already being RECEIVED, so it is always 1 when
            // it is passed to the proxy.
            stateID = State.RECEIVED;
            statusID = Status.NO_STATUS_ID;

            // The proxy takes these flags as longs, 1 for true and 0 for false; a user with
            // task-assignment access gives 1.
            long canUserAssignOrder = getUserInfo().hasTaskAssignmentAccess() ? 1 : 0;
            long checkTaskAssignment = (stateID == State.RECEIVED) ? 1 : 0;

            CachedOrder cachedOrder;
            try {
                // get order using cache
                cachedOrder =
                        OrderViewAndData.getCachedOrder(getMetaData(), getFormatFactory(),
                                                        orderID,((BaseRequest)request).getRequestedDomainId());
            } catch (SQLException x) {
                // A database failure while loading the cached order is reported with the order and
                // history ids so the failing call can be traced.
                throw new OMSException("Error setting state 'received' for order [" +
                                       orderID + "],  histID [" + orderHistID +
                                       "]", x);
            }

            // A default only; it is replaced by the order's own execution mode once the order is
            // loaded.
            TaskExecutionMode.Type executionMode = TaskExecutionMode.Type.DO;

            // Get order object, needed for its execution mode, state, task and priority
            Order order =
                OrderViewAndData.getOrderByHistoryId(OrderCacheManager.NO_ORDER_DATA_FORMAT, this.getMetaData(), orderID,
                                                     orderHistID, false,
                                                     getUserInfo().getName(),
                                                     true,
                                                     request.isClientType(Request.INTERNAL_CLIENT),
                                                     ((BaseRequest)request).getRequestedDomainId());

            executionMode = order.getExecutionMode();

            // Runs before the transition so that a disallowed transaction never reaches the
            // database. The last flag is true only when the order's current state is ACCEPTED.
            OrderTransactionHelper.checkTransactionAllowed(cachedOrder,
                                                                  executionMode,
                                                                  this.getUserInfo(),
                                                                  request.isClientType(Request.INTERNAL_CLIENT),
                                                                  order.getState().getID() == State.ACCEPTED,((BaseRequest)request).getRequestedDomainId());

            // The transition is given the history id from the request; the history id it creates
            // is read back from the proxy afterwards.
            orderTransitionProxy =
                    new OrderTransitionProxy(orderID, orderHistID, stateID,
                                             statusID, userName,
                                             canUserAssignOrder, author,
                                             checkTaskAssignment);

            orderTransitionProxy.execute();

            // Inject automation events; on failure the transaction is marked for rollback
            try {
                AutomationEventInjector.sendEvents(orderTransitionProxy);
            } catch (Exception e) {
                // A failed injection is logged and the transaction is marked for rollback, but
                // processing continues and a response is still returned.
                OMSCatalogLogger.logOMSException(e);
                this.setRollbackOnlyWithReason("Could not inject automation events successfully",
                                               e);
            }

            receiveOrderRes = new ReceiveOrderResponse();
            receiveOrderRes.setOrderID(orderID);
            // Uses the new history id from the transition, not the one in the request.
            receiveOrderRes.setOrderHistID(orderTransitionProxy.getNewOrderHistID());

            // Check if order should be assigned to user background task
            checkTaskAssignment = orderTransitionProxy.getCheckTaskAssignment();

            // Get new order priority
            short priority = order.getOrderViewTemplate().getOrderTypeNSource()
                    .checkPriorityInRange((short)(order.getPriority() +
                             order.getTask().getPriorityOffset()));

            // Send a task assignment message when the transition requires it
            if (checkTaskAssignment!=0){
                // The message goes out at the computed priority. For example, an order priority of
                // 5 plus a task offset of 2 gives 7 before checkPriorityInRange applies the order
                // type and source range.
                BehaviorUtils bu = new BehaviorUtils();
                try {
                    bu.createQueueConnection();
                    bu.sendMessage_internal(new BehaviorMessage(orderID,
                                orderTransitionProxy.getNewOrderHistID(),
                                "A", false, executionMode), priority);
                } catch (Exception ex) {
                    OMSCatalogLogger.logOMSException(ex);
                    // Only the message text is carried into the OMSException; the original
                    // exception is logged first.
                    throw new OMSException(ex.getMessage());
                } finally {
                    // Runs even when opening the queue connection failed.
                    bu.closeQueueConnection();
                }
            }

            return receiveOrderRes;
        } catch (BadParameterException bpe) {
            // Only the message is carried over to the handler-level exception.
            throw new ParameterException(bpe.getMessage());
        } catch (ProxyException proxyEx) {
            // Throws a typed exception when the SQL code matches a list; otherwise it returns and
            // the original ProxyException is rethrown unchanged.
            convertProxyException(proxyEx);
            throw proxyEx;
        } finally {
            if (orderTransitionProxy != null) {
                orderTransitionProxy.close();
            }
        }
    }

    /**
     * Looks only at a SQLException cause. Any other cause, or a code found in none of the lists,
     * leaves the method without throwing.
     */
    private void convertProxyException(ProxyException proxyEx) throws OMSException {
        Throwable cause = proxyEx.getCause();
        if (cause instanceof SQLException) {
            SQLException sqlCause = (SQLException)cause;
            if (isOneOf(sqlCause, ORDER_NOT_FOUND_ERRORCODES)) {
                throw new OrderNotFoundException(sqlCause.getMessage());
            }
            if (isOneOf(sqlCause, TRANSITION_INVALID_ERRORCODES)) {
                throw new InvalidTransitionException(sqlCause.getMessage());
            }
            if (isOneOf(sqlCause, NOT_AUTHORIZED_ERRORCODES)) {
                throw new OMSSecurityException(sqlCause.getMessage());
            }
        }
    }

    /**
     * Casts to ReceiveOrderRequest, so another request type fails with ClassCastException. Stores
     * the ids and the author in the instance fields that process reads.
     */
    private void getRequestParameters(Request request) throws BadParameterException {
        //cast the input request object to ReceiveOrderRequest object
        ReceiveOrderRequest receiveOrderReq =
            (ReceiveOrderRequest)request;

        // read the order identifiers and the author
        orderID = receiveOrderReq.getOrderID();
        orderHistID = receiveOrderReq.getOrderHistID();
        // The author is the request's user id, separate from userName, which process reads from
        // the user info.
        author = request.getUserID();
    }
}
