/*
 * Declares a per-order cache of orchestration state: whether an order is held and locked, its plan
 * and plan context, order components, entities looked up by key, and completion and cross-order
 * item dependencies with their blockers and waiters. Component completion and dependency
 * resolution each return a SortedSet of OrderOrchestrationEntity. The inherited onStateChange
 * receives the plan context together with the entity concerned. It also stores generated and
 * enriched plans, exposes order state and order data, and drives eviction with an
 * EvictionGuardConfiguration.
 */
package oracle.communications.ordermanagement.orchestration.execution.provider;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.oracle.xmlns.communications.ordermanagement.model.EntityReferenceType;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationPlanOutputType;

import java.util.Collection;
import java.util.Set;
import java.util.SortedSet;

import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlanContext;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponent;
import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntity;
import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntityKey;
import oracle.communications.ordermanagement.orchestration.execution.dependency.CompletionDependency;
import oracle.communications.ordermanagement.orchestration.execution.dependency.OrderItemDependency;
import oracle.communications.ordermanagement.util.cache.EvictionGuardConfiguration;

import org.w3c.dom.Node;

public interface OrchestrationCacheProvider extends
		OrchestrationExternalServiceProvider {

	/**
	 * Takes a primitive long, while many methods below take a boxed Long, so only those can be
	 * called with a null id.
	 */
	boolean isOrderCached(long orderId) throws OrchestrationExecutionException;

	public void lockOrderInCache(long orderId) throws OrchestrationExecutionException;

	void cacheOrchestrationPlan(OrchestrationPlan context) throws OrchestrationExecutionException;

	void addOrderComponent(OrderComponent component) throws OrchestrationExecutionException;

	public Collection<OrderComponent> getOrderComponents(Long orderId) throws OrchestrationExecutionException;
	
	void addDependency(long orderId, CompletionDependency dependency) throws OrchestrationExecutionException;

	/**
	 * Returns a boolean, unlike its successor counterpart, which returns void.
	 */
	public boolean addOrderItemDependencyToPredecessor(long predecessorOrderId, OrderItemDependency orderItemDependency) throws OrchestrationExecutionException;

	public void addOrderItemDependencyToSuccessor(long successorOrderId, OrderItemDependency orderItemDependency) throws OrchestrationExecutionException;

	/**
	 * Declares no checked exception, unlike the other dependency calls.
	 */
	public void removeOrderItemDependencyFromPredecessor(long predecessorOrderId, OrderOrchestrationEntityKey itemDependencyKey);

	/**
	 * Completion and resolution both hand back a SortedSet of entities, so callers get an ordered
	 * result rather than a plain set.
	 */
	SortedSet<OrderOrchestrationEntity> onOrderComponentCompletion(Long orderId, Long id) throws OrchestrationExecutionException;

	SortedSet<OrderOrchestrationEntity> onDependencyResolved(Long orderId,
			OrderOrchestrationEntityKey key) throws OrchestrationExecutionException;

	Set<OrderOrchestrationEntityKey> getWaiters(Long orderId, OrderOrchestrationEntityKey key) throws OrchestrationExecutionException;

	OrchestrationPlanContext getPlanContext(Long orderId) throws OrchestrationExecutionException;

	OrderComponent getOrderComponent(Long orderId, Long key) throws OrchestrationExecutionException;

	/**
	 * Passes both create and silent flags; the overload below drops create and keeps only silent.
	 */
	OrderOrchestrationEntity getOrchestrationEntityByKey(Long orderId, OrderOrchestrationEntityKey key, boolean create, boolean silent) throws OrchestrationExecutionException;

	public OrderOrchestrationEntity getOrchestrationEntityByKey(Long orderId, OrderOrchestrationEntityKey entityKey, boolean silent) throws OrchestrationExecutionException;

	public boolean hasOrchestrationEntity(Long orderId, OrderOrchestrationEntityKey entityKey);
	
	boolean hasBlockers(Long orderId, OrderOrchestrationEntityKey key) throws OrchestrationExecutionException;

	Set<OrderOrchestrationEntityKey> getBlockers(Long orderId, OrderOrchestrationEntityKey key) throws OrchestrationExecutionException;

	/**
	 * Removal takes a status string along with the order id.
	 */
	void removeOrderFromCache(long orderId, String status)
			throws OrchestrationExecutionException;

	OrchestrationPlan getOrchestrationPlan(Long orderId) throws OrchestrationExecutionException;

	void onDependencySatisfied(Long orderId, OrderOrchestrationEntityKey key) throws OrchestrationExecutionException;

	/**
	 * Eviction is triggered per order, with its settings read from getEvictionGuardConfiguration.
	 */
	void triggerNextEviction(Long orderId) throws OrchestrationExecutionException;

	EvictionGuardConfiguration getEvictionGuardConfiguration();

	/**
	 * Generated plans are stored and read by a primitive order id as an
	 * OrchestrationPlanOutputType, separate from the OrchestrationPlan returned by
	 * getOrchestrationPlan.
	 */
	public void addGeneratedOrchestrationPlan(long orderId, OrchestrationPlanOutputType orchestrationPlan);

	public OrchestrationPlanOutputType getGeneratedOrchestrationPlan(long orderId);

	public OrderState.Type getOrderState(Long orderId) throws OrchestrationExecutionException;

	/**
	 * Overload that narrows the order state lookup to one order item by id.
	 */
	public OrderState.Type getOrderState(Long orderId, long orderItemId) throws OrchestrationExecutionException;

	public Node getOrderDataDocument(Long orderId) throws OrchestrationExecutionException;

	/**
	 * Throws OMSException rather than the OrchestrationExecutionException used by most other
	 * methods here.
	 */
	public EntityReferenceType getOrderTypeNSourceEntityReferenceType(long orderId) throws OMSException;

	/**
	 * Enrichment pairs a merge of a whole plan with a per-order isPlanEnriched check.
	 */
	void mergeEnricedPlan(OrchestrationPlan plan) throws OrchestrationExecutionException;

	boolean isPlanEnriched(long orderId) throws OrchestrationExecutionException ;

}
