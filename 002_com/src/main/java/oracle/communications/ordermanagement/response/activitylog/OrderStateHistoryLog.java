/*
 * Holds one order-state transition for the activity log: the state before and after, when the
 * transition started and completed, how long it took, the user and the reason. The base class
 * keeps the order id and the start timestamp, and getTransitionStartTimestamp reads the start back
 * through getTimestamp. equals and hashCode combine the base class result with every field
 * declared here.
 */
package oracle.communications.ordermanagement.response.activitylog;

import com.brivanex.oms.model.order.statePolicy.OrderState;

import java.sql.Timestamp;

import javax.xml.datatype.Duration;

import oracle.communications.ordermanagement.request.GetActivityLogRequest;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class OrderStateHistoryLog extends AbstractActivityLog
{

  private OrderState.Type previousOrderState;
  private OrderState.Type orderState;
  private Timestamp transitionCompletedTimestamp;
  private Duration actualDuration;
  private String user;
  private String reason;

  /**
   * transitionStartTimestamp goes to the base class as its generic timestamp, so this class has no
   * field for it. The other values are stored as given, with no null checks.
   */
  public OrderStateHistoryLog(long orderId,
                              OrderState.Type previousOrderState,
                              OrderState.Type orderState,
                              Timestamp transitionStartTimestamp,
                              Timestamp transitionCompletedTimestamp,
                              Duration actualDuration,
                              String user,
                              String reason)
  {
    super(orderId, transitionStartTimestamp);
    this.previousOrderState = previousOrderState;
    this.orderState = orderState;
    this.transitionCompletedTimestamp = transitionCompletedTimestamp;
    this.actualDuration = actualDuration;
    this.user = user;
    this.reason = reason;
  }

  @Override
  public GetActivityLogRequest.ActivityLogType getActivityLogType()
  {
    return GetActivityLogRequest.ActivityLogType.ORDER_STATE_HISTORY;
  }

  public OrderState.Type getPreviousOrderState()
  {
    return previousOrderState;
  }

  public OrderState.Type getOrderState()
  {
    return orderState;
  }

  /**
   * The start of the transition is the base class timestamp, so it also takes part in the base
   * class equals and hashCode.
   */
  public Timestamp getTransitionStartTimestamp()
  {
    return getTimestamp();
  }

  public Timestamp getTransitionCompletedTimestamp()
  {
    return transitionCompletedTimestamp;
  }

  public Duration getActualDuration()
  {
    return actualDuration;
  }

  public String getUser()
  {
    return user;
  }

  public String getReason()
  {
    return reason;
  }

  @Override
  public String toString()
  {
    // A null timestamp prints as an empty string rather than being passed to DATE_FORMATTER; a
    // non-null one is formatted with that shared formatter.
    String startTimestamp = getTimestamp() != null ? DATE_FORMATTER.format(getTimestamp()) : "";
    String completedTimestamp = transitionCompletedTimestamp != null ? DATE_FORMATTER.format(transitionCompletedTimestamp) : "";
    // Arguments fill the placeholders in order, so the last placeholder receives the completed
    // timestamp.
    return String
                 .format("OrderStateHistoryLog [previousOrderState=%s, orderState=%s, transitionStartTimestamp=%s, actualDuration=%s, user=%s, reason=%s, getOrderId()=%s, getTimestamp()=%s]",
                         previousOrderState, orderState, startTimestamp, actualDuration, user, reason, getOrderId(),
                         completedTimestamp);
  }

  @Override
  public int hashCode()
  {
    // The base class hash is folded in first, so entries that differ only in order id or start
    // timestamp hash differently, matching equals.
    return new HashCodeBuilder().appendSuper(super.hashCode()).append(previousOrderState).append(orderState)
                                .append(transitionCompletedTimestamp).append(actualDuration).append(user).append(reason)
                                .toHashCode();
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj == null)
    {
      return false;
    }
    if (obj == this)
    {
      return true;
    }
    // An exact class match is used rather than instanceof, so a subclass instance never equals an
    // instance of this class, which keeps equals symmetric.
    if (obj.getClass() != getClass())
    {
      return false;
    }
    OrderStateHistoryLog orderStateHistoryLog = (OrderStateHistoryLog) obj;
    return new EqualsBuilder().appendSuper(super.equals(obj))
                              .append(previousOrderState, orderStateHistoryLog.previousOrderState)
                              .append(orderState, orderStateHistoryLog.orderState)
                              .append(transitionCompletedTimestamp, orderStateHistoryLog.transitionCompletedTimestamp)
                              .append(actualDuration, orderStateHistoryLog.actualDuration)
                              .append(user, orderStateHistoryLog.user)
                              .append(reason, orderStateHistoryLog.reason).isEquals();
  }

}
