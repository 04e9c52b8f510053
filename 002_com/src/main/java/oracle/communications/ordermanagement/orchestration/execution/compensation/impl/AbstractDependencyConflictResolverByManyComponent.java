/*
 * Variant of the resolver template for order item dependencies in the CREATED state, judged by a
 * collection of components rather than one. A subclass lists the node indexes to examine and the
 * rule over the components found. This class keeps only the indexes local to the existing plan,
 * collects their components and hands the collection to the rule. Other dependency types or states
 * give false.
 */
package oracle.communications.ordermanagement.orchestration.execution.compensation.impl;

import java.util.ArrayList;
import java.util.Collection;

import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponent;
import oracle.communications.ordermanagement.orchestration.execution.dependency.OrchestrationDependency;
import oracle.communications.ordermanagement.orchestration.execution.dependency.OrchestrationDependencyState;
import oracle.communications.ordermanagement.orchestration.execution.dependency.OrderItemDependency;
import oracle.communications.ordermanagement.orchestration.execution.provider.OrchestrationExternalServiceProvider;
import oracle.communications.ordermanagement.orchestration.execution.provider.OrchestrationPersistenceProvider;

abstract class AbstractDependencyConflictResolverByManyComponent extends AbstractDependencyConflictResolver {

    AbstractDependencyConflictResolverByManyComponent(OrchestrationPlan existingOrchestrationPlan,
            OrchestrationPersistenceProvider persistenceProvider,
            OrchestrationExternalServiceProvider externalServiceProvider) {
        super(existingOrchestrationPlan, persistenceProvider, externalServiceProvider);
    }

    //specify component whose status should be tested
    protected abstract Collection<Long> getComponentIndexes( OrderItemDependency itemDependency);

    /**
     * Rule define that dependency should be resolved
     * for components in {@code orderComponents}
     *
     * @param orderComponents
     * @return true if dependency should be resolved
     */
    protected abstract boolean needResolveDependencyForComponent( Collection<OrderComponent> orderComponents);

    @Override
    boolean needResolveDependency( OrchestrationDependency dependency) {
        if ( (dependency instanceof OrderItemDependency)
                && (dependency.getState().equals( OrchestrationDependencyState.CREATED))) {
            OrderItemDependency itemDependency = (OrderItemDependency) dependency;
            Collection<Long> orderComponentIndexes = getComponentIndexes( itemDependency);
            // Sized for the case where every index is local; indexes that are not local are
            // skipped, so the list can end up shorter.
            Collection<OrderComponent> orderComponents = new ArrayList<OrderComponent>( orderComponentIndexes.size());
            for ( Long orderComponentIndex : orderComponentIndexes) {
                if ( getExistingOrchestrationPlan().hasLocalComponent( orderComponentIndex)) {
                    orderComponents.add( getExistingOrchestrationPlan().findLocalComponent( orderComponentIndex));
                }
            }
            // Unlike the single-component variant, the rule runs even when no index is local and
            // then receives an empty collection. The subclass decides what that means; a rule that
            // requires any started component returns false for it.
            return needResolveDependencyForComponent( orderComponents);
        }
        return false;
    }

}
