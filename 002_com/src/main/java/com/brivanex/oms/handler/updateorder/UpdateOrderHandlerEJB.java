/*
 * Handles an update-order request in a fixed sequence: process checks that an update is allowed on
 * the cached order, reads the order in the requested view, applies and saves the node changes
 * through updateOrder, saves any remarks, and can read the order back in a response view. The
 * fields orderID, orderHistID and userName are set at the start of process and read by every
 * helper and by convertProxyException, so the helpers rely on process having set them first.
 * Database failures come in as ProxyException; convertProxyException turns known SQL error codes
 * into specific OMS exceptions, and process rethrows any other failure unchanged.
 */
package com.brivanex.oms.handler.updateorder;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.AttachmentFileServiceException;
import com.brivanex.oms.handler.OrderModifiedException;
import com.brivanex.oms.handler.OrderNotFoundException;
import com.brivanex.oms.handler.OrderTemplateNotFoundException;
import com.brivanex.oms.handler.OrderUpdateFailedException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.handler.order.OrderUpdater;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.UpdateOrderProxy;
import com.brivanex.oms.handler.order.cache.AbstractOrderCacheManager;
import com.brivanex.oms.handler.order.cache.CachedOrder;
import com.brivanex.oms.handler.order.cache.OrderCacheManager;
import com.brivanex.oms.handler.remark.RemarkHelper;
import com.brivanex.oms.handler.transition.AutomationEventInjector;
import com.brivanex.oms.handler.util.OrderTransactionHelper;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.order.Remark;
import com.brivanex.oms.model.order.statePolicy.OrderStateTransaction;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.request.UpdateOrderRequest;
import com.brivanex.oms.response.Response;
import com.brivanex.oms.response.UpdateOrderResponse;
import com.brivanex.oms.security.OMSSecurityException;
import com.oracle.xmlns.communications.ordermanagement.model.EntityReferenceType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.communications.ordermanagement.model.order.OrderHeader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The <CODE>UpdateOrderHandlerEJB</CODE> class is responsible for processing the
 * <CODE>UpdateOrderRequest</CODE> request: it applies the node additions, updates and deletions
 * to the order data of the requested view, saves them with the new reference, priority and order
 * dates through {@link UpdateOrderProxy}, updates the cached order, sends the automation events of
 * the save and adds the remarks. State lives in instance fields, so one instance must not serve
 * two requests at once.
 */
public class UpdateOrderHandlerEJB extends AbstractHandlerEJB {

    private static final Log LOG = LogFactory.getLog(UpdateOrderHandlerEJB.class);

    /**
     * Set from the request at the start of each process call; used by the save, the remarks, the
     * response read and the exception messages.
     */
    private long orderID;
    /**
     * -1 until the order is read; passed to OrderModifiedException.
     */
    private long orderHistID = -1L;
    /**
     * Name of the calling user, taken from getUserInfo at the start of each process call and
     * passed to every read, save and remark helper.
     */
    private String userName;

    /**
     * Groups of SQL error codes that convertProxyException checks through isOneOf, in the order
     * they are declared. No code appears in two groups, so that order does not change which
     * exception is thrown.
     */
    private static final int[] ORDER_NOT_FOUND_ERRORCODES = {20012, 20006};
    private static final int[] VIEW_NOT_FOUND_ERRORCODES = {20040, 20097};
    private static final int[] NOT_AUTHORIZED_ERRORCODES = {20022, 20098};
    private static final int[] ORDER_HAS_BEEN_MODIFIED_ERRORCODES = {20060};
    /**
     * A code outside every group leaves the ProxyException unconverted, so process rethrows it as
     * it came.
     */
    private static final int[] ORDER_UPDATE_FAILED_ERRORCODES = {20050, 20025, 20026, 20011, 20038, 20031, 20061, 20027, 20009};

    /**
     * Gets the entity order type (the orderType element) of an order type and source.
     */
    public static EntityReferenceType getEntityOrderType(OrderTypeNSource orderTypeNSource) {
        // Delegates to the static method of the same name on OrderTypeNSource.
        return OrderTypeNSource.getEntityOrderType(orderTypeNSource);
    }

