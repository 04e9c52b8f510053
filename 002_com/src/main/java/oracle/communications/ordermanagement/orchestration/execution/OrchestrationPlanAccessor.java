package oracle.communications.ordermanagement.orchestration.execution;

/**
 * Defines a mechanism capable of retrieving an enriched Orchestration Plan for
 * an Order.
 * 
 */
public interface OrchestrationPlanAccessor {

  /**
   * Retrieves the Enriched Orchestration Plan.
   * 
   * @param orderId the Order ID relative to this Orchestration Plan
   * 
   * @return the Enriched Orchestration Plan
   * 
   */
  public OrchestrationPlan getEnrichedOrchestrationPlan(Long orderId);
}
