/*
 * Carries one unit of behavior work as a Serializable object, such as a JMS ObjectMessage body.
 * The order id, order history id, process point, follower flag and execution mode are fixed at
 * construction. The longer constructor also records a task, its type and a behavior id; with the
 * shorter one these stay 0 and null, so readers must not assume a task is present.
 */
package com.brivanex.oms.behavior;

import java.io.Serializable;

import oracle.communications.ordermanagement.model.order.TaskExecutionMode;

public class BehaviorMessage implements Serializable {
    private static final long serialVersionUID = -7716781631272712246L;
    private final long orderId;
    private final long orderHistId;
    private final TaskExecutionMode.Type executionMode;
    private final String processPoint;
    /**
     * Not final because only the longer constructor assigns these three; after the shorter
     * constructor they keep the defaults 0, 0 and null.
     */
    private long taskId;
    private long behaviorId;
    private String taskType;
    private final boolean findFollower;

    public BehaviorMessage(long orderId,
                           long orderHistId,
                           String processPoint,
                           boolean findFollower,
                           TaskExecutionMode.Type executionMode) {
        this.orderId = orderId;
        this.orderHistId = orderHistId;
        this.processPoint = processPoint;
        this.findFollower = findFollower;
        this.executionMode = executionMode;
    }

    public BehaviorMessage(long orderId,
                           long orderHistId,
                           long behaviorId,
                           long taskId,
                           String taskType,
                           String processPoint,
                           boolean findFollower,
                           TaskExecutionMode.Type executionMode) {
        // Sets the shared fields through the shorter constructor first, then adds the
        // task-specific ones.
        this(orderId, orderHistId, processPoint, findFollower, executionMode);
        this.taskId = taskId;
        this.taskType = taskType;
        this.behaviorId = behaviorId;
    }

    @Override
    public final String toString() {
        // Lists only the order and process fields, with a leading space, e.g. orderId 5,
        // orderHistId 7 and point "P" give " orderId: 5, orderHistId: 7, Process Point: P"; task
        // fields are left out.
        return " orderId: " + String.valueOf(orderId) +
                ", orderHistId: " + String.valueOf(orderHistId) +
                ", Process Point: " + processPoint;
    }

    public final long getOrderId() {
        return orderId;
    }

    public final long getOrderHistId() {
        return orderHistId;
    }

    public final TaskExecutionMode.Type getExecutionMode() {
        return executionMode;
    }

    public final String getProcessPoint() {
        return processPoint;
    }

    public final boolean getFindFollower() {
        return findFollower;
    }

    public final long getTaskId() {
        return taskId;
    }

    public final String getTaskType() {
        return taskType;
    }

    public final long getBehaviorId() {
        return behaviorId;
    }
}
