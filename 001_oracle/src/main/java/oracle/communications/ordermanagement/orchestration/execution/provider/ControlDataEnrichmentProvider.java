package oracle.communications.ordermanagement.orchestration.execution.provider;

import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;

/**
 * Provider for adding metadata to the control data object of the order
 *
 */
public interface ControlDataEnrichmentProvider {
	
	/**
	 * Enrich the Orchestration Plan Control Data with metadata
	 *
	 * @param plan Orchestration Plan
	 *
	 * @throws Exception
	 */
	public void enrich (final OrchestrationPlan plan) throws Exception ;
	

}
