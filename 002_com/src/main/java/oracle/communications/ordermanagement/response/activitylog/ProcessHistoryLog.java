/*
 * Holds one process-history record for an order: the task and process that ran, its component node
 * index, execution mode, status and state, the user, timing values and the workgroups involved.
 * The base class stores the order id, the start timestamp and the history id, and the history id
 * is read back through getLocalIndex. Equality and hashing combine the base class result with the
 * task, description, mode, status, state, user and timestamp fields. actualDuration and workgroups
 * are left out of both, so two records that differ only in those compare equal.
 */
package oracle.communications.ordermanagement.response.activitylog;

import com.brivanex.oms.model.order.Status;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Set;

import oracle.communications.ordermanagement.model.order.State;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.request.GetActivityLogRequest;
import oracle.communications.ordermanagement.workgroup.Workgroup;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.xmlbeans.GDuration;

/**
 * Represents one record of process history substates object.
 */
public class ProcessHistoryLog extends AbstractActivityLog
{

  private long taskId;
  private long componentNodeIndex;
  private String taskDescription;
  private String processDescription;
  private TaskExecutionMode.Type executionMode;
  private Status status;
  private State state;
  private String user;
  private GDuration actualDuration;
  private Timestamp completeTimestamp;
  private Timestamp expectedCompletionTimestamp;
  /**
   * Defaults to an immutable empty set, so getWorkGroups never returns null even when the
   * constructor receives null.
   */
  private Set<Workgroup> workgroups = Collections.emptySet();

  public ProcessHistoryLog(long orderId, Timestamp timestamp, long historyId, Timestamp completeTimestamp,
                           Timestamp expectedCompletionTimestamp, GDuration actualDuration, long taskId,
                           String taskDescription, long componentNodeIndex, String processDescription,
                           TaskExecutionMode.Type executionMode, Status status, State state, String user,
                           Set<Workgroup> workgroups)
  {
    // historyId becomes the base class local index; getHistoryId returns it from there rather than
    // from a field of this class.
    super(orderId, timestamp, historyId);
    this.taskId = taskId;
    this.taskDescription = taskDescription;
    this.componentNodeIndex = componentNodeIndex;
    this.processDescription = processDescription;
    this.completeTimestamp = completeTimestamp;
    this.expectedCompletionTimestamp = expectedCompletionTimestamp;
    this.actualDuration = actualDuration;
    this.executionMode = executionMode;
    this.status = status;
    this.state = state;
    this.user = user;
    // A null set keeps the empty default. Otherwise the given set is stored by reference, so later
    // changes the caller makes to it show through getWorkGroups.
    if (workgroups != null)
    {
      this.workgroups = workgroups;
    }
  }

  @Override
  public GetActivityLogRequest.ActivityLogType getActivityLogType()
  {
    return GetActivityLogRequest.ActivityLogType.PROCESS_HISTORY;
  }

  public long getTaskId()
  {
    return taskId;
  }

  public long getHistoryId()
  {
    return getLocalIndex();
  }

  public String getTaskDescription()
  {
    return taskDescription;
  }

  public long getComponentNodeIndex()
  {
    return componentNodeIndex;
  }

  public String getProcessDescription()
  {
    return processDescription;
  }

  /**
   * For example, task "Validate" and process "Provisioning" give "Validate (Provisioning)"; a null
   * description prints as "null".
   */
  public String getTaskAndProcessDescription()
  {
    return String.format("%s (%s)", taskDescription, processDescription);
  }

  public Set<Workgroup> getWorkGroups()
  {
    return workgroups;
  }

  public String getUser()
  {
    return user;
  }

  public Timestamp getCompleteTimestamp()
  {
    return completeTimestamp;
  }

  public Timestamp getExpectedCompletionTimestamp()
  {
    return expectedCompletionTimestamp;
  }

  public Status getStatus()
  {
    return status;
  }

  public State getState()
  {
    return state;
  }

  public TaskExecutionMode.Type getExecutionMode()
  {
    return executionMode;
  }

  public GDuration getActualDuration()
  {
    return actualDuration;
  }

  @Override
  public String toString()
  {
    // Only fields of this class are printed; the order id, start timestamp and history id held by
    // the base class do not appear.
    return String
                 .format("ProcessHistoryLog [taskId= %s, taskDescription=%s, componentNodeIndex=%s, processDescription=%s, executionMode=%s, status=%s, state=%s, user=%s, actualDuration=%s, completeTimestamp=%s, expectedCompletionTimestamp=%s, workgroups=%s]",
                         taskId, taskDescription, componentNodeIndex, processDescription, executionMode, status, state,
                         user, actualDuration, completeTimestamp, expectedCompletionTimestamp, workgroups);
  }

  @Override
  public int hashCode()
  {
    // Uses the same fields as equals, so equal records hash alike; actualDuration and workgroups
    // are not mixed in.
    return new HashCodeBuilder().appendSuper(super.hashCode()).append(taskId).append(taskDescription)
                                .append(componentNodeIndex).append(processDescription).append(executionMode)
                                .append(status).append(state).append(user).append(completeTimestamp)
                                .append(expectedCompletionTimestamp).toHashCode();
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
    // An exact class check means a subclass instance never equals an instance of this class, which
    // keeps equals symmetric.
    if (obj.getClass() != getClass())
    {
      return false;
    }
    ProcessHistoryLog processHistoryLog = (ProcessHistoryLog) obj;
    return new EqualsBuilder().appendSuper(super.equals(obj)).append(taskId, processHistoryLog.taskId)
                              .append(taskDescription, processHistoryLog.taskDescription)
                              .append(componentNodeIndex, processHistoryLog.componentNodeIndex)
                              .append(processDescription, processHistoryLog.processDescription)
                              .append(executionMode, processHistoryLog.executionMode)
                              .append(status, processHistoryLog.status).append(state, processHistoryLog.state)
                              .append(user, processHistoryLog.user)
                              .append(completeTimestamp, processHistoryLog.completeTimestamp)
                              .append(expectedCompletionTimestamp, processHistoryLog.expectedCompletionTimestamp).isEquals();
  }

}
