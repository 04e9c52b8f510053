package oracle.communications.ordermanagement.orchestration.execution.dependency;

import java.util.Collection;

import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntityKey;

/**
 * Interface for dependencies with multiple predecessors and multiple successors
 */
public interface OrchestrationManyToManyDependency<T extends OrderOrchestrationEntityKey> extends OrchestrationDependency {

  /**
   * Gets the {@link Collection} of predecessor keys for
   * this {@link OrchestrationDependency }
   * 
   * @return The {@link Collection} of predecessor keys
   *         for this {@link OrchestrationDependency }
   */
  public Collection<T> getPredecessors();

  /**
   * Gets the {@link Collection} of successor keys for
   * this {@link OrchestrationDependency }
   * 
   * @return The {@link Collection} of successor keys for
   *         this {@link OrchestrationDependency }
   */
  public Collection<T> getSuccessors();
}
