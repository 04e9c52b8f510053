/*
 * Contract for an order item as seen within an order component, giving the component's id, its
 * component specs, an external state with description, fulfillment and processing states, and the
 * item's own order-component item id.
 */
package oracle.communications.ordermanagement.orchestration.execution.impl;

import com.oracle.xmlns.communications.ordermanagement.model.OrderComponentSpecRef;

import java.io.Serializable;
import java.util.List;

import oracle.communications.ordermanagement.orchestration.composition.FulfillmentState;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponentOrderItemProcessingState;

public interface OrderComponentBaseOrderItem
    extends Serializable {

    public abstract Long getComponentId();

    public abstract List<OrderComponentSpecRef> getOrderComponentSpecs();

    public abstract String getExternalState();

    public abstract String getExternalStateDescription();

    /**
     * The external state and its description are set together in one call; neither has its own
     * setter.
     */
    public abstract void setExternalState( String externalState, String externalStateDescription );

    public abstract void setFulfillmentState( FulfillmentState fulfillmentState );

    public abstract FulfillmentState getCurrentFulfillmentState();

    public abstract OrderComponentOrderItemProcessingState getProcessingState();

    public abstract void setProcessingState( OrderComponentOrderItemProcessingState processingState );

    public abstract void setOrderComponentOrderItemId( Long orderComponentOrderItemId );

    public abstract Long getOrderComponentOrderItemId();

}
