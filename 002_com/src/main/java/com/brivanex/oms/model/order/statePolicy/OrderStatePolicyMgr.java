/*
 * Loads every order state policy from the database once, when the object is built, and then
 * answers read-only lookups by policy id, state type and transaction type. The constructor calls
 * loadData, which runs five queries through one DataProxy. The queries add, in turn, the policies,
 * their states and transactions, the transaction conditions, the permissions and the permissions'
 * workgroups. The public getters chain from policy to state to transaction and return null or an
 * empty collection when a link is missing. A separate orderStates map holds a fixed set of states
 * that belong to no policy.
 */
package com.brivanex.oms.model.order.statePolicy;

import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.model.MetaData;

import java.sql.ResultSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.trans.XPathException;

import oracle.communications.ordermanagement.dataaccesslayer.DataProxy;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.util.jdbc.support.LOBUtil;

import org.apache.commons.collections4.map.LinkedMap;
import org.apache.commons.collections4.map.MultiKeyMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Contains all OrderStatePolicy objects that have been configured in the database.
 *
 * OrderStatePolicy contains the state model.
 * 
 * OrderStateTransaction describes a valid transaction for a given state.
 * The transaction also contains the grace period, that defines the allowed wait/pause time
 * for a transaction which has started but not completed its tasks yet.
 *
 * OrderStateTransactionPermission contains the workgroups that are allowed to perform a transaction.
 * Only users that belong to these workgroups will have access to perform a specific transaction.
 * 
 */
public class OrderStatePolicyMgr
{
  /**
   * Static logger shared by every instance, used for condition warnings and for the error logged
   * before a failed load is rethrown.
   */
  private static final Log log = LogFactory.getLog( OrderStatePolicyMgr.class );
  
  /**
   * Keyed by the om_ospolicy id. The map stays null until the first policy row is added, so with
   * an empty table every reader takes its null branch.
   */
  private Map<Long,OrderStatePolicy> orderStatePolicies;
  /**
   * Filled with twelve fixed states at the start of loadData, before any query runs. It is never
   * null once the constructor returns, so its two getters do not check for null.
   */
  private Map<OrderState.Type,OrderState>  orderStates;
  
	/**
	 * All database work happens here, so building the object can throw IllegalStateException and
	 * yields no partly filled manager.
	 */
	public OrderStatePolicyMgr( MetaData metadata )
	{
	  loadData( metadata );
	}
	
  /**
   * Gives a collection of OrderStatePolicy
   *
   * @return Collection of OrderStatePolicy
   */
  public Collection<OrderStatePolicy> getOrderStatePolicies()
  {
    if( orderStatePolicies != null ) {
      // Read-only view over the live map values; callers cannot remove policies through it.
      return Collections.unmodifiableCollection( orderStatePolicies.values() );
    }
    return Collections.emptyList();
  }    
  
  /**
   * Gives collection of OrderState object for a given ospolicy.
   *  
   * @param orderStatePolicyID the unique ospolicy id
   * @return Collection of OrderState
   */
  public Collection<OrderState> getOrderStates( long orderStatePolicyID )
  {
    OrderStatePolicy orderStatePolicy = getOrderStatePolicy( orderStatePolicyID );
    if( orderStatePolicy != null ) {
      return orderStatePolicy.getOrderStates();
    }
    return Collections.emptyList();
  }
  
  /**
   * Gives collection of OrderStateTransaction for a given ospolicy and start state.
   * 
   * @param orderStatePolicyID the unique ospolicy id
   * @param orderStateID  the order state
   * @return Collection of OrderStateTransaction
   */
  public Collection<OrderStateTransaction> getOrderStateTransactions( long orderStatePolicyID,
                                                                      short orderStateID )
  {
    OrderStatePolicy orderStatePolicy = getOrderStatePolicy( orderStatePolicyID );
    if( orderStatePolicy != null ) {
      // Converts the stored short id to a state type before asking the policy; an unknown id or a
      // missing state returns the empty list below.
      OrderState orderState = orderStatePolicy.getOrderState( OrderState.Type.valueOf( orderStateID ) );
      if( orderState != null ) {
        return orderState.getOrderStateTransactions();
      }
    }
    return Collections.emptyList();
  }
  
  /**
   * Gives OrderStatePolicy object for a given orderStatePolicyID.
   * 
   * @param orderStatePolicyID unique id for ospolicy
   * @return OrderStatePolicy.
   */
  public OrderStatePolicy getOrderStatePolicy( long orderStatePolicyID )
  {
    if( orderStatePolicies != null ) {
      // The boxed Long matches the Long keys stored by addOrderStatePolicy, so a lookup for id 5
      // finds the policy put under 5.
      return orderStatePolicies.get( new Long( orderStatePolicyID ) );
    }
    return null;
  }  
  
