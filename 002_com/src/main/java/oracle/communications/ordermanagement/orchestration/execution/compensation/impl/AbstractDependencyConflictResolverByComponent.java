/*
 * Narrows the resolver template to completion dependencies still in the CREATED state and judges
 * each by a single component of the existing plan. A subclass names which node index to examine
 * and what condition on that component warrants release. This class checks that the index is local
 * to the plan, fetches that component and asks the subclass. Any other dependency type or state,
 * or a component that is not local, yields false, so nothing is released.
 */
package oracle.communications.ordermanagement.orchestration.execution.compensation.impl;

import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponent;
import oracle.communications.ordermanagement.orchestration.execution.dependency.CompletionDependency;
import oracle.communications.ordermanagement.orchestration.execution.dependency.OrchestrationDependency;
import oracle.communications.ordermanagement.orchestration.execution.dependency.OrchestrationDependencyState;
import oracle.communications.ordermanagement.orchestration.execution.provider.OrchestrationExternalServiceProvider;
import oracle.communications.ordermanagement.orchestration.execution.provider.OrchestrationPersistenceProvider;

abstract class AbstractDependencyConflictResolverByComponent extends AbstractDependencyConflictResolver {

    AbstractDependencyConflictResolverByComponent(OrchestrationPlan existingOrchestrationPlan,
            OrchestrationPersistenceProvider persistenceProvider,
            OrchestrationExternalServiceProvider externalSerivceProvider) {
        super(existingOrchestrationPlan, persistenceProvider, externalSerivceProvider);
    }

    //specify component whose status should be tested 
    protected abstract long getComponentIndex( CompletionDependency completionDependency);

    /**
     * Rule define that dependency should be resolved
     * for component in {@code orderComponent}
     *
     * @param orderComponent
     * @return true if dependency should be resolved
     */
    protected abstract boolean needResolveDependencyForComponent(OrderComponent orderComponent);

    @Override
    boolean needResolveDependency( OrchestrationDependency dependency) {
        if ( (dependency instanceof CompletionDependency)
                && (dependency.getState().equals( OrchestrationDependencyState.CREATED))) {
            CompletionDependency completionDependency = (CompletionDependency) dependency;
            long orderComponentIndex = getComponentIndex( completionDependency);
            // The local check guards findLocalComponent: for example, an index with no local
            // component in this plan skips the subclass rule entirely and falls through to false.
            if ( getExistingOrchestrationPlan().hasLocalComponent( orderComponentIndex)) {
                return needResolveDependencyForComponent( getExistingOrchestrationPlan()
                        .findLocalComponent( orderComponentIndex));
            }
        }
        return false;
    }

}
