/*
 * Abstract exception base that records why an order state transaction was rejected. The
 * constructor passes code 270 and a multi-line message to OMSException. It keeps the order ID, the
 * policy's ID, the transaction type and the current and target states so callers can read them
 * back. The user and the cartridge details appear only in the message text.
 */
package com.brivanex.oms.handler;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.order.statePolicy.OrderStatePolicy;
import com.brivanex.oms.model.order.statePolicy.OrderStateTransaction;

/**
 * Throw as an exception when an transaction is rejected
 *
 *
 */
public abstract class OrderTransactionNotAllowedException extends OMSException
{
    private static final long                serialVersionUID = 8216887326943132271L;
    private final long                       policyID;
    private final long                       orderID;
    private final OrderStateTransaction.Type transaction;
    private final OrderState.Type            orderState;
    private final OrderState.Type            targetOrderState;

    public OrderTransactionNotAllowedException(final OrderStatePolicy policy,
                                               final long orderID,
                                               final OrderStateTransaction.Type transaction,
                                               final OrderState.Type orderState,
                                               final OrderState.Type targetOrderState,
                                               final String user,
                                               final String message)
    {
        // Labelled lines follow the caller's text, such as "OrderID [42]" and "Policy [mnemonic]".
        // Policy, transaction and both states must be non-null, because their methods are called
        // here before any field is assigned.
        super(270, message +
          "\n\nOrderID [" + orderID +
          "]\nPolicy [" + policy.getMnemonic() +
          "]\nTransaction [" + transaction.name() +
          "]\nState [" + orderState.valueAsString() + "]\nTargetState [" + targetOrderState.valueAsString() +
          "]\nUser [" + user +
          "]\n" +
          "Namespace [" + policy.getCartridge().getMnemonic() +
          "]\nVersion [" + policy.getCartridge().getVersion() + "]");

        this.transaction = transaction;
        this.orderState = orderState;
        // Only the policy's ID is stored, so the exception holds no reference to the policy
        // object. The user string is never stored and can only be read from the message.
        this.policyID = policy.getID();
        this.orderID = orderID;
        this.targetOrderState = targetOrderState;
    }

    public OrderStateTransaction.Type getTransaction()
    {
        return transaction;
    }

    public OrderState.Type getOrderState()
    {
        return orderState;
    }

    public long getPolicyId()
    {
        return policyID;
    }

    public long getOrderID()
    {
        return orderID;
    }

    public OrderState.Type getTargetOrderState()
    {
        return targetOrderState;
    }
}
