/*
 * Wraps one call of om_handler_pkg.process_queued_amendment. The call takes the order, the
 * amendment, its author, a timeout, an interval, a reason, a Y/N change-state flag and the
 * jeopardy timer checks. It returns a state-change flag, a grace-period flag and the jeopardy
 * timers. Callers build the proxy from the request data and may call setChangeState before
 * execution. Once retrieveOutputValues has filled the fields, they read isInGracePeriod and
 * continueProcessAmendment. When the procedure reports a state change, the state checked by the
 * jeopardy timers is set to amending.
 */
package com.brivanex.oms.handler.resumeorder;

import com.brivanex.oms.model.order.statePolicy.OrderState;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import oracle.communications.ordermanagement.orderjeopardy.AbstractOrderJeopardyCheckProxy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProcessQueuedAmendmentProxy extends AbstractOrderJeopardyCheckProxy {

  private static final Log LOG = LogFactory.getLog(ProcessQueuedAmendmentProxy.class);

  private static String SQL = " begin om_handler_pkg.process_queued_amendment (?,?,?,?,?,?,?,?,?,?,?); end;";

  /**
   * These indexes follow the eleven placeholders of SQL in order: positions 7, 8 and 10 are
   * outputs and the rest are inputs.
   */
  private static final int _ORDER_ID = 1;
  private static final int _AMENDMENT_ID = 2;
  private static final int _AMENDMENT_AUTHOR = 3;
  private static final int _TIMEOUT = 4;
  private static final int _INTERVAL = 5;
  private static final int _REASON = 6;
  private static final int _STATE_CHANGE = 7;
  private static final int IS_ORDER_IN_GRACE_PERIOD = 8;
  private static final int CHANGE_STATE = 9;
  private static final int ORDER_JEOPARDY_TIMERS = 10;
  private static final int ORDER_JEOPARDY_TIMER_CHECKS = 11;

  private final long orderID;
  private final long waitForDuration;
  private final long interval;
  private final String amendmentAuthor;
  private final String reason;
  private final long amendmentOrderID;

  private boolean isInGracePeriod;
  private boolean alreadyInGracePeriod;
  /**
   * Defaults to true, so the call sends "Y" unless setChangeState(false) runs before
   * prepareStatement binds the flag.
   */
  private boolean changeState = true;

  /**
   * Constructor
   * 
   * @param orderID
   */
  public ProcessQueuedAmendmentProxy(long orderID, long amendmentOrderID, String amendmentAuthor, long waitForDuration, long interval, String reason) {

    this.orderID = orderID;
    this.amendmentOrderID = amendmentOrderID;
    this.interval = interval;
    this.waitForDuration = waitForDuration;
    this.amendmentAuthor = amendmentAuthor;
    this.reason = reason;
  }

  @Override
  protected String formSQL() {
    return SQL;
  }

  @Override
  public void prepareStatement(CallableStatement stmt) throws SQLException {

    stmt.setLong(_ORDER_ID, orderID);
    stmt.setLong(_AMENDMENT_ID, amendmentOrderID);
    stmt.setString(_AMENDMENT_AUTHOR, amendmentAuthor);
    stmt.setLong(_TIMEOUT, waitForDuration);
    stmt.setLong(_INTERVAL, interval);
    stmt.setString(_REASON, reason);

    stmt.setString(CHANGE_STATE, changeState ? "Y" : "N");

    stmt.registerOutParameter(_STATE_CHANGE, Types.VARCHAR);
    stmt.registerOutParameter(IS_ORDER_IN_GRACE_PERIOD, Types.VARCHAR);
    stmt.registerOutParameter(ORDER_JEOPARDY_TIMERS, Types.ARRAY, "OM_T_ORDER_JEOPARDY_TIMERS");

    // When no timer checks were collected, a dummy value is bound so that position 11 always
    // carries a value.
    if (getOrderJeopardyTimerChecksSQLData() == null) {
      stmt.setObject(ORDER_JEOPARDY_TIMER_CHECKS, getDummyOrderJeopardyTimerChecksSQLData());
    } else {
      stmt.setObject(ORDER_JEOPARDY_TIMER_CHECKS, getOrderJeopardyTimerChecksSQLData());
    }
  }

  @Override
  protected ResultSet retrieveOutputValues(CallableStatement stmt) throws SQLException {

    // The order is in grace period unless the state change flag is "Y"
    isInGracePeriod = !stmt.getString(_STATE_CHANGE).equals("Y");
    // Records whether the order was already in its grace period before this call;
    // continueProcessAmendment returns the inverse of this flag.
    alreadyInGracePeriod = stmt.getString(IS_ORDER_IN_GRACE_PERIOD).equals("Y");
    setOrderJeopardyTimersSQLData(stmt.getArray(ORDER_JEOPARDY_TIMERS));

    if (!isInGracePeriod) {
      // State changed to amending
      setOrderStateCheckedByJeopardyTimer(OrderState.Type.AMENDING.value());
    }

    return null;
  }

  /**
   * Returns the orderID
   * 
   * @return long
   */
  public long getOrderID() {
    return orderID;
  }

  /**
   * Returns the isInGracePeriod
   * 
   * @return boolean
   */
  public boolean isInGracePeriod() {
    return isInGracePeriod;
  }

  /**
   * Returns false only when the procedure reported the order as already in grace period: output
   * "Y" gives false and any other value gives true.
   */
  public boolean continueProcessAmendment() {
    if (LOG.isDebugEnabled()) {
      LOG.debug("alreadyInGracePeriod:" + alreadyInGracePeriod);
    }
    return !alreadyInGracePeriod;
  }

  /**
   * Only affects the call if it is set before the statement is prepared, because prepareStatement
   * reads the flag.
   */
  public void setChangeState(boolean changeState) {
    this.changeState = changeState;
  }
}
