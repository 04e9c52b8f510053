/*
 * Contract for a cartridge-scoped policy that holds order states by type. validate throws
 * OrderTransactionNotAllowedException when a transaction may not move an order from one state to
 * another.
 */
package com.brivanex.oms.model.order.statePolicy;

import com.brivanex.oms.handler.OrderTransactionNotAllowedException;

import java.util.Collection;
import java.util.Locale;

import oracle.communications.ordermanagement.metadata.CartridgeDef;

public interface OrderStatePolicy {
    CartridgeDef getCartridge();
    String getNamespace();
    long getID();
    String getMnemonic();
    String getDescription();
    String getDescription(Locale locale);
    String getValue();
    OrderState getOrderState(OrderState.Type orderState);
    Collection<OrderState> getOrderStates();
    void validate(OrderStateTransaction.Type transactionType, OrderState.Type fromState, OrderState.Type toState, String processingNote, boolean initialEntitiesExistInDB) throws
        OrderTransactionNotAllowedException;
}