    @Override
    public Response process(Request request) throws OMSException, SQLException, ProxyException {
        UpdateOrderRequest updateOrderReq = (UpdateOrderRequest) request;
        try {
            userName = getUserInfo().getName();
            orderID = updateOrderReq.getOrderID();
            // Reset on every call because the instance is reused; a failure before the order is
            // read then reports -1 in OrderModifiedException instead of the previous request's
            // history ID.
            orderHistID = -1L;
            long domainId = updateOrderReq.getRequestedDomainId();

            if (LOG.isDebugEnabled()) {
                LOG.debug("updateOrder start for order [" + orderID + "]");
            }

            // The cached order is used only for the state check; the order data that is changed is
            // read separately by getOrder.
            CachedOrder cachedOrder = OrderViewAndData.getCachedOrder(getMetaData(), getFormatFactory(), orderID, domainId);
            // The state check comes before any read or write of order data.
            OrderTransactionHelper.checkTransactionAllowed(cachedOrder, OrderStateTransaction.Type.UPDATE_ORDER,
                                                           getUserInfo(), domainId);

            // The order is read in the view the request names: by history ID, view ID or view
            // mnemonic, in that order.
            Order order = getOrder(updateOrderReq, domainId);
            // From here on updateOrder, addRemarks and convertProxyException use the history ID of
            // the order as read.
            orderHistID = order.getOrderHistId();

            UpdateOrderProxy updateOrderProxy = updateOrder(updateOrderReq, order);

            UpdateOrderResponse updateOrderRes = new UpdateOrderResponse();
            updateOrderRes.setOrderID(orderID);
            // The history ID is echoed back only when the request named one.
            if (updateOrderReq.hasOrderHistID()) {
                updateOrderRes.setOrderHistID(orderHistID);
            }
            updateOrderRes.setAddThread(updateOrderProxy.isAddThread());
            // Remarks are saved only after the update is saved. A request without the REMARK
            // parameter passes null, which addRemarks turns into an empty list.
            updateOrderRes.setRemarkList(addRemarks(updateOrderReq.hasParameter("REMARK") ? updateOrderReq.getRemarkList() : null));

            // The order is returned only when the request names a response view.
            if (updateOrderReq.getResponseView() != null) {
                // The response order is read after the save, so it shows the new data, in the
                // format chosen by getOrderDataFormat.
                updateOrderRes.setResponseOrder(OrderViewAndData.getOrderByViewId(getOrderDataFormat(request),
                        getMetaData(), orderID, updateOrderReq.getResponseView(), getUserInfo(), userName, true,
                        Collections.emptyMap(), updateOrderReq.getOrderDataFilterConditions(), domainId));
            }
            return updateOrderRes;
        } catch (BadParameterException bpe) {
            // Bad request values surface to the caller as ParameterException, keeping the original
            // message.
            throw new ParameterException(bpe.getMessage(), bpe);
        } catch (ProxyException proxyEx) {
            // convertProxyException throws a specific exception for a known error code; when it
            // returns, the original ProxyException is rethrown.
            convertProxyException(proxyEx);
            throw proxyEx;
        }
    }

    private Order getOrder(UpdateOrderRequest updateOrderReq, long domainId) throws OMSException, BadParameterException {
        // Internal requests (client type 2) may use view 0 and are not checked against the user's
        // views.
        boolean internal = updateOrderReq.isClientType(Request.INTERNAL_CLIENT);
        if (updateOrderReq.hasOrderHistID()) {
            return OrderViewAndData.getOrderByHistoryId(OrderCacheManager.NON_VISUAL_DATAINSTANCE_ORDER_DATA_FORMAT, getMetaData(), orderID, updateOrderReq.getOrderHistID(),
                                                        false, userName, true, internal, domainId);
        } else if (updateOrderReq.hasOrderViewID()) {
            // Unlike the history-ID branch, this call is passed the negated flag, so the argument
            // is true for non-internal requests.
            return OrderViewAndData.getOrderByViewId(OrderCacheManager.NON_VISUAL_DATAINSTANCE_ORDER_DATA_FORMAT, getMetaData(), orderID, updateOrderReq.getOrderViewID(), -1L,
                                                     userName, true, !internal, domainId);
        } else {
            // With neither a history ID nor a view ID, the view is resolved by mnemonic against
            // the user's info, and no internal flag is passed.
            return OrderViewAndData.getOrderByViewId(OrderCacheManager.NON_VISUAL_DATAINSTANCE_ORDER_DATA_FORMAT, getMetaData(), orderID, updateOrderReq.getOrderViewMnemonic(),
                                                     getUserInfo(), userName, true, domainId);
        }
    }

