/*
 * Releases a CREATED completion dependency once its predecessor component, found locally in the
 * existing plan, reports itself completed.
 */
package oracle.communications.ordermanagement.orchestration.execution.compensation.impl;

import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponent;
import oracle.communications.ordermanagement.orchestration.execution.dependency.CompletionDependency;
import oracle.communications.ordermanagement.orchestration.execution.provider.OrchestrationExternalServiceProvider;
import oracle.communications.ordermanagement.orchestration.execution.provider.OrchestrationPersistenceProvider;

public class CompletedPredecessorDependencyConflictResolver extends AbstractDependencyConflictResolverByComponent {

    public CompletedPredecessorDependencyConflictResolver(OrchestrationPlan existingOrchestrationPlan,
            OrchestrationPersistenceProvider persistenceProvider,
            OrchestrationExternalServiceProvider externalServiceProvider) {
        super( existingOrchestrationPlan, persistenceProvider, externalServiceProvider);
    }

    @Override
    protected long getComponentIndex( CompletionDependency completionDependency) {
        // The base class looks up this predecessor index; if the plan holds no local component for
        // it, the dependency stays in place.
        return completionDependency.getPredecessorNodeIndex();
    }

    @Override
    protected boolean needResolveDependencyForComponent( OrderComponent orderComponent) {
        // Completion of the predecessor alone decides; the successor's state is not consulted.
        return orderComponent.isCompleted();
    }

}
