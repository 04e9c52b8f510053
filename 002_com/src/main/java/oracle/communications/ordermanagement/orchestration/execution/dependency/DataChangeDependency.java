package oracle.communications.ordermanagement.orchestration.execution.dependency;

import java.util.Collection;

import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntityKey;

/**
 * Interface for data change dependencies
 */
public interface DataChangeDependency extends CompletionDependency {

  /**
   * Gets the id of the data change node
   * 
   * @return The id of the data change node
   */
  long getDataChangeNodeId();

  /**
   * Gets a {@link Collection} of {@link OrderOrchestrationEntityKey}'s of {@link OrderItem}'s that
   * are still blocking the release of this data change dependency.
   * 
   * @return A {@link Collection} of {@link OrderOrchestrationEntityKey}'s of {@link OrderItem}'s that
   *         are still blocking the release of this data change dependency.
   * @see OrchestrationDependency#isBlockingPredecessor()
   */
  Collection<OrderOrchestrationEntityKey> getBlockingOrderItems();

  /**
   * Gets the transition name that created this data change dependency
   * 
   * @return The transition name that created this data change dependency
   */
  String getTransitionName();

  /**
   * Gets the path id that created this data change dependency
   * 
   * @return The path id that created this data change dependency
   */
  long getPathId();
  
  /**
   * Gets the mnemonic path of the data change.
   * @return The mnemonic path of the data change. 
   */
  String getDataChangeNodeMnemonicPath();
}
