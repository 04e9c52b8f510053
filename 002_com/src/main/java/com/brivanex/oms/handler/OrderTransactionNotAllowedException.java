/*
 * Abstract base for refusals of an order state transaction, using code 270. The constructor
 * appends to the subclass's leading message a multi-line block: order ID, policy mnemonic,
 * transaction name, current and target state, user, and the policy cartridge's mnemonic and
 * version. It also keeps the IDs, transaction and both states as fields for callers.
 */
package com.brivanex.oms.handler;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.order.statePolicy.OrderStatePolicy;
import com.brivanex.oms.model.order.statePolicy.OrderStateTransaction;

public abstract class OrderTransactionNotAllowedException extends OMSException {

	private static final long serialVersionUID = 8216887326943132271L;
	private final long policyID;
    private final long orderID;
    private final OrderStateTransaction.Type transaction;
    private final OrderState.Type orderState;
    private final OrderState.Type targetOrderState;
    
    /**
     * Policy, transaction and both states are dereferenced while the message is built, so a null
     * one throws NullPointerException. A null user simply prints as null.
     */
    public OrderTransactionNotAllowedException(OrderStatePolicy policy, long orderID, OrderStateTransaction.Type transaction, OrderState.Type orderState, OrderState.Type targetOrderState, String user, String message) {
        super(270,
                message +
                 "\n\nOrderID [" + orderID + "]"+
                 "\nPolicy [" + policy.getMnemonic() + "]" +
                 "\nTransaction [" + transaction.name() + "]" +
                 "\nState [" + orderState.valueAsString() + "]" +
                 "\nTargetState [" + targetOrderState.valueAsString() + "]" +
                 "\nUser [" + user + "]" +
                 "\nNamespace [" + policy.getCartridge().getMnemonic() + "]" +
                 "\nVersion [" + policy.getCartridge().getVersion() + "]");
        this.transaction = transaction;
        this.orderState = orderState;
        // Only the policy's ID is retained, not the policy object itself.
        this.policyID = policy.getID();
        this.orderID = orderID; 
        this.targetOrderState = targetOrderState;
    }

  
    public OrderStateTransaction.Type getTransaction() {
        return transaction;
    }

    public OrderState.Type getOrderState() {
        return orderState;
    }

    public long getPolicyId() {
        return policyID;
    }
    
    public long getOrderID() {
        return orderID;
    }
    
    public OrderState.Type getTargetOrderState() {
		return targetOrderState;
	}    
}
