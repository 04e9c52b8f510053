package oracle.communications.ordermanagement.orchestration.execution.dependency;

import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntityKey;

/**
 * Dependency between order items, which may belong to different orders.
 */
public interface OrderItemDependency extends InterOrderDependency, OrchestrationManyToManyDependency<OrderOrchestrationEntityKey> {

}
