/*
 * Runs one database call that suspends an order and then fetches pending events, binding positions
 * 1 to 12 of OM_HANDLER_PKG.SUSPEND_ORDER and reading position 13 as the event list. The handler
 * builds it with the request values and the grace-period limits from the state policy, optionally
 * adds jeopardy checks, and executes it. After execution, retrieveOutputValues stores the
 * immediate-suspend flag, the jeopardy timers tagged with the SUSPENDED state, and the events.
 * Only then can isImmediateSuspend and the inherited timer and event getters return the outcome. A
 * null reason or expiry is sent as SQL NULL, and the booleans are sent as "Y" or "N".
 */
package com.brivanex.oms.handler.suspendorder;

import com.brivanex.oms.model.order.statePolicy.OrderState;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import oracle.communications.ordermanagement.orderjeopardy.AbstractOrderJeopardyCheckProxy;

public class SuspendOrderProxy extends AbstractOrderJeopardyCheckProxy {
	
	 /**
	  * The first twelve placeholders are procedure arguments and the thirteenth receives the
	  * GET_EVENTS result in the same round trip.
	  */
	 private static String SQL = 
		    "begin OM_HANDLER_PKG.SUSPEND_ORDER(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?); "
		  + "? := OM_EVENT_PKG.GET_EVENTS; " 
		  + "end;";

  /**
   * These positions must stay in line with the placeholder order in SQL; positions 10, 11 and 13
   * are outputs and position 12 is an input.
   */
  private static final int _ORDER_ID = 1;
  private static final int _USER_NAME = 2;
  private static final int _REASON = 3;
  private static final int _GRACE_PERIOD_EXPIRY = 4;
  private static final int _MIN_GRACE_PERIOD = 5;
  private static final int _MAX_GRACE_PERIOD = 6;
  private static final int _IMMEDIATE = 7;
  private static final int _INFINITE = 8;
  private static final int _EVENT_INTERVAL = 9;  
  private static final int _IMMEDIATE_SUSPEND = 10;  
  private static final int ORDER_JEOPARDY_TIMERS = 11;
  private static final int ORDER_JEOPARDY_TIMER_CHECKS = 12;
  private static final int JMS_EVENTS = 13;

  private long orderID;
  private String author;
  private String reason;
  private String gracePeriodExpiry;
  private long minGraceTimeout;
  private long maxGraceTimeout;
  private long eventInterval;
  private String immediateSuspend;
  private boolean immediate;
  private boolean infinite;
  
  /**
   * Note that the argument order here differs from the field and bind order: eventInterval comes
   * before the min and max grace periods.
   */
  public SuspendOrderProxy(long orderID, String author, String reason, String gracePeriodExpiry, 
                           long eventInterval, long minGraceTimeout, long maxGraceTimeout,
                           boolean immediate, boolean infinite) {
    setOrderID(orderID);
    setAuthor(author);
    setReason(reason);
    setGracePeriodExpiry(gracePeriodExpiry);
    setMinGraceTimeout(minGraceTimeout);
    setMaxGraceTimeout(maxGraceTimeout);
    setEventInterval(eventInterval);
    setImmediate(immediate);
    setInfinite(infinite);
  }
  
  @Override
  protected String formSQL() {
    return SQL;
  }
  
