package oracle.communications.ordermanagement.orchestration.execution.impl;

import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntity;
import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntityKey;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Base class of the orchestration entities kept in the orchestration cache (order components,
 * order items and dependencies). Every entity is identified by its key, which also orders the
 * entities: by order ID, node index and key type, as the key compares them.
 */
public abstract class AbstractOrchestrationEntityImpl implements OrderOrchestrationEntity {

    private static final long serialVersionUID = -2419744093271581566L;

    private final OrderOrchestrationEntityKey key;

    public AbstractOrchestrationEntityImpl(OrderOrchestrationEntityKey key) {
        // Final, so an entity's identity and sort position never change after construction.
        this.key = key;
    }

    @Override
    public OrderOrchestrationEntityKey getKey() {
        return key;
    }

    /**
     * Compares the keys of the two entities.
     */
    @Override
    public int compareTo(OrderOrchestrationEntity other) {
        // Ordering uses only the key. equals is not overridden here, so two entities with equal
        // keys compare as 0 but are equal only if they are the same object.
        return getKey().compareTo(other.getKey());
    }

    @Override
    public String toString() {
        // Shows only the key, which identifies the entity.
        return new ToStringBuilder(this).append("key", getKey()).toString();
    }
}
