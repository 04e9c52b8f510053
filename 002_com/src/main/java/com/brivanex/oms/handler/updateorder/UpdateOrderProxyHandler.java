/*
 * Turns a web-service update-order request into an internal UpdateOrderRequest, runs it through
 * RequestProcessorSupport, and builds the web-service reply. process builds the node changes in
 * one of four ways: comparing a full order document with the stored order, comparing a document of
 * order nodes with a no-delete visitor, converting an explicit add/update/delete delta, or sending
 * none for a remark-only update. A solution context for the order's cartridge is entered before
 * metadata lookups and exited in finally. After the update, startOrder may complete the order's
 * creation task, and setOrderStateInResponse copies the order's current and target states into the
 * reply.
 */
package com.brivanex.oms.handler.updateorder;

import com.metasolv.provisioning.ws.xmlbean.AmendmentStatusType;
import com.metasolv.provisioning.ws.xmlbean.AmendmentSummaryType;
import com.metasolv.provisioning.ws.xmlbean.CreateRemarkType;
import com.metasolv.provisioning.ws.xmlbean.OrderDataDeltaType;
import com.metasolv.provisioning.ws.xmlbean.OrderDataFilterType;
import com.metasolv.provisioning.ws.xmlbean.OrderStateType;
import com.metasolv.provisioning.ws.xmlbean.UpdateOrderRequestType;
import com.metasolv.provisioning.ws.xmlbean.UpdateOrderResponseType;
import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.OrderNotFoundException;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.CachedOrder;
import com.brivanex.oms.handler.order.cache.OrderCacheManager;
import com.brivanex.oms.handler.order.compare.NoReferenceChangesVisitor;
import com.brivanex.oms.handler.order.compare.OrderComparisonHelper;
import com.brivanex.oms.handler.order.compare.UpdateOrderComparisonVisitor;
import com.brivanex.oms.handler.order.compare.UpdateOrderComparisonVisitorImpl;
import com.brivanex.oms.handler.order.compare.UpdateOrderNoDeleteComparisonVisitor;
import com.brivanex.oms.handler.util.OrderTransactionHelper;
import com.brivanex.oms.jsp.processor.RequestProcessorSupport;
import com.brivanex.oms.jsp.xmlapi.UpdateOrderProcessor;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.order.dom.OrderDocument;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.order.statePolicy.OrderStateTransaction;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.CompleteOrderRequest;
import com.brivanex.oms.request.OrderNodeModification;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.request.UpdateOrderProxyRequest;
import com.brivanex.oms.request.UpdateOrderRequest;
import com.brivanex.oms.response.CompleteOrderResponse;
import com.brivanex.oms.response.Response;
import com.brivanex.oms.response.UpdateOrderProxyResponse;
import com.brivanex.oms.response.UpdateOrderResponse;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.userinfo.UserInfo;
import oracle.communications.ordermanagement.util.ObjectHolder;
import oracle.communications.ordermanagement.util.dom.xml.NoNamespaceElement;
import oracle.communications.ordermanagement.util.xml.XMLHelper;
import oracle.communications.ordermanagement.ws.ProvisioningWSHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Handler whose process method expects an UpdateOrderProxyRequest; the cast at the start throws
 * ClassCastException for any other Request, which the catch-all wraps in an OMSException.
 */
public class UpdateOrderProxyHandler extends AbstractHandlerEJB {
    private static final Log log = LogFactory
            .getLog(UpdateOrderProxyHandler.class);
    /**
     * Instance field, not a local: process overwrites it with the caller's name on each call and
     * then reuses it for building the request and for loading the order.
     */
    private String userName;

