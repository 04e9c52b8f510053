/*
 * Releases a CREATED order item dependency as soon as any component of any successor order item
 * has started. Successor item keys are turned into items through the existing plan, and each
 * item's components into node indexes. The base class keeps only the local ones before this class
 * tests them.
 */
package oracle.communications.ordermanagement.orchestration.execution.compensation.impl;

import java.util.ArrayList;
import java.util.Collection;

import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponent;
import oracle.communications.ordermanagement.orchestration.execution.OrderItem;
import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntityKey;
import oracle.communications.ordermanagement.orchestration.execution.dependency.OrderItemDependency;
import oracle.communications.ordermanagement.orchestration.execution.provider.OrchestrationExternalServiceProvider;
import oracle.communications.ordermanagement.orchestration.execution.provider.OrchestrationPersistenceProvider;

public class StartedManySuccessorDependencyConflictResolver extends AbstractDependencyConflictResolverByManyComponent {

    public StartedManySuccessorDependencyConflictResolver(OrchestrationPlan existingOrchestrationPlan,
            OrchestrationPersistenceProvider persistenceProvider,
            OrchestrationExternalServiceProvider externalServiceProvider) {
        super( existingOrchestrationPlan, persistenceProvider, externalServiceProvider);
    }

    @Override
    protected Collection<Long> getComponentIndexes( OrderItemDependency itemDependency) {
        OrchestrationPlan plan = getExistingOrchestrationPlan();
        Collection<Long> orderComponentIndexes = new ArrayList<Long>();
        for ( OrderOrchestrationEntityKey successorItemKey : itemDependency.getSuccessors()) {
            // A key with no matching item in the plan gives null and is skipped, so it adds no
            // indexes.
            OrderItem orderItem = plan.getOrderItemByKey( successorItemKey);
            if ( orderItem != null) {
                for ( OrderComponent successorComponent : orderItem.getComponents()) {
                    // If two items list the same component, its index appears twice; the started
                    // test is unaffected because one hit is enough.
                    orderComponentIndexes.add( successorComponent.getKey().getNodeIndex());
                }
            }
        }
        return orderComponentIndexes;
    }

    @Override
    protected boolean needResolveDependencyForComponent( Collection<OrderComponent> orderComponents) {
        // Returns on the first started component. An empty collection, as when no successor is
        // local, gives false.
        for ( OrderComponent component : orderComponents) {
            if ( component.isStarted()) {
                return true;
            }
        }
        return false;
    }

}
