/*
 * Refusal raised when the user lacks permission for a transaction under the state policy. It
 * passes a fixed message, telling the user to ask an administrator about granted permissions, to
 * the base class, which appends the order, policy, state and user details.
 */
package com.brivanex.oms.handler;

import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.order.statePolicy.OrderStatePolicy;
import com.brivanex.oms.model.order.statePolicy.OrderStateTransaction;

public class TransactionPermissionNotGrantedException extends OrderTransactionNotAllowedException {
    private static final long serialVersionUID = -3527571751558862048L;
    
    public TransactionPermissionNotGrantedException(OrderStatePolicy policy, long orderID, OrderStateTransaction.Type transaction, OrderState.Type orderState, OrderState.Type targetOrderState, String user) {
        super(policy, orderID, transaction, orderState, targetOrderState, user,
                "You have attempted to perform a transaction that is not " +
                "permitted. Contact your administrator to see what permissions " +
                "are granted in the order state policy.");
    }    
}
