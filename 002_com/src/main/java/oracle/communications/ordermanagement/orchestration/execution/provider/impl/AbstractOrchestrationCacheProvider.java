/*
 * Keeps an order's orchestration entities and the blocker-to-waiter links between them in a cache.
 * Storage is left to subclasses through addOrchestrationEntity, addDependencyLink and
 * removeDependencyLink. A dependency is registered by storing its entity and then linking
 * predecessor to dependency and dependency to successor. Order-item dependencies are first
 * expanded to the order components of the listed items. When a blocker releases,
 * resolveDependenciesByBlocker removes each of its links and returns the waiters left with no
 * blockers. onStateChange re-stores every changed entity under the plan context's order ID.
 */
package oracle.communications.ordermanagement.orchestration.execution.provider.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlanContext;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponent;
import oracle.communications.ordermanagement.orchestration.execution.OrderItem;
import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntity;
import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntityKey;
import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntityKeyFactory;
import oracle.communications.ordermanagement.orchestration.execution.dependency.CompletionDependency;
import oracle.communications.ordermanagement.orchestration.execution.dependency.OrderItemDependency;
import oracle.communications.ordermanagement.orchestration.execution.impl.LocalOrderComponentImpl;
import oracle.communications.ordermanagement.orchestration.execution.provider.OrchestrationCacheProvider;