  /**
   * Narrows the policy to AbstractOrderStatePolicy so that loadData can call addOrderState on it.
   * Returns null for an unknown id and for a policy of any other type.
   */
  private AbstractOrderStatePolicy getAbstractOrderStatePolicy( long orderStatePolicyID )
  {
    if( orderStatePolicies != null ) {
      OrderStatePolicy orderStatePolicy = orderStatePolicies.get( new Long( orderStatePolicyID ) );
      // instanceof is false for null, so a missing id also ends in the final return null.
      if( orderStatePolicy instanceof AbstractOrderStatePolicy ) {
        return (AbstractOrderStatePolicy)orderStatePolicy;
      }
    }
    return null;
  }  

  /**
   * Verifies if an instance of OrderStatePolicy exists or not.
   * 
   * @param orderStatePolicyID
   *        unique id for ospolicy
   * @return If exists than true else false.
   */
  public boolean existsOrderStatePolicy( long orderStatePolicyID )
  {
    return getOrderStatePolicy( orderStatePolicyID ) != null;
  }
  
  /**
   * Verifies if an instance of OrderState exists or not.
   * 
   * @param orderStatePolicyID
   *        unique id for ospolicy
   * @param orderState
   *        state identifier
   * @return If exists than true else false.
   */
  public boolean existsOrderState( long orderStatePolicyID,
                                   OrderState.Type orderState )
  {
    return getOrderState( orderStatePolicyID, orderState ) != null;
  }
  
  /**
   * Two-step lookup: the policy by id, then its own state by type. Returns null if either step
   * finds nothing.
   */
  public OrderState getOrderState( long orderStatePolicyID,
                                   OrderState.Type orderState )
  {
    OrderStatePolicy orderStatePolicy = getOrderStatePolicy( orderStatePolicyID );
    if( orderStatePolicy != null ) {
      return orderStatePolicy.getOrderState( orderState );
    }
    return null;
  }
  
  /**
   * Verifies if an instance of OrderStateTransaction exists or not.
   * 
   * @param orderStatePolicyID
   *        unique id for ospolicy
   * @param orderState
   *        state identifier
   * @param transaction
   *        transaction identifier
   * @return If exists than true else false.
   */
  public boolean existsOrderStateTransaction( long orderStatePolicyID,
                                              OrderState.Type orderState,
                                              OrderStateTransaction.Type transaction )
  {
    return getOrderStateTransaction( orderStatePolicyID, orderState, transaction ) != null;
  }
  
  /**
   * Three-step lookup: policy, then state, then that state's transaction. For example, policy 5
   * with IN_PROGRESS and SUSPEND_ORDER returns null unless pass two read a row linking all three.
   */
  public OrderStateTransaction getOrderStateTransaction( long orderStatePolicyID,
                                                         OrderState.Type orderState,
                                                         OrderStateTransaction.Type transaction )
  {
    OrderState orderStateValue = getOrderState( orderStatePolicyID, orderState );
    if( orderStateValue != null ) {
      return orderStateValue.getOrderStateTransaction( transaction );
    }
    return null;
  }
  
  /**
   * Reads the fixed, policy-independent states. It returns null for any type not among the twelve
   * put by loadData, and never one of a policy's own state objects.
   */
  public OrderState getOrderState( OrderState.Type orderState )
  {
    return orderStates.get( orderState );
  }
  
  public Collection<OrderState> getOrderStates()
  {
    // Unlike getOrderStatePolicies, this returns the map's values view without wrapping it.
    return orderStates.values();
  }
  
  /**
   * Creates the map on first use, which is why readers must handle a null map.
   */
  private void addOrderStatePolicy( OrderStatePolicy statePolicy )
  {
    if( orderStatePolicies == null ) {
      orderStatePolicies = new HashMap<Long,OrderStatePolicy>();
    }
    // A later row with the same id replaces the earlier policy.
    orderStatePolicies.put( new Long( statePolicy.getID() ), statePolicy );
  }
  