    @Override
    public Response process(Request request) throws OMSException,
            SQLException, ProxyException {
        UpdateOrderProxyRequest updateOrderProxyReq = (UpdateOrderProxyRequest) request;
        UpdateOrderRequestType updateOrderRequestType = updateOrderProxyReq
                .getUpdateOrderRequestType();
        // The holder lets the finally block reach the context entered inside try; it stays null if
        // something fails before the context is entered.
        @SuppressWarnings("rawtypes") 
        ObjectHolder<SolutionContext> sctx = new ObjectHolder<SolutionContext>(
                null);
        long domainId = updateOrderProxyReq.getRequestedDomainId();
        try {
            if (log.isDebugEnabled()) {
                log.debug("updateOrder start");
            }
            boolean updated = false;
            boolean nodes = false;
            // The order ID arrives as a string; a non-numeric value throws NumberFormatException,
            // which the generic catch wraps as "Error processing updateOrder".
            Long orderId = Long.valueOf(updateOrderRequestType.getOrderId());
            String viewMnemonic = updateOrderRequestType.getView();

            userName = getUserInfo().getName();
            OrderTypeNSource typeNSource = OrderViewAndData
                    .getOrderTypeNSource(orderId);
            // The context is chosen from the cartridge ID of the order's type and source, and it
            // is entered before getMetaData and the template lookup below so that both run inside
            // it.
            sctx.setObject(SolutionContext.enterSolutionContext(Long
                    .valueOf(typeNSource.getCartridgeId())));
            MetaData metaData = getMetaData();
            // The root template node found here is the starting point for both document
            // comparisons below.
            OrderTemplateNode rootOrderTemplateNode = metaData
                    .getOrderTemplates().findMasterOrderTemplateNode(
                            typeNSource.getOrderType(),
                            typeNSource.getOrderSource(), 0L,
                            "T");
            // updatedNodes is tested first, so a request carrying both updatedNodes and
            // updatedOrder takes the node-element path; when neither is set the visitor stays
            // null, but it is only used in those two branches.
            UpdateOrderComparisonVisitor visitor = null;
            if (updateOrderRequestType.getUpdatedNodes() != null) {
                nodes = true;
                visitor = new UpdateOrderNoDeleteComparisonVisitor(orderId);
            } else if (updateOrderRequestType.getUpdatedOrder() != null) {
                updated = true;
                visitor = new NoReferenceChangesVisitor(
                        new UpdateOrderComparisonVisitorImpl(orderId));
            }

            UpdateOrderRequest updateOrderRequest = new UpdateOrderRequest(
                    3, userName);
            updateOrderRequest.setOrderID(orderId);
            updateOrderRequest.setOrderViewMnemonic(viewMnemonic);
            updateOrderRequest.setRequestedDomainId(domainId);
            
            // Only one branch runs, chosen by the flags set above; the delta path is reached only
            // when neither document form was supplied.
            if (updated) {
//
// UpdateOrder using the full order document
//
                Node orderDocRoot = updateOrderRequestType.getUpdatedOrder()
                        .getDomNode().getFirstChild();
                // The first child of the wrapped XML is taken as the incoming order root; when it
                // is null, no node updates are set on this path.
                if (orderDocRoot != null) {
                    OrderDocument doc = new OrderDocument();
                    // Wrapping the incoming node in a NoNamespaceElement and installing it as the
                    // document element gives the comparison an OrderDocument shaped like the
                    // stored order's DOM.
                    doc.setDocumentElement(new NoNamespaceElement(orderDocRoot,
                            doc));
                    // The stored order is loaded in DOM format through the same view, so the two
                    // documents are compared under the same view; the visitor collects the
                    // differences.
                    Order theOrder = OrderViewAndData.getOrderByViewId(
                            OrderCacheManager.DOM_CACHE_ORDER_DATA_FORMAT, metaData,
                            orderId.longValue(), viewMnemonic, getUserInfo(),
                            userName, true, domainId);
                    OrderComparisonHelper.compareOrders(
                            rootOrderTemplateNode, doc,
                            theOrder.getOrderDataAsDom(), visitor);
                    updateOrderRequest.setNodeUpdates(visitor
                            .getOrderDataUpdates());
                }
            } else if (nodes) {
//
// UpdateOrder using order node elements 
                Node orderDocRoot = updateOrderRequestType.getUpdatedNodes()
                .getDomNode().getFirstChild();
				// Same steps as the full-document path; only the visitor built above differs.
				if (orderDocRoot != null) {
					OrderDocument doc = new OrderDocument();
					doc.setDocumentElement(new NoNamespaceElement(orderDocRoot,
							doc));
					Order theOrder = OrderViewAndData
							.getOrderByViewId(OrderCacheManager.DOM_CACHE_ORDER_DATA_FORMAT,
									metaData, orderId.longValue(),
									viewMnemonic, getUserInfo(), userName, true,
									domainId);

					OrderComparisonHelper.compareOrders(rootOrderTemplateNode, doc,
							theOrder.getOrderDataAsDom(), visitor);
					
					updateOrderRequest.setNodeUpdates(visitor
							.getOrderDataUpdates());
				}
            }
            else if (updateOrderRequestType.isSetDataChange()) {
//
// UpdateOrder using orderNodeUpdates 
                Document aDoc = XMLHelper.getDocumentBuilder(false, false, false).newDocument();

                // The list keeps the order in which entries are handled: all adds, then all
                // updates, then all deletes, whatever order they had in the request.
                List<OrderNodeModification> dataChangeList = new ArrayList<OrderNodeModification>();

                // Add
                OrderDataDeltaType.Add[] addArray = updateOrderRequestType.getDataChange().getAddArray();
                for(OrderDataDeltaType.Add add : addArray) {
                    Element element = aDoc.createElement("Add");
                    element.setAttribute("path", add.getPath());
                    NodeList nodeList = add.getDomNode().getChildNodes();
                    // All child nodes of the Add entry are copied under the new element, so the
                    // payload of the node to add goes along with the path.
                    for (org.w3c.dom.Node node : XMLHelper.toIterable(nodeList)) {
                        XMLHelper.copy(node, element);
                    }
                    OrderNodeModification onm = UpdateOrderProcessor.createOrderNodeUpdate(element, 
                            updateOrderRequest.getOrderID(), viewMnemonic, getUserInfo());
                    dataChangeList.add(onm);
                }

                // Update
                OrderDataDeltaType.Update[] updateArray = updateOrderRequestType.getDataChange().getUpdateArray();

                for(OrderDataDeltaType.Update update : updateArray) {
                    Element element = aDoc.createElement("Update");
                    element.setAttribute("path", update.getPath());
                    // An Update carries only a path and a text value; setTextContent replaces any
                    // content, and an empty value yields an element with empty text.
                    element.setTextContent(update.getStringValue());
                    OrderNodeModification onm = UpdateOrderProcessor.createOrderNodeUpdate(element, 
                            updateOrderRequest.getOrderID(), viewMnemonic, getUserInfo());
                    dataChangeList.add(onm);
                }

                // Delete
                OrderDataDeltaType.Delete[] deleteArray = updateOrderRequestType.getDataChange().getDeleteArray();

                for(OrderDataDeltaType.Delete delete : deleteArray) {
                    Element element = aDoc.createElement("Delete");
                    // A Delete needs only the path of the node to remove.
                    element.setAttribute("path", delete.getPath());
                    OrderNodeModification onm = UpdateOrderProcessor.createOrderNodeUpdate(element, 
                            updateOrderRequest.getOrderID(), viewMnemonic, getUserInfo());
                    dataChangeList.add(onm);
                }
                updateOrderRequest.setNodeUpdates(dataChangeList);
            } else {
                // Support remark only update
                updateOrderRequest.setNodeUpdates(new ArrayList<>());
            }
         

            // An update with no node changes is only logged at debug level and is not rejected,
            // because a remark or a start request may still need processing.
            if (updateOrderRequest.getNodeUpdates().isEmpty()) {
                String msg = String.format("No updates were detected for orderId [%d].", orderId);

                if (log.isDebugEnabled()) {
                    log.debug(msg);
                }
            }
            
            
            // The converter takes an array, so the single remark is wrapped in a one-element
            // array; the cast to ArrayList throws ClassCastException if another List type comes
            // back, and the catch-all wraps it.
            if (updateOrderRequestType.getRemark() != null ){
                CreateRemarkType[] createRemarkArray = new CreateRemarkType[1];
                createRemarkArray[0] = updateOrderRequestType.getRemark();
                updateOrderRequest.setRemark((ArrayList) ProvisioningWSHelper.convertCreateRemarkTypeToRemark(createRemarkArray));

            } else {
                updateOrderRequest.setRemark(new ArrayList<>());
            }
            // The data filter is read only inside this block, so a filter sent without a response
            // view is ignored.
            if (updateOrderRequestType.isSetResponseView()){
                String responseView = updateOrderRequestType.getResponseView();
                updateOrderRequest.setResponseView(responseView);

                if (updateOrderRequestType.isSetOrderDataFilter()){
                    OrderDataFilterType orderDataFilter = updateOrderRequestType.getOrderDataFilter();
                    updateOrderRequest.setOrderDataFilterConditions(orderDataFilter.getConditionArray());
                }
            }
            // The same parameter is set on the complete-order request in startOrder when
            // requiresLocal is true.
            updateOrderRequest.setParameter("DO_NOT_REFORWARD_REQUEST", true);
            UpdateOrderResponse response = (UpdateOrderResponse)
                RequestProcessorSupport.processRequest(updateOrderRequest, getUserInfo());
            UpdateOrderResponseType updateOrderResponse =  UpdateOrderResponseType.Factory.newInstance();
            updateOrderResponse.setOrderId(String.valueOf(orderId));
            // Starting happens after the update has been processed and before the state lookup, so
            // the states put in the reply are read after any start.
            if (isStartOrder(updateOrderRequestType)) {
                startOrder(orderId, getUserInfo(), updateOrderResponse, true, domainId);
            }
            setOrderStateInResponse(updateOrderResponse, orderId.longValue(),
                    getUserInfo(), viewMnemonic);
            // The proxy response combines the order ID, remarks and response order from the
            // internal response with the web-service response built here.
            UpdateOrderProxyResponse updateOrderRes = new UpdateOrderProxyResponse();
            updateOrderRes.setOrderID(response.getOrderID());
            updateOrderRes.setRemarkList(response.getRemarkList());
            updateOrderRes.setResponseOrder(response.getResponseOrder()); 
            updateOrderRes.setUpdateOrderResponseType(updateOrderResponse);
            return updateOrderRes;
        } catch (OMSException x) {
            throw x;
        } catch (Exception x) {
            throw new OMSException("Error processing updateOrder", x);
        } finally {
            // Runs on success and on failure, so the context entered above is always exited,
            // including when it was never entered and the holder is still null.
            SolutionContext.exitSolutionContext(sctx.getObject());
        }
    }

