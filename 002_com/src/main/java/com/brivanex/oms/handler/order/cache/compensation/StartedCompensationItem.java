/*
 * Holds the identifiers of one started compensation history record: hist id, task, type, state,
 * coordinator set, node index and execution mode. All of them are fixed at construction. Equality
 * and hashing use only the hist id, so two items for one record collapse into a single set
 * element.
 */
package com.brivanex.oms.handler.order.cache.compensation;

import com.brivanex.oms.model.datadictionary.TaskType;

import oracle.communications.ordermanagement.model.order.TaskExecutionMode;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/*
 * Represents UNDO or REDO items that started actual work
 */
public class StartedCompensationItem {

	private final Long histId;
	private final long taskID;
	private final TaskType taskType;
	private final Long histStateId;
	private final long coordSetID;
	private final long orderNodeIndex;
	private final TaskExecutionMode.Type executionMode;
	
	/**
	 * The task type arrives as its database string and is converted with TaskType.valueOfDb;
	 * getTaskTypeAsString converts it back with dbValue.
	 */
	public StartedCompensationItem(Long histId, long taskID, String taskType, long histStateId, long coordSetID, long orderNodeIndex, TaskExecutionMode.Type executionMode) {
		this.histId = histId;
		this.taskID = taskID;
		this.taskType = TaskType.valueOfDb(taskType);
		this.coordSetID = coordSetID;
		this.executionMode = executionMode;
		this.histStateId = histStateId;
		this.orderNodeIndex = orderNodeIndex;
	}
	
	public Long getHistId() {
		return histId;
	}

	public Long getHistStateId() {
		return histStateId;
	}

	/**
	 * Returns the boxed primitive, so the result is never null.
	 */
	public Long getOrderNodeIndex() {
		return orderNodeIndex;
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
	
	@Override
    public boolean equals(Object obj) {
		// Two items with different tasks or modes but the same hist id count as equal.
		StartedCompensationItem that = (StartedCompensationItem) obj;
        return new EqualsBuilder()
            .append(this.getHistId(), that.getHistId())
            .isEquals();
    }
	

	@Override
    public int hashCode() {
		return new HashCodeBuilder()
	         .append(this.getHistId())
	         .toHashCode();
	}

	@Override
	public String toString() {
		 // Leaves out the task type and execution mode.
		 return new ToStringBuilder(this)
         	.append("histId",this.getHistId())
         	.append("taskID",this.getTaskID())
        	.append("histStateId", this.getHistStateId())
        	.append("coordSetID", this.getCoordSetID())
        	.append("orderNodeIndex", this.getOrderNodeIndex())
        	.toString();
	}
	

}
