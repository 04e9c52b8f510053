/*
 * Base for order state policies that keeps a map from state type to OrderState and bases identity
 * on the numeric ID. States are registered through the package-private addOrderState, keyed by
 * each state's type. They are read back by type or through a read-only view.
 */
package com.brivanex.oms.model.order.statePolicy;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.metadata.IDEntityMetaDataAccessor;
import oracle.communications.ordermanagement.model.MnemonicEntitySupport;

public abstract class AbstractOrderStatePolicy extends MnemonicEntitySupport implements OrderStatePolicy {
    private static final long serialVersionUID = 7385920241661473536L;
    private final Map<OrderState.Type, OrderState> orderStates = new HashMap<OrderState.Type, OrderState>();

    protected AbstractOrderStatePolicy(long id, String mnemonic, String description, IDEntityMetaDataAccessor<CartridgeDef> metaDataAccessor) {
        super(id, mnemonic, description, metaDataAccessor);
    }

    /**
     * The ID as a decimal string; for example, ID 42 gives "42".
     */
    public String getValue() {
        return String.valueOf(getID());
    }

    public boolean equals(Object o) {
        // Any OrderStatePolicy with the same ID is equal, even if it is a different
        // implementation.
        if (o instanceof OrderStatePolicy) {
            return ((OrderStatePolicy)o).getID() == this.getID();
        }
        return false;
    }

    public abstract String toString();

    public OrderState getOrderState(OrderState.Type orderState) {
        return orderStates.get(orderState);
    }

    public Collection<OrderState> getOrderStates() {
        // Read-only view backed by the map, so states added later appear in it.
        return Collections.unmodifiableCollection(orderStates.values());
    }

    void addOrderState(OrderState orderState) {
        // A second state of the same type replaces the first.
        orderStates.put(orderState.getID(), orderState);
    }

}