    /**
     * Completes the order's creation task: first checks that a PROCESS_TASK transaction is allowed
     * on the cached order, then finds the order at that task, and sends a CompleteOrderRequest for
     * it. Any amendment result is copied into the reply.
     */
    private static void startOrder(long orderId, UserInfo userInfo,
            UpdateOrderResponseType updateOrderResponse, boolean requiresLocal, long domainId)
            throws OMSException, RemoteException, SQLException,
            BadParameterException {
        MetaData metaData = MetaDataManager.getMetaData();
        CachedOrder cachedOrder = OrderViewAndData.getCachedOrder(metaData,
                XMLDataFormatFactory.getThreadLocalXMLDataFormatFactory(),
                orderId, domainId);
        OrderTransactionHelper.checkTransactionAllowed(cachedOrder,
                OrderStateTransaction.Type.PROCESS_TASK, userInfo);
        Task task = OrderViewAndData.getOrderTypeNSource(orderId)
                .getCreationTask();
        CompleteOrderRequest completeOrderRequest;
        Order orderAtTask;
        try {
            // If the order cannot be found at its creation task, it counts as already started: the
            // reply gets a warning and nothing is completed, so the update still succeeds.
            orderAtTask = OrderViewAndData.getOrderByTaskId(
                    0, metaData, orderId,
                    task, userInfo.getName(), domainId);
         } catch (OrderNotFoundException e) {
            updateOrderResponse.addNewOrderAlreadyStartedWarning();
            return;
        }

        completeOrderRequest = new CompleteOrderRequest(
                0, userInfo.getName());
        completeOrderRequest.setOrderID(orderId);
        completeOrderRequest.setRequestedDomainId(domainId);
        // The history ID from the order at the creation task ties the completion to that task
        // instance.
        completeOrderRequest
                .setOrderHistID(orderAtTask.getOrderHistId());
        completeOrderRequest.setStatus(metaData
                .getStatus(3L));
        
        // process always passes true here.
        if (requiresLocal) {
            completeOrderRequest.setParameter("DO_NOT_REFORWARD_REQUEST", true);
        }
        
        CompleteOrderResponse completeOrderResponse = (CompleteOrderResponse) RequestProcessorSupport
                .processRequest(completeOrderRequest, userInfo);
        // An amendment summary is added only when the completion was handled as an amendment of a
        // matched order.
        if (completeOrderResponse.isAmendment()) {
            updateOrderResponse.setAmendmentSummary(createAmendmentSummary(
                    completeOrderResponse.getAmendmentStatus(),
                    completeOrderResponse.getMatchedOrderID().toString()));
        }
    }

