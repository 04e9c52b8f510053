/*
 * Provides one shared factory that builds entity keys whose type string is the given class's
 * canonical name. The node index is either supplied by the caller or drawn for the order from a
 * single id generator held by that factory.
 */
package oracle.communications.ordermanagement.orchestration.execution.cache;

import com.brivanex.oms.util.OrderScopeEntityIdGenerator;

import oracle.communications.ordermanagement.orchestration.execution.cache.impl.OrderOrchestrationEntityKeyImpl;

public class OrderOrchestrationEntityKeyFactory
{
  private static OrderOrchestrationEntityKeyFactory instance = new OrderOrchestrationEntityKeyFactory();
  private final OrderScopeEntityIdGenerator idGenerator = new OrderScopeEntityIdGenerator();
  
  private OrderOrchestrationEntityKeyFactory() {}
  
  public static OrderOrchestrationEntityKeyFactory instance()
  {
    return instance;
  }
  
  public OrderOrchestrationEntityKey createKey(long orderId, Class clazz)
  {
    // Asks the shared generator for the next id for this order. getCanonicalName returns null for
    // anonymous or local classes, so keys built for them get a null type.
    return new OrderOrchestrationEntityKeyImpl(orderId, idGenerator.getNextId(orderId), clazz.getCanonicalName());
  }
  
  public OrderOrchestrationEntityKey createKey(long orderId, long entityId, Class clazz)
  {
    return new OrderOrchestrationEntityKeyImpl(orderId, entityId, clazz.getCanonicalName());
  }
}
