/*
 * Internal event request that records processing state changes for one order view. The constructor
 * stores every value as a named parameter, and each getter reads one back with a cast. The order
 * id goes under the shared ORDER_ID key, so the inherited getOrderID returns it. toXMLString
 * yields an empty string, so no XML body or wrapper tags are produced.
 */
package oracle.communications.ordermanagement.request;

import com.brivanex.oms.request.BadParameterException;

import java.util.Map;

import oracle.communications.ordermanagement.orchestration.execution.OrderComponentOrderItemProcessingState;
import oracle.communications.ordermanagement.orchestration.execution.OrderItemProcessingDirection;
import oracle.communications.ordermanagement.orchestration.execution.OrderItemProcessingState;

/**
 * Processing state change requests represent those that alter processing states for order items or
 * components without also altering items or components higher in the containment hierarchy.
 */
public class OrderProcessingStateChangeRequest extends AbstractInternalEventRequestImpl
{

    private static final long serialVersionUID = 1L;

    /**
     * The first change map is keyed by Long; the second is keyed by Long at two levels. The
     * getters return whatever map objects are stored here.
     */
    public OrderProcessingStateChangeRequest(
			String userID,
			int clientType,
			long orderID,
			long viewID,
			boolean hasTransformedOrderItems,
			OrderItemProcessingDirection processingDirection,
			Map<Long, OrderItemProcessingState> orderItemProcessingStateChanges,
			Map<Long, Map<Long, OrderComponentOrderItemProcessingState>> orderComponentOrderItemProcessingStateChanges)
	{
		super(RequestNameKeys.ORDER_PROCESSING_STATE_CHANGE_REQUEST, userID, clientType);
		// The inherited getOrderID reads InternalEventRequest.ORDER_ID; under any other key it
		// would fall back to -1.
		this.setParameter(InternalEventRequest.ORDER_ID, orderID);
		this.setParameter("ORDER_VIEW_ID", viewID);
		// The primitive boolean is autoboxed here, and hasTransformedOrderItems reads it back with
		// getParameterAsBoolean.
		this.setParameter("HAS_TRANSFORMED_ORDER_ITEMS", hasTransformedOrderItems);
		this.setParameter("ORDER_PROCESSING_DIRECTION", processingDirection);
		this.setParameter("ORDER_ITEM_PROCESSING_STATE_CHANGES", orderItemProcessingStateChanges);
		this.setParameter("ORDER_COMPONENT_ORDER_ITEM_PROCESSING_STATE_CHANGES", orderComponentOrderItemProcessingStateChanges);
	}
	
	public long getViewId() throws BadParameterException
	{
		return this.getParameterAsLong("ORDER_VIEW_ID");
	}
	
	public boolean hasTransformedOrderItems() throws BadParameterException
	{
		return this.getParameterAsBoolean("HAS_TRANSFORMED_ORDER_ITEMS");
	}
	
	public OrderItemProcessingDirection getOrderItemProcessingDirection() throws BadParameterException
	{
		// A plain getParameter with a cast; if another type were stored under this key, the call
		// would throw ClassCastException.
		return (OrderItemProcessingDirection)this.getParameter("ORDER_PROCESSING_DIRECTION");
	}
	
	@SuppressWarnings("unchecked")
	public Map<Long, OrderItemProcessingState> getOrderItemProcessingStateChanges() throws BadParameterException
	{
		// Generic types are not checked at runtime, so a map with other entry types would only
		// fail when its entries are used.
		return (Map<Long, OrderItemProcessingState>)this.getParameterAsMap("ORDER_ITEM_PROCESSING_STATE_CHANGES");
	}
	
	@SuppressWarnings("unchecked")
	public Map<Long, Map<Long, OrderComponentOrderItemProcessingState>> getOrderComponentOrderItemProcessingStateChanges() throws BadParameterException
	{
		return (Map<Long, Map<Long, OrderComponentOrderItemProcessingState>>)this.getParameterAsMap("ORDER_COMPONENT_ORDER_ITEM_PROCESSING_STATE_CHANGES");
	}

	@Override
	public String toXMLString() throws BadParameterException
	{
		// No XML output is supported for this request.
		return "";
	}

	@Override
	public String getRequestTagName()
	{
		// getOpenTag and getCloseTag would use this name, but toXMLString here calls neither.
		return OrderProcessingStateChangeRequest.class.getSimpleName();
	}
}
