/*
 * OrderTransactionNotAllowedException that always reports the RAISE_EXCEPTION transaction type
 * together with a fixed message about a prohibited transaction. The caller supplies the policy,
 * order ID, source and destination states, and the user.
 */
package com.brivanex.oms.handler;

import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.order.statePolicy.OrderStatePolicy;
import com.brivanex.oms.model.order.statePolicy.OrderStateTransaction;

public class FalloutTransactionProhibitedException extends OrderTransactionNotAllowedException {

    public FalloutTransactionProhibitedException(OrderStatePolicy policy, long orderId, OrderState.Type srcState, OrderState.Type destState, String user) {
        super(policy, orderId, OrderStateTransaction.Type.RAISE_EXCEPTION,
                srcState, destState, user, "Attempt to perform a transaction that is prohibited in the current order state.");
    }
}
