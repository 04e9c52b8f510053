/*
 * Base for order state policies that keeps the policy's order states in a map keyed by state type.
 * The map is filled through the package-private addOrderState while policies are loaded, then read
 * through getOrderState and a read-only getOrderStates view. Both equals and getValue rest only on
 * the numeric ID passed to the MnemonicEntitySupport constructor.
 */
package com.brivanex.oms.model.order.statePolicy;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.metadata.IDEntityMetaDataAccessor;
import oracle.communications.ordermanagement.model.MnemonicEntitySupport;

/**
 * Base order state policy.
 *
 *
 */
public abstract class AbstractOrderStatePolicy extends MnemonicEntitySupport implements OrderStatePolicy
{
  private static final long serialVersionUID = 7385920241661473536L;

  /**
   * Holds at most one state per type; a second addOrderState for the same type replaces the first.
   */
  private final Map<OrderState.Type, OrderState> orderStates = new HashMap<OrderState.Type, OrderState>();

  protected AbstractOrderStatePolicy(long id, String mnemonic, String description, IDEntityMetaDataAccessor<CartridgeDef> metaDataAccessor)
  {
    super(id, mnemonic, description, metaDataAccessor);
  }

  /**  {@inheritDoc} */
  public String getValue()
  {
    return String.valueOf(getID());
  }

  /**  {@inheritDoc} */
  public boolean equals(Object object)
  {
    // Any OrderStatePolicy implementation with the same ID counts as equal, whatever its mnemonic,
    // description or states.
    if (object instanceof OrderStatePolicy)
    {
      if (((OrderStatePolicy) object).getID() == getID())
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    else
    {
      return false;
    }
  }

  /**  {@inheritDoc} */
  public abstract String toString();

  /**  {@inheritDoc} */
  public OrderState getOrderState(OrderState.Type orderState)
  {
    return orderStates.get(orderState);
  }

  /**  {@inheritDoc} */
  public Collection<OrderState> getOrderStates()
  {
    // Callers get a read-only view; states can only be added through addOrderState.
    return Collections.unmodifiableCollection(orderStates.values());
  }

  /**
   * Add an order state to this state policy.
   *
   * @param orderState the order state to add to this policy
   */
  void addOrderState(OrderState orderState)
  {
    orderStates.put(orderState.getID(), orderState);
  }

}