    /**
     * Applies the node updates to the order data, then executes {@link UpdateOrderProxy}, refreshes
     * the cached order with the saved nodes and header values and sends the automation events of
     * the save.
     */
    private UpdateOrderProxy updateOrder(UpdateOrderRequest updateOrderReq, Order order)
        throws OMSException, ProxyException, BadParameterException {
        // Values from internal requests come from order data and are not converted again.
        boolean validate = !updateOrderReq.isClientType(Request.INTERNAL_CLIENT);
        // The view of the order as read; both OrderUpdater and the proxy use the same ID.
        long viewID = order.getOrderViewTemplate().getID();

        // The updater works on the root data instance of the order as read, with the user's time
        // zone and both format factories; validate is false for internal requests.
        OrderUpdater orderUpdater = new OrderUpdater(orderID, order.getRootDataInstance(),
                                                     updateOrderReq.getNodeUpdates(), validate,
                                                     getUserInfo().getPreferences().getTimeZone(),
                                                     getFormatFactory(), getDBFormatFactory(),
                                                     orderHistID, viewID,
                                                     order.getOrderViewTemplate().getMnemonic(), getUserInfo());
        // Must run before the create, update and delete lists are read for the proxy.
        orderUpdater.processUpdates();

        OrderHeader orderHeader = getOrderHeader(updateOrderReq);
        // The request's override flag is used as forceSave for both the proxy save and the cache
        // update.
        boolean forceSave = updateOrderReq.getOverrideDBValues();

        UpdateOrderProxy updateOrderProxy = null;
        try {
            // Built inside the try so the finally block closes it even if a setter or execute
            // fails; the null check covers a failing constructor.
            updateOrderProxy = new UpdateOrderProxy(orderID, orderHistID, userName);
            updateOrderProxy.setOrderViewID(viewID);
            updateOrderProxy.setForceSave(forceSave);
            updateOrderProxy.setAddThread(updateOrderReq.getAddThread());
            // Reference and priority go to the proxy here and also into the header built by
            // getOrderHeader.
            if (updateOrderReq.hasReference()) {
                updateOrderProxy.setNewReference(updateOrderReq.getReference());
            }
            if (updateOrderReq.hasPriority()) {
                updateOrderProxy.setPriority(updateOrderReq.getPriority());
            }
            if (updateOrderReq.hasContextType()) {
                updateOrderProxy.setContextType(updateOrderReq.getContextType());
            }
            updateOrderProxy.setOrderHeaders(orderHeader);
            updateOrderProxy.setCreateNodesList(orderUpdater.getCreateNodesList());
            updateOrderProxy.setUpdateNodesList(orderUpdater.getUpdateNodesList());
            updateOrderProxy.setDeleteNodesList(orderUpdater.getDeleteNodesList());
            // The node lists passed to the cache update are read back from the proxy after
            // execute, not from the updater.
            updateOrderProxy.execute();

            // The cache is updated only after execute returns normally; a failed save leaves it as
            // it was.
            AbstractOrderCacheManager.processClobCreateNodesList(orderID, updateOrderProxy.getCreateNodesList());
            OrderViewAndData.updateOrder(getMetaData(), order.getOrderViewTemplate(), orderID, forceSave,
                                         updateOrderProxy.getUpdateNodesList(),
                                         updateOrderProxy.getDeleteNodesList(),
                                         updateOrderProxy.getCreateNodesList(),
                                         false, orderHeader);

            // Events are sent last, so a failure in execute or in the cache update skips them.
            AutomationEventInjector.sendEvents(updateOrderProxy);
            return updateOrderProxy;
        } catch (ProxyException ex) {
            // Rollback is marked only when the request asked for it; the exception is rethrown
            // either way and converted in process.
            if (updateOrderReq.getisRollback()) {
                setRollbackOnlyWithReason("Order update failed in UpdateOrderHandlerEJB with an SQL error and rollback was requested", ex);
            }
            throw ex;
        } finally {
            if (updateOrderProxy != null) {
                // Closed on success too; process later reads isAddThread from this closed proxy.
                updateOrderProxy.close();
            }
        }
    }