import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractOrchestrationCacheProvider implements OrchestrationCacheProvider {
    /**
     * Constant representing "no ID".
     */
    protected static final Long NO_ID = -1L;  

    private static SortedSet<OrderOrchestrationEntity> emptyEntitySortedSet = Collections
            .unmodifiableSortedSet(new TreeSet<OrderOrchestrationEntity>());
    private static final Log log = LogFactory.getLog(AbstractOrchestrationCacheProvider.class);

    /**
     * Records that waiterKey stays blocked until blockerKey releases, within orderId. Callers
     * always pass the blocker first and the waiter second, and the resolve and satisfy paths below
     * rely on that direction.
     */
    protected abstract void addDependencyLink(Long orderId, OrderOrchestrationEntityKey blockerKey, 
            OrderOrchestrationEntityKey waiterKey) throws OrchestrationExecutionException ;

    /**
     * Removes a single blocker-to-waiter pair; resolution calls it once per waiter so that
     * hasBlockers can then be checked for that waiter alone.
     */
    protected abstract void removeDependencyLink(Long orderId, OrderOrchestrationEntityKey blockerKey, 
            OrderOrchestrationEntityKey waiterKey) throws OrchestrationExecutionException;
    
    /**
     * Writes the entity into the order's cache; onStateChange calls it again for entities already
     * present, so repeated writes of the same key are expected.
     */
    protected abstract void addOrchestrationEntity(Long orderId, OrderOrchestrationEntity entity) 
    		throws OrchestrationExecutionException;
    

    @Override
    public void onStateChange(OrchestrationPlanContext orchestrationPlanContext, 
    		OrderOrchestrationEntity entity) throws OrchestrationExecutionException {
        // Order components also go through addOrderComponent before the generic write, so both
        // stores see the new state.
        if(entity instanceof OrderComponent){
            OrderComponent orderComponent = (OrderComponent) entity;
            addOrderComponent(orderComponent);
        }
        addOrchestrationEntity(orchestrationPlanContext.getOrderID(), entity);
    }
    
    @Override
    public boolean addOrderItemDependencyToPredecessor(long orderId, OrderItemDependency dependency)
            throws OrchestrationExecutionException {
        
        // Validate.isTrue throws IllegalArgumentException on a mismatch; for example, a dependency
        // whose predecessor order is 100 passed with orderId 200 fails before anything is stored.
        Validate.isTrue(dependency.getPredecessorOrderId() == orderId, 
                "Invalid item dependency predecessor orderId["+dependency.getPredecessorOrderId()+ "] expected ["+orderId+"]");
        
        // Registration happens only the first time the dependency key is seen; a repeated call
        // skips the plan update and linking and only reports whether blockers remain.
        if (!hasOrchestrationEntity(new Long(orderId), dependency.getKey())) { 
            addOrchestrationEntity(orderId, dependency);

            // Add the dependency into the static orchestration plan
            OrchestrationPlan staticOrchPlan = getStaticOrchestrationPlan(orderId);
            staticOrchPlan.addOrderItemDependency(dependency);
            // The modified plan is written back through updateStaticOrchestrationPlanInCache so
            // the cache holds the added dependency.
            updateStaticOrchestrationPlanInCache(staticOrchPlan);
            
            // Links are created only after the dependency entity is stored, so the dependency key
            // exists when components are linked to it as blockers.
            convertItemToComponentBlockingDependencies(dependency);
        }
        
        // True means at least one blocking predecessor component still holds the dependency; false
        // means nothing blocks it now.
        return hasBlockers(orderId, dependency.getKey());
    }
    
    /**
     * This method retrieves the static orchestration plan associated with the
     * provided order ID from the cache. If no such static orchestration plan
     * exists, then it will be created, added to the cache, and then returned.
     * 
     * @param orderId
     *            Order ID of the order that corresponds to the static
     *            orchestration plan.
     * @return Static orchestration plan for the provided order ID.
     * @throws OrchestrationExecutionException
     */
    public abstract OrchestrationPlan getStaticOrchestrationPlan(long orderId)
            throws OrchestrationExecutionException;
    
    /**
     * Updates/persists the given static orchestration plan in the cache.
     * 
     * @param orchestrationPlan
     *            Static orchestration plan for an order.
     * @throws OrchestrationExecutionException
     */
    public abstract void updateStaticOrchestrationPlanInCache(
            OrchestrationPlan orchestrationPlan) throws OrchestrationExecutionException;
    
    /**
     * Each component of the predecessor items becomes a blocker of the dependency only if its
     * cached entity reports isBlockingPredecessor; non-blocking components add no link. If no
     * component blocks, the dependency ends with no blockers.
     */
    private void convertItemToComponentBlockingDependencies(OrderItemDependency dependency)
            throws OrchestrationExecutionException {
        long predecessorOrderId = dependency.getPredecessorOrderId();
        
        for (OrderComponent orderComponent : getOrderItemComponents(predecessorOrderId, dependency.getPredecessors())) {
            
            // If the predecessor OrderComponent is blocking
            // create the blocking dependency link
            OrderOrchestrationEntity entity = getOrchestrationEntityByKey(predecessorOrderId, 
                    orderComponent.getKey(), true);
            if (entity.isBlockingPredecessor()){
                addDependencyLink(predecessorOrderId, orderComponent.getKey(), dependency.getKey());
            }
            
        }
    }
    
    @Override
    public void addOrderItemDependencyToSuccessor(long orderId, OrderItemDependency dependency)
            throws OrchestrationExecutionException {
        
        // Same order-ID check as the predecessor side, against the successor order.
        Validate.isTrue(dependency.getSuccessorOrderId() == orderId, 
                "Invalid item dependency successor orderId["+dependency.getSuccessorOrderId()+ "] expected ["+orderId+"]");
        
        // Unlike the predecessor side, there is no existence check, so every call stores the
        // entity and creates the waiting links.
        addOrchestrationEntity(orderId, dependency);
        convertItemToComponentWaitingDependencies(dependency);
    }
    
    /**
     * Every component of the successor items waits on the dependency, with no blocking test; for
     * example, successor items with three distinct components produce three links.
     */
    private void convertItemToComponentWaitingDependencies(OrderItemDependency dependency)
            throws OrchestrationExecutionException {
        long successorOrderId = dependency.getSuccessorOrderId();
        
        for (OrderComponent orderComponent : getOrderItemComponents(successorOrderId, dependency.getSuccessors())) {
            addDependencyLink(successorOrderId, dependency.getKey(), orderComponent.getKey());
        }
    }
    
    /**
     * Components are collected into a TreeSet, so a component shared by two items appears once and
     * iteration follows OrderComponent's natural ordering; an empty key collection yields an empty
     * set.
     */
    private SortedSet<OrderComponent> 
    getOrderItemComponents(long orderId, Collection<OrderOrchestrationEntityKey> orderItemKeys) 
            throws OrchestrationExecutionException{
        SortedSet<OrderComponent> orderComponents = new TreeSet<OrderComponent>();
        
        for (OrderOrchestrationEntityKey orderItemKey : orderItemKeys) {
            orderComponents.addAll(getOrderItemByKey(orderId, orderItemKey).getComponents());
        }
        
        return orderComponents;
    }
    
    /**
     * Items are looked up in the plan returned by getOrchestrationPlan, not the static plan used
     * when registering predecessor dependencies.
     */
    private OrderItem getOrderItemByKey(Long orderId, OrderOrchestrationEntityKey orderItemKey) 
            throws OrchestrationExecutionException{
        return getOrchestrationPlan(orderId).getOrderItemByKey(orderItemKey);
    }
    
    /**
     * A blocking completion dependency becomes a two-link chain, predecessor to dependency to
     * successor, so the successor waits on the dependency rather than on the predecessor directly.
     * A non-blocking one is stored with no links and holds nothing back.
     */
    @Override
    public void addDependency(long orderId, CompletionDependency dependency) throws OrchestrationExecutionException {
        addOrchestrationEntity(orderId, dependency);
       
        if (dependency.isBlockingPredecessor()){
            addDependencyLink(orderId, dependency.getPredecessor().getKey(), dependency.getKey());
            addDependencyLink(orderId, dependency.getKey(), dependency.getSuccessor().getKey());
        }
    }
    
    @Override
    public SortedSet<OrderOrchestrationEntity> onDependencyResolved(Long orderId, OrderOrchestrationEntityKey dependencyKey)
    		throws OrchestrationExecutionException {
    	// The dependency entity is marked released before its waiters are examined.
    	getOrchestrationEntityByKey(orderId, dependencyKey, true).onBlockerRelease();
        return resolveDependenciesByBlocker(orderId, dependencyKey);
    }
    
    @Override
    public SortedSet<OrderOrchestrationEntity> 
    onOrderComponentCompletion(Long orderId, Long orderComponentIndex) 
            throws OrchestrationExecutionException {
    	
    	OrderComponent orderComponent = getOrderComponent(orderId, orderComponentIndex);

        //completion marker has been received, the order component will release it's dependencies
    	orderComponent.onBlockerRelease();
        // The released component is stored again before resolving, so the cache holds its released
        // state when the waiters are returned.
        addOrderComponent(orderComponent);
        
        if (log.isDebugEnabled()){
            log.debug(" ************** Resolving dependencies for order component[" +
            		orderComponentIndex + "] ***************");
        }
        OrderOrchestrationEntityKey orderComponentKey = orderComponent.getKey();
        return resolveDependenciesByEntityBlocker(orderId, orderComponentKey);
    }
    
    /**
     * The lookup with true is done only as a check that the blocker exists; its result is
     * discarded before resolving.
     */
    private SortedSet<OrderOrchestrationEntity> resolveDependenciesByEntityBlocker(Long orderId, OrderOrchestrationEntityKey blockerKey)
    		throws OrchestrationExecutionException {
    	// first validate orchestration entity can be found
    	getOrchestrationEntityByKey(orderId, blockerKey, true);
    	return resolveDependenciesByBlocker(orderId, blockerKey);
    }
    
    /**
     * For each waiter, the link from this blocker is removed and then hasBlockers is rechecked, so
     * only waiters whose last blocker was this one are returned. Example: waiter W is blocked by A
     * and B. Releasing A removes A to W, but W still has B and is not returned. Releasing B then
     * returns W. With no waiters the result is an empty set.
     */
    protected SortedSet<OrderOrchestrationEntity> resolveDependenciesByBlocker(Long orderId, OrderOrchestrationEntityKey blockerKey)
            throws OrchestrationExecutionException {
    	SortedSet<OrderOrchestrationEntity> releasedWaiters = new TreeSet<OrderOrchestrationEntity>();
    	
    	for(OrderOrchestrationEntityKey waiterKey : getWaiters(orderId, blockerKey)){
    		removeDependencyLink(orderId, blockerKey, waiterKey);
    		if (!hasBlockers(orderId, waiterKey)) {
    			OrderOrchestrationEntity waitingEntity = getOrchestrationEntityByKey(orderId, waiterKey, false);
            	releasedWaiters.add(waitingEntity);
            	if(log.isDebugEnabled()){
                    log.debug(" ************** orchestration entity [" +
                    		waiterKey + "] has been released to start ***************");
                }
            }
        }
    	
    	return releasedWaiters;
    }
    
    @Override
    public OrderComponent getOrderComponent(Long orderId, Long orderComponentIndex) 
    		throws OrchestrationExecutionException{
        // The key is built from the order ID, the index and LocalOrderComponentImpl.class, so the
        // lookup finds only entities keyed as local order components.
        OrderOrchestrationEntityKey entityKey = 
                OrderOrchestrationEntityKeyFactory.instance().createKey(orderId, orderComponentIndex, 
                                                                        LocalOrderComponentImpl.class);
        return (OrderComponent) getOrchestrationEntityByKey(orderId, entityKey, false); 
    }
    
    /**
     * Removes every link in which the dependency is the waiter, freeing it from all blockers
     * without resolving any waiters of its own.
     */
    @Override
    public void onDependencySatisfied(Long orderId, OrderOrchestrationEntityKey dependencyKey)
            throws OrchestrationExecutionException {
        // Blockers are copied into a new TreeSet before the loop, so removing links does not
        // change the collection being iterated.
        SortedSet<OrderOrchestrationEntityKey> blockKeys = new TreeSet<OrderOrchestrationEntityKey>();
        blockKeys.addAll(getBlockers(orderId, dependencyKey));

        for(OrderOrchestrationEntityKey blockerKey : blockKeys){
            removeDependencyLink(orderId, blockerKey, dependencyKey);
        }
    }
}
