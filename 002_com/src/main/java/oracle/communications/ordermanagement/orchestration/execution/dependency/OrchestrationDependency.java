package oracle.communications.ordermanagement.orchestration.execution.dependency;

import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntity;

/**
 * Interface for dependencies within the order orchestration plan. All dependencies will have
 * predecessor(s) and successor(s) and a resolution delay.
 */
public interface OrchestrationDependency extends OrderOrchestrationEntity {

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

  /**
   * Gets the {@link DependencyResolutionDelay} of this {@link OrchestrationDependency}.
   * 
   * @return The {@link DependencyResolutionDelay} of this {@link OrchestrationDependency}.
   */
  DependencyResolutionDelay getResolutionDelay();
  
  /** 
   * Gets the {@link OrchestrationDependencyState} of this {@link OrchestrationDependency}. 
   * @return The {@link OrchestrationDependencyState} of this {@link OrchestrationDependency}. 
   */
  OrchestrationDependencyState getState();

  /** 
   * Gets the target {@link OrchestrationDependencyState} of this {@link OrchestrationDependency}. 
   * @return The target {@link OrchestrationDependencyState} of this {@link OrchestrationDependency}. 
   */  
  OrchestrationDependencyState getTargetState();
  
  /**
   * Gets the time the target state is expected to be reached.
   * @return The time the target state is expected to be reached.
   */
  long getTargetStateExpectedTime();
  
  /**
   * Sets the {@link OrchestrationDependencyState} of this {@link OrchestrationDependency}. 
   * 
   * @param state 
   *          The {@link OrchestrationDependencyState} of this {@link OrchestrationDependency}. 
   * @param targetState 
   *          The target {@link OrchestrationDependencyState} of this {@link OrchestrationDependency}.
   * @param targetExpectedTime 
   *          Expected time at which the target state is reached. 
   */
  void setState(OrchestrationDependencyState state, OrchestrationDependencyState targetState, long targetExpectedTime);
  
  /**
   * Sets a new specified resolution delay.
   * @param resolutionDelay 
   *           The dependency resolution delay.
   */
  void setResolutionDelay(DependencyResolutionDelay resolutionDelay);
  
}
