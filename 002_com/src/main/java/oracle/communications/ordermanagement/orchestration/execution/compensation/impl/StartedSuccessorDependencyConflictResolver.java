/*
 * Releases a CREATED completion dependency once its successor component, found locally in the
 * existing plan, has started.
 */
package oracle.communications.ordermanagement.orchestration.execution.compensation.impl;

import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponent;
import oracle.communications.ordermanagement.orchestration.execution.dependency.CompletionDependency;
import oracle.communications.ordermanagement.orchestration.execution.provider.OrchestrationExternalServiceProvider;
import oracle.communications.ordermanagement.orchestration.execution.provider.OrchestrationPersistenceProvider;

public class StartedSuccessorDependencyConflictResolver extends AbstractDependencyConflictResolverByComponent {

    public StartedSuccessorDependencyConflictResolver(OrchestrationPlan existingOrchestrationPlan,
            OrchestrationPersistenceProvider persistenceProvider,
            OrchestrationExternalServiceProvider externalServiceProvider) {
        super( existingOrchestrationPlan, persistenceProvider, externalServiceProvider);
    }

    @Override
    protected long getComponentIndex( CompletionDependency completionDependency) {
        // Examines the successor rather than the predecessor that the completed-predecessor
        // resolver uses; the base class handles the local lookup.
        return completionDependency.getSuccessorNodeIndex();
    }

    @Override
    protected boolean needResolveDependencyForComponent( OrderComponent orderComponent) {
        // A started successor is enough; its completion is not required.
        return orderComponent.isStarted();
    }

}
