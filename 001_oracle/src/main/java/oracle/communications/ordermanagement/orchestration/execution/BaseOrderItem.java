/*
 * Declares the contract for an order item that sits in a parent/child tree and is generic over its
 * own type T, so its parent, child and self accessors return the concrete item type. An item is
 * assigned to order components and holds state both for itself and per component: fulfillment
 * state, a dirty flag, processing state and a node index. Per-component state is addressed either
 * by a numeric component ID or by a string component key. As an OrderOrchestrationEntity it is
 * also comparable, cloneable, serializable and keyed for a cache. The three processing-state
 * change methods each take a lock registry, a set of processed items and a direction, so one
 * registry and one set can be passed along through calls on related items.
 */
package oracle.communications.ordermanagement.orchestration.execution;

import com.oracle.xmlns.communications.ordermanagement.model.FulfillmentModeRef;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationSequenceRefType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpecRef;
import com.oracle.xmlns.communications.ordermanagement.model.ProductSpecRef;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.orchestration.composition.FulfillmentState;
import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntity;
import oracle.communications.ordermanagement.orchestration.execution.impl.OrderComponentBaseOrderItem;
import oracle.communications.ordermanagement.orchestration.execution.impl.OrderComponentOrderItem;
import oracle.communications.ordermanagement.util.ReentrantLockRegistry;

/**
 * The recursive bound T extends BaseOrderItem<?> lets an implementation name itself as T, so
 * getParent, getChildren, getChildrenMap and self need no casts at call sites.
 */
public interface BaseOrderItem< T extends BaseOrderItem< ? > > extends OrderOrchestrationEntity 
{
    
    /**
     * Tree links are changed through addChild, removeChild and setParent, which are separate
     * calls, and the boolean result is left to the implementation.
     */
    boolean addChild( T child );

    OrderItemSpecRef getOrderItemSpecRef( );

    String getName( );

    void assignToComponent( OrderComponent component );

    Set< OrderComponent > getComponents( );

    long getNodeIndex( );

    /**
     * Sets only the dirty flag; setFulfillmentState below sets the state and the flag in one call.
     */
    void setStateDirty( boolean stateDirty );

    /**
     * These four overloads cover the two ways of naming a component (numeric ID or string key) and
     * the two forms of update (a single status, or a fromState/toState pair); all of them may
     * throw OrchestrationExecutionException.
     */
    void updateOrderComponentOrderItemState( long orderComponentId, String fromState,
            String toState ) throws OrchestrationExecutionException;

    void updateOrderComponentOrderItemState( long orderComponentId, String status )
        throws OrchestrationExecutionException;
 
    void updateOrderComponentOrderItemState(
        final String orderComponentKey, final String status ) throws OrchestrationExecutionException;
   
    void updateOrderComponentOrderItemState( final String orderComponentKey, final String fromState, final String toState )
        throws OrchestrationExecutionException;
    
    
    void setFulfillmentState( FulfillmentState fulfillmentState, boolean stateDirty );

    FulfillmentModeRef getFulfillmentMode( );

    ProductSpecRef getProductSpec( );

    Date getExpectedStartDate( );
    
    Date getExpectedCompletionDate();

    OrchestrationSequenceRefType getOrchestrationSequenceRefType( );

    FulfillmentState getCurrentFulfillmentState( );

    T getParent( );

    List< T > getChildren( );
    
    Map< Long, T > getChildrenMap();

    void clearCache(  );

    void setParent( T parent );

    T self( );

    boolean isOrphan( );

    /**
     * Bound to a target plan and returning T, unlike copyFromCache inherited from
     * OrderOrchestrationEntity, which takes no argument and returns the base entity type.
     */
    T copyFromCacheToOrchestrationPlan( OrchestrationPlan plan );

    boolean hasParent( );

    OrderItemProcessingState getProcessingState( );
    
    void setProcessingState(OrderItemProcessingState processingState);
    
    void setOrderComponentOrderItemProcessingState( long orderComponentId, 
                                                    OrderComponentOrderItemProcessingState processingState );

    /**
     * The node index is passed boxed as Long, so a caller may pass null here, unlike the primitive
     * long returned by getNodeIndex.
     */
    void setOrderComponentOrderItemNodeIndex( long orderComponentId, Long nodeIndex );

    OrderComponentOrderItemProcessingState getOrderComponentOrderItemProcessingState( long componentID );   
    
    int getFailureCount( );
    
    int getWarningCount( );
    
     
    void removeChild(T nodeToRemove);
    
      
    /**
     * The component variant takes per-component processing states keyed by Long, plus a map from
     * each item to a set of OrderComponentOrderItem. It also gets the shared lock registry, the
     * processed set and the direction that the two methods below receive.
     */
    void orderComponentOrderItemProcessingStateChange(
                                          final Map< Long, OrderComponentOrderItemProcessingState > componentOrderItemStateMap, 
                                          final ReentrantLockRegistry<BaseOrderItem<?>> lockRegistry,
                                          final Set<BaseOrderItem<?>> processedSet,
                                          final Map<BaseOrderItem<?>, Set<OrderComponentOrderItem>> modifiedOrderItemMap,
                                          final OrderItemProcessingDirection orderItemProcessingDirection);
    
    void orderItemChildProcessingStateChange(
                         final  Map<BaseOrderItem<?>, OrderItemProcessingState> affectedOrderItemMap,
                         final ReentrantLockRegistry<BaseOrderItem<?>> lockRegistry,
                         final Set<BaseOrderItem<?>> processedSet,
                         final OrderItemProcessingDirection orderItemProcessingDirection);
    
     
    /**
     * Unlike the two variants above, this one takes the item's previous OrderItemProcessingState
     * rather than a map of states.
     */
    void orderItemProcessingStateChange(
            OrderItemProcessingState oldState,
            final ReentrantLockRegistry<BaseOrderItem<?>> lockRegistry,
            final Set<BaseOrderItem<?>> processedSet,
            final OrderItemProcessingDirection direction);
    
    
    public OrderComponentBaseOrderItem getOrderComponentOrderItem(long orderComponentId);
    
    

}
