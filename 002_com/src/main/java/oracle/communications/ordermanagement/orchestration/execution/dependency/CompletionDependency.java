package oracle.communications.ordermanagement.orchestration.execution.dependency;

import java.util.Set;

import oracle.communications.ordermanagement.orchestration.execution.OrderComponent;

/**
 * Interface for completion dependencies
 */
public interface CompletionDependency extends OrchestrationOneToOneDependency<OrderComponent> {

  /**
   * Gets the {@link CompletionDependencyItemDetail}'s for this {@link CompletionDependency}
   * 
   * @return The {@link CompletionDependencyItemDetail}'s for this {@link CompletionDependency}
   */
  Set<CompletionDependencyItemDetail> getItemDetails();

  /**
   * Sets whether this dependency should be allowed to create a compensation dependency.
   * 
   * @param checkCompensationDependencyFlag
   *          True if this dependency should be allowed to create a compensation dependency
   */
  void setCheckCompensationDependency(boolean checkCompensationDependencyFlag);

  /**
   * Checks if this dependency should be allowed to create a compensation dependency. See
   * {@link #setCheckCompensationDependency(boolean)}.
   * 
   * @return True if this dependency should be allowed to create a compensation dependency
   */
  boolean checkCompensationDependency();
}
