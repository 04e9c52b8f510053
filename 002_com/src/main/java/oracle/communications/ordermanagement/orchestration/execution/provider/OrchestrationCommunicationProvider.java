package oracle.communications.ordermanagement.orchestration.execution.provider;

import java.util.Set;

import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntityKey;

/**
 * Sends cross-order dependency messages; they are addressed to the queue named below.
 */
public interface OrchestrationCommunicationProvider extends
		OrchestrationExternalServiceProvider {
	/**
	 * JNDI-style destination name; senders and listeners must use the same string.
	 */
	String ORDER_ORCHESTRATION_DEPENDENCY_DESTINATION = "oracle/communications/ordermanagement/OrchestrationDependenciesQueue";

	// cross-order dependency protocol
	/**
	 * Called by a dependency entity that is external to the order it collects, to notify one of the waiter that the dependency is now satisfied.
	 * @param depOrderId
	 * @param waiterEntityKey
	 * @param depItemId
	 * @throws OrchestrationExecutionException
	 */
	void sendDependencyResolvedMessage(long depOrderId, OrderOrchestrationEntityKey waiterEntityKey, long depItemId) throws OrchestrationExecutionException;

	/**
	 * Called by a dependency entity that is external to the order it collects, to notify that the dependency is now satisfied or unsatisfied.
	 * @param depOrderId
	 * @param depItemId
	 * @param waiterOrderId
	 * @param waiterEntityKey
	 * @param isSatisfied
	 * @throws OrchestrationExecutionException
	 */
	void sendDependencyResolvedMessage(long depOrderId, long depItemId, OrderOrchestrationEntityKey waiterEntityKey, long waiterOrderId, boolean isSatisfied) throws OrchestrationExecutionException;

	/**
	 * Called by a cross-order-dependency waiter entity, to notify the dependencies entities in the order they collect.
	 * @param cfsOrderItemId
	 * @param externalDeps
	 * @throws OrchestrationExecutionException
	 */
	void sendNewInterOrderDependencies(long cfsOrderId, long cfsOrderItemId, Set<OrderOrchestrationEntityKey> externalDeps) throws OrchestrationExecutionException;

	/**
	 * Called by a cross-order-dependency waiter entity, since it has at least one external dependency
	 * @param depOrderId
	 * @param cfsOrderId
	 * @param cfsOrderItem
	 * @throws OrchestrationExecutionException
	 */
	void sendNewInterOrderDependency(long depOrderId, long cfsOrderId, OrderOrchestrationEntityKey cfsOrderItem) throws OrchestrationExecutionException;
	
	/**
	 * Called by a cross-order-dependency waiter entity, since it has one less external dependency
	 * @param depOrderId
	 * @param cfsOrderId
	 * @param cfsOrderItem
	 * @throws OrchestrationExecutionException
	 */
	void sendDeletedInterOrderDependency(long depOrderId, long cfsOrderId, OrderOrchestrationEntityKey cfsOrderItem) throws OrchestrationExecutionException;
}
