package oracle.communications.ordermanagement.orderjeopardy.automation;

import com.brivanex.oms.automation.OrderNotificationContext;
import com.brivanex.oms.request.BadParameterException;

import java.util.Date;

/**
 * The context for an Automation Engine workflow with the jeopardy condition type, started for a time event schedule.
 */
public interface OrderJeopardyNotificationContext extends OrderNotificationContext {
  /**
   * Returns the ID of the cartridge containing the configured jeopardy definition.
   */
  public long getOrderJeopardyDefinitionCartridgeId();
  
  /**
   * Returns the value for the <code>jeopardyDate</code> attribute of the notification.
   */
  public Date getJeopardyDate();
  
  /**
   * Returns the number of times the jeopardy processing was postponed for the jeopardy instance.
   */
  public int getTimerPostponedCount();

  /**
   * Returns the time in milliseconds the jeopardy processing was postponed for the jeopardy instance since its jeopardy date.
   */
  public long getTimerPostponedTotal();
  
  /**
   * Returns a unique ID of the Timer Schedule Event, which invoked the notification.
   */
  public String getTimerEventId();

  /**
   * Postpones the action to complete the current jeopardy instance when the interceptor exits,
   * and sets the jeopardy state to the Processing Postponed state.
   *
   * @param delay A delay in millisecond from the current time within which the action can be started.
   * @throws BadParameterException
   *          if the specified delay is not valid.
   */
  public void postponeTimerOnExit(long delay) throws BadParameterException;

  /**
   * Postpones the action to complete the current jeopardy instance to a specified date when the interceptor exits,
   * and sets the jeopardy state to the Processing Postponed state.
   *
   * @param scheduledTime A scheduled event time to postpone the action.
   * @throws BadParameterException
   *          if the specified date is not valid.
   */
  public void postponeTimerOnExit(Date scheduledTime) throws BadParameterException;

  /**
   * Logs the specified message, marks the workflow as parked,
   * and interrupts the workflow when the interceptor exits.
   *
   * @param msg A message to log information about the workflow instance state.
   */
  public void logAndParkNotificationOnExit(String msg);
}
