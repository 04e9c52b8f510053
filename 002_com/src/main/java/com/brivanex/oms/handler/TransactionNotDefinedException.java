/*
 * Refusal for a transaction that the policy does not define for the given state. It adds only a
 * fixed leading message, which the base class extends with the order and policy details.
 */
package com.brivanex.oms.handler;

import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.order.statePolicy.OrderStatePolicy;
import com.brivanex.oms.model.order.statePolicy.OrderStateTransaction;

public class TransactionNotDefinedException extends OrderTransactionNotAllowedException {
    
    public TransactionNotDefinedException(OrderStatePolicy policy, long orderID, OrderStateTransaction.Type transaction, OrderState.Type orderState, OrderState.Type targetOrderState, String user) {
        super(policy, orderID, transaction, orderState, targetOrderState, user,
                "Attempt to perform a transaction that is not defined for the " +
                "specified state and policy");
    }    
    
}
