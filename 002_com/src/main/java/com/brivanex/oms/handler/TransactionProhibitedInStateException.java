/*
 * Refusal for a transaction that is prohibited in the order's current state. One constructor uses
 * a fixed leading message, while the other accepts a caller-supplied one. In both cases the base
 * class appends the order, policy and state details.
 */
package com.brivanex.oms.handler;

import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.order.statePolicy.OrderStatePolicy;
import com.brivanex.oms.model.order.statePolicy.OrderStateTransaction;

public class TransactionProhibitedInStateException extends OrderTransactionNotAllowedException {
    
    public TransactionProhibitedInStateException(OrderStatePolicy policy, long orderID, OrderStateTransaction.Type transaction, OrderState.Type orderState, OrderState.Type targetOrderState, String user) {
        super(policy, orderID, transaction, orderState, targetOrderState, user,
                "Attempt to perform a transaction that is prohibited in " +
                "the current order state.");
    }    
    
    /**
     * The caller's message replaces the default text; the detail block is still appended by the
     * base class.
     */
    public TransactionProhibitedInStateException(OrderStatePolicy policy, long orderID, OrderStateTransaction.Type transaction, OrderState.Type orderState, OrderState.Type targetOrderState, String user, String msg) {
        super(policy, orderID, transaction, orderState, targetOrderState, user,
               msg);
    }        
}
