package oracle.communications.ordermanagement.orchestration.execution;

import java.util.Collection;

import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntity;
import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntityKey;

/**
 * Orchestration Manager interface which can be used by Orchestration
 * Controllers to manage the Orchestration Task and Orchestration Plan.
 * 
 */
public interface OrchestrationManagementController extends OrchestrationManager {
    /**
     * Returns the orchestration entities that satisfy the given dependency key.
     */
    Collection<OrderOrchestrationEntity> resolveDependency(OrderOrchestrationEntityKey dependency) 
        throws OrchestrationExecutionException;
}
