/*
 * Holds one started task as an immutable value: its history, task, state, author, parent history,
 * coordination set, execution mode and order component index. The task type string is converted
 * once through `TaskType.valueOfDb`. Equality and hashing use only the order history ID.
 */
package oracle.communications.ordermanagement.handler.retryorder;

import com.brivanex.oms.model.datadictionary.TaskType;

import oracle.communications.ordermanagement.model.order.TaskExecutionMode;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Represents a started task.
 * 
 */
public class StartedTask {
	private final long orderHistID;
	private final long taskID;
	private final TaskType taskType;
	private final long stateID;
	private final String author;
	private final long parentHistID;
	private final long coordSetID;
	private final TaskExecutionMode.Type executionMode;
	private final long orderCompIndex;

	/**
	 * The Long arguments are unboxed into primitive fields, so a null one throws
	 * NullPointerException. Note that `coordSetID` comes before `parentHistID` here, the reverse
	 * of their order in the started-task cursor columns.
	 */
	public StartedTask(Long orderHistID, Long taskID, String taskType, Long stateID, String author, Long coordSetID, Long parentHistID, TaskExecutionMode.Type executionMode,
			Long orderCompIndex) {
		this.orderHistID = orderHistID;
		this.taskID = taskID;
		this.taskType = TaskType.valueOfDb(taskType);
		this.stateID = stateID;
		this.author = author;
		this.parentHistID = parentHistID;
		this.coordSetID = coordSetID;
		this.executionMode = executionMode;
		this.orderCompIndex = orderCompIndex;
	}

	public long getOrderHistID() {
		return orderHistID;
	}

	public long getStateID() {
		return stateID;
	}

	/**
	 * Boxes the stored primitive, so the result is never null.
	 */
	public Long getOrderComponentNodeIndex() {
		return orderCompIndex;
	}
	
	public TaskExecutionMode.Type getExecutionMode() {
		return executionMode;
	}

	public String getTaskTypeAsString() {
		return taskType.dbValue();
	}

	public long getTaskID() {
		return taskID;
	}

	public long getCoordSetID() {
		return coordSetID;
	}

	public String getAuthor() {
		return author;
	}

	public long getParentHistID() {
		return parentHistID;
	}

	/**
	 * Two tasks are equal when their order history IDs match, whatever their other fields hold.
	 * The argument is cast without a type check, so it must be a StartedTask.
	 */
	@Override
	public boolean equals(Object obj) {
		StartedTask that = (StartedTask) obj;
		return new EqualsBuilder().append(this.getOrderHistID(), that.getOrderHistID()).isEquals();
	}

	@Override
	public int hashCode() {
		// Hashes the same single field that `equals` compares, keeping the two consistent for sets
		// and maps.
		return new HashCodeBuilder().append(getOrderHistID()).toHashCode();
	}

	@Override
	public String toString() {
		// Leaves out the author, task type and parent history ID, and calls `xmlValue()` on the
		// execution mode, which must therefore be non-null.
		return new ToStringBuilder(this).append("orderHistID", getOrderHistID()).append("taskID", getTaskID()).append("stateID", getStateID())
				.append("coordSetID", getCoordSetID()).append("executionMode", getExecutionMode().xmlValue()).append("orderComponentNodeIndex", getOrderComponentNodeIndex())
				.toString();
	}
}
