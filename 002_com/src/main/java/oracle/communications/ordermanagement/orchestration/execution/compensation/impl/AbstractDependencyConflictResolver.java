/*
 * Shared template for resolvers that decide whether an orchestration dependency should be
 * released. A subclass supplies only the rule in needResolveDependency. checkResolveDependency
 * applies that rule and, when it holds, releases the blocker, persists the new state and then
 * notifies the external service with the plan's context, in that order. The plan and both
 * providers are fixed at construction and reach subclasses through getters.
 */
package oracle.communications.ordermanagement.orchestration.execution.compensation.impl;

import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.execution.dependency.OrchestrationDependency;
import oracle.communications.ordermanagement.orchestration.execution.provider.OrchestrationExternalServiceProvider;
import oracle.communications.ordermanagement.orchestration.execution.provider.OrchestrationPersistenceProvider;

/**
 * Package-private, so only resolvers in this package can extend it directly.
 */
abstract class AbstractDependencyConflictResolver implements DependencyConflictResolver {

    private final OrchestrationPlan existingOrchestrationPlan;
    private final OrchestrationPersistenceProvider persistenceProvider;
    private final OrchestrationExternalServiceProvider externalServiceProvider;

    AbstractDependencyConflictResolver(OrchestrationPlan existingOrchestrationPlan,
            OrchestrationPersistenceProvider persistenceProvider,
            OrchestrationExternalServiceProvider externalServiceProvider) {
        super();
        this.existingOrchestrationPlan = existingOrchestrationPlan;
        this.persistenceProvider = persistenceProvider;
        this.externalServiceProvider = externalServiceProvider;

    }

    //define rules that should be applied to dependency
    abstract boolean needResolveDependency( OrchestrationDependency dependency);

    @Override
    public boolean checkResolveDependency( OrchestrationDependency dependency)
            throws OrchestrationExecutionException {
        // The rule is asked once. Its answer both triggers the side effects and becomes the return
        // value, so a false result leaves the dependency untouched.
        boolean needToResolve = needResolveDependency( dependency);
        if ( needToResolve) {
            // The state changes in memory first, so the persist and notify calls below see the
            // released state.
            dependency.onBlockerRelease();
            getPersistenceProvider().persistDependencyStateChange( dependency);
            getExternalServiceProvider().onStateChange( getExistingOrchestrationPlan().getPlanContext(), dependency);
        }
        return needToResolve;
    }

    protected OrchestrationPersistenceProvider getPersistenceProvider() {
        return persistenceProvider;
    }

    protected OrchestrationPlan getExistingOrchestrationPlan() {
        return existingOrchestrationPlan;
    }

    protected OrchestrationExternalServiceProvider getExternalServiceProvider() {
        return externalServiceProvider;
    }

}
