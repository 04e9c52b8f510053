/*
 * Activity log entry recording an order component moving from one state to another at a given
 * time, together with the decomposition stages involved. The constructor sets everything once and
 * there are no setters, but the stage list is kept as the caller's own list rather than a copy.
 */
package oracle.communications.ordermanagement.response.activitylog;

import java.sql.Timestamp;
import java.util.List;

import oracle.communications.ordermanagement.orchestration.execution.OrderComponent;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponentState;
import oracle.communications.ordermanagement.request.GetActivityLogRequest;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Compares its component states and decomposition stages on top of the order ID, timestamp and
 * local index, so state changes at the same time stay apart in a set.
 */
public class OrderComponentLog extends AbstractActivityLog {
    /**
     * Both states may be null; the builders in equals and hashCode accept nulls.
     */
    private OrderComponentState previousOrderComponentState;
    private OrderComponentState orderComponentState;
    private List<OrderComponent.DecompositionStage> decompositionStages;

    /**
     * The list reference is stored as given, so later changes by the caller show up in this entry
     * and change its hash code.
     */
    public OrderComponentLog(final long orderId,
                             final Timestamp timestamp,
                             final OrderComponentState previousOrderComponentState,
                             final OrderComponentState orderComponentState,
                             final List<OrderComponent.DecompositionStage> decompositionStages) {
        super(orderId, timestamp);
        this.previousOrderComponentState = previousOrderComponentState;
        this.orderComponentState = orderComponentState;
        this.decompositionStages = decompositionStages;
    }

    @Override
    public GetActivityLogRequest.ActivityLogType getActivityLogType() {
        return GetActivityLogRequest.ActivityLogType.ORDER_COMPONENT;
    }

    public OrderComponentState getPreviousOrderComponentState() {
        return previousOrderComponentState;
    }

    public OrderComponentState getOrderComponentState() {
        return orderComponentState;
    }
    
    /**
     * Returns the stored list itself rather than a copy.
     */
    public List<OrderComponent.DecompositionStage> getDecompositionStages() {
        return decompositionStages;
    }
    
    @Override
    public String toString() {
        // The states and list print through their own toString; the timestamp is formatted without
        // a null guard, so it must be non-null.
        return String.format("OrderComponentLog [previousOrderComponentState=%s, orderComponentState=%s, decompositionStages=%s, getOrderId()=%s, getTimestamp()=%s]",
                             previousOrderComponentState,
                             orderComponentState,
                             decompositionStages,
                             getOrderId(),
                             DATE_FORMATTER.format(getTimestamp()));
    }

    @Override
    public int hashCode() {
        // List hashing follows the list's own hashCode, which for standard lists depends on
        // element order, so the same stages in another order hash differently.
        return new HashCodeBuilder().appendSuper(super.hashCode())
                                    .append(previousOrderComponentState)
                                    .append(orderComponentState)
                                    .append(decompositionStages)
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

        OrderComponentLog orderComponentLog = (OrderComponentLog) obj;
        // Stage lists are equal only with the same elements in the same order, as List.equals
        // defines; a null list equals only another null list.
        return new EqualsBuilder().appendSuper(super.equals(obj))
                                  .append(previousOrderComponentState, orderComponentLog.previousOrderComponentState)
                                  .append(orderComponentState, orderComponentLog.orderComponentState)
                                  .append(decompositionStages, orderComponentLog.decompositionStages)
                                  .isEquals();
    }
}
