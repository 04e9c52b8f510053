/*
 * The concrete policy the manager creates for each om_ospolicy row. It adds no rules of its own:
 * validate allows every transaction, and two policies are equal when their ids match.
 */
package com.brivanex.oms.model.order.statePolicy;

import com.brivanex.oms.handler.OrderTransactionNotAllowedException;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.metadata.IDEntityMetaDataAccessor;

/**
 * Class ProvisioningOrderLifeCyclePolicy 
 * 
 * Order state policy that places no constraint on transactions.
 *  
 * 
 */
public class ProvisioningOrderLifeCyclePolicy extends AbstractOrderStatePolicy
{
  public ProvisioningOrderLifeCyclePolicy( long id, 
                                              String mnemonic, 
                                              String description, 
                                              IDEntityMetaDataAccessor<CartridgeDef> cartridgeMetaDataAccessor )
  {
    super( id, mnemonic, description, cartridgeMetaDataAccessor );
  }

  /**
   * Only the id is compared; mnemonic, description and cartridge are ignored. Any object of
   * another class is unequal.
   */
  @Override
  public boolean equals( Object o )
  {
    if( o instanceof ProvisioningOrderLifeCyclePolicy ) {
      return ((ProvisioningOrderLifeCyclePolicy)o).getID() == this.getID();
    }
    return false;
  }

  @Override
  public String toString()
  {
    // For example, policy 5 with mnemonic m, description d and cartridge 7 prints
    // "ProvisioningOrderLifeCyclePolicy [5:m:d:7]".
    return "ProvisioningOrderLifeCyclePolicy [" + getID() + ":" + getMnemonic() + ":" + getDescription() + ":" + getCartridgeID() + "]";
  }
  
  /**
   * The body is empty, so it never throws, whatever the transaction, states, user or internal
   * flag.
   */
  @Override
  public void validate ( OrderStateTransaction.Type transactionType, 
      OrderState.Type sourceState,OrderState.Type targetState,
      String userName, boolean isClientInternal )
      throws OrderTransactionNotAllowedException 
      {
      //all transactions are allowed
      }


}
