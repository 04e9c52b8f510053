/*
 * Runs one anonymous PL/SQL block that resumes an order through OM_HANDLER_PKG.RESUME_ORDER and,
 * in the same call, fetches the pending JMS events and the completed orchestration component
 * tasks. prepareStatement binds the order, the current and target states, the author and the
 * reason, and registers every output. retrieveOutputValues stores the new state ID, the possibly
 * changed target state, the jeopardy timers and the events, and keeps the raw task array. The
 * resume handler executes the proxy and reads getStateID and getOrderTargetState to choose which
 * state-change events to send. It converts the task array through getCompletedOrderComponentTasks
 * before closing the proxy.
 */
package com.brivanex.oms.handler.resumeorder;

import com.brivanex.oms.model.order.statePolicy.OrderState;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;

import oracle.communications.ordermanagement.orderjeopardy.AbstractOrderJeopardyCheckProxy;

public class ResumeOrderProxy extends AbstractOrderJeopardyCheckProxy {

  /**
   * The block has ten placeholders: eight for RESUME_ORDER, then the results of GET_EVENTS and
   * get_completed_orch_comp_tasks at positions 9 and 10.
   */
  private static String SQL = "begin OM_HANDLER_PKG.RESUME_ORDER(?, ?, ?, ?, ?, ?, ?, ?); ? := OM_EVENT_PKG.GET_EVENTS;? := OM_WF_API.get_completed_orch_comp_tasks; end;";

  // Input Parameters
  private static final int _ORDER_ID = 1;
  private static final int _CURRENT_ORDER_STATE_ID = 2;
  private static final int _TARGET_ORDER_STATE_ID = 3;
  private static final int _USER_NAME = 4;
  private static final int _REASON = 5;
  // Output Parameters
  private static final int _NEW_ORDER_STATE_ID = 6;
  private static final int ORDER_JEOPARDY_TIMERS = 7;
  private static final int ORDER_JEOPARDY_TIMER_CHECKS = 8;
  private static final int JMS_EVENTS = 9;
  private static final int COMPLETED_ORCH_COMP_TASKS = 10;

  private long orderID;
  private OrderState.Type currentState;
  private OrderState.Type targetState;
  /**
   * Holds the new state ID returned at position 6; the handler turns it into an OrderState.Type
   * with valueOf.
   */
  private short stateID;
  private String author;
  private String reason;
  /**
   * Holds the database array of completed task IDs, which stays null until retrieveOutputValues
   * runs.
   */
  private Array completedOrderComponentsSQLData = null;

  /**
   * Constructor
   * @param orderID
   */
  public ResumeOrderProxy(long orderID, OrderState.Type currentStateType, OrderState.Type targetStateType, String userName, String reason) {
    setOrderID(orderID);
    setCurrentOrderStateID(currentStateType);
    setTargetOrderStateID(targetStateType);
    setAuthor(userName);
    setReason(reason);
  }

  /**
   * @see com.brivanex.oms.dataaccesslayer.CallableProxy#formSQL()
   */
  protected String formSQL() {
    return SQL;
  }

  /**
   * @see com.brivanex.oms.dataaccesslayer.CallableProxy#prepareStatement(java.sql.CallableStatement)
   */
  public void prepareStatement(CallableStatement stmt) throws SQLException {
    stmt.setLong(_ORDER_ID, getOrderID());
    stmt.setShort(_CURRENT_ORDER_STATE_ID, currentState.value());
    stmt.setShort(_TARGET_ORDER_STATE_ID, targetState.value());
    stmt.setString(_USER_NAME, getAuthor());
    // A null reason is bound as an explicit SQL NULL of type VARCHAR.
    if (reason == null) {
      stmt.setNull(_REASON, Types.VARCHAR);
    } else {
      stmt.setString(_REASON, getReason());
    }
    stmt.registerOutParameter(_NEW_ORDER_STATE_ID, Types.INTEGER);
    // Registering position 3 again as an output makes it in-out, and retrieveOutputValues replaces
    // targetState with the value the database returns there.
    stmt.registerOutParameter(_TARGET_ORDER_STATE_ID, Types.INTEGER);

    stmt.registerOutParameter(ORDER_JEOPARDY_TIMERS, Types.ARRAY, "OM_T_ORDER_JEOPARDY_TIMERS");
    if (getOrderJeopardyTimerChecksSQLData() == null) {
      stmt.setObject(ORDER_JEOPARDY_TIMER_CHECKS, getDummyOrderJeopardyTimerChecksSQLData());
    } else {
      stmt.setObject(ORDER_JEOPARDY_TIMER_CHECKS, getOrderJeopardyTimerChecksSQLData());
    }
    stmt.registerOutParameter(JMS_EVENTS, Types.ARRAY, "OM_T_JMS_EVENTS");
    stmt.registerOutParameter(COMPLETED_ORCH_COMP_TASKS, Types.ARRAY, "OM_T_OM_LONGS");
  }

  /**
   * @see com.brivanex.oms.dataaccesslayer.CallableProxy#retrieveOutputValues(java.sql.CallableStatement)
   */
  protected ResultSet retrieveOutputValues(CallableStatement stmt) throws SQLException {
    stateID = stmt.getShort(_NEW_ORDER_STATE_ID);
    targetState = OrderState.Type.valueOf(stmt.getShort(_TARGET_ORDER_STATE_ID));
    setOrderJeopardyTimersSQLData(stmt.getArray(ORDER_JEOPARDY_TIMERS));
    // Hands the new state to the jeopardy timer logic as the state against which the timers were
    // checked.
    setOrderStateCheckedByJeopardyTimer(stateID);
    setJMSEvents(stmt.getArray(JMS_EVENTS));
    completedOrderComponentsSQLData = stmt.getArray(COMPLETED_ORCH_COMP_TASKS);

    return null;
  }

  private void setOrderID(long orderID) {
    this.orderID = orderID;
  }

  private void setCurrentOrderStateID(OrderState.Type stateID) {
    this.currentState = stateID;
  }

  private void setTargetOrderStateID(OrderState.Type stateID) {
    this.targetState = stateID;
  }

  public OrderState.Type getOrderTargetState() {
    return targetState;
  }

  public long getOrderID() {
    return orderID;
  }

  public short getStateID() {
    return stateID;
  }

  public void setAuthor(String userName) {
    this.author = userName;
  }

  public String getAuthor() {
    return author;
  }

  public void setReason(String reason) {
    this.reason = reason;
  }

  public String getReason() {
    return reason;
  }

  /**
   * Materialises the array through getConnection and its type map, so the handler calls this
   * before closing the proxy. Each element arrives as a BigDecimal and is turned into a long; for
   * example, 42 gives 42L. Returns an empty list when no array was read.
   */
  public Collection<Long> getCompletedOrderComponentTasks() throws SQLException {
    if (completedOrderComponentsSQLData != null) {
      Connection conn = getConnection();
      Map<String, Class<?>> map = conn.getTypeMap();

      Collection<Long> completedOrderComponents = new LinkedList<Long>();

      for (Object element : ( (Object[]) completedOrderComponentsSQLData.getArray(map))) {
        completedOrderComponents.add(Long.valueOf(((BigDecimal) element).longValue()));
      }
      return completedOrderComponents;
    }
    return Collections.emptyList();
  }
  
}
