/*
 * Immutable, serializable record of one task execution: its history ID, execution mode, order
 * change ID and compensated history ID. Identity rests on the history ID alone. equals and
 * hashCode ignore the other three fields, so two items with the same histId but different modes
 * are equal and collapse to one entry in a set or as a map key.
 */
package com.brivanex.oms.model.order;

import java.io.Serializable;

/**
 * There are different modes, when task is executed - for each mode rules will be processed differently.
 * Also additional parameters, basing on those rules would define the data to be used for the task execution.
 */
public class TaskExecutionItem implements Serializable {

    private static final long serialVersionUID = -1094245784021335678L;
    
    private final long histId;
    private final oracle.communications.ordermanagement.model.order.TaskExecutionMode.Type executionMode;
    private final long orderChangeId;
    private final long compensatedHistId;

    public TaskExecutionItem(long histId,
            oracle.communications.ordermanagement.model.order.TaskExecutionMode.Type executionMode,
            long orderChangeId, long compensatedHistId) {
        this.histId = histId;
        this.executionMode = executionMode;
        this.orderChangeId = orderChangeId;
        this.compensatedHistId = compensatedHistId;
    }

    public long getHistId() {
        return this.histId;
    }

    public long getOrderChangeId() {
        return this.orderChangeId;
    }

    public oracle.communications.ordermanagement.model.order.TaskExecutionMode.Type getExecutionMode() {
        return this.executionMode;
    }

    public long getCompensatedHistId() {
        return this.compensatedHistId;
    }

    public boolean equals(Object o) {
        if (o instanceof TaskExecutionItem) {
            // Only histId is compared; mode, order change ID and compensated ID play no part in
            // equality.
            return ((TaskExecutionItem) o).getHistId() == getHistId();
        }
        else {
            return false;
        }
    }

    public String toString() {
        return getHistId() + "[" + getExecutionMode() + "(" + getOrderChangeId() + ")" + "("
                + getCompensatedHistId() + "]";
    }

    public int hashCode() {
        long id = getHistId();
        // Folds the high 32 bits into the low 32 bits, the same formula as Long.hashCode, so
        // histId 1 gives 1 and histId 2^32 also gives 1.
        return (int) (id ^ (id >>> 32));
    }
}
