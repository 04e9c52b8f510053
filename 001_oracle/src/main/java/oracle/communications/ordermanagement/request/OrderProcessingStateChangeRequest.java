/*
 * Packs the inputs of an order processing state change into the request's parameter store and
 * reads them back. The constructor writes an order ID, a view ID, a transformed-items flag, a
 * processing direction and two maps of state changes. Each getter reads its value back through the
 * same key, with a typed accessor that can throw BadParameterException. The request name is the
 * handler class name from RequestNameKeys, so the request is routed to that handler. Most keys
 * come from RequestParameterKeys, but ORDER_ID and ORDER_VIEW_ID are literal strings.
 */
package oracle.communications.ordermanagement.request;

import com.brivanex.oms.request.BadParameterException;

import java.util.Map;

import oracle.communications.ordermanagement.orchestration.execution.OrderComponentOrderItemProcessingState;
import oracle.communications.ordermanagement.orchestration.execution.OrderItemProcessingDirection;
import oracle.communications.ordermanagement.orchestration.execution.OrderItemProcessingState;

/**
 * An API request that triggers processing of changes in the processing state of 
 * Order Items and Order Component Order Item associations.
 */
public class OrderProcessingStateChangeRequest extends AbstractInternalEventRequestImpl {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * All values are stored as given under fixed keys, and every getter depends on the same key
     * string, so changing a key here means changing the matching getter too.
     */
    public OrderProcessingStateChangeRequest(String userID, int clientType, long orderID, long viewID,
                                             boolean hasTransformedOrderItems, 
                                             OrderItemProcessingDirection processingDirection,
                                             Map<Long, OrderItemProcessingState> orderItemProcessingStateChanges, 
                                             Map<Long, Map<Long, OrderComponentOrderItemProcessingState>> orderComponentOrderItemProcessingStateChanges) {
        // The request name is the fully qualified class name of OrderProcessingStateChangeHandler,
        // which identifies the kind of request.
        super(RequestNameKeys.ORDER_PROCESSING_STATE_CHANGE_REQUEST, userID, clientType);
        setParameter("ORDER_ID", orderID);
        // getViewId reads this same literal "ORDER_VIEW_ID", so the two spellings must stay
        // identical.
        setParameter("ORDER_VIEW_ID", viewID);
        setParameter(RequestParameterKeys.HAS_TRANSFORMED_ORDER_ITEMS, hasTransformedOrderItems);
        setParameter(RequestParameterKeys.ORDER_ITEM_PROCESSING_DIRECTION, processingDirection);
        setParameter(RequestParameterKeys.ORDER_ITEM_PROCESSING_STATE_CHANGES, orderItemProcessingStateChanges);
        setParameter(RequestParameterKeys.ORDER_COMPONENT_ORDER_ITEM_PROCESSING_STATE_CHANGES, orderComponentOrderItemProcessingStateChanges);
    }
    
    public long getViewId() throws BadParameterException {
        return getParameterAsLong("ORDER_VIEW_ID");
    }
    
    public boolean hasTransformedOrderItems() throws BadParameterException {
        return getParameterAsBoolean(RequestParameterKeys.HAS_TRANSFORMED_ORDER_ITEMS);
    }
    
    public OrderItemProcessingDirection getOrderItemProcessingDirection() throws BadParameterException {
        // The stored value is the enum passed to the constructor; any other object under this key
        // would make the cast throw ClassCastException.
        return (OrderItemProcessingDirection)getParameter(RequestParameterKeys.ORDER_ITEM_PROCESSING_DIRECTION);
    }
    
    public Map<Long, OrderItemProcessingState> getOrderItemProcessingStateChanges() throws BadParameterException {
        // getParameterAsMap is generic, so the Long-to-state typing is not checked here; it holds
        // only because the constructor stored a map of this shape.
        return getParameterAsMap(RequestParameterKeys.ORDER_ITEM_PROCESSING_STATE_CHANGES);
    }
    
    public Map<Long, Map<Long, OrderComponentOrderItemProcessingState>> getOrderComponentOrderItemProcessingStateChanges() throws BadParameterException {
        return getParameterAsMap(RequestParameterKeys.ORDER_COMPONENT_ORDER_ITEM_PROCESSING_STATE_CHANGES);
    }

    public String toXMLString() throws BadParameterException {
        return "";
    }

    @Override
    public String getRequestTagName() {
        // Yields the simple class name "OrderProcessingStateChangeRequest" as the request's tag.
        return OrderProcessingStateChangeRequest.class.getSimpleName();
    }

}
