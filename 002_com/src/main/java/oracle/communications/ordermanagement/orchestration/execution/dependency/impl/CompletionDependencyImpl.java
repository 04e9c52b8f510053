/*
 * Completion dependency between two order components. It carries the set of order-item pairs it
 * covers and a flag saying whether it may create a compensation dependency. One constructor builds
 * a new dependency. The other rebuilds a stored one from its id, state, target state and target
 * time. Both pass the delay up to the one-to-one parent and keep the caller's item set object
 * itself, not a copy. copyFromCache returns a clone made through the parent classes.
 */
package oracle.communications.ordermanagement.orchestration.execution.dependency.impl;

import java.util.Set;

import oracle.communications.ordermanagement.orchestration.execution.OrderComponent;
import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntity;
import oracle.communications.ordermanagement.orchestration.execution.dependency.CompletionDependency;
import oracle.communications.ordermanagement.orchestration.execution.dependency.CompletionDependencyItemDetail;
import oracle.communications.ordermanagement.orchestration.execution.dependency.DependencyResolutionDelay;
import oracle.communications.ordermanagement.orchestration.execution.dependency.OrchestrationDependencyState;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Implementation class for {@link CompletionDependency}'s.
 */
public class CompletionDependencyImpl extends OrchestrationOneToOneDependencyImpl<OrderComponent>
    implements CompletionDependency {

  private static final long serialVersionUID = -1130276884908110558L;

  private final Set<CompletionDependencyItemDetail> itemDetailSet;
  
  /**
   * Starts false for both constructors and is left out of toString.
   */
  private boolean checkCompensationDependencies = false;

  /**
   * Creates a {@link CompletionDependencyImpl} that has not yet been assigned a database id
   */
  public CompletionDependencyImpl(OrderComponent predecessor, OrderComponent successor,
      Set<CompletionDependencyItemDetail> orderItemDetails, DependencyResolutionDelay resolutionDelay) {
    super(predecessor, successor, resolutionDelay);
    this.itemDetailSet = orderItemDetails;
  }

  /**
   * creates a {@link CompletionDependencyImpl} from a persisted representation
   */
  public CompletionDependencyImpl(long id, OrderComponent predecessor, OrderComponent successor,
      Set<CompletionDependencyItemDetail> orderItemDetails, DependencyResolutionDelay resolutionDelay,
      OrchestrationDependencyState state, OrchestrationDependencyState targetState, long targetExpectedTime) {
    // Restores the stored state, target state and target time as given; no transition check is
    // made.
    super(id, predecessor, successor, resolutionDelay, state, targetState, targetExpectedTime);
    this.itemDetailSet = orderItemDetails;
  }

  @Override
  public Set<CompletionDependencyItemDetail> getItemDetails() {
    return itemDetailSet;
  }

  
  @Override
  public OrderOrchestrationEntity copyFromCache() {
    try {
      // AbstractOrchestrationDependencyImpl.clone gives the copy its own resolution delay. A
      // CloneNotSupportedException is rethrown wrapped in an unchecked RuntimeException.
      return (OrderOrchestrationEntity) clone();
    } catch (CloneNotSupportedException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this)
      .appendSuper(super.toString())
      .append("itemDetails", getItemDetails())
      .toString();
  }

  /** {@inheritDoc} */
  @Override
  public void setCheckCompensationDependency(boolean checkCompensationDependencies) {
    this.checkCompensationDependencies = checkCompensationDependencies;
  }
  
  /** {@inheritDoc} */
  @Override
  public boolean checkCompensationDependency() {
    return checkCompensationDependencies;
  }
}
