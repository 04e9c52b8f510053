package oracle.communications.ordermanagement.orchestration.execution.dependency;

import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntity;

/**
 * Dependency associated with multiple orders.
 *
 */
public interface InterOrderDependency extends OrderOrchestrationEntity {

  /**
   * Gets the id of the order of the predecessor.
   * 
   * @return The id of the order of the predecessor.
   */
  long getPredecessorOrderId();

  /**
   * Gets the id of the order of the successor.
   * 
   * @return The id of the order of the successor.
   */
  long getSuccessorOrderId();
}
