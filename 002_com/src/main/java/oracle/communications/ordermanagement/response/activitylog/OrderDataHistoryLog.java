/*
 * Activity log entry for one change to order data: which field path changed, the value, the action
 * and user behind it, and the task and component node index involved, stamped with the change
 * time. All fields are set once in the constructor and take part in toString, equals and hashCode.
 */
package oracle.communications.ordermanagement.response.activitylog;

import com.brivanex.oms.model.datadictionary.DataValue;

import java.sql.Timestamp;

import oracle.communications.ordermanagement.request.GetActivityLogRequest;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class OrderDataHistoryLog extends AbstractActivityLog {
    private long taskId;
    private long componentNodeIndex;
    private String fieldPath;
    private DataValue value;
    private String action;
    private String user;

    /**
     * Parameter order differs from field order: the task ID and component node index come last,
     * after the user, so callers must pass them in that position.
     */
    public OrderDataHistoryLog(final long orderId,
                               final Timestamp changedTimestamp,
                               final String fieldPath,
                               final DataValue value,
                               final String action,
                               final String user,
                               final long taskId,
                               final long componentNodeIndex) {
        // The two-argument base constructor leaves the local index at NO_INDEX.
        super(orderId, changedTimestamp);
        this.fieldPath = fieldPath;
        this.value = value;
        this.action = action;
        this.user = user;
        this.taskId = taskId;
        this.componentNodeIndex = componentNodeIndex;
    }

    @Override
    public GetActivityLogRequest.ActivityLogType getActivityLogType() {
        return GetActivityLogRequest.ActivityLogType.ORDER_DATA_HISTORY;
    }

    /**
     * Alias for the base timestamp, filled from changedTimestamp.
     */
    public Timestamp getChangedTimestamp() {
        return getTimestamp();
    }

    public String getFieldPath() {
        return fieldPath;
    }

    public DataValue getValue() {
        return value;
    }

    public String getAction() {
        return action;
    }

    public String getUser() {
        return user;
    }
    
    public long getTaskId(){
        return taskId;
    }
    
    public long getComponentNodeIndex(){
        return componentNodeIndex;
    }

    @Override
    public String toString() {
        // The change time is formatted without a null guard, so it must be non-null; value prints
        // through DataValue's own toString.
        return String.format("OrderDataHistoryLog [fieldPath=%s, value=%s, action=%s, user=%s, getOrderId()=%s, getTimestamp()=%s taskId=%s, componentNodeIndex=%s]",
                             fieldPath,
                             value,
                             action,
                             user,
                             getOrderId(),
                             DATE_FORMATTER.format(getTimestamp()),
                             taskId,
                             componentNodeIndex);
    }

    @Override
    public int hashCode() {
        // Field order matches equals, and both include taskId and componentNodeIndex so changes to
        // the same path by different tasks or nodes stay distinct.
        return new HashCodeBuilder().appendSuper(super.hashCode())
                                    .append(fieldPath)
                                    .append(value)
                                    .append(action)
                                    .append(user)
                                    .append(taskId)
                                    .append(componentNodeIndex)
                                    .toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (obj == this) {
            return true;
        } else if (obj.getClass() != this.getClass()) {
            return false;
        }

        OrderDataHistoryLog orderDataHistoryLog = (OrderDataHistoryLog) obj;
        // The DataValue comparison uses its equals method, so two values count as equal only as
        // that method decides.
        return new EqualsBuilder().appendSuper(super.equals(obj))
                                  .append(fieldPath, orderDataHistoryLog.fieldPath)
                                  .append(value, orderDataHistoryLog.value)
                                  .append(action, orderDataHistoryLog.action)
                                  .append(user, orderDataHistoryLog.user)
                                  .append(taskId, orderDataHistoryLog.taskId)
                                  .append(componentNodeIndex, orderDataHistoryLog.componentNodeIndex)
                                  .isEquals();
    }
}
