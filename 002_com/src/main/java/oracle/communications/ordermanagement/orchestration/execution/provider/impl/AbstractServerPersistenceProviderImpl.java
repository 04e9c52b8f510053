/*
 * Persists orchestration entity state changes. An order component is persisted through
 * persistStartOrderComponent only when its state is STARTED. Every orchestration dependency has
 * its state persisted on each change through persistDependencyStateChange.
 */
package oracle.communications.ordermanagement.orchestration.execution.provider.impl;

import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlanContext;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponent;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponentState;
import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntity;
import oracle.communications.ordermanagement.orchestration.execution.dependency.OrchestrationDependency;
import oracle.communications.ordermanagement.orchestration.execution.provider.OrchestrationPersistenceProvider;

public abstract class AbstractServerPersistenceProviderImpl implements OrchestrationPersistenceProvider {

	@Override
	public void onStateChange(OrchestrationPlanContext orchestrationPlanContext, OrderOrchestrationEntity entity)
			throws OrchestrationExecutionException {
		// The two type checks are independent, so an entity that is both a component and a
		// dependency goes through both persist calls.
		if (entity instanceof OrderComponent) {
            OrderComponent orderComponent = (OrderComponent) entity;
            // Components in any other state produce no write here.
            if(OrderComponentState.STARTED == orderComponent.getState()){
                persistStartOrderComponent(orchestrationPlanContext, orderComponent);
            }
        }
		if (entity instanceof OrchestrationDependency) {
            OrchestrationDependency orchestrationDependency = (OrchestrationDependency) entity;
            persistDependencyStateChange(orchestrationDependency);
        }
	}
}
