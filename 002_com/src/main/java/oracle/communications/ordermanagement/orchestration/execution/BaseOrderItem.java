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
 * Base Order Item interface which provides basic functions for every Order Item
 * in the Orchestration Plan. All different types of Order Item should be a
 * concrete implementation of this interface.
 * 
 * 
 */
public interface BaseOrderItem<T extends BaseOrderItem<?>> extends
    OrderOrchestrationEntity {

  /**
   * Identifies the specification this item was built from.
   */
  OrderItemSpecRef getOrderItemSpecRef();

  /**
   * This name, with the node index, is what order component error events record for the item.
   */
  String getName();

  /**
   * Assign Order Item to a component without resolving the component. This
   * method is useful in an import scenario.
   * 
   * @param component
   *          the component to assign to
   */
  void assignToComponent(OrderComponent component);

  /**
   * Returns the collection of Order Components the current Order Item is
   * associated with.
   * 
   * @return the collection of Order Components the current Order Item is
   *         associated with
   */
  Set<OrderComponent> getComponents();

  /**
   * Returns the node index.
   * 
   * @return node index
   */
  long getNodeIndex();

  /**
   * Set order item state to dirty. This method should be called if at least one
   * Order Item State field is modified.
   * 
   * @param directDatabaseAccess
   *          flag to indicate if out of band updates should be performed on the
   *          record directly.
   */
  void setStateDirty(boolean directDatabaseAccess);

  /**
   * (Re)sets Processing State field of {@link OrderComponentBaseOrderItem}
   * referenced by this {@link BaseOrderItem} that belongs to the
   * {@link OrderComponent} identified by using nodeIndex parameter.
   * 
   * @param orderComponentNodeIndex
   *          is an index of {@link OrderComponent}
   * @param parameters
   *          is a string representation of the parameters
   * @param processingStateEntryDate
   *          is a string representation of date in Oracle Database Java format
   * @throws OrchestrationExecutionException
   *           if the state could not be updated
   */
  void updateOrderComponentOrderItemState(long orderComponentNodeIndex,
      String parameters,
      String processingStateEntryDate) throws OrchestrationExecutionException;

  /**
   * Overload without parameters; see the three-argument form for meaning of the date string.
   */
  void updateOrderComponentOrderItemState(long orderComponentNodeIndex,
      String processingStateEntryDate) throws OrchestrationExecutionException;

  /**
   * Same as the long overload, but finds the order component by its key rather than its node
   * index.
   */
  void updateOrderComponentOrderItemState(String orderComponentKey,
      String processingStateEntryDate) throws OrchestrationExecutionException;

  /**
   * (Re)sets Processing State field of {@link OrderComponentBaseOrderItem}
   * referenced by this {@link BaseOrderItem} that belongs to the
   * {@link OrderComponent} identified by using orderComponentKey parameter. See
   * also {@link #updateOrderComponentOrderItemState(long, String, String)}.
   * 
   * @param orderComponentKey
   * @param parameters
   * @param processingStateEntryDate
   * @throws OrchestrationExecutionException
   * @see #updateOrderComponentOrderItemState(long, String, String)
   */
  void updateOrderComponentOrderItemState(
      String orderComponentKey,
      String parameters,
      String processingStateEntryDate) throws OrchestrationExecutionException;

  /**
   * (Re)sets the fulfillmentState field for the current Order Item.
   * 
   * @param fulfillmentState
   *          fulfillment state value for this Order Item.
   * @param directDatabaseAccess
   *          flag to indicate if out of band updates should be performed on the
   *          record directly.
   */
  public void setFulfillmentState(FulfillmentState fulfillmentState,
      boolean directDatabaseAccess);

  /**
   * The fulfillment mode reference applied to this item.
   */
  FulfillmentModeRef getFulfillmentMode();

  /**
   * @return the ProductSpecRef if available - otherwise <code>null</code>
   */
  ProductSpecRef getProductSpec();

  /**
   * Returns the expected start date for the current Order Item.
   * 
   * @return the expected start date for the current Order Item
   */
  Date getExpectedStartDate();

  /**
   * Returns the expected completion date for the current Order Item.
   * 
   * @return the expected completion date for the current Order Item
   */
  Date getExpectedCompletionDate();

  /**
   * Returns the OrchestrationSequenceRef applicable to this OrderItem.
   */
  public OrchestrationSequenceRefType getOrchestrationSequenceRefType();

  /**
   * Returns the current Fulfillment State.
   * 
   * @return the current Fulfillment State
   */
  public FulfillmentState getCurrentFulfillmentState();

  /**
   * @return the parent Order Item.
   */
  T getParent();

  /**
   * Get the ordered list of children of the Order Item.
   * 
   * @return the direct children of the Order Item.
   */
  List<T> getChildren();

  /**
   * Get the map of children of the Order Item keyed by their indices.
   * 
   * @return the children of the Order Item.
   */
  Map<Long, T> getChildrenMap();

  /**
   * Add a child Order Item into the current Order Item.
   * 
   * @param child
   *          the child Order Item to add into the current Order Item.
   * 
   * @return true if the Order Item child was successfully added to the Order
   *         Item; false otherwise.
   */
  boolean addChild(T child);

  /**
   * Clear the parent and children containers of the current Order Item.
   */
  void clearCache();

  /**
   * Establish parent / child relationship with the set Order Item parameter.
   * 
   * @param parent
   *          the parent Order Item to set into the current orderItem as parent.
   */
  void setParent(T parent);

  /**
   * Gets a pointer to the current Order Item instance.
   * 
   * @return a pointer to the current Order Item instance.
   */
  T self();

  /**
   * Returns true if the current Order Item is an orphan Order Item: that is
   * both no parent and no children attached to it; false otherwise.
   * 
   * @return true if the current Order Item is an orphan Order Item.
   */
  boolean isOrphan();

  /**
   * Copy the current Order Item and its in-memory data into a duplicated
   * instance referenced by the passed Orchestration Plan.<br/>
   * This whole set of data includes:<br/>
   * 
   * - The Order Item self instance,<br/>
   * 
   * - its children in-memory data<br/>
   * 
   * - its Orchestration Task resulting of its Orchestration Task Groups.
   * 
   * 
   * @param targetOrchestrationPlan
   *          the target Orchestration Plan
   * 
   * @return the Order Item copy if succeeded; null otherwise.
   */
  T copyFromCacheToOrchestrationPlan(OrchestrationPlan targetOrchestrationPlan);

  /**
   * Returns true if the current Order Item has a parent Order Item; false
   * otherwise.
   * 
   * @return true if the current Order Item has a parent Order Item.
   */
  boolean hasParent();

  /**
   * Returns the Processing State of the current Order Item.
   * 
   * @return the Processing State of the current Order Item.
   */
  OrderItemProcessingState getProcessingState();

  /**
   * Sets the Processing State of the current Order Item.
   * 
   * @param processingState
   *          the Processing State to set associated with the current Order Item.
   */
  void setProcessingState(OrderItemProcessingState processingState);

  /**
   * Set the Processing State on the Order Component Order Item entity
   * referenced by the current Order Item at node index passed as parameter.
   * 
   * @param orderComponentNodeIndex
   *          the node index to search for the Order Component Order Item entity
   *          to set the Processing State.
   * 
   * @param newProcessingState
   *          the new Processing State for the Order Component Order Item entity
   *          specified at node index position given as parameter.
   */
  void setOrderComponentOrderItemProcessingState(
      long orderComponentNodeIndex,
      OrderComponentOrderItemProcessingState newProcessingState);

  /**
   * Set the node index in the Order Component Order Item that is referencing
   * the current order item.
   * @param oldNodeIndex
   * @param newNodeIndex
   */
  void setOrderComponentOrderItemNodeIndex(long oldNodeIndex, Long newNodeIndex);

  /**
   * Get the Processing State associated with the Order Component Order Item
   * entity referenced by the current Order Item for the Order Component Node
   * Index.
   * 
   * @param orderComponentNodeIndex
   *          the Order Component node index to search for the Order Component
   *          Order Item Processing State in the current Order Item
   * 
   * @return the Processing State associated with the Order Component Order Item
   *         entity referenced by the current Order Item for the Order Component
   *         Node Index.
   */
  OrderComponentOrderItemProcessingState getOrderComponentOrderItemProcessingState(
      long orderComponentNodeIndex);

  /**
   * Returns the number of failure associated to the current Order Item.
   * 
   * @return the number of failure associated to the current Order Item.
   */
  int getFailureCount();

  /**
   * Returns the number of warnings associated to the current Order Item.
   * 
   * @return the number of warnings associated to the current Order Item.
   */
  int getWarningCount();

  /**
   * Remove the child Order Item from the children collection of the current
   * Order Item. The OrderItemProcessingState are maintained.
   * 
   * @param child
   *          the child Order Item entity to remove to from children collection.
   */
  void removeChild(T child);

  /**
   * This method is called when an OrderComponentOrderItemProcessingState
   * changes for an Order Item. This in turns notifies the Order Component
   * Order Items registered with the Order Item node index.
   * 
   * @param orderComponentOrderItemsProcessingStates
   *          the map keyed by Order Component node index owning the state
   *          changes, that runs along Order Component Order Item Processing
   *          State entities is passed to be compared with and updated.
   * 
   * @param lockRegistry
   *          the lock registry to serialize the access per Order Item to update
   *          Processing State.
   * 
   * @param processedItems
   *          the set of Order Items yet processed.
   * 
   * @param orderComponentOrderItems
   *          the collection of Order Items related to the Order Component
   *          entities, keyed by Order Component entities.
   * 
   * @param processingDirection
   *          the direction towards which the Order Item Processing State
   *          evaluation and notification process is invoked: either by
   *          notifying its children (DOWNWARD) or/and its parent (UPWARD), or
   *          both (TWO_WAY).
   */
  void orderComponentOrderItemProcessingStateChange(
      Map<Long /* Order Component Node Index */, OrderComponentOrderItemProcessingState> orderComponentOrderItemsProcessingStates,
      ReentrantLockRegistry<BaseOrderItem<?>> lockRegistry,
      Set<BaseOrderItem<?>> processedItems,
      Map<BaseOrderItem<?>, Set<OrderComponentOrderItem>> orderComponentOrderItems,
      OrderItemProcessingDirection processingDirection);

  /**
   * This method is called on children Order Items when the Processing State for
   * a child Order Item is been changed. This method will then trigger the
   * Processing State re-calculation of self Order Item and the Order
   * Components' where self is registered.
   * 
   * @param childrenProcessingStates
   *          the map keyed by children Order Item entities and whose associated
   *          value is the new Processing State applied to the child Order Item.
   * 
   * @param lockRegistry
   *          the lock registry associated to current Order Item to serialize
   *          the Processing State evaluation regarding the current Order Item
   *          and its related Order Components.
   * 
   * @param processedItems
   *          the set of currently processed Orchestration Objects (mainly Order
   *          Items).
   */
  void orderItemChildProcessingStateChange(
      Map<BaseOrderItem<?>, OrderItemProcessingState> childrenProcessingStates,
      ReentrantLockRegistry<BaseOrderItem<?>> lockRegistry,
      Set<BaseOrderItem<?>> processedItems,
      OrderItemProcessingDirection processingDirection);

  /**
   * This method is called on when an Order Item's Processing State is changed.
   * 
   * @param newProcessingState
   *          the new Processing State to be re-calculated for the current Order
   *          Item and notify the current Order Item Parent and Children as well
   *          as the registered Order Components and their attached Order
   *          Component Order Items.
   * 
   * @param lockRegistry
   *          the lock registry associated to current Order Item to serialize
   *          the Processing State evaluation regarding the current Order Item
   *          and its related Order Components.
   * 
   * @param processedItems
   *          the set of currently processed Orchestration Objects (mainly Order
   *          Items).
   * 
   * @param processingDirection
   *          the direction towards which the Order Item Processing State
   *          evaluation and notification process is invoked: either by
   *          notifying its children (DOWNWARD) or/and its parent (UPWARD), or
   *          both (TWO_WAY).
   */
  void orderItemProcessingStateChange(OrderItemProcessingState newProcessingState,
      ReentrantLockRegistry<BaseOrderItem<?>> lockRegistry,
      Set<BaseOrderItem<?>> processedItems,
      OrderItemProcessingDirection processingDirection);

  /**
   * Retrieves the Order Component Order Item entity from database and update
   * the current Order Item branch of its inner Order Component Order Item
   * collection.
   * @param nodeIndex
   * @return the Order Component Order Item entity
   */
  OrderComponentBaseOrderItem getOrderComponentOrderItem(long nodeIndex);

  /**
   * @return the isOrderItemDeleted
   */
  boolean isOrderItemDeleted();

  /**
   * @param isOrderItemDeleted
   *          the isOrderItemDeleted to set
   */
  void setIsOrderItemDeleted(boolean isOrderItemDeleted);

}
