package oracle.communications.ordermanagement.orchestration.execution;

import java.io.Serializable;

/**
 * The context of the Orchestration Plan.
 * 
 * 
 */
public interface OrchestrationPlanContext extends Serializable {

  /**
   * Identifiers of the order, process and solution context that own the plan.
   */
  public long getOrderID();

  public long getProcessID();

  public long getSolutionContextID();
}
