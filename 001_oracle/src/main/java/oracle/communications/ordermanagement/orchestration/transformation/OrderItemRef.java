package oracle.communications.ordermanagement.orchestration.transformation;

/**
 * A reference to an order item. This interface provides limited access to data
 * on the order item for use by the code accessing an {@link OrderItemRef}. Use
 * a {@link TransformationContext} to access full order item data for
 * an {@link OrderItemRef}.
 */
public interface OrderItemRef {

    /**
     * Get the ID of this order item, as returned by {@link #getId()} of the
     * wrapped order item.
     *
     * @return The ID of this order item.
     */
    long getId();

    /**
     * Get the name of this order item, as returned by {@link #getName()} of the
     * wrapped order item.
     */
    String getName();
    
    /**
     * @return the name of the associated OrderItemSpecRef
     */
    String getOrderItemSpecRef();
    
    /**
     * @return the name of the associated OrderItemParameterSpecRef
     */
    String getOrderItemParameterSpecRef();
    
    /**
     * @return the action of the associated order item
     */
    String getAction();
    
    /**
     * Get the line ID of this order item. Nothing here states whether it may be null or empty, so
     * callers comparing line IDs should handle both.
     */
    String getLineId();

}
