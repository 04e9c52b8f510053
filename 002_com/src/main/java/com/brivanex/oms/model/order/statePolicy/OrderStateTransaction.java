package com.brivanex.oms.model.order.statePolicy;

import java.io.Serializable;
import java.util.Collection;

/**
 * Contains configuration data for an OrderStateTransaction that is
 * obtained from om_ospolicy_state_txn
 */
public interface OrderStateTransaction extends Serializable
{
  /**
   * Unique id that specifies a type of transaction
   */
  public static enum Type
  {
    /**
     * value() is the ordinal, and TXN_ID stores that number. New constants must be appended;
     * reordering or inserting changes the meaning of stored ids.
     */
    DELETE_ORDER
    , UPDATE_ORDER
    , RAISE_EXCEPTION
    , PROCESS_TASK
    , SUSPEND_ORDER
    , RESUME_ORDER
    , SUBMIT_AMENDMENT
    , CANCEL_ORDER
    , PROCESS_AMENDMENT
    , FAIL_ORDER
    , ABORT_ORDER
    , MANAGE_ORDER_FALLOUT 
    , START_ORDER
    , COPY_ORDER
    , COMPENSATE_TASK;;

    public short value() 
    {
      return (short)ordinal();
    }
    
    /**
     * Maps a stored TXN_ID back to its constant, e.g. 4 gives SUSPEND_ORDER. There are 15
     * constants, so any value outside 0..14 throws.
     */
    public static OrderStateTransaction.Type valueOf( short value ) throws IllegalArgumentException
    {
      for( Type type : Type.values() ) {
        if( type.ordinal() == value ) {
          return type;
        }
      }
      throw new IllegalArgumentException( "Invalid value for enum " + Type.class );
    }
    
    
  }

  /**  
   * Unique id that specifies a type of transaction
   */
  Type getID();
  
  /**
   * Unique id of the order state policy, om_ospolicy.id
   */
  long getOrderStatePolicyID();
  
  /**
   * unique id of the order state, om_ospolicy_state.state_id
   * foreign key into OrderState.getType()
   */
  long getOrderStateID();
  /**
   * Unique id that specifies a type of transaction
   */
  Type getTransactionID();
  
  /**
   * Denotes the minimum grace pause between an order's escalation 
   * time and the time to attempt a transition to its next state.  
   * 
   * @return the minimum grace time in milliseconds
   */
  long getMinGracePeriod();

  /**
   * Denotes the maximum grace time between an order's escalation 
   * time and the time to attempt a transition to its next state. 
   *
   * @return the maximum grace time in milliseconds
   */
  long getMaxGracePeriod();
  
  /**
   * Denotes the event interval of the transaction.
   * 
   * @return the event interval in milliseconds
   */
  long getEventInterval();
  
  /**
   * Returns whether this transaction might be waiting a while before 
   * moving the order into another state. Currently that happens if 
   * getMaxGracePeriod returns a value > 0.
   * 
   * @return true if the transaction is waitable
   */
  boolean isWaitableTransaction();
  
  /**
   * Gives the permissions defined for this transaction,
   * om_ospolicy_permission.
   * 
   * @return  A collection of OrderStateTransactionPermission objects.
   */
  Collection<OrderStateTransactionPermission> getPermissions();

  /**
   * Gets a defined OrderStateTransactionPermission
   * 
   * @param wgSetID
   * @return OrderStateTransactionPermission, might be null
   */
  OrderStateTransactionPermission getPermission( long wgSetID );
  
  /**
   * Limits the given grace period to the range of getMinGracePeriod and
   * getMaxGracePeriod:
   * 
   * pauseTime = max(min(gracePeriod, maxGracePeriod), minGracePeriod).  
   *
   * @param gracePeriod  the grace period that will be checked
   * @return  the new grace period well within the range
   */
  long checkGracePeriodInRange( long gracePeriod );
  
  /**
   * Returns a collection of conditions that will be used to verify 
   * if the transaction is allowed or not.
   * 
   * @return a collection of OrderStateCondition
   */
  Collection<OrderStateCondition> getOrderStateConditions();
}
