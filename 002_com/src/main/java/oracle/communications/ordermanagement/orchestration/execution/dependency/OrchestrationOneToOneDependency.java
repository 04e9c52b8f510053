package oracle.communications.ordermanagement.orchestration.execution.dependency;

import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntity;

/**
 * {@link OrchestrationDependency} with one successor and one predecessor.
 *
 * @param <T>
 *          The type of predecessor and successor
 */
public interface OrchestrationOneToOneDependency<T extends OrderOrchestrationEntity> extends OrchestrationDependency {
  
  /**
   * Gets the successor node index for the
   * {@link OrchestrationOneToOneDependency }.
   * 
   * @return The successor node index for the
   *         {@link OrchestrationOneToOneDependency }.
   */
  long getSuccessorNodeIndex();

  /**
   * Gets the predecessor node index for the
   * {@link OrchestrationOneToOneDependency }.
   * 
   * @return The predecessor node index for the
   *         {@link OrchestrationOneToOneDependency }.
   */
  long getPredecessorNodeIndex();

  /**
   * Gets the predecessor entity for the
   * {@link OrchestrationOneToOneDependency }.
   * 
   * @return The predecessor entity for the
   *         {@link OrchestrationOneToOneDependency }.
   */
  T getPredecessor();

  /**
   * Gets the successor entity for the
   * {@link OrchestrationOneToOneDependency }.
   * 
   * @return The successor entity for the
   *         {@link OrchestrationOneToOneDependency }.
   */
  T getSuccessor();

}
