/*
 * Serializable abstract base for changes to an order's orchestration plan. It fixes the order ID
 * at construction and bases both equality and hash code on that ID alone.
 */
package oracle.communications.ordermanagement.request;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * An object that stores information needed to modify orchestration plan for the
 * given order.
 */
public abstract class OrchestrationPlanModification implements Serializable {

    private static final long serialVersionUID = -4836408395311037985L;

    private long orderID;

    protected OrchestrationPlanModification(long orderID) {
        setOrderID(orderID);
    }

    /*
     * Private so that subclasses cannot modify the orderID property
     */
    private void setOrderID(long orderID) {
        this.orderID = orderID;
    }

    public long getOrderID() {
        return this.orderID;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Because the check uses instanceof, instances of different subclasses compare equal when
        // their order IDs match, for example two modifications for order 42.
        if (!(obj instanceof OrchestrationPlanModification)) {
            return false;
        }
        OrchestrationPlanModification that = (OrchestrationPlanModification) obj;
        return new EqualsBuilder().append(this.getOrderID(), that.getOrderID()).isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes only the order ID so that it agrees with equals; a subclass that adds state to
        // equals must override this method as well.
        return new HashCodeBuilder().append(this.getOrderID()).toHashCode();
    }

}
