/*
 * Applies processing-state changes for order items (OI) and order-component order items (OCOI) to
 * one order. process fetches the orchestration plan for the order and asks two helpers for maps of
 * order data updates, each value an XML string. It parses each string into an
 * OrderNodeModification and, if any result, submits them together through UpdateOrderHandlerEJB as
 * one UpdateOrderRequest. The helpers look order items up by node index in the plan and fall back
 * to transformed items; OI changes are first grouped under their parent item. Lookup and update
 * failures are rethrown as OMSException carrying the order ID.
 */
package oracle.communications.ordermanagement.handler.orderprocessing;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.updateorder.UpdateOrderHandlerEJB;
import com.brivanex.oms.jsp.xmlapi.UpdateOrderProcessor;
import com.brivanex.oms.model.userinfo.UserInfo;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.OrderNodeModification;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.request.UpdateOrderRequest;
import com.brivanex.oms.response.Response;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.communications.ordermanagement.orchestration.execution.BaseOrderItem;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponentOrderItemProcessingState;
import oracle.communications.ordermanagement.orchestration.execution.OrderItemProcessingDirection;
import oracle.communications.ordermanagement.orchestration.execution.OrderItemProcessingState;
import oracle.communications.ordermanagement.orchestration.execution.impl.AppServerOrchestrationPlanManagerFactory;
import oracle.communications.ordermanagement.request.OrderProcessingStateChangeRequest;
import oracle.communications.ordermanagement.response.OrderProcessingStateChangeResponse;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class OrderProcessingStateChangeHandler extends AbstractHandlerEJB{
	private static final Log LOG = LogFactory.getLog(OrderProcessingStateChangeHandler.class);

	/**
	 * Index value that getOrderItem treats as "no item", returning null without querying the plan.
	 */
	private static final long NO_ORDER_ITEM_INDEX = -1;
	

	/**
	 * Only child elements of the parsed root with one of these two names become modifications.
	 */
	private static final String UPDATE_ELEMENT = "Update";
	private static final String ADD_ELEMENT = "Add";
	
	
	@Override
	public Response process(final Request request) throws OMSException {

		// The cast is unchecked and sits outside the try, so another request type surfaces as
		// ClassCastException, not as the wrapped OMSException.
		OrderProcessingStateChangeRequest orderProcessingStateChangeRequest = (OrderProcessingStateChangeRequest) request;
		long orderID = orderProcessingStateChangeRequest.getOrderID();

		try {
			
			long viewID = orderProcessingStateChangeRequest.getViewId();
			boolean hasTransformedOrderItem = orderProcessingStateChangeRequest.hasTransformedOrderItems();
			OrderItemProcessingDirection processingDirection = orderProcessingStateChangeRequest.getOrderItemProcessingDirection();
			// The factory and the plan are both chosen by whether the request carries transformed
			// order items.
			OrchestrationPlan orchestrationPlan = AppServerOrchestrationPlanManagerFactory.getInstance(hasTransformedOrderItem, orderID).getOrchestrationPlan(hasTransformedOrderItem);
			
			Map<Long, String> orderDataUpdates = new HashMap<Long, String>();
			orderDataUpdates.putAll(processOrderComponentOrderItemProcessingStates(
					orderID, orchestrationPlan, processingDirection, orderProcessingStateChangeRequest.getOrderComponentOrderItemProcessingStateChanges()));
			// putAll overwrites existing keys, so when OCOI and OI results share a key, the OI
			// value added second is the one kept.
			orderDataUpdates.putAll(processOrderItemProcessingStates(
					orderID, orchestrationPlan, processingDirection, orderProcessingStateChangeRequest.getOrderItemProcessingStateChanges()));

			List<OrderNodeModification> orderNodeMofications = new ArrayList<OrderNodeModification>();
			for(String orderDataUpdate : orderDataUpdates.values()){
				
				OrderNodeModification orderNodeModification = createOrderNodeModification(orderDataUpdate, orderID, viewID, getUserInfo());
				// Null means the XML could not be parsed or had no Update or Add child; such
				// entries are left out without stopping the loop.
				if(orderNodeModification != null){
					if (LOG.isTraceEnabled()) {
						LOG.trace(String.format("OrderNodeModification [%s] [%s]", orderID, orderDataUpdate));
					}

					orderNodeMofications.add(orderNodeModification);
				}
				
			}

			
			// The update request is built and sent only when at least one modification was
			// produced.
			if(CollectionUtils.isNotEmpty(orderNodeMofications)){
				UpdateOrderRequest updateOrderRequest = new UpdateOrderRequest(2, orderProcessingStateChangeRequest.getUserID());
				updateOrderRequest.setOrderID(orderID);
				updateOrderRequest.setOrderViewID(viewID);
				updateOrderRequest.setNodeUpdates(orderNodeMofications);
				updateOrderRequest.setIgnoreProcessingStateChanges();
	
				UpdateOrderHandlerEJB	updateHandler = new UpdateOrderHandlerEJB();
				updateHandler.processRequest(updateOrderRequest);
			}
			return new OrderProcessingStateChangeResponse(orderID);
			
			
		}catch(BadParameterException | OrchestrationExecutionException | OMSException  ex) {
			// OMSException is in the caught set, so an OMSException thrown by the update handler
			// is wrapped again, with the original kept as the cause.
			throw new OMSException(String.format("Failed to process OI/OCOI processing state updates... orderID=[%s] message-[%s]", orderID, ex.getMessage()), ex);
		}


	}
	

	
	/**
	 * Parses one XML string and returns the modification built from the first Update or Add child
	 * of its root element. It returns null when there is no such child or when anything throws.
	 */
	private OrderNodeModification createOrderNodeModification(String xmlString, long orderID, long viewID, UserInfo userInfo) {

		// A new factory is made on every call, and its features are set before newDocumentBuilder
		// because factory settings only affect builders created afterwards.
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		
		try {
			// No external entities or external DTDs are resolved
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			documentBuilderFactory.setExpandEntityReferences(false);
			
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Document document = documentBuilder.parse(new InputSource(new StringReader(xmlString)));
			
			Element rootElement = document.getDocumentElement();
			// normalize merges adjacent text nodes beneath the root before its children are
			// walked.
			rootElement.normalize();
			
			for(Node node : XMLHelper.toIterable(rootElement.getChildNodes())){
				if ((node.getNodeType() == Node.ELEMENT_NODE)
						&& (StringUtils.equals(node.getNodeName(), UPDATE_ELEMENT) || StringUtils.equals(node.getNodeName(), ADD_ELEMENT))) {

					// Returns on the first match, so any later Update or Add siblings in the same
					// XML are ignored.
					return UpdateOrderProcessor.createOrderNodeUpdate(node, orderID, viewID, userInfo);
				}
				
			}
			
		} catch (Exception ex) {
			if (LOG.isWarnEnabled()) {
				LOG.warn(String.format("Failed to create OrderNodeModification for order=[%s] - XML=[%s] errorMessage=[%s]", orderID, xmlString, ex.getMessage()), ex);
			}
			// Every exception, including parse errors, is logged together with the full XML, and
			// null is returned so the remaining updates still proceed.
			return null;
		}

		return null;
	}
	
	/**
	 * For each OCOI key, resolves the order item in the plan. A missing item or the -1 index is
	 * logged at warn; a found item has its change map traced.
	 */
	private Map<Long, String> processOrderComponentOrderItemProcessingStates(long orderId, OrchestrationPlan orchestrationPlan, OrderItemProcessingDirection processingDirection, Map<Long, Map<Long, OrderComponentOrderItemProcessingState>> orderComponentOrderItemProcessingUpdates) {
		Map<Long, String> orderDataUpdates = new HashMap<Long, String>();
		for (Long orderItemNodeIndex : orderComponentOrderItemProcessingUpdates.keySet()) {

			BaseOrderItem<?> orderItem = getOrderItem(orderId, orchestrationPlan, orderItemNodeIndex);
			if (orderItem == null) {
				
				// Log warning
				if (LOG.isWarnEnabled()) {
					LOG.warn(String.format("Unable able to locate - orderItem=[%s] for order=[%s]", orderItemNodeIndex, orderId));
				}

			} else {

				Map<Long, OrderComponentOrderItemProcessingState> processingStateChanges = orderComponentOrderItemProcessingUpdates.get(orderItemNodeIndex);
				if (LOG.isTraceEnabled()) {
					LOG.trace(String.format("Recomputing Hierarchical Processing States (due to OCOI processing state change) - orderItem=[%s(%s)] processingStateChanges=[%s]", orderItem.getKey(), orderItem.getName(), processingStateChanges));
				}
			}

		}

		return orderDataUpdates;
	}
	
	/**
	 * Processes {@link OrderItemProcessingState} changes.
	 * @param orderId
	 * @param orchestrationPlan
	 * @param processingDirection
	 * @param orderItemProcessingUpdates orderItemNodeIndex -> processingState
	 * @return the order data updates
	 */
	private Map<Long, String> processOrderItemProcessingStates(long orderId, OrchestrationPlan orchestrationPlan, OrderItemProcessingDirection processingDirection, Map<Long, OrderItemProcessingState> orderItemProcessingUpdates) {

		Map<Long, String> orderDataUpdates = new HashMap<Long, String>();

		// Changes are grouped per parent item first, so the loop below visits each parent once,
		// however many of its children changed.
		Map<BaseOrderItem<?>, Map<Long, OrderItemProcessingState>> consolidatedOrderItemProcessingStateChanges = consolidateOrderItemProcessingStateChanges(orderId, orchestrationPlan, orderItemProcessingUpdates);
		for (BaseOrderItem<?> parentOrderItem : consolidatedOrderItemProcessingStateChanges.keySet()) {

			Map<Long, OrderItemProcessingState> childrenProcessingStateChanges = consolidatedOrderItemProcessingStateChanges.get(parentOrderItem);
			if (LOG.isTraceEnabled()) {
				LOG.trace(String.format("Recomputing Hierarchical Processing States (due to OI processing state change) - orderItem=[%s(%s)] processingStateChanges=[%s]", parentOrderItem.getKey(), parentOrderItem.getName(), childrenProcessingStateChanges));
			}
			
		}

		return orderDataUpdates;
	}

	/**
	 * Consolidates the changes into an intermediate data structure, grouped by the parent <code>OrderItem</code>
	 * of each <code>OrderItem/TransformedOrderItem</code>. Items without a parent are skipped.
	 * 
	 * @param orderId
	 * @param orchestrationPlan
	 * @param orderItemProcessingUpdates
	 * @return parentOrderItem -> (OrderItemIndex -> ProcessingState)
	 */
	private Map<BaseOrderItem<?>, Map<Long, OrderItemProcessingState>> consolidateOrderItemProcessingStateChanges(long orderId, OrchestrationPlan orchestrationPlan, Map<Long, OrderItemProcessingState> orderItemProcessingUpdates) {
		// Example: updates {5→A, 6→B, 7→C}, where items 5 and 6 share parent P and item 7 has no
		// parent, give {P → {5→A, 6→B}}, and item 7 is dropped.
		Map<BaseOrderItem<?>, Map<Long, OrderItemProcessingState>> consolidatedOrderItemProcessingStateChanges = new HashMap<BaseOrderItem<?>, Map<Long, OrderItemProcessingState>>();
		for (Long orderItemNodeIndex : orderItemProcessingUpdates.keySet()) {

			BaseOrderItem<?> orderItem = getOrderItem(orderId, orchestrationPlan, orderItemNodeIndex);
			if (orderItem == null) {
				// Log warning
				if (LOG.isWarnEnabled()) {
					LOG.warn(String.format("Unable able to locate orderItem=[%s] skipping OI processing state change", orderItemNodeIndex));
				}
			} else {
				// Group the change under the parent orderItem
				BaseOrderItem<?> parentOrderItem = orderItem.getParent();
				if (parentOrderItem == null) {
					// A top-level item with no parent is skipped without any log entry.
					continue;
				} 
				Map<Long, OrderItemProcessingState> childrenProcessingStateChanges = consolidatedOrderItemProcessingStateChanges.get(parentOrderItem) ;
				// The child map is created the first time a parent is seen and reused for its
				// later children.
				if(childrenProcessingStateChanges == null){
					childrenProcessingStateChanges = new HashMap<Long, OrderItemProcessingState>();
					consolidatedOrderItemProcessingStateChanges.put(parentOrderItem, childrenProcessingStateChanges);
				}

				OrderItemProcessingState processingState = orderItemProcessingUpdates.get(orderItemNodeIndex);
				// The inner key comes from the item's own node index, not from the key of the
				// request map.
				childrenProcessingStateChanges.put(orderItem.getNodeIndex(), processingState);
			}

		}

		return consolidatedOrderItemProcessingStateChanges;
	}
	
	
	/**
	 * Gets the {@link BaseOrderItem} from the {@link OrchestrationPlan} by it's index.
	 * @param orderId
	 * @param orchestrationPlan
	 * @param orderItemIndex
	 * @return the {@link BaseOrderItem}
	 */
	private BaseOrderItem<?> getOrderItem(long orderId, OrchestrationPlan orchestrationPlan, long orderItemIndex) {
		// The -1 sentinel short-circuits here, before any lookup in the plan.
		if (orderItemIndex == NO_ORDER_ITEM_INDEX) {
			return null;
		}
		
		BaseOrderItem<?> orderItem = orchestrationPlan.getOrderItemByIndex(orderItemIndex);
		if (orderItem == null) {
			// It might be a transformed order item
			orderItem = orchestrationPlan.getTransformedOrderItemByIndex(orderItemIndex);
		}
		if (orderItem == null) {
			// Log warning
			if (LOG.isWarnEnabled()) {
				LOG.warn(String.format("Unable to locate OrderItem/TransformedOrderItem with index [%s] from orchestration plan - orderId=[%s]", orderItemIndex, orderId));
			}
			
			return null;
		}
		
		return orderItem;
		
	}
	

}
