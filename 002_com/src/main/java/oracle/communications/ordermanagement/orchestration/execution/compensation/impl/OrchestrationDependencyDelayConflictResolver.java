package oracle.communications.ordermanagement.orchestration.execution.compensation.impl;

import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.execution.dependency.OrchestrationDependency;
import oracle.communications.ordermanagement.orchestration.execution.dependency.OrchestrationDependencyState;
import oracle.communications.ordermanagement.orchestration.execution.provider.OrchestrationCommunicationProvider;
import oracle.communications.ordermanagement.orchestration.execution.provider.OrchestrationPersistenceProvider;

/**
 * Resolver that delegate notification received on dependency state change event
 * into orchestration system, where concrete component may decide should given
 * event be processed or not. So resolver in general is passive and just
 * notifies plan about state change of a delayed dependency whose expected
 * target state time differs from the existing one.
 * 
 */
public class OrchestrationDependencyDelayConflictResolver extends AbstractDependencyConflictResolver {

    /**
     * Passive resolver: it never changes or persists the dependency and only sends a notification.
     */
    public OrchestrationDependencyDelayConflictResolver(OrchestrationPlan existingOrchestrationPlan,
            OrchestrationPersistenceProvider persistenceProvider,
            OrchestrationCommunicationProvider jmsProvider) {
        super( existingOrchestrationPlan, persistenceProvider, jmsProvider);

    }

    @Override
    boolean needResolveDependency( OrchestrationDependency dependency) {
        if ( dependency.getState().equals( OrchestrationDependencyState.DELAYED)) {
            OrchestrationDependency existingDependency = getExistingOrchestrationPlan()
                    .getOrchestrationDependency( dependency.getKey());
            // This compares the values with != on whatever type getTargetStateExpectedTime
            // returns; for objects this checks identity. getOrchestrationDependency must find the
            // key, or this throws NullPointerException.
            return existingDependency.getTargetStateExpectedTime() != dependency.getTargetStateExpectedTime();
        }
        return false;
    }

    @Override
    public boolean checkResolveDependency( OrchestrationDependency dependency)
            throws OrchestrationExecutionException {
        boolean needToResolve = needResolveDependency( dependency);
        if ( needToResolve) {
            // There is no state change or persist step here, unlike the base flow.
            getExternalServiceProvider().onStateChange( getExistingOrchestrationPlan().getPlanContext(), dependency);
        }
        return needToResolve;
    }

}
