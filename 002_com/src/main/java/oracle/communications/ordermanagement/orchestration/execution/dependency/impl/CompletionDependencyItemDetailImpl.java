/*
 * Holds a fixed predecessor and successor order item for one link inside a completion dependency.
 * Pairs are ordered by successor first and predecessor second, using the items' own compareTo.
 * equals is defined by that ordering, so a pair behaves the same in sorted and hashed sets. Both
 * items must be non-null, or equals, compareTo and hashCode throw.
 */
package oracle.communications.ordermanagement.orchestration.execution.dependency.impl;

import java.io.Serializable;

import oracle.communications.ordermanagement.orchestration.execution.OrderItem;
import oracle.communications.ordermanagement.orchestration.execution.dependency.CompletionDependencyItemDetail;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Implementation class for {@link CompletionDependencyItemDetail}'s
 */
public class CompletionDependencyItemDetailImpl implements CompletionDependencyItemDetail, Comparable<CompletionDependencyItemDetail>, Serializable { 

  private static final long serialVersionUID = 6240284014171512319L;
  private final OrderItem predecessorOrderItem;
  private final OrderItem successorOrderItem;
  
  /**
   * Creates the {@link CompletionDependencyItemDetailImpl}
   * 
   * @param predecessorOrderItem The predecessor {@link OrderItem}
   * @param successorOrderItem The successor {@link OrderItem}
   */
  public CompletionDependencyItemDetailImpl(final OrderItem predecessorOrderItem, final OrderItem successorOrderItem) {
    this.predecessorOrderItem = predecessorOrderItem;
    this.successorOrderItem = successorOrderItem;
  }

  /** {@inheritDoc} */
  @Override
  public OrderItem getPredecessorOrderItem() {
    return predecessorOrderItem;
  }

  /** {@inheritDoc} */
  @Override
  public OrderItem getSuccessorOrderItem() {
    return successorOrderItem;
  }
  
  @Override
  public boolean equals(Object obj) {
    if(this == obj) {
      return true;
    }
    // Only this implementation can be equal, even though compareTo accepts any
    // CompletionDependencyItemDetail.
    if(!(obj instanceof CompletionDependencyItemDetailImpl)) {
      return false;
    }
    
    final CompletionDependencyItemDetailImpl other = (CompletionDependencyItemDetailImpl)obj;
    
    // A zero from compareTo means equal, so equality follows whatever OrderItem.compareTo treats
    // as the same item.
    return compareTo(other) == 0;
  }
  
  @Override
  public int hashCode() {
    // Hashes the order id, node index and key type of the successor's key and then of the
    // predecessor's. This stays consistent with equals only if OrderItem.compareTo returns 0
    // exactly when those key parts match.
    return new HashCodeBuilder()
      .append(this.getSuccessorOrderItem().getKey().getOrderID())
      .append(this.getSuccessorOrderItem().getKey().getNodeIndex())
      .append(this.getSuccessorOrderItem().getKey().getKeyType())
      
      .append(this.getPredecessorOrderItem().getKey().getOrderID())
      .append(this.getPredecessorOrderItem().getKey().getNodeIndex())
      .append(this.getPredecessorOrderItem().getKey().getKeyType())
      .toHashCode();
  }


  /** {@inheritDoc} */
  @Override
  public int compareTo(CompletionDependencyItemDetail other) {
    // Sort by successor then predecessor
    int successorCompare = this.getSuccessorOrderItem().compareTo(other.getSuccessorOrderItem());
    
    // Example: for (pred A, succ X) and (pred B, succ Y) with X before Y, the successor alone
    // decides the order. The predecessors are compared only when both successors compare equal.
    if(successorCompare != 0) {
      return successorCompare;
    }
    
    // Successors match, check the predecessors
    return this.getPredecessorOrderItem().compareTo(other.getPredecessorOrderItem());
  }
  @Override
  public String toString() {
    return new ToStringBuilder(this)
      .append("predecessorItem", getPredecessorOrderItem())
      .append("successorItem", getSuccessorOrderItem())
      .toString();
  }
}
