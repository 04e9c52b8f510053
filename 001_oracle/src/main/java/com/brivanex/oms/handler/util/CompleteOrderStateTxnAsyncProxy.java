/*
 * Completes an order's state transaction asynchronously and then checks its jeopardy timers, both
 * in one PL/SQL block run through the inherited jeopardy-check proxy. Callers set the order id
 * first. prepareStatement binds that id twice, once for the completion call and once for the timer
 * check. retrieveOutputValues then passes the returned timer array and checked state back through
 * the inherited setters.
 */
package com.brivanex.oms.handler.util;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.communications.ordermanagement.orderjeopardy.AbstractOrderJeopardyCheckProxy;

public class CompleteOrderStateTxnAsyncProxy
  extends AbstractOrderJeopardyCheckProxy
{
  private static final String SQL = "begin OM_HANDLER_PKG.complete_order_state_txn_async(?); ? := om_order_jeopardy_pkg.check_order_jeopardy_timer(?,?,?); end;";
  /**
   * Holds 0 until setOrderId is called, so 0 is bound as the order id if it is never set.
   */
  long orderId;
  
  /**
   * Each bind position is ordinal plus one, so the constant order must match the placeholder order
   * in the SQL: ORDERS_SEQ_ID is 1, the function result is 2 and the timer checks object is 5.
   */
  private static enum Params
  {
    ORDERS_SEQ_ID,  ORDER_JEOPARDY_TIMERS,  ORDER_JEOPARDY_TIMER_ORDER_ID,  ORDER_JEOPARDY_TIMER_TO_STATE,  ORDER_JEOPARDY_TIMER_CHECKS;
    
    private Params() {}
    
    int bindPosition()
    {
      return ordinal() + 1;
    }
  }
  
  @Override
  protected void prepareStatement(CallableStatement statement)
    throws SQLException
  {
    statement.setLong(CompleteOrderStateTxnAsyncProxy.Params.ORDERS_SEQ_ID.bindPosition(), getOrderId());
    // Position 2 receives the function's return value as an ARRAY (code 2003 in java.sql.Types) of
    // the named database collection type.
    statement.registerOutParameter(CompleteOrderStateTxnAsyncProxy.Params.ORDER_JEOPARDY_TIMERS.bindPosition(), 2003, "OM_T_ORDER_JEOPARDY_TIMERS");
    statement.setLong(CompleteOrderStateTxnAsyncProxy.Params.ORDER_JEOPARDY_TIMER_ORDER_ID.bindPosition(), getOrderId());
    // Position 4 is bound as -1 and also registered as an INTEGER output, which makes it an in-out
    // parameter whose returned value becomes the checked state.
    statement.setLong(CompleteOrderStateTxnAsyncProxy.Params.ORDER_JEOPARDY_TIMER_TO_STATE.bindPosition(), -1L);
    statement.registerOutParameter(CompleteOrderStateTxnAsyncProxy.Params.ORDER_JEOPARDY_TIMER_TO_STATE.bindPosition(), 4);
    
    // A dummy checks object is bound when none has been set, so position 5 is never left unbound.
    if (getOrderJeopardyTimerChecksSQLData() == null) {
      statement.setObject(CompleteOrderStateTxnAsyncProxy.Params.ORDER_JEOPARDY_TIMER_CHECKS.bindPosition(), getDummyOrderJeopardyTimerChecksSQLData());
    } else {
      statement.setObject(CompleteOrderStateTxnAsyncProxy.Params.ORDER_JEOPARDY_TIMER_CHECKS.bindPosition(), getOrderJeopardyTimerChecksSQLData());
    }
  }
  
  @Override
  protected ResultSet retrieveOutputValues(CallableStatement statement)
    throws SQLException
  {
    setOrderJeopardyTimersSQLData(statement.getArray(CompleteOrderStateTxnAsyncProxy.Params.ORDER_JEOPARDY_TIMERS.bindPosition()));
    setOrderStateCheckedByJeopardyTimer(statement.getLong(CompleteOrderStateTxnAsyncProxy.Params.ORDER_JEOPARDY_TIMER_TO_STATE.bindPosition()));
    // Both outputs are stored through setters, so no result set is returned.
    return null;
  }
  
  @Override
  protected String formSQL()
    throws Exception
  {
    return "begin OM_HANDLER_PKG.complete_order_state_txn_async(?); ? := om_order_jeopardy_pkg.check_order_jeopardy_timer(?,?,?); end;";
  }
  
  public void setOrderId(long orderId)
  {
    this.orderId = orderId;
  }
  
  protected long getOrderId()
  {
    return this.orderId;
  }
}
