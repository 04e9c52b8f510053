/*
 * Single callback contract: onStateChange receives an OrchestrationPlanContext and the entity
 * concerned, and both OrchestrationCacheProvider and OrchestrationCommunicationProvider extend it.
 */
package oracle.communications.ordermanagement.orchestration.execution.provider;

import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlanContext;
import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntity;

public interface OrchestrationExternalServiceProvider {
	void onStateChange(OrchestrationPlanContext cache, OrderOrchestrationEntity entity) throws OrchestrationExecutionException;
}
