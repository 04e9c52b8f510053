package oracle.communications.ordermanagement.orchestration.execution.compensation.impl;

import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.dependency.OrchestrationDependency;

/**
 * Trigger should implement they own logic of judgment whether need resolve
 * given dependency
 * 
 */
public interface DependencyConflictResolver {

    /**
     * Returns true only when the dependency was acted on; false means it was left untouched.
     */
    public boolean checkResolveDependency( OrchestrationDependency dependency)
            throws OrchestrationExecutionException;

}
