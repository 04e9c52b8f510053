/*
 * Holds one order component task's id, type, order history id, execution mode, state, last state
 * change time and failure reasons, all set once in the constructor and returned as given by the
 * OrderComponentTask getters.
 */
package oracle.communications.ordermanagement.orchestration.execution.impl;

import com.brivanex.oms.model.datadictionary.TaskType;

import java.util.Date;
import java.util.List;

import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponentTask;

public class OrderComponentTaskImpl implements OrderComponentTask {

    private final long taskId;
    private final TaskType taskType;
    private final long orderHistId;
    private final TaskExecutionMode.Type executionMode;
    private final String state;
    private final Date lastStateChange;
    /**
     * Stored as passed in, with no copy; toString calls isEmpty on it, so a null list makes
     * toString throw NullPointerException.
     */
    private final List<String> failureReasons;

    public OrderComponentTaskImpl(long taskId, TaskType taskType, long orderHistId, TaskExecutionMode.Type executionMode, String state, Date lastStateChange, List<String> failureReasons) {
        super();
        this.taskId = taskId;
        this.taskType = taskType;
        this.orderHistId = orderHistId;
        this.executionMode = executionMode;
        this.state = state;
        this.lastStateChange = lastStateChange;
        this.failureReasons = failureReasons;
    }

    @Override
    public long getTaskId() {
        return taskId;
    }

    @Override
    public long getOrderHistId() {
        return orderHistId;
    }

    @Override
    public TaskType getTaskType() {
        return taskType;
    }

    @Override
    public TaskExecutionMode.Type getExecutionMode() {
        return executionMode;
    }

    @Override
    public String getState() {
        return state;
    }

    /**
     * Returns the same Date object passed to the constructor, so a caller that changes it changes
     * the value this task reports.
     */
    @Override
    public Date getLastStateChange() {
        return lastStateChange;
    }

    @Override
    public List<String> getFailureReasons() {
        return failureReasons;
    }

    @Override
    public String toString() {
        // Only the first failure reason is printed, or an empty string when there are none, and
        // orderHistId is left out; for example reasons ["timeout", "retry"] print as
        // failureReasons=[timeout].
        return String.format("OrderComponentTask : "
                + "taskId=[%s], taskType=[%s], executionMode=[%s], state=[%s], lstStateChange=[%s], failureReasons=[%s]",
                taskId, taskType, executionMode,
                state, lastStateChange,
                failureReasons.isEmpty() ? "" : failureReasons.get(0));
    }

}
