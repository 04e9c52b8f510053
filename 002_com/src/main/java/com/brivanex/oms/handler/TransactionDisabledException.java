/*
 * Refusal raised when a condition on the state policy has disabled a transaction. Both
 * constructors build a fixed message naming the reason, one of them adding a severity. The base
 * class then appends the order, policy, state and user details.
 */
package com.brivanex.oms.handler;

import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.order.statePolicy.OrderStatePolicy;
import com.brivanex.oms.model.order.statePolicy.OrderStateTransaction;

public class TransactionDisabledException extends OrderTransactionNotAllowedException {
    
    /**
     * The severity appears only in the message text; no field keeps it for callers.
     */
    public TransactionDisabledException(OrderStatePolicy policy, long orderID, OrderStateTransaction.Type transaction, OrderState.Type orderState, OrderState.Type targetOrderState, String user, String sevirity, String reason ) {
        super(policy, orderID, transaction, orderState, targetOrderState, user,
                "Attempt to perform a transaction that has been disabled by a " +
                "condition on the state policy. reason["+reason+"], severity["+sevirity+"]");
    }    

    public TransactionDisabledException (OrderStatePolicy policy, long orderID, OrderStateTransaction.Type transaction, OrderState.Type orderState, OrderState.Type targetOrderState, String user, String reason) {
        super(policy, orderID, transaction, orderState, targetOrderState, user,
                "Attempt to perform a transaction that has been disabled by a " +
                "condition on the state policy. reason["+reason+"]");
    }    
}
