/*
 * Accepts an order by running a state transition on it and returning the order's new history ID.
 * process copies the order ID, history ID and author from the request into fields, then loads the
 * cached order. It checks that the transaction is allowed for the order's current state, executes
 * an OrderTransitionProxy and sends automation events from it. The per-request values live in
 * instance fields, so getRequestParameters must run before anything reads them. The proxy is
 * closed in the finally block whenever it was created, on success or failure.
 */
package com.brivanex.oms.handler.acceptorder;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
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
import com.brivanex.oms.model.order.statePolicy.OrderStateTransaction;
import com.brivanex.oms.request.AcceptOrderRequest;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.AcceptOrderResponse;
import com.brivanex.oms.response.Response;

import java.sql.SQLException;

public class AcceptOrderHandlerEJB extends AbstractHandlerEJB {
    private AcceptOrderResponse acceptOrderRes = null;
    /**
     * orderHistID is the history version the client acted on; the response instead carries the
     * history ID that the transition produced.
     */
    private long orderID, orderHistID, stateID, statusID;
    private String userName;
    private String author;

    public Response process(Request request) throws OMSException, ProxyException {
        OrderTransitionProxy orderTransitionProxy = null;
        try {
            getRequestParameters(request);
            OMSCatalogLogger.logOrderChange(orderID, orderHistID, "accept");
            userName = getUserInfo().getName();

            stateID = 2L;
            statusID = Status.NO_STATUS_ID;

            long priviledge = 0;
            CachedOrder cachedOrder = null;
            Order order = null;
            try {
                // A SQLException while loading the cached order is rewrapped as an OMSException
                // naming the order, e.g. "Error accepting order [42]".
                cachedOrder = OrderViewAndData.getCachedOrder(getMetaData(), getFormatFactory(), orderID);
            } catch (SQLException x) {
                throw new OMSException("Error accepting order ["+orderID+"]", x);
            }

            // For an order in AMENDING or CANCELLING, the full order at the given history ID is
            // fetched only to supply its execution mode to the permission check; any other state
            // is checked as a PROCESS_TASK transaction without loading the order.
            switch (cachedOrder.getOrderState()) {
                case AMENDING:
                case CANCELLING:
                    order = OrderViewAndData.getOrderByHistoryId(OrderCacheManager.NO_ORDER_DATA_FORMAT, getMetaData(), orderID, orderHistID, false, userName, true, request.isClientType(Request.INTERNAL_CLIENT));
                    OrderTransactionHelper.checkTransactionAllowed(cachedOrder, order.getExecutionMode(), getUserInfo(), request.isClientType(Request.INTERNAL_CLIENT), false);
                    break;
                default:
                    OrderTransactionHelper.checkTransactionAllowed(cachedOrder, OrderStateTransaction.Type.PROCESS_TASK, getUserInfo());
                    break;
            }

            // The proxy is created only after the permission checks pass, so a rejected request
            // never opens one and the finally block has nothing to close.
            orderTransitionProxy = new OrderTransitionProxy(orderID, orderHistID, stateID, statusID, userName, 0, author);

            orderTransitionProxy.execute(); // perform state transition

            // A failure while injecting automation events is logged and passed to
            // setRollbackOnlyWithReason rather than thrown, so the caller still receives a
            // response built from the executed transition.
            try {
                AutomationEventInjector.sendEvents(orderTransitionProxy); // Automations
            } catch (Exception e) {
                OMSCatalogLogger.logOMSException(e);
                setRollbackOnlyWithReason("Could not inject automation events successfully", e);
            }

            acceptOrderRes = new AcceptOrderResponse();
            acceptOrderRes.setOrderID(orderID);
            acceptOrderRes.setOrderHistID(orderTransitionProxy.getNewOrderHistID());

            OMSCatalogLogger.logOrderChangeSuccess(orderID, orderHistID, "accept");
            return acceptOrderRes;
        } catch (BadParameterException bpe) {
            throw new ParameterException(bpe.getMessage());
        } finally {
            if (orderTransitionProxy != null) {
                orderTransitionProxy.close();
            }
        }
    }

    /**
     * The cast assumes process was handed an AcceptOrderRequest; author is the requesting user's
     * ID, not the name read later from getUserInfo.
     */
    private void getRequestParameters(Request request) throws BadParameterException {
        try {
            AcceptOrderRequest acceptOrderReq = (AcceptOrderRequest) request;
            orderID = acceptOrderReq.getOrderID();
            orderHistID = acceptOrderReq.getOrderHistID();
            author = request.getUserID();
        } catch (BadParameterException bpe) {
            throw bpe;
        }
    }

}
