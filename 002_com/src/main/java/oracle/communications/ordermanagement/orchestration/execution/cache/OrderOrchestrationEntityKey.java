/*
 * Identifies a cached orchestration entity by order id, node index and type string, and is
 * comparable and serializable.
 */
package oracle.communications.ordermanagement.orchestration.execution.cache;

import java.io.Serializable;

public abstract interface OrderOrchestrationEntityKey extends Comparable<OrderOrchestrationEntityKey>, Serializable
{
  public abstract long getOrderID();

  public abstract long getNodeIndex();

  public abstract String getKeyType();
}