  /**
   * The passes must run in this order. Policies come first, then the transactions that create
   * their states. Conditions and permissions look up those transactions, and the workgroup pass
   * looks up the permissions built just before it. Any exception stops the remaining passes and
   * is rethrown, so no partly loaded manager is returned.
   */
  private void loadData( MetaData metadata )
  {
    // One proxy serves all five passes, with a new SQL string set before each execute; the finally
    // block closes it.
    final DataProxy dataProxy = new DataProxy();
    try
    {
      // FIXME: get rid of these hard coded states
      this.orderStates = new HashMap<OrderState.Type, OrderState>();
      // Each fixed state is built from its type's short value and keyed by that type.
      orderStates.put( OrderState.Type.NO_STATE, new OrderStateImpl( (OrderState.Type.NO_STATE.value()) ) );
      orderStates.put( OrderState.Type.CANCELLED,     new OrderStateImpl( (OrderState.Type.CANCELLED.value()) ) );
      orderStates.put( OrderState.Type.AMENDING,      new OrderStateImpl( (OrderState.Type.AMENDING.value()) ) );
      orderStates.put( OrderState.Type.CANCELLING,    new OrderStateImpl( (OrderState.Type.CANCELLING.value()) ) );
      orderStates.put( OrderState.Type.COMPLETED,     new OrderStateImpl( (OrderState.Type.COMPLETED.value()) ) );
      orderStates.put( OrderState.Type.IN_PROGRESS,   new OrderStateImpl( (OrderState.Type.IN_PROGRESS.value()) ) );
      orderStates.put( OrderState.Type.NOT_STARTED,   new OrderStateImpl( (OrderState.Type.NOT_STARTED.value()) ) );
      orderStates.put( OrderState.Type.SUSPENDED,     new OrderStateImpl( (OrderState.Type.SUSPENDED.value()) ) );
      orderStates.put( OrderState.Type.WAITING_FOR_REVISION,  new OrderStateImpl( (OrderState.Type.WAITING_FOR_REVISION.value()) ) );
      orderStates.put( OrderState.Type.ABORTED,   new OrderStateImpl( (OrderState.Type.ABORTED.value()) ) );
      orderStates.put( OrderState.Type.FAILED,        new OrderStateImpl( (OrderState.Type.FAILED.value()) ) );
      orderStates.put( OrderState.Type.WAITING,       new OrderStateImpl( (OrderState.Type.WAITING.value()) ) );
      
      // Pass one: every om_ospolicy row becomes a ProvisioningOrderLifeCyclePolicy.
      dataProxy.setSQLString( "select id,mnemonic,description,cartridge_id from om_ospolicy" );
      ResultSet rs = dataProxy.execute();
      while( rs.next() )
      {
        final long id = rs.getLong( "id" );
        final String mnemonic = rs.getString( "mnemonic" );
        final String desc = rs.getString( "description" );
        // JDBC getLong returns 0 for a SQL NULL, so a row without a cartridge is looked up as
        // cartridge 0.
        final long cartridgeID = rs.getLong( "cartridge_id" );
        
        final CartridgeDef cart = metadata.getCartridge( cartridgeID );
        AbstractOrderStatePolicy policy = 
              new ProvisioningOrderLifeCyclePolicy(
                       id, 
                       mnemonic, 
                       desc, 
                       metadata.getMetaDataAccessorForID( cartridgeID, CartridgeDef.class ) );
        // The cartridge is set after construction, alongside the accessor that the constructor
        // already received for the same id.
        policy.setCartridge( cart );
        addOrderStatePolicy( policy );
      }
      // Each result set is closed before the proxy is given the next query.
      rs.close();
      
      // Pass two: each row makes a transaction and attaches it to a state of its policy, creating
      // the state on first use.
      dataProxy.setSQLString( "select STATE_POLICY_ID,STATE_ID,TXN_ID,TXN_MIN_GRACE_PERIOD,TXN_MAX_GRACE_PERIOD,TXN_EVENT_INTERVAL from om_ospolicy_state_txn" );
      rs = dataProxy.execute();
      while( rs.next() )
      {
        final long statePolicyID = rs.getLong( "STATE_POLICY_ID" );
        final short stateID = rs.getShort( "STATE_ID" );
        final short tranID = rs.getShort( "TXN_ID" );
        final long minGracePeriod = rs.getLong( "TXN_MIN_GRACE_PERIOD" );
        final long maxGracePeriod = rs.getLong( "TXN_MAX_GRACE_PERIOD" );
        final long interval = rs.getLong( "TXN_EVENT_INTERVAL" );
        // The constructor turns the TXN_ID into a type by ordinal and throws
        // IllegalArgumentException if none matches, which aborts the load. For example, id 3
        // becomes PROCESS_TASK. A max grace period or interval of -1 is stored as Long.MAX_VALUE.
        final OrderStateTransaction orderStateTransaction = 
          new OrderStateTransactionImpl( tranID, statePolicyID, stateID, minGracePeriod, maxGracePeriod, interval );
        // The policy must come from pass one. If STATE_POLICY_ID has no om_ospolicy row, this is
        // null, and the next line throws NullPointerException, which ends the load.
        AbstractOrderStatePolicy orderStatePolicy = getAbstractOrderStatePolicy( statePolicyID );
        OrderState orderState = orderStatePolicy.getOrderState( OrderState.Type.valueOf( stateID ) );
        // The first row for a state creates it on the policy; later rows for the same state reuse
        // it, so one state gathers all of its transactions.
        if( orderState == null ) {
          OrderStateImpl orderStateImpl = new OrderStateImpl( stateID );
          orderStatePolicy.addOrderState( orderStateImpl );
          orderState = orderStateImpl;
        }
        // Only an OrderStateImpl can take a transaction; a state of any other kind gets none
        // added.
        if( orderState instanceof OrderStateImpl ) {
          ((OrderStateImpl)orderState).addOrderStateTransaction( orderStateTransaction );
        }
      }
      rs.close();
      
      // Pass three: conditions joined to their rule, whose source text is stored as a CLOB and
      // read into a string.
      dataProxy.setSQLString( "select c.state_policy_id,c.state_id,c.txn_id,r.source, " +
      		"r.condition_name, r.error_message, r.severity_level from om_ospolicy_condition c, om_ospolicy_rule r where r.ID=c.CONDITION_RULE_ID" );
      // XXX: FIXME: we need a better JDBC API to handle CLOBS
      rs = dataProxy.execute();
      while( rs.next() ) 
      {
        final long statePolicyID = rs.getLong( "state_policy_id" );
        final short stateID = rs.getShort( "state_id" );
        final short tranID = rs.getShort( "txn_id" );
        final String conditionExpr = LOBUtil.readClobAsString( rs.getClob( "source" ) );
        
        final String conditionName = rs.getString("condition_name");
        final String violationMessage = rs.getString("error_message");
        final String severityLevel = rs.getString("severity_level");
        // A null severity defaults to ERROR; any other text is converted by
        // getValueAsSeverityLevel.
        final OrderStateCondition condition = 
          new OrderStateConditionImpl( conditionName, conditionExpr, violationMessage, 
                                       severityLevel == null ? OrderStateCondition.SeverityLevel.ERROR :
                                       OrderStateCondition.SeverityLevel.getValueAsSeverityLevel( severityLevel ) );

        // A condition whose text is exactly "true()" always holds, so it is not attached. Any
        // other text, even "true()" with spaces, is attached.
        if( !"true()".equals( conditionExpr ) ) 
        {
          final OrderStatePolicy orderStatePolicy = getOrderStatePolicy( statePolicyID );
          final OrderState orderState = orderStatePolicy.getOrderState( OrderState.Type.valueOf( stateID ) );
          // A state missing from pass two throws NullPointerException here and ends the load. A
          // missing transaction gives null, which fails the instanceof check below, so the
          // condition is dropped without a message.
          final OrderStateTransaction orderStateTransaction = orderState.getOrderStateTransaction( OrderStateTransaction.Type.valueOf( tranID ) );
          
          // Only an XPathException is caught here: the condition is logged and skipped while the
          // load goes on. Every other exception still ends the whole load.
          try {
            if( orderStateTransaction instanceof OrderStateTransactionImpl ) {
              ((OrderStateTransactionImpl)orderStateTransaction).addCondition( condition );
            }
          } 
          catch( XPathException x ) {
            // The message names the policy mnemonic, the state, the transaction and the condition
            // text, so the failing rule row can be found.
            log.warn( "Could not add condition for order state policy[" + 
                orderStatePolicy.getMnemonic() + "], state[" + orderState.getID() + "], transaction[" +
                orderStateTransaction.getID() + "] xpath[" + condition + "]", x );
            log.warn( "Condition will be ignored" );
          }
        }
      }
      rs.close();
      
      // one permission per policy, state, transaction and workgroup set
      MultiKeyMap permHolder = MultiKeyMap.multiKeyMap( new LinkedMap() );
      dataProxy.setSQLString( "select p.state_policy_id,p.state_id,p.txn_id,p.workgroup_set_id,r.source " +
      		"from om_ospolicy_permission p,om_ospolicy_rule r where r.ID=p.PRIVILEGE_RULE_ID" );
      // XXX: FIXME: we need a better JDBC API to handle CLOBS
      rs = dataProxy.execute();
      while( rs.next() )
      {
        final long statePolicyID = rs.getLong( "state_policy_id" );
        final short stateID = rs.getShort( "state_id" );
        final short tranID = rs.getShort( "txn_id" );
        final long wgSetID = rs.getLong( "workgroup_set_id" );
        // The permission's rule source, read from its CLOB; it becomes a condition on the
        // permission below.
        final String condition = LOBUtil.readClobAsString( rs.getClob( "source" ) );
         
        final OrderStatePolicy orderStatePolicy = getOrderStatePolicy( statePolicyID );
        final OrderState orderState = orderStatePolicy.getOrderState( OrderState.Type.valueOf( stateID ) );
        final OrderStateTransaction orderStateTransaction = orderState.getOrderStateTransaction( OrderStateTransaction.Type.valueOf( tranID ) );
        
        // When several rule rows share all four keys, the lookup finds the permission made by the
        // first row, so their conditions gather on one object.
        OrderStateTransactionPermission perm = 
          (OrderStateTransactionPermission)permHolder.get( new Long( statePolicyID ),
                                                           new Short( stateID ), 
                                                           new Short( tranID ), 
                                                           new Long( wgSetID ) );
        if( perm == null ) 
        {
          OrderStateTransactionPermissionImpl permImpl = new OrderStateTransactionPermissionImpl( wgSetID );
          perm = permImpl;
          permHolder.put( new Long( statePolicyID ), new Short( stateID ), new Short( tranID ), new Long( wgSetID ), perm );
          permImpl.setWorkgroupSetID( wgSetID );
          
          // The transaction stores the permission under its workgroup set id, which is how pass
          // five finds it. If the transaction is missing or of another type, the permission stays
          // only in permHolder and never gets workgroups.
          if( orderStateTransaction instanceof OrderStateTransactionImpl ) {
            ((OrderStateTransactionImpl)orderStateTransaction).addPermission( permImpl );
          }
        }

        // The permission is created even when every one of its rows is "true()", so its condition
        // list can be empty.
        if( !"true()".equals( condition ) ) {
          try {
            if( perm instanceof OrderStateTransactionPermissionImpl ) {
              ((OrderStateTransactionPermissionImpl)perm).addCondition( condition );
            }
          } 
          catch( XPathException x ) {
            log.warn( "Could not add permission condition for order state policy[" + 
                orderStatePolicy.getMnemonic() + "], state[" + orderState.getID() + "], transaction[" +
                orderStateTransaction.getID() + "] xpath[" + condition + "]", x );
            log.warn( "Condition will be ignored" );
          }
        }
      }
      rs.close();
      
      // Pass five: one row for each workgroup in a permission's workgroup set. It relies on pass
      // four having stored each permission under its set id.
      dataProxy.setSQLString( "select p.STATE_POLICY_ID,p.STATE_ID,p.TXN_ID,w.WORKGROUP_SET_ID,w.WORKGROUP_ID " +
      		"from om_ospolicy_permission p,om_wgset_workgroups w where p.WORKGROUP_SET_ID=w.WORKGROUP_SET_ID" );
      rs = dataProxy.execute();
      while( rs.next() )
      {
        final long statePolicyID = rs.getLong( "STATE_POLICY_ID" );
        final short stateID = rs.getShort( "STATE_ID" );
        final short tranID = rs.getShort( "TXN_ID" );
        final long wgID = rs.getLong( "WORKGROUP_ID" );
        final long wgSetID = rs.getLong( "WORKGROUP_SET_ID" );
        
        final OrderStatePolicy orderStatePolicy = getOrderStatePolicy( statePolicyID );
        final OrderState orderState = orderStatePolicy.getOrderState( OrderState.Type.valueOf( stateID ) );
        final OrderStateTransaction orderStateTransaction = orderState.getOrderStateTransaction( OrderStateTransaction.Type.valueOf( tranID ) );
        // Finds the permission made in pass four for this workgroup set. A null result fails the
        // instanceof check below, so the workgroup is skipped without a message.
        final OrderStateTransactionPermission perm = orderStateTransaction.getPermission( wgSetID );
        
        if( perm instanceof OrderStateTransactionPermissionImpl ) {
          ((OrderStateTransactionPermissionImpl)perm).addWorkgroup( metadata.getWorkgroupManager().getWorkgroup( wgID ) );
        }
      }
      rs.close();
    }
    catch( Exception ex ) {
      log.error( ex.getMessage(), ex );
      // The original exception, including any SQLException, is kept as the cause of the
      // IllegalStateException.
      throw new IllegalStateException( "Unable to load order state policies", ex );
    }
    finally {
      try {
        // A ProxyException from close is ignored, so it can neither hide an exception already
        // thrown nor fail a load that has finished.
        dataProxy.close();
      }
      catch( ProxyException e ) { }
    }
  }
}
