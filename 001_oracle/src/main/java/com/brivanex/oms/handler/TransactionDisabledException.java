/*
 * Builds the exception raised when a condition on a state policy disables an order transaction.
 * Both constructors pass the policy, order ID, transaction, current and target states and user
 * straight to OrderTransactionNotAllowedException and differ only in the message text.
 */
package com.brivanex.oms.handler;

import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.order.statePolicy.OrderStatePolicy;
import com.brivanex.oms.model.order.statePolicy.OrderStateTransaction;

/**
 * A transaction disabled due to some business condition
 *
 *
 */
public class TransactionDisabledException extends OrderTransactionNotAllowedException {

  /**
   * The message holds the reason and then the severity, each in square brackets. A null reason or
   * severity appears as the text null through string concatenation.
   */
  public TransactionDisabledException(
    OrderStatePolicy orderStatePolicy, long orderID, OrderStateTransaction.Type orderStateTransaction,
    OrderState.Type currentOrderState, OrderState.Type targetOrderState, String user, String severity, String reason)
  {
    super( orderStatePolicy, orderID, orderStateTransaction, currentOrderState, targetOrderState, user,
      "Attempt to perform a transaction that has been disabled by a condition on the state policy. reason[" +
        reason + "]" + ", severity[" + severity + "]" );
  }

  /**
   * Builds the same message without the severity part. The reason is appended through a
   * StringBuilder, which also renders null as null.
   */
  public TransactionDisabledException( OrderStatePolicy orderStatePolicy, long orderID, OrderStateTransaction.Type orderStateTransaction,
                                       OrderState.Type currentOrderState, OrderState.Type targetOrderState, String user, String reason )
  {
    super( orderStatePolicy, orderID, orderStateTransaction, currentOrderState, targetOrderState, user,
      (new StringBuilder()).append("Attempt to perform a transaction that has been disabled by a condition on the state policy. reason[").append(reason).append("]").toString());
  }

}
