/*
 * Declares a serializable record of one state an order component held, with getters only for the
 * order id, component node index, history id, timestamp and state.
 */
package oracle.communications.ordermanagement.orchestration.execution.valueobject;

import java.io.Serializable;
import java.sql.Timestamp;

import oracle.communications.ordermanagement.orchestration.execution.OrderComponentState;

/**
 * <p>
 * A recorded state of an order component.
 * </p>
 */
public interface OrderComponentStateHistoryValue extends Serializable {

  public long getOrderId();

  public long getCompNodeIndex();

  public long getCompStateHistId();
  
  public Timestamp getTimestamp();

  public OrderComponentState getState();
  
}
