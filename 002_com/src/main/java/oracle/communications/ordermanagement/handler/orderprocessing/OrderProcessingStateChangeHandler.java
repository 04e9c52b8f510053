/*
 * Applies processing-state changes for order items (OI) and order component order items (OCOI) to
 * one order. process loads the orchestration plan and passes each group of changes to a helper
 * that resolves node indexes to plan items and logs the changes per item. It collects whatever XML
 * order data the helpers return, keyed by index, and turns each string into an order node
 * modification. When at least one exists, they are submitted together as one update order request
 * for the request's view. Listed failures, including from that update, are rethrown as one
 * OMSException naming the order.
 */
package oracle.communications.ordermanagement.handler.orderprocessing;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.updateorder.UpdateOrderHandlerEJB;
import com.brivanex.oms.jsp.xmlapi.UpdateOrderProcessor;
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
import oracle.communications.ordermanagement.userinfo.UserInfo;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class OrderProcessingStateChangeHandler extends AbstractHandlerEJB {
	private static final Log LOG = LogFactory.getLog(OrderProcessingStateChangeHandler.class);
	
	/**
	 * A node index of -1 means no item; getOrderItem returns null for it without consulting the
	 * plan.
	 */
	private static final long NO_ORDER_ITEM_INDEX = -1;
	
	/**
	 * Names of the root's child elements that createOrderNodeModification accepts as a node
	 * update.
	 */
	private static final String UPDATE_ELEMENT = "Update";		
	private static final String ADD_ELEMENT = "Add";

	public OrderProcessingStateChangeHandler(){		
	}

	@Override
	public Response process(final Request request) throws OMSException {
		final OrderProcessingStateChangeRequest orderProcessingStateChangeRequest = (OrderProcessingStateChangeRequest) request;
		final long orderId = orderProcessingStateChangeRequest.getOrderID();
		
		try {
			final long viewId = orderProcessingStateChangeRequest.getViewId();			
			final boolean hasTransformedOrderItem = orderProcessingStateChangeRequest.hasTransformedOrderItems();
			final OrderItemProcessingDirection processingDirection = orderProcessingStateChangeRequest.getOrderItemProcessingDirection();

			// The transformed-item flag is passed both when obtaining the plan manager and when
			// asking it for the plan.
			final OrchestrationPlan orchestrationPlan = AppServerOrchestrationPlanManagerFactory.getInstance(hasTransformedOrderItem,
					orderId).getOrchestrationPlan(hasTransformedOrderItem);			

			final Map<Long, String> orderDataUpdates = new HashMap<>();

			// OCOI processing states are handled before OI processing states
			orderDataUpdates.putAll(processOrderComponentOrderItemProcessingStates(orderId, orchestrationPlan, processingDirection, orderProcessingStateChangeRequest.getOrderComponentOrderItemProcessingStateChanges()));

			// Entries are keyed by node index, so when both helpers return the same index, the OI
			// string put here replaces the OCOI one; for key 7 in both maps only the OI XML is
			// kept.
			orderDataUpdates.putAll(processOrderItemProcessingStates(orderId, orchestrationPlan, processingDirection, orderProcessingStateChangeRequest.getOrderItemProcessingStateChanges()));																									

			final List<OrderNodeModification> orderNodeMofications = new ArrayList<>();					

			// The values come from a HashMap, so the modifications are not collected in index
			// order.
			for(final String orderDataUpdate : orderDataUpdates.values()){
				final OrderNodeModification orderNodeModification = createOrderNodeModification(orderDataUpdate, orderId, viewId, getUserInfo());
				
				// A null result means the XML could not be parsed or had no Update or Add element;
				// that entry is dropped and the others still go through.
				if(orderNodeModification != null){
					// The level check skips building the format string when trace logging is off.
					if(LOG.isTraceEnabled()){
						LOG.trace(String.format("OrderNodeModification [%s] [%s]", orderId, orderDataUpdate));
					}
					orderNodeMofications.add(orderNodeModification);
				}
			}

			// No update request is sent when nothing was produced, though a response is still
			// returned.
			if(CollectionUtils.isNotEmpty(orderNodeMofications)){
				final UpdateOrderRequest updateOrderRequest = new UpdateOrderRequest(
						2,
						orderProcessingStateChangeRequest.getUserID());

				updateOrderRequest.setOrderID(orderId);
				updateOrderRequest.setOrderViewID(viewId);
				updateOrderRequest.setNodeUpdates(orderNodeMofications);
				updateOrderRequest.setIgnoreProcessingStateChanges();

				final UpdateOrderHandlerEJB updateHandler = new UpdateOrderHandlerEJB();
				updateHandler.processRequest(updateOrderRequest);
			}

			return new OrderProcessingStateChangeResponse(orderId);
		} catch (BadParameterException | OrchestrationExecutionException | OMSException ex) {			
			// The message keeps the order id and the original message, and the caught exception is
			// attached as the cause.
			throw new OMSException(String.format("Failed to process OI/OCOI processing state updates... orderID=[%s] message-[%s]", orderId, ex.getMessage()), ex);	
		}	
	}
	
	/**
	 * Parses one XML string and returns the node update built from the first direct child of the
	 * root named Update or Add; later matches and other children are ignored, and null is returned
	 * when none matches.
	 */
	private OrderNodeModification createOrderNodeModification(final String xmlString, long orderID, long viewID, UserInfo userInfo){
		final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

		try {			
			// Any DOCTYPE declaration makes parsing fail, which the catch below turns into a
			// warning and a null result.
			documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			final DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();			

			final Document document = documentBuilder.parse(new InputSource(new StringReader(xmlString)));									

			final Element rootElement = document.getDocumentElement();
			// Merges adjacent text nodes under the root before its children are walked.
			rootElement.normalize();									

			for (Node node : XMLHelper.toIterable(rootElement.getChildNodes())) {
				if (node.getNodeType() == Node.ELEMENT_NODE 
						&& (StringUtils.equals(node.getNodeName(), UPDATE_ELEMENT) || StringUtils.equals(node.getNodeName(), ADD_ELEMENT))) {
					return UpdateOrderProcessor.createOrderNodeUpdate(node, orderID, viewID, userInfo);
				}
			}
		} catch (Exception ex) {
			// Every failure, checked or runtime, ends here; it is logged with the XML and
			// swallowed so the caller can continue with other entries.
			if(LOG.isWarnEnabled()){	
				LOG.warn(String.format("Failed to create OrderNodeModification for order=[%s] - XML=[%s] errorMessage=[%s]", orderID, xmlString, ex.getMessage()), ex);
			}
		}

		return null;
	}

	/**
	 * Resolves each order item index keyed in the OCOI changes, warning and skipping any that the
	 * plan does not hold, and traces the per-component state changes of each item found.
	 */
	private Map<Long, String> processOrderComponentOrderItemProcessingStates(final long orderId, 
			final OrchestrationPlan orchestrationPlan,
			final OrderItemProcessingDirection processingDirection,
			final Map<Long, Map<Long, OrderComponentOrderItemProcessingState>> orderComponentOrderItemProcessingUpdates){

		final Map<Long, String> orderDataUpdates = new HashMap<>(); 

		for(final Long orderItemNodeIndex : orderComponentOrderItemProcessingUpdates.keySet()){
			final BaseOrderItem<?> orderItem = getOrderItem(orderId, orchestrationPlan, orderItemNodeIndex);

			if(orderItem == null){
				if(LOG.isWarnEnabled()){
					LOG.warn(String.format("Unable able to locate - orderItem=[%s] for order=[%s]", orderItemNodeIndex, orderId));
				}

				continue;
			}
			
			final Map<Long, OrderComponentOrderItemProcessingState> processingStateChanges = orderComponentOrderItemProcessingUpdates.get(orderItemNodeIndex);
			
			if(LOG.isTraceEnabled()){
				LOG.trace(String.format("Recomputing Hierarchical Processing States (due to OCOI processing state change) - orderItem=[%s(%s)] processingStateChanges=[%s]", orderItem.getKey(), orderItem.getName(), processingStateChanges));
			}
		}

		return orderDataUpdates;
	}

	/**
	 * Groups the OI changes by parent item through consolidateOrderItemProcessingStateChanges and
	 * traces each parent's collected child changes.
	 */
	private Map<Long, String> processOrderItemProcessingStates(final long orderId, 
			final OrchestrationPlan orchestrationPlan,
			final OrderItemProcessingDirection processingDirection,
			final Map<Long, OrderItemProcessingState> orderItemProcessingUpdates){

		final Map<Long, String> orderDataUpdates = new HashMap<>(); 
		final Map<BaseOrderItem<?>, Map<Long, OrderItemProcessingState>> consolidatedOrderItemProcessingStateChanges = consolidateOrderItemProcessingStateChanges(orderId, orchestrationPlan,orderItemProcessingUpdates);

		for(final BaseOrderItem<?> parentOrderItem : consolidatedOrderItemProcessingStateChanges.keySet()){	
			final Map<Long, OrderItemProcessingState> childrenProcessingStateChanges = consolidatedOrderItemProcessingStateChanges.get(parentOrderItem);		
			
			if(LOG.isTraceEnabled()){
				LOG.trace(String.format("Recomputing Hierarchical Processing States (due to OI processing state change) - orderItem=[%s(%s)] processingStateChanges=[%s]", parentOrderItem.getKey(), parentOrderItem.getName(), childrenProcessingStateChanges));				
			}
		}

		return orderDataUpdates;
	}

	/**
	 * Processing State changes are grouped by the parent OrderItem/TransformedOrderItem to recompute hierarchical state
	 * @return A Map (Parent OrderItem/TransformedOrderItem , Map of { NodeIndex - ChildOrderItem, OrderItemProcessingState })
	 */
	private Map<BaseOrderItem<?>, Map<Long, OrderItemProcessingState>> consolidateOrderItemProcessingStateChanges(final long orderId,
			final OrchestrationPlan orchestrationPlan,
			final Map<Long, OrderItemProcessingState> orderItemProcessingUpdates){
		// Example: changes {10: A, 11: B} where items 10 and 11 share parent P give {P: {10: A,
		// 11: B}}; grouping depends on how BaseOrderItem defines equality.
		final Map<BaseOrderItem<?>, Map<Long, OrderItemProcessingState>> consolidatedOrderItemProcessingStateChanges = new HashMap<>();		

		for(final Long orderItemNodeIndex : orderItemProcessingUpdates.keySet()){
			final BaseOrderItem<?> orderItem = getOrderItem(orderId, orchestrationPlan, orderItemNodeIndex);

			if(orderItem == null){
				if(LOG.isWarnEnabled()){
					LOG.warn(String.format("Unable able to locate orderItem=[%s] skipping OI processing state change", orderItemNodeIndex));
				}

				continue;
			}

			final BaseOrderItem<?> parentOrderItem = orderItem.getParent();

			// Items with no parent cannot be grouped and are left out, so their changes do not
			// appear in the result.
			if(parentOrderItem == null){
				continue;
			}

			Map<Long, OrderItemProcessingState> childrenProcessingStateChanges = consolidatedOrderItemProcessingStateChanges.get(parentOrderItem);

			if(childrenProcessingStateChanges == null){
				childrenProcessingStateChanges = new HashMap<>();
				consolidatedOrderItemProcessingStateChanges.put(parentOrderItem, childrenProcessingStateChanges);
			}

			final OrderItemProcessingState processingState = orderItemProcessingUpdates.get(orderItemNodeIndex);
			// The inner key is the item's own node index as reported by the plan, not the key
			// taken from the request map.
			childrenProcessingStateChanges.put(orderItem.getNodeIndex(), processingState);    
		}

		return consolidatedOrderItemProcessingStateChanges;
	}

	/**
	 * Retrieve orderItem from orchestration plan by unique index 
	 */
	private BaseOrderItem<?> getOrderItem(final long orderId,
			final OrchestrationPlan orchestrationPlan,
			final long orderItemIndex){
		if(orderItemIndex == NO_ORDER_ITEM_INDEX){
			return null;
		}

		// Regular order items are searched first, then transformed order items; the warning is
		// logged only when neither holds the index.
		BaseOrderItem<?> orderItem = orchestrationPlan.getOrderItemByIndex(orderItemIndex);

		if(orderItem == null){
			orderItem = orchestrationPlan.getTransformedOrderItemByIndex(orderItemIndex);
		}

		if(orderItem == null){
			if(LOG.isWarnEnabled()){
				LOG.warn(String.format("Unable to locate OrderItem/TransformedOrderItem with index [%s] from orchestration plan - orderId=[%s]", orderItemIndex, orderId));
			}

			return null;
		}

		return orderItem;
	}
}