    /**
     * Maps the numeric amendment status onto the web-service enum: 2 gives ACCEPTED, 0 gives
     * COMPLETED and 1 gives QUEUED. For any other value the summary keeps the matched order ID but
     * gets no status; for example, 5 leaves the status unset.
     */
    private static AmendmentSummaryType createAmendmentSummary(
            short amendmentStatus, String matchdOrderId) {
        AmendmentSummaryType amendmentSummary = AmendmentSummaryType.Factory
                .newInstance();
        amendmentSummary.setMatchedOrderID(matchdOrderId);
        switch (amendmentStatus) {
        case 2:
            amendmentSummary.setStatus(AmendmentStatusType.ACCEPTED);
            break;
        case 0:
            amendmentSummary.setStatus(AmendmentStatusType.COMPLETED);
            break;
        case 1:
            amendmentSummary.setStatus(AmendmentStatusType.QUEUED);
            break;
        }
        return amendmentSummary;
    }

    /**
     * Reads the start flag from the incoming request; process calls startOrder only when this
     * returns true.
     */
    private static boolean isStartOrder(
            UpdateOrderRequestType updateOrderRequest) {
        return updateOrderRequest.getStartOrder();
    }

    /**
     * Loads the order with NO_ORDER_DATA_FORMAT because only its states are needed, then converts
     * each state to the web-service enum through its string value. Unlike the other lookups in
     * this file, this one passes no domain ID.
     */
    private static void setOrderStateInResponse(
            UpdateOrderResponseType updateOrderResponse, long orderId,
            UserInfo userInfo, String viewMnemonic) throws OMSException {
        Order order = OrderViewAndData.getOrderByViewId(OrderCacheManager.NO_ORDER_DATA_FORMAT,
                MetaDataManager.getMetaData(), orderId, viewMnemonic,
                userInfo, userInfo.getName(), true);
        updateOrderResponse.setState(OrderStateType.Enum.forString(order.getCurrentOrderState().valueAsString()));
        // The target state is written only when one exists, so the reply carries no target state
        // when the order's target is NO_STATE.
        if (!OrderState.Type.NO_STATE.equals(order.getTargetOrderState())) {
            updateOrderResponse.setTargetState(OrderStateType.Enum.forString(order.getTargetOrderState().valueAsString()));
        }
    }
}
