/*
 * Wraps a TransformedOrderItem as an order component item for one component id and its spec list;
 * the constructor sets the processing state to NONE, and because this class's own setter drops
 * every value, it stays NONE.
 */
package oracle.communications.ordermanagement.orchestration.execution.impl;

import com.oracle.xmlns.communications.ordermanagement.model.OrderComponentSpecRef;

import java.util.List;

import oracle.communications.ordermanagement.orchestration.execution.OrderComponentOrderItemProcessingState;
import oracle.communications.ordermanagement.orchestration.execution.TransformedOrderItem;

public class OrderComponentTransformedOrderItem extends OrderComponentBaseOrderItemImpl implements OrderComponentBaseOrderItem{
    
    private static final long serialVersionUID = -90476930156567126L;
    
    private final TransformedOrderItem transformedOrderItem;
    
    
    public OrderComponentTransformedOrderItem(Long componentId, TransformedOrderItem transformedOrderItem, List<OrderComponentSpecRef> orderComponentSpecs){
    	super(componentId, orderComponentSpecs);
    	this.transformedOrderItem=transformedOrderItem;
    	// Called on super because the override below would discard the value.
    	super.setProcessingState( OrderComponentOrderItemProcessingState.NONE);
    }

    public TransformedOrderItem getTransformedOrderItem() {
    	return this.transformedOrderItem;
    }


	/**
	 * Callers that update processing state on every order component item can call this without
	 * error, but nothing is stored.
	 */
	@Override
	public void setProcessingState(OrderComponentOrderItemProcessingState processingState) {
		//Ignored: the processing state always stays NONE.
	}

	
}
