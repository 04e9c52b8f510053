package oracle.communications.ordermanagement.orchestration.execution.provider.communication;

import java.io.Serializable;

import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntityKey;
import oracle.communications.ordermanagement.orchestration.execution.dependency.OrchestrationDependencyState;

/**
 * This represents a propagated message about a Dependency State change between a predecessor and a successor order.
 */
public interface OrchestrationDependencyMessage extends Serializable {

    /**
     * The order ID of the predecessor side of the dependency.
     */
    public abstract long getPredecessorOrderId();

    public abstract long getSuccessorOrderId();

    public abstract OrderOrchestrationEntityKey getDependencyKey();

    public abstract OrchestrationDependencyState getState();

    /**
     * Which order should receive this message. In the implementation this depends on the
     * dependency state.
     */
    public abstract long getTargetOrderID();

    /**
     * This is a time marker for this message.
     * 
     * @return
     */
    public abstract long getExpectedTimeMillis();

    /**
     * Sets only if this message is to check compensation dependency.
     * 
     * @param checkCompensationDependencies
     */
    public void setCheckCompensationDependency(boolean checkCompensationDependencies);

    /**
     * Returns whether this message is to check compensation dependency.
     * 
     * @return
     */
    public boolean checkCompensationDependency();

}
