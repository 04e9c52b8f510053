/*
 * Represents one order state type together with the transactions allowed from it, keyed by
 * transaction type. Descriptions use the type's numeric id as an index into a table of resource
 * keys, and I18NResources turns the key into text for the locale. The locale-only and static
 * variants always return an empty string for NO_STATE, and the two-argument variant does so only
 * when asked. Transactions are added only through the package-private addOrderStateTransaction
 * during loading and are exposed read-only.
 */
package com.brivanex.oms.model.order.statePolicy;

import com.brivanex.oms.util.I18NResources;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import oracle.communications.ordermanagement.model.HTMLOptionValue;

/**
 * Order Manager Order State Implementation.
 *
 *
 */
public class OrderStateImpl implements HTMLOptionValue, OrderState
{
  private static final long serialVersionUID = -3303797584186456568L;

  /**
   * The position of each key must match its type's getId(), because that id is used directly as
   * the array index.
   */
  private static final String[] STATES_DESCRIPTIONS =
    {
      "",
      "orderstate.not_started", "orderstate.suspended", "orderstate.cancelled", "orderstate.in_progress",
      "orderstate.amending", "orderstate.cancelling", "orderstate.completed", "orderstate.waiting_for_revision",
      "orderstate.aborted", "orderstate.failed","orderstate.waiting"
    };

  private final Type id;

  private final Map<OrderStateTransaction.Type, OrderStateTransaction> orderStateTransactions = new HashMap<OrderStateTransaction.Type, OrderStateTransaction>();

  /**
   * No state ctor.
   */
  public OrderStateImpl()
  {
    id = Type.NO_STATE;
  }

  public OrderStateImpl(short id)
  {
    // Converts the raw short id into its Type through Type.valueOf.
    this.id = Type.valueOf(id);
  }

  /**
   * Method getID.
   *
   * @return Type
   */
  public Type getID()
  {
    return this.id;
  }

  public String getDescription(Locale locale, boolean noStateAsBlank)
  {
    // When noStateAsBlank is false, NO_STATE is looked up in the table like any other type.
    if (noStateAsBlank && this.id.equals(Type.NO_STATE))
    {
      return "";
    }
    return I18NResources.getDescription(STATES_DESCRIPTIONS[this.id.getId()], locale);
  }


  public String getDescription(Locale locale)
  {
    if (this.id.equals(Type.NO_STATE))
    {
      return "";
    }
    return I18NResources.getDescription(STATES_DESCRIPTIONS[this.id.getId()], locale);
  }

  /**
   * Static form for callers that hold only a Type; NO_STATE gives an empty string.
   */
  public static String getDescription(Locale locale, Type orderStateType) {
    if (orderStateType.equals(Type.NO_STATE))
    {
      return "";
    }
    return I18NResources.getDescription(STATES_DESCRIPTIONS[orderStateType.getId()], locale);
  }
  /**
   * Method getValue.
   *
   * @return String
   */
  public String getValue()
  {
    // Returns the numeric id as a string, unlike toString, which wraps the id in a label.
    return String.valueOf(this.id.getId());
  }

  /**
   * Method equals.
   *
   * @param obj
   * @return boolean
   */
  public boolean equals(Object obj)
  {
    if (obj instanceof OrderState)
    {
      // Compares only the state type, so two states with different transactions are equal.
      return ((OrderState) obj).getID().equals(this.getID ());
    }
    else
    {
      return false;
    }
  }

  /**
   * Method toString.
   *
   * @return String
   */
  public String toString()
  {
    return new StringBuilder().append("OrderState [").append(this.getValue()).append("]").toString();
  }

  /**
   * Method hashCode.
   *
   * @return int
   */
  public int hashCode()
  {
    // Equal types share an enum ordinal, so this hash agrees with equals.
    return getID().ordinal();
  }

  /**  {@inheritDoc} */
  public OrderStateTransaction getOrderStateTransaction(OrderStateTransaction.Type transaction)
  {
    return orderStateTransactions.get(transaction);
  }

  /**  {@inheritDoc} */
  public Collection<OrderStateTransaction> getOrderStateTransactions()
  {
    // Read-only view; transactions are added only through addOrderStateTransaction.
    return Collections.unmodifiableCollection(orderStateTransactions.values());
  }

  /**
   * Add an order state transaction to this order state.
   * @param tx the order state transaction to add.
   */
  void addOrderStateTransaction(OrderStateTransaction tx)
  {
    // Keys by the transaction's ID, so a second transaction of the same type replaces the first.
    orderStateTransactions.put(tx.getTransactionID(), tx);
  }

}
