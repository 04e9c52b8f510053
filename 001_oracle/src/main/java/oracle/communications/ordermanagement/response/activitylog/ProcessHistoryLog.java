/*
 * Carries one PROCESS_HISTORY activity log entry for an order. It holds the task, its process and
 * component node, the execution mode, status, state, user and workgroups, and the timing values,
 * while the order id, timestamp and history id go to the parent entry. All values are set once in
 * the constructor and exposed only through getters. Equality and hash codes combine the parent's
 * with most of these fields but leave out the actual duration and the workgroups.
 */
package oracle.communications.ordermanagement.response.activitylog;

import com.brivanex.oms.model.order.Status;
import com.brivanex.oms.model.workgroup.Workgroup;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Set;

import oracle.communications.ordermanagement.model.order.State;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.request.GetActivityLogRequest;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.xmlbeans.GDuration;

/**
 * {@link ActivityLog} entry for PROCESS_HISTORY.
 *
 */
public class ProcessHistoryLog extends AbstractActivityLog {
	
	//workgroups(userOrWorkgroupAssociated), completed by or cancelled by (userOrWorkgroupAssociated)
	private long                   taskId;
	private long                   componentNodeIndex;
	private String                 taskDescription;
	private String                 processDescription;
	private TaskExecutionMode.Type executionMode;
	private Status                 status;
	private State                  state;
	private String                 user;
	private GDuration              actualDuration;
	private Timestamp              completeTimestamp;
	private Timestamp              expectedCompletionTimestamp;
	/**
	 * Starts as the shared immutable empty set and is replaced only when the constructor receives
	 * a non-null set, so the getter never returns null.
	 */
	private Set<Workgroup> workgroups = Collections.emptySet();

	
	public ProcessHistoryLog(final long orderId, final Timestamp timestamp, final long historyId, 
			final Timestamp completeTimestamp, final Timestamp expectedCompletionTimestamp, final GDuration actualDuration, 
			final long taskId, final String taskDescription, final long componentNodeIndex, final String processDescription,
			final TaskExecutionMode.Type executionMode, final Status status, final State state, final String user, final Set<Workgroup> workgroups) {
		// The history id goes only to the parent; no field here stores it, and getHistoryId
		// answers with the parent's getLocalIndex.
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
		if(workgroups != null) {
			this.workgroups = workgroups;
		}
	}

	@Override
	public GetActivityLogRequest.ActivityLogType getActivityLogType() {
		return GetActivityLogRequest.ActivityLogType.PROCESS_HISTORY;
	}

	public long getTaskId() {
		return taskId;
	}

	public long getHistoryId() {
		return getLocalIndex();
	}

	public String getTaskDescription() {
		return taskDescription;
	}
	
	public long getComponentNodeIndex() {
		return componentNodeIndex;
	}

	public String getProcessDescription() {
		return processDescription;
	}
	
	/**
	 * Get a concatenated version of task and process description. <br/>
	 * format: &lt;task description&gt; (&lt;process description&gt;)
	 * @return 
	 * 			<p>String in the following format: <br/>
	 * 			&lt;task description&gt; (&lt;process description&gt;)</p>
	 */
	public String getTaskAndProcessDescription() {
		// A null description prints as the text null. For example, task "Ship" with no process
		// description gives "Ship (null)".
		return String.format("%s (%s)", taskDescription, processDescription);
	}

	public Set<Workgroup> getWorkGroups() {
		return workgroups;
	}

	public String getUser() {
		return user;
	}

	public Timestamp getCompleteTimestamp() {
		return completeTimestamp;
	}

	public Timestamp getExpectedCompletionTimestamp() {
		return expectedCompletionTimestamp;
	}

	public Status getStatus() {
		return status;
	}

	public State getState() {
		return state;
	}

	public TaskExecutionMode.Type getExecutionMode() {
		return executionMode;
	}

	public GDuration getActualDuration() {
		return actualDuration;
	}
	
	@Override
	public String toString() {
		// Lists only this class's fields; the order id, timestamp and history id held by the
		// parent are not included.
		return String.format("ProcessHistoryLog [taskId= %s, taskDescription=%s, componentNodeIndex=%s, processDescription=%s, executionMode=%s, status=%s, state=%s, user=%s, actualDuration=%s, completeTimestamp=%s, expectedCompletionTimestamp=%s, workgroups=%s]",
				taskId, taskDescription, componentNodeIndex, processDescription, executionMode, status, state, user, actualDuration, completeTimestamp, expectedCompletionTimestamp, workgroups);
	}

	/**
	 * Uses the same fields as equals, so equal entries hash alike; actualDuration and workgroups
	 * are left out of both.
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder()
		.appendSuper(super.hashCode())
		.append(taskId)
		.append(taskDescription)
		.append(componentNodeIndex)
		.append(processDescription)
		.append(executionMode)
		.append(status)
		.append(state)
		.append(user)
		.append(completeTimestamp)
		.append(expectedCompletionTimestamp)
		.toHashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == null) {
	        return false;
	    }
	    if (obj == this) {
	        return true;
	    }
	    // Comparing exact classes means an instance never equals a subclass instance, which keeps
	    // equals symmetric.
	    if (obj.getClass() != getClass()) {
	        return false;
	    }
	    ProcessHistoryLog processHistoryLog = (ProcessHistoryLog) obj;
	    // The parent's equals must hold as well as every field match here; timestamps and the
	    // other objects compare with their own equals.
	    return new EqualsBuilder()
	      .appendSuper(super.equals(obj))
	      .append(taskId, processHistoryLog.taskId)
	      .append(taskDescription, processHistoryLog.taskDescription)
	      .append(componentNodeIndex, processHistoryLog.componentNodeIndex)
	      .append(processDescription, processHistoryLog.processDescription)
	      .append(executionMode, processHistoryLog.executionMode)
	      .append(status, processHistoryLog.status)
	      .append(state, processHistoryLog.state)
	      .append(user, processHistoryLog.user)
	      .append(completeTimestamp, processHistoryLog.completeTimestamp)
	      .append(expectedCompletionTimestamp, processHistoryLog.expectedCompletionTimestamp)
	      .isEquals();
	}
}
