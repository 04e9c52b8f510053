package oracle.communications.ordermanagement.orchestration.execution.provider;

import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;

/**
 * Interface for enriching OrchestrationPlan with data from OSM after the plan has been generated
 * (typically by a StaticPlanBuilder) but before the plan is processed by OrchestrationEngine 
 */
public interface PlanEnrichmentProvider {

    /**
     * Invoked by OrchestrationEngine to let the implementation of this interface
     * enrich the plan with any data from OSM
     * 
     * @param plan The plan to be enriched
     * 
     * @throws Exception
     */
    void enrich(OrchestrationPlan plan) throws Exception;
}