    /**
     * The reference, priority and order dates of the request; values the request does not carry
     * stay unset.
     */
    private OrderHeader getOrderHeader(UpdateOrderRequest updateOrderReq) throws BadParameterException {
        // Values the request does not carry are left at the OrderHeader defaults.
        OrderHeader orderHeader = new OrderHeader();
        if (updateOrderReq.hasReference()) {
            orderHeader.setReference(updateOrderReq.getReference());
        }
        if (updateOrderReq.hasPriority()) {
            orderHeader.setPriority(updateOrderReq.getPriority());
        }
        if (updateOrderReq.hasExpectedOrderCompletionDate()) {
            orderHeader.setExpectedOrderCompletionDate(updateOrderReq.getExpectedOrderCompletionDate());
        }
        if (updateOrderReq.hasExpectedStartDate()) {
            orderHeader.setExpectedStartDate(updateOrderReq.getExpectedStartDate());
        }
        if (updateOrderReq.hasRequestedDeliveryDate()) {
            orderHeader.setRequestedDeliveryDate(updateOrderReq.getRequestedDeliveryDate());
        }
        if (updateOrderReq.hasExpectedDuration()) {
            orderHeader.setExpectedDuration(updateOrderReq.getExpectedDuration());
        }
        return orderHeader;
    }

    /**
     * Saves the remarks of the request with their attachments and returns them with the IDs the
     * database gave them.
     */
    private List<Remark> addRemarks(List<Remark> remarks) throws OMSException, ProxyException {
        // A fresh list is returned, so null or empty input gives an empty list and never null.
        List<Remark> addedRemarks = new ArrayList<Remark>();
        if (remarks == null || remarks.isEmpty()) {
            return addedRemarks;
        }
        // an order read by view has no history id (0): its remark is added through the user's view
        RemarkHelper remarkHelper = new RemarkHelper(getMetaData(), orderID, orderHistID > 0 ? orderHistID : -1L, userName);
        try {
            for (Remark remark : remarks) {
                // The text is saved first because its new ID is what the attachments are linked
                // to.
                long remarkID = remarkHelper.addRemarkText(remark.getText());
                remark.setRemarkID(remarkID);
                remark.setAttachments(remarkHelper.addAttachments(remark.getAttachments(), remarkID));
                addedRemarks.add(remark);
            }
        } catch (AttachmentFileServiceException x) {
            // Remarks saved earlier in the loop are not removed here when a later attachment
            // fails.
            throw new OMSException("Error adding remark attachments to order [" + orderID + "]", x);
        }
        return addedRemarks;
    }

    /**
     * Maps client type to the data format of the response order: type 0 gives 1 (DOM), type 3
     * gives 16, and any other type gives 6, as for GetOrder.
     */
    private int getOrderDataFormat(Request request) throws BadParameterException {
        // The default branch covers every client type other than XML and WS, including internal
        // clients.
        switch (request.getClientType()) {
        case Request.XML_CLIENT:
            return OrderCacheManager.XML_ORDER_DATA_FORMAT;
        case Request.WS_CLIENT:
            return OrderCacheManager.SOAP_ORDER_DATA_FORMAT;
        default:
            return OrderCacheManager.DATAINSTANCE_ORDER_DATA_FORMAT;
        }
    }

    private void convertProxyException(ProxyException proxyEx) throws OMSException {
        // Only an SQLException cause is mapped; any other cause returns here and process rethrows
        // the original.
        Throwable cause = proxyEx.getCause();
        if (cause instanceof SQLException) {
            SQLException sqlCause = (SQLException) cause;
            if (isOneOf(sqlCause, ORDER_NOT_FOUND_ERRORCODES)) {
                throw new OrderNotFoundException(sqlCause.getMessage());
            }
            if (isOneOf(sqlCause, VIEW_NOT_FOUND_ERRORCODES)) {
                throw new OrderTemplateNotFoundException(sqlCause.getMessage());
            }
            if (isOneOf(sqlCause, NOT_AUTHORIZED_ERRORCODES)) {
                throw new OMSSecurityException(sqlCause.getMessage());
            }
            if (isOneOf(sqlCause, ORDER_HAS_BEEN_MODIFIED_ERRORCODES)) {
                // orderHistID is still -1 when the failure came before the order was read.
                throw new OrderModifiedException(orderID, orderHistID, -1L, sqlCause.getMessage());
            }
            if (isOneOf(sqlCause, ORDER_UPDATE_FAILED_ERRORCODES)) {
                throw new OrderUpdateFailedException(sqlCause.getMessage());
            }
        }
    }
}
