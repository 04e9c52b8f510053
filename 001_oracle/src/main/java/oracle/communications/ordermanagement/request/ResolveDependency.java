/*
 * A single orchestration plan modification that names one dependency by its key. The constructor
 * gives the superclass the order ID taken from that key. Equality and hashing use only the key, so
 * two instances built from equal keys are interchangeable in sets and maps.
 */
package oracle.communications.ordermanagement.request;

import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntityKey;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Modification of an order orchestration plan which will resolve a particular 
 * dependency, identified by its key.
 */
public class ResolveDependency extends OrchestrationPlanModification {
    
    private static final long serialVersionUID = 1018528684199967444L;
    
    private final OrderOrchestrationEntityKey dependencyKey;
    
    /**
     * dependencyKey must not be null, because getOrderID is called on it first and a null key
     * throws NullPointerException.
     */
    public ResolveDependency(OrderOrchestrationEntityKey dependencyKey) {
        super(dependencyKey.getOrderID());
        this.dependencyKey = dependencyKey;
    }
    
    public OrderOrchestrationEntityKey getDependencyKey() {
        return this.dependencyKey;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The test uses instanceof, so a subclass instance with an equal key also compares equal.
        if (!(obj instanceof ResolveDependency)) {
            return false;
        }
        ResolveDependency that = (ResolveDependency)obj;
        return new EqualsBuilder()
            .append(this.getDependencyKey(), that.getDependencyKey())
            .isEquals();
    }

    @Override
    public int hashCode() {
        // Only the key feeds the hash, which matches equals; the order ID held by the superclass
        // plays no part in either.
        return new HashCodeBuilder()
            .append(this.getDependencyKey())
            .toHashCode();
    }

}
