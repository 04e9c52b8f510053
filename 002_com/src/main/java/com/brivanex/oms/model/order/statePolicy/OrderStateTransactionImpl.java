package com.brivanex.oms.model.order.statePolicy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.trans.XPathException;

/**
 * Contains configuration data for an OrderStateTransaction that is obtained
 * from om_ospolicy_state_txn
 */
public class OrderStateTransactionImpl implements OrderStateTransaction
{
  
  private final OrderStateTransaction.Type id;
  private final long orderStatePolicyID;
  private final short orderStateID;
  private final long minGracePeriod;
  private final long maxGracePeriod;
  private final long eventInterval;
  
  /**
   * Keyed by workgroup set id, so a transaction holds at most one permission per workgroup set.
   */
  private final Map<Long, OrderStateTransactionPermission> permissions = new HashMap<Long, OrderStateTransactionPermission>();
  private final Collection<OrderStateCondition> conditions = new ArrayList<OrderStateCondition>();

  /**
   * Constructs an OrderStateTransactionImpl
   * 
   * @param transactionID
   *        Unique id that specifies a type of transaction
   * @param orderStatePolicyID
   *        Unique id of the order state policy, om_ospolicy.id
   * @param orderStateID
   *        unique id of the order state, om_ospolicy_state.state_id foreign key into
   *        OrderState.getType()
   * @param minGracePeriod
   *        see comment getMinGracePeriod()
   * @param maxGracePeriod
   *        see getMaxGracePeriod() comment, -1 means unlimited
   * @param eventInterval
   *        see getEventInterval() comment, -1 means unlimited
   * @throws IllegalArgumentException thrown if transactionID does not match any of the
   *         {@link OrderStateTransaction.Type} ordinals 
   */
  public OrderStateTransactionImpl( short transactionID, long orderStatePolicyID, short orderStateID,
                             long minGracePeriod, long maxGracePeriod, long eventInterval )
    throws IllegalArgumentException
  {
    super();
    
    // An unknown transaction id throws here, before any field is set.
    this.id = OrderStateTransaction.Type.valueOf( transactionID );
    this.orderStatePolicyID = orderStatePolicyID;

    this.orderStateID = orderStateID;

    this.minGracePeriod = minGracePeriod;
    // Only the max grace period and the event interval map -1 to Long.MAX_VALUE. The min grace
    // period keeps -1 as given. Other negative values are kept as well.
    this.maxGracePeriod = convertPeriod(maxGracePeriod);
    this.eventInterval = convertPeriod(eventInterval);
    
  }

  /**
   * Turns the stored -1 ("unlimited") into Long.MAX_VALUE so that min/max comparisons treat it as
   * the largest period.
   */
  static long convertPeriod( long period )
  {
    return period == -1L ? Long.MAX_VALUE : period;
  }

  public Type getID()
  {
    return this.id;
  }
  
  public long getOrderStatePolicyID()
  {
    return orderStatePolicyID;
  }

  public long getOrderStateID()
  {
    return this.orderStateID;
  }

  public Type getTransactionID()
  {
    return this.getID();
  }

  public long getMinGracePeriod()
  {
    return this.minGracePeriod;
  }

  public long getMaxGracePeriod()
  {
    return this.maxGracePeriod;
  }

  public long getEventInterval()
  {
    return this.eventInterval;
  }
  
  /**
   * Returns whether this transaction might be waiting a while before 
   * moving the order into another state. Currently that happens if 
   * getMaxGracePeriod returns a value > 0.
   * 
   * @return true if the transaction is waitable
   */
  public boolean isWaitableTransaction()
  {
    // An unlimited max (-1, stored as Long.MAX_VALUE) counts as waitable. A max of 0 or any
    // negative value other than -1 does not.
    if( maxGracePeriod > 0 ) {
      return true;
    }
    return false;
  }

  public Collection<OrderStateTransactionPermission> getPermissions()
  {
    return Collections.unmodifiableCollection( permissions.values() );
  }
  
  public OrderStateTransactionPermission getPermission( long workgroupSetID )
  {
    return permissions.get( new Long( workgroupSetID ) );
  }
    
  void addCondition( OrderStateCondition condition ) throws XPathException
  {
    conditions.add( condition );
  }
  
  public Collection<OrderStateCondition> getOrderStateConditions()
  {
    return conditions;
  }

  void addPermission( OrderStateTransactionPermissionImpl permission )
  {
    // A second permission with the same workgroup set id replaces the first.
    permissions.put( new Long( permission.getWorkgroupSetID() ), permission );
  }
  
  public long checkGracePeriodInRange( long gracePeriod )
  {
    // The value is capped by the max first and then raised to the min, so if min exceeds max, the
    // min wins. With min 1000 and max 5000, 7000 gives 5000 and 200 gives 1000. With an unlimited
    // max, 7000 stays 7000.
    gracePeriod = Math.min( gracePeriod, getMaxGracePeriod() );
    gracePeriod = Math.max( gracePeriod, getMinGracePeriod() );
    return gracePeriod;
  }
}
