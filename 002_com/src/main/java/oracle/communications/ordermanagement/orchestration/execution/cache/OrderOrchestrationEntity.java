/*
 * Defines the contract for entities held in the orchestration cache. Each entity exposes its key,
 * copies itself out of the cache, and orders itself against others. It also has no-op waiter-start
 * and blocker-release hooks that implementers may override.
 */
package oracle.communications.ordermanagement.orchestration.execution.cache;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

public interface OrderOrchestrationEntity
  extends Comparable<OrderOrchestrationEntity>, Cloneable, Serializable
{
  OrderOrchestrationEntityKey getKey();

  public static abstract interface State
  {
  }

  default void onWaiterStart()
  {
  } 
  default void onBlockerRelease()
  {
  }
  
  boolean isBlockingPredecessor();
  
  boolean isReleased();
  
  OrderOrchestrationEntity copyFromCache();
 
  int compareTo(@NotNull OrderOrchestrationEntity paramOrderOrchestrationEntity);
 
  boolean equals(Object paramObject);

  int hashCode();
}
