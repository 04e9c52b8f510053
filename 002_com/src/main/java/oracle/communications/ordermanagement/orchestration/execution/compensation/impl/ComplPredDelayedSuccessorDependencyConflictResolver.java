/*
 * Resolver for completion dependencies in the CREATED state whose predecessor has node index -2
 * and whose successor's expected start date is still in the future. Instead of releasing the
 * blocker as the base class does, it starts the waiter side of the dependency, then persists the
 * change and notifies the external service with the plan's context.
 */
package oracle.communications.ordermanagement.orchestration.execution.compensation.impl;

import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponent;
import oracle.communications.ordermanagement.orchestration.execution.dependency.CompletionDependency;
import oracle.communications.ordermanagement.orchestration.execution.dependency.OrchestrationDependency;
import oracle.communications.ordermanagement.orchestration.execution.dependency.OrchestrationDependencyState;
import oracle.communications.ordermanagement.orchestration.execution.provider.OrchestrationExternalServiceProvider;
import oracle.communications.ordermanagement.orchestration.execution.provider.OrchestrationPersistenceProvider;

/**
 * May skip delay time of delayed dependency
 * 
 */
public class ComplPredDelayedSuccessorDependencyConflictResolver extends AbstractDependencyConflictResolver {
	public ComplPredDelayedSuccessorDependencyConflictResolver(OrchestrationPlan existingOrchestrationPlan,
			OrchestrationPersistenceProvider persistenceProvider,
			OrchestrationExternalServiceProvider externalServiceProvider) {
		super(existingOrchestrationPlan, persistenceProvider, externalServiceProvider);
	}

	@Override
	boolean needResolveDependency(OrchestrationDependency dependency) {
		if ((dependency instanceof CompletionDependency)
				&& (dependency.getState().equals(OrchestrationDependencyState.CREATED))) {
			CompletionDependency completionDependency = (CompletionDependency) dependency;
			OrderComponent predecessor = completionDependency.getPredecessor();
			OrderComponent successor = completionDependency.getSuccessor();
			// predecessor node index -2 marks the special predecessor node
			if ((predecessor.getNodeIndex() == -2L)
					&& (successor.getExpectedStartDate() != null)
					&& (successor.getExpectedStartDate().getTime() > System.currentTimeMillis())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean checkResolveDependency(OrchestrationDependency dependency) throws OrchestrationExecutionException {
		boolean needToResolve = needResolveDependency(dependency);
		if (needToResolve) {
			// Overrides the base flow only to call onWaiterStart instead of onBlockerRelease; the
			// persist and notify steps keep the same order.
			dependency.onWaiterStart();
			getPersistenceProvider().persistDependencyStateChange(dependency);
			getExternalServiceProvider().onStateChange(getExistingOrchestrationPlan().getPlanContext(), dependency);
		}
		return needToResolve;
	}

}