  @Override
  public void prepareStatement(CallableStatement statement) throws SQLException {
    statement.setLong(_ORDER_ID, getOrderID());
    statement.setString(_USER_NAME, getAuthor());
    // A null reason or expiry is bound explicitly as a VARCHAR null, so those positions are never
    // left unbound.
    if (this.reason == null) 
      statement.setNull(_REASON, Types.VARCHAR);
    else
      statement.setString(_REASON, getReason());
    if (getGracePeriodExpiry() == null)
      statement.setNull(_GRACE_PERIOD_EXPIRY, Types.VARCHAR);
    else
      statement.setString(_GRACE_PERIOD_EXPIRY, getGracePeriodExpiry());    
    statement.setLong(_MIN_GRACE_PERIOD, getMinGraceTimeout());    
    statement.setLong(_MAX_GRACE_PERIOD, getMaxGraceTimeout());
    statement.setLong(_EVENT_INTERVAL, getEventInterval());
    // The boolean flags are sent as the strings "Y" or "N"; for example, immediate=true and
    // infinite=false bind "Y" and "N".
    statement.setString(_IMMEDIATE, (this.immediate ? "Y" : "N"));
    statement.setString(_INFINITE, (isInfinite() ? "Y" : "N"));
    statement.registerOutParameter(_IMMEDIATE_SUSPEND, Types.VARCHAR);    
    statement.registerOutParameter(ORDER_JEOPARDY_TIMERS, Types.ARRAY, "OM_T_ORDER_JEOPARDY_TIMERS");    
    // If no jeopardy checks were set, a dummy value is bound so that position 12 always has a
    // value.
    if (getOrderJeopardyTimerChecksSQLData() == null) {
      statement.setObject(ORDER_JEOPARDY_TIMER_CHECKS, getDummyOrderJeopardyTimerChecksSQLData());
    }
    else {
      statement.setObject(ORDER_JEOPARDY_TIMER_CHECKS, getOrderJeopardyTimerChecksSQLData());          
    }
    statement.registerOutParameter(JMS_EVENTS, Types.ARRAY, "OM_T_JMS_EVENTS");    
  }  

  @Override
  protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
    // Stored raw; isImmediateSuspend interprets it later.
    this.immediateSuspend = statement.getString(_IMMEDIATE_SUSPEND);
    setOrderJeopardyTimersSQLData(statement.getArray(ORDER_JEOPARDY_TIMERS));
    // Marks the returned timers as checked against the SUSPENDED state, the state this call moves
    // toward.
    setOrderStateCheckedByJeopardyTimer(OrderState.Type.SUSPENDED.value());    
    setJMSEvents(statement.getArray(JMS_EVENTS));
    return null;
  }  

  /**
   * @param orderID The orderID to set.
   */
  public void setOrderID(long orderID)
  {
    this.orderID = orderID;
  }
  
  /**
   * @return orderID.
   */
  public long getOrderID()
  {
    return orderID;
  }
  
  /**
   * @param userName The userName to set.
   */
  public void setAuthor(String userName)
  {
    this.author = userName;
  }
  
  /**
   * @return Returns the userName.
   */
  public String getAuthor()
  {
    return this.author;
  }

  /**
   * @param reason The reason to set.
   */
  public void setReason(String reason)
  {
    this.reason = reason;
  }
  
  /**
   * @return Returns the reason.
   */
  public String getReason()
  {
    return this.reason;
  }

  /**
   * The grace-period and flag setters are private, so these values can only be set through the
   * constructor.
   */
  private void setGracePeriodExpiry(String gracePeriodExpiry)
  {
    this.gracePeriodExpiry = gracePeriodExpiry;
  }
  
  private void setImmediate(boolean immediate)
  {
    this.immediate = immediate;
  }
  
  private void setInfinite(boolean infinite)
  {
    this.infinite = infinite;
  }

  private void setMinGraceTimeout(long minGraceTimeout)
  {
    this.minGraceTimeout = minGraceTimeout;
  }
  
  private void setMaxGraceTimeout(long maxGraceTimeout)
  {
    this.maxGraceTimeout = maxGraceTimeout;
  }


  private String getGracePeriodExpiry()
  {
    return this.gracePeriodExpiry;
  }
  
  private long getMinGraceTimeout()
  {
    return this.minGraceTimeout;
  }

  private boolean isInfinite()
  {
    return this.infinite;
  }

  private long getMaxGraceTimeout()
  {
    return this.maxGraceTimeout;
  }
  
  /**
   * @param eventInterval Event interval.
   */
  public void setEventInterval(long eventInterval)
  {
      this.eventInterval = eventInterval;
  }
  
  /**
   * @return Returns the event interval.
   */
  public long getEventInterval()
  {
    return this.eventInterval;
  }
  
  /**
   * True only for an exact "Y"; it relies on the flag having been read during execution.
   */
  public boolean isImmediateSuspend(){
    return this.immediateSuspend.equals("Y");
  }

}
