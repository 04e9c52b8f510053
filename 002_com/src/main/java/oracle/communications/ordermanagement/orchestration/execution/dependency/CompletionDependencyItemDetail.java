package oracle.communications.ordermanagement.orchestration.execution.dependency;

import oracle.communications.ordermanagement.orchestration.execution.OrderItem;

/**
 * The predecessor and successor {@link OrderItem}'s of a completion dependency.
 */
public interface CompletionDependencyItemDetail {

  /**
   * Gets the predecessor {@link OrderItem} for this completion dependency
   * 
   * @return The predecessor {@link OrderItem} for this completion dependency
   */
  OrderItem getPredecessorOrderItem();

  /**
   * Gets the successor {@link OrderItem} for this completion dependency
   * 
   * @return The successor {@link OrderItem} for this completion dependency
   */
  OrderItem getSuccessorOrderItem();
}
