/*
 * Handles a web-service update-order request by turning it into an internal UpdateOrderRequest and
 * running it through the request processor. The work happens inside a solution context entered for
 * the order's cartridge. Node modifications come from exactly one source. If updatedNodes is
 * present, it is compared against the stored order. Otherwise, if updatedOrder is present, it is
 * compared the same way. Otherwise an explicit add/update/delete delta is used. If none of these
 * is given, the list is left empty. After the update is processed, the order can be started
 * through a CompleteOrderRequest. Its current and target states are then read back into the
 * response, which is wrapped in an UpdateOrderProxyResponse.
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
import com.brivanex.oms.handler.order.compare.NoReferenceChangesVisitor;
import com.brivanex.oms.handler.order.compare.OrderComparisonHelper;
import com.brivanex.oms.handler.order.compare.UpdateOrderComparisonVisitor;
import com.brivanex.oms.handler.order.compare.UpdateOrderComparisonVisitorImpl;
import com.brivanex.oms.handler.order.compare.UpdateOrderNoDeleteComparisonVisitor;
import com.brivanex.oms.handler.util.OrderTransactionHelper;
import com.brivanex.oms.jsp.processor.RequestProcessorSupport;
import com.brivanex.oms.jsp.xmlapi.UpdateOrderProcessor;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.order.dom.OrderDocument;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.order.statePolicy.OrderStateTransaction;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.model.userinfo.UserInfo;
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

public class UpdateOrderProxyHandler extends AbstractHandlerEJB {
	private final static Log log = LogFactory.getLog(UpdateOrderProxyHandler.class);

	/**
	 * This instance field is overwritten on every process call with the caller's name.
	 */
	private String userName;

	@Override
	public Response process(Request request) 	throws OMSException, SQLException, ProxyException {

		UpdateOrderProxyRequest updateOrderProxyReq = (UpdateOrderProxyRequest) request;

		UpdateOrderRequestType updateOrderRequestType = updateOrderProxyReq.getUpdateOrderRequestType();

		// The holder is declared outside the try block so the finally clause can exit whatever
		// context was entered. It stays null if a failure happens before entering.
		final ObjectHolder<SolutionContext> sctx = new ObjectHolder<SolutionContext>(
				(SolutionContext) null);
		
		long domainId = updateOrderProxyReq.getRequestedDomainId();

		try {
			if(log.isDebugEnabled()) log.debug("updateOrder start");
			
			boolean updated = false, nodes = false;
			
			// A non-numeric order id throws NumberFormatException here, and the generic catch
			// below wraps it in an OMSException.
			Long orderId = Long.valueOf(updateOrderRequestType.getOrderId());
			String viewMnemonic = updateOrderRequestType.getView();

			userName = getUserInfo().getName();

			final OrderTypeNSource typeNSource = OrderViewAndData.getOrderTypeNSource(orderId);

			final SolutionContext ctxt = SolutionContext
					.enterSolutionContext(Long.valueOf(typeNSource
							.getCartridgeId()));

			sctx.setObject(ctxt);

			MetaData metaData = getMetaData();
			// The master template for the order's type and source is the root node passed to both
			// comparison branches.
			OrderTemplateNode rootOrderTemplateNode = metaData
					.getOrderTemplates().findMasterOrderTemplateNode(
							typeNSource.getOrderType(),
							typeNSource.getOrderSource(), 0L, "T");

			UpdateOrderComparisonVisitor visitor = null;
			
			// updatedNodes wins over updatedOrder when both are set. If neither is set, visitor
			// stays null and only the data-change or empty branch below can run.
			if (updateOrderRequestType.getUpdatedNodes() != null) {
				nodes = true;
				visitor = new UpdateOrderNoDeleteComparisonVisitor(orderId);
			} else if (updateOrderRequestType.getUpdatedOrder() != null) {
				updated = true;
				// The comparison visitor is wrapped in NoReferenceChangesVisitor, and the wrapper
				// is what collects the updates for a full updated order.
				visitor = new NoReferenceChangesVisitor(
						new UpdateOrderComparisonVisitorImpl(orderId));
			}
			UpdateOrderRequest updateOrderRequest = new UpdateOrderRequest(
					3, userName);
			updateOrderRequest.setOrderID(orderId);
			updateOrderRequest.setOrderViewMnemonic(viewMnemonic);
			updateOrderRequest.setRequestedDomainId(domainId);
			
			
			if (updated) {
				// The payload's first child is taken as the order document root. Only when it
				// exists is a comparison run and node updates set.
				Node orderDocRoot = updateOrderRequestType.getUpdatedOrder()
						.getDomNode().getFirstChild();

				if (orderDocRoot != null) 
				{
					OrderDocument doc = new OrderDocument();
					doc.setDocumentElement(new NoNamespaceElement(orderDocRoot,
							doc));
					Order theOrder = OrderViewAndData.getOrderByViewId(
							32, metaData, orderId, viewMnemonic, getUserInfo(),
							userName, true, domainId);

					// The visitor walks the differences between the supplied document and the
					// stored order's DOM, for the view, and accumulates them as the modifications
					// returned by getOrderDataUpdates.
					OrderComparisonHelper.compareOrders(rootOrderTemplateNode,doc, theOrder.getOrderDataAsDom(), visitor);

					updateOrderRequest.setNodeUpdates(visitor.getOrderDataUpdates());
				}
			} else if (nodes) 
			{
				Node orderDocRoot = updateOrderRequestType.getUpdatedNodes().getDomNode().getFirstChild();
				if (orderDocRoot != null) {
					OrderDocument doc = new OrderDocument();
					doc.setDocumentElement(new NoNamespaceElement(orderDocRoot,	doc));
					Order theOrder = OrderViewAndData.getOrderByViewId(
							32, metaData,
							orderId, viewMnemonic, getUserInfo(),userName,
							true, domainId);

					OrderComparisonHelper.compareOrders(
							rootOrderTemplateNode, doc,
							theOrder.getOrderDataAsDom(),visitor);

					updateOrderRequest.setNodeUpdates(visitor
							.getOrderDataUpdates());
				}
			} 
			else if(updateOrderRequestType.isSetDataChange()) 
			{
				// A scratch DOM document is used only to build Add, Update and Delete elements.
				// Each element is converted into an OrderNodeModification, and the list keeps all
				// adds first, then updates, then deletes, in array order.
				Document aDoc = XMLHelper.getDocumentBuilder(false, false, false).newDocument();				
				List<OrderNodeModification> dataChangeList = new ArrayList<OrderNodeModification>();		
							
				// Add
				OrderDataDeltaType.Add[] addArray = updateOrderRequestType.getDataChange().getAddArray();
				for (OrderDataDeltaType.Add  add : addArray) 
				{						
					// An Add element carries the path attribute plus copies of every child node of
					// the request's Add content.
					Element element =  aDoc.createElement("Add");				
				  element.setAttribute("path", add.getPath());					
					NodeList nodeList = add.getDomNode().getChildNodes();					
				  for (Node node : XMLHelper.toIterable(nodeList)) 
				  {
				    XMLHelper.copy(node, element);
				  }
				  OrderNodeModification onm = UpdateOrderProcessor.createOrderNodeUpdate(element, 
				                                   updateOrderRequest.getOrderID(), 
				                                  viewMnemonic, getUserInfo());
				  dataChangeList.add(onm);
				}					
				
				// Update
				OrderDataDeltaType.Update[] updateArray = updateOrderRequestType.getDataChange().getUpdateArray();					
				for (OrderDataDeltaType.Update  update : updateArray) 
				{		
					// An Update element carries the path and the new value as its text content.
					Element element =  aDoc.createElement("Update");
					element.setAttribute("path", update.getPath());	
					element.setTextContent(update.getStringValue());															
				  OrderNodeModification onm = UpdateOrderProcessor.createOrderNodeUpdate(element, 
                                                                           updateOrderRequest.getOrderID(), 
                                                                           viewMnemonic, getUserInfo());
				  dataChangeList.add(onm);
				}					
				
				// Delete
				OrderDataDeltaType.Delete[] deleteArray = updateOrderRequestType.getDataChange().getDeleteArray();						
				for (OrderDataDeltaType.Delete delete : deleteArray) 
				{				
					// A Delete element needs only the path.
					Element element =  aDoc.createElement("Delete");
					element.setAttribute("path", delete.getPath());												
				  OrderNodeModification onm = UpdateOrderProcessor.createOrderNodeUpdate(element, 
                                                                           updateOrderRequest.getOrderID(), 
                                                                           viewMnemonic, getUserInfo());
				  dataChangeList.add(onm);
				}
				
				updateOrderRequest.setNodeUpdates(dataChangeList);				
			}
			else {
				// With no update source at all, an empty list is still set, so the request is
				// processed for its remark, start and state handling.
				updateOrderRequest.setNodeUpdates(new ArrayList<OrderNodeModification>());
			}
			
			// An empty update list is only logged at debug level, and processing continues.
			if(updateOrderRequest.getNodeUpdates().isEmpty()){
				String msg = String.format("No updates were detected for orderId [%d].", orderId);
				if(log.isDebugEnabled()) log.debug(msg);
			}

			if (updateOrderRequestType.getRemark() != null) {
				// The single optional remark is wrapped in a one-element array because the
				// converter takes an array.
				CreateRemarkType[] createRemarkArray = new CreateRemarkType[1];
				createRemarkArray[0] = updateOrderRequestType.getRemark();
				updateOrderRequest.setRemark((ArrayList)ProvisioningWSHelper.convertCreateRemarkTypeToRemark(createRemarkArray));

			} else {
				updateOrderRequest.setRemark(new ArrayList<>());

			}

			if (updateOrderRequestType.isSetResponseView()) {

				String responseView = updateOrderRequestType.getResponseView();
				updateOrderRequest.setResponseView(responseView);

				// The data filter is only applied when a response view is also set.
				if (updateOrderRequestType.isSetOrderDataFilter()) {
					OrderDataFilterType orderDataFilter = updateOrderRequestType.getOrderDataFilter();
					// set filter conditions
					updateOrderRequest.setOrderDataFilterConditions(orderDataFilter.getConditionArray());
				}

			}

			// This flag makes the request run on this instance instead of being reforwarded.
			updateOrderRequest
					.setParameter(
							"DO_NOT_REFORWARD_REQUEST", true);
			UpdateOrderResponse response = (UpdateOrderResponse)RequestProcessorSupport.processRequest(updateOrderRequest,getUserInfo());
			
			UpdateOrderResponseType updateOrderResponse = UpdateOrderResponseType.Factory
					.newInstance();
			
			updateOrderResponse.setOrderId(String.valueOf(orderId));
			
			// Starting happens after the update has been processed, and the state is read
			// afterwards, so the response reflects both steps.
			if(isStartOrder(updateOrderRequestType)) {
				startOrder(orderId, getUserInfo(), updateOrderResponse, true, domainId);
			}
			setOrderStateInResponse(updateOrderResponse, orderId, getUserInfo(), viewMnemonic);
			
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
			// The context is exited on every path, whether the call succeeds or fails.
			SolutionContext.exitSolutionContext(sctx.getObject());
		}
	}
	
	/**
	 * Starts the order by completing its creation task. First it checks that a PROCESS_TASK
	 * transaction is allowed on the cached order. Then it finds the order at the creation task and
	 * sends a CompleteOrderRequest for that history id.
	 */
	private static void startOrder(long orderId, UserInfo userInfo, UpdateOrderResponseType updateOrderResponse, boolean requireLocalProcess, long domainId)
	throws OMSException, RemoteException, SQLException, BadParameterException {
		
		final CachedOrder cachedOrder = OrderViewAndData.getCachedOrder(
				userInfo.getMetaData(), XMLDataFormatFactory.getThreadLocalXMLDataFormatFactory(), orderId, domainId);
		OrderTransactionHelper.checkTransactionAllowed(cachedOrder, OrderStateTransaction.Type.PROCESS_TASK, userInfo);
		
		Task task = OrderViewAndData.getOrderTypeNSource(orderId).getCreationTask();
		
		Order orderAtTask = null;
		try {
			// If the order cannot be found at its creation task, the response gets an "already
			// started" warning and nothing is completed.
			orderAtTask = OrderViewAndData.getOrderByTaskId(
				0, userInfo.getMetaData(), orderId, task, userInfo.getName(), domainId);
		} catch (OrderNotFoundException e) {
			updateOrderResponse.addNewOrderAlreadyStartedWarning();
			return;
		}
		
		CompleteOrderRequest completeOrderRequest = new CompleteOrderRequest(
				0, userInfo.getName());
		completeOrderRequest.setOrderID(orderId);
		completeOrderRequest.setRequestedDomainId(domainId);
		completeOrderRequest.setOrderHistID(orderAtTask.getOrderHistId());
		completeOrderRequest.setStatus(userInfo.getMetaData().getStatus(3L));		
		if(requireLocalProcess)
		{
			// process the request on this instance instead of reforwarding it
			completeOrderRequest.setParameter("DO_NOT_REFORWARD_REQUEST", true);
		}		
		CompleteOrderResponse completeOrderResponse = (CompleteOrderResponse) RequestProcessorSupport.processRequest(
				completeOrderRequest, userInfo);

		// An amendment summary is added only when completion reports an amendment. It carries the
		// matched order id and the mapped status.
		if(completeOrderResponse.isAmendment())
		{
		  updateOrderResponse.setAmendmentSummary(
		      createAmendmentSummary(
		          completeOrderResponse.getAmendmentStatus(), 
		          completeOrderResponse.getMatchedOrderID().toString()));
		}		
	}

	/**
	 * Maps the numeric status onto the enum: 0 becomes COMPLETED, 1 becomes QUEUED, and 2 becomes
	 * ACCEPTED. Any other value leaves the status unset, so the summary holds only the matched
	 * order id.
	 */
	private static AmendmentSummaryType createAmendmentSummary(short amendmentStatus,
      String matchedOrderId) {
    AmendmentSummaryType amendmentSummary = AmendmentSummaryType.Factory.newInstance();
    amendmentSummary.setMatchedOrderID(matchedOrderId);
    switch (amendmentStatus) {
      case 0:
        amendmentSummary.setStatus(AmendmentStatusType.COMPLETED);
        break;
      case 1:
        amendmentSummary.setStatus(AmendmentStatusType.QUEUED);
        break;
      case 2:
        amendmentSummary.setStatus(AmendmentStatusType.ACCEPTED);
        break;
    }
    return amendmentSummary;
  }
	
	private static boolean isStartOrder(UpdateOrderRequestType updateOrderRequest) {		
		return updateOrderRequest.getStartOrder();
	}
	

	/**
	 * Reloads the order through the view to fill in its states. The current state is always set.
	 * The target state is set only when it differs from NO_STATE, so an order with no pending
	 * target returns just its current state.
	 */
	private static void setOrderStateInResponse(	UpdateOrderResponseType updateOrderResponse, long orderId, UserInfo userInfo, String viewMnemonic) throws OMSException {

		Order order = OrderViewAndData.getOrderByViewId(
				0, userInfo.getMetaData(),
				orderId, viewMnemonic, userInfo, userInfo.getName(), true);
		updateOrderResponse.setState(
				OrderStateType.Enum.forString(order.getCurrentOrderState().valueAsString()));
		if(!OrderState.Type.NO_STATE.equals(order.getTargetOrderState())){
				updateOrderResponse.setTargetState(
					OrderStateType.Enum.forString(order.getTargetOrderState().valueAsString()));
		} 
		
	}

	
}
