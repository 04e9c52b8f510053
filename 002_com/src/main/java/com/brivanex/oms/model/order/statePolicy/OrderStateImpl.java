/*
 * Concrete OrderState that maps its Type to a resource key for localized descriptions. It keeps
 * the transactions available from the state, keyed by transaction type. Equality and hash depend
 * only on the Type, so any OrderState of the same type is equal.
 */
package com.brivanex.oms.model.order.statePolicy;

import com.brivanex.oms.util.I18NResources;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import oracle.communications.ordermanagement.model.HTMLOptionValue;

public class OrderStateImpl implements HTMLOptionValue, OrderState {

    private static final long serialVersionUID = -3303797584186456568L;
    /**
     * Resource keys indexed by state ID, in the same order as the Type constants.
     */
    private static final String[] STATES_DESCRIPTIONS = {
            "",
            "orderstate.not_started",
            "orderstate.suspended",
            "orderstate.cancelled",
            "orderstate.in_progress",
            "orderstate.amending",
            "orderstate.cancelling",
            "orderstate.completed",
            "orderstate.waiting_for_revision",
            "orderstate.aborted",
            "orderstate.failed",
            "orderstate.waiting"
    };

    private final Type id;
    private final Map<OrderStateTransaction.Type, OrderStateTransaction> orderStateTransactions = new HashMap<OrderStateTransaction.Type, OrderStateTransaction>();

    public OrderStateImpl() {
        this.id = Type.NO_STATE;
    }

    /**
     * A short outside the valid range throws IllegalArgumentException from Type.valueOf.
     */
    public OrderStateImpl(short id) {
        this.id = OrderState.Type.valueOf(id);
    }

    public Type getID() {
        return id;
    }

    /**
     * When noStateAsBlank is false, NO_STATE is looked up through its table entry like any other
     * state.
     */
    public String getDescription(Locale locale, boolean noStateAsBlank) {
        if (noStateAsBlank && id.equals(Type.NO_STATE)) {
           return "";
       }
       return I18NResources.getDescription(STATES_DESCRIPTIONS[id.getId()], locale);
    }

    /**
     * @see com.brivanex.oms.model.order.statePolicy.OrderState#getDescription(java.util.Locale)
     */
    public String getDescription(Locale locale) {
        // If id is NO_STATE, an empty string is returned as description.
       if (id.equals(Type.NO_STATE)) {
          return "";
      }
      return I18NResources.getDescription(STATES_DESCRIPTIONS[id.getId()], locale);
    }
    
    /**
     * Static form for callers that hold only a Type; it treats NO_STATE the same way the
     * one-argument method does.
     */
    public static String getDescription(Locale locale, Type orderStateType) {
        // If the type is NO_STATE, an empty string is returned as description.
        if(orderStateType.equals(Type.NO_STATE)) {
           return "";
       }
       return I18NResources.getDescription(STATES_DESCRIPTIONS[orderStateType.getId()], locale);
    }

    /**
     * The short ID as a decimal string; for example, SUSPENDED gives "2".
     */
    public String getValue() {
        return String.valueOf(id.getId());
    }

    public boolean equals(Object o) {
        if (o instanceof OrderState) {
            // Compares only the types, so this is equal to any OrderState implementation with the
            // same Type.
            return ((OrderState)o).getID().equals(getID());
        }
        return false;
    }

    public String toString() {
        return "OrderState [" + getValue() + "]";
    }

    public int hashCode() {
        // Uses the ordinal, which matches equals comparing the types.
        return getID().ordinal();
    }

    public OrderStateTransaction getOrderStateTransaction(OrderStateTransaction.Type transaction) {
        return orderStateTransactions.get(transaction);
    }

    public Collection<OrderStateTransaction> getOrderStateTransactions() {
        return Collections.unmodifiableCollection(orderStateTransactions.values());
    }

    void addOrderStateTransaction(OrderStateTransaction tx) {
        // Package-private; a second transaction of the same type replaces the first.
        orderStateTransactions.put(tx.getTransactionID(), tx);
    }
}
