/*
 * Holds the fulfillment plan for one order: order items keyed by entity key, transformed order
 * items and order components keyed by node index, and completion, order item and data change
 * dependencies between them. Callers fill it through the add methods. Items are checked against
 * the plan context's order ID, and completion dependencies reject a predecessor order ID that
 * differs from it. Completion and data change dependencies are also entered in per-component
 * outgoing and incoming sets, which the transitive successor and predecessor lookups walk and
 * cache. Most collections are created on first access, and the two transient XML reference fields
 * are rebuilt from stored QNames during deserialization.
 */
package oracle.communications.ordermanagement.orchestration.execution;

import com.oracle.xmlns.communications.ordermanagement.model.FulfillmentModeRef;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationSequenceRefType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.namespace.QName;

import oracle.communications.ordermanagement.orchestration.execution.OrderItemProcessingState.Category;
import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntityKey;
import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntityKeyFactory;
import oracle.communications.ordermanagement.orchestration.execution.dependency.CompletionDependency;
import oracle.communications.ordermanagement.orchestration.execution.dependency.CompletionDependencyItemDetail;
import oracle.communications.ordermanagement.orchestration.execution.dependency.DataChangeDependency;
import oracle.communications.ordermanagement.orchestration.execution.dependency.DependencyResolutionDelay;
import oracle.communications.ordermanagement.orchestration.execution.dependency.OrchestrationDependency;
import oracle.communications.ordermanagement.orchestration.execution.dependency.OrchestrationDependencyState;
import oracle.communications.ordermanagement.orchestration.execution.dependency.OrderItemDependency;
import oracle.communications.ordermanagement.orchestration.execution.dependency.impl.CompletionDependencyImpl;
import oracle.communications.ordermanagement.orchestration.execution.dependency.impl.DataChangeDependencyImpl;
import oracle.communications.ordermanagement.orchestration.execution.dependency.impl.DependencyResolutionDelayFactory;
import oracle.communications.ordermanagement.orchestration.execution.dependency.impl.OrderItemDependencyImpl;
import oracle.communications.ordermanagement.orchestration.execution.impl.OrderComponentFactory;
import oracle.communications.ordermanagement.orchestration.execution.provider.OrderProvider;
import oracle.communications.ordermanagement.util.ObjectHolder;
import oracle.communications.ordermanagement.util.Validate;
import oracle.communications.ordermanagement.xmlmetadata.XmlEntityProvider;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.GDate;
import org.apache.xmlbeans.GDuration;

/**
 * The Class OrchestrationPlan.
 * 
 * This class represents a plan for the fulfillment of the order items of an
 * Order. It holds the order items, transformed order items and order
 * components of the order, and the completion, order item and data change
 * dependencies between them.
 * 
 * When component start dates are given, a start component is added together
 * with a completion dependency from the start component to every other
 * component, delayed until that component's start date.
 * 
 */
public class OrchestrationPlan implements Serializable {

    /**
     * Fixed stream version for Java serialization of the plan and its non-transient fields.
     */
    private static final long serialVersionUID = 8954654549421794989L;

    /**
     * Used for the debug message about components without a start date and for warnings from the
     * external state update.
     */
    private static final Log LOG = LogFactory.getLog(OrchestrationPlan.class);

    /**
     * hasOrchestrationProcess compares the context's process ID with this value, so -1 means no
     * process is attached.
     */
    public static final long NO_ID = -1L;
    /**
     * getStartComponent looks up the component map under this index, and setStartDependencies
     * reads the start component back through it.
     */
    public static final long START_COMPONENT_ID = -2L;
    /**
     * Expected time given to new dependencies that start in CREATED with target state NO_STATE.
     */
    public static final long NO_EXPECTED_TIME = 0L;
 
    /**
     * Supplies the order ID that local items and completion predecessors must match and that keys
     * built from bare indexes use.
     */
    private final OrchestrationPlanContext planContext;

    /**
     * Keyed by each item's own entity key. It is null until getOrderItemsMap first creates it, and
     * adding an item with an existing key replaces the stored one.
     */
    private Map<OrderOrchestrationEntityKey, OrderItem> orderItems;

    /**
     * Keyed by node index. It is null until getTransformedOrderItemsMap creates it.
     */
    private Map<Long, TransformedOrderItem> transformedOrderItemsByIndex;

    /**
     * Keyed by node index. It is created as a LinkedHashMap on first access, so component listings
     * follow the order in which indexes were first added.
     */
    private Map<Long, OrderComponent> orderComponents ;

    // Supports multiple dependencies between two components, as long as the
    // dependencies do not have the same data
    private final Map<CompletionDependency, CompletionDependency> completionDependencies = new HashMap<CompletionDependency, CompletionDependency>();

    /**
     * Keyed by dependency key, so adding a dependency whose key is already present replaces the
     * earlier one.
     */
    private Map<OrderOrchestrationEntityKey, OrderItemDependency> orderItemDependencies;

    /**
     * Created as a HashSet on the first add, so a dependency equal to one already present is not
     * stored twice.
     */
    private Collection<DataChangeDependency> dataChangeDependencies;

    /**
     * Per predecessor component index, the dependencies leaving that component. Both the max-delay
     * path and the data change add methods fill it, but the public
     * addCompletionDependency(CompletionDependency) overload does not.
     */
    private final Map<Long, Set<CompletionDependency>> completionDependencyMapByPredecessor ;

    /**
     * Per successor component index, the dependencies entering that component. It is kept in step
     * with the predecessor map by the same add methods.
     */
    private final Map<Long, Set<CompletionDependency>> completionDependencyMapBySuccessor;

    /**
     * Cache for getAllSuccessorComponents. An entry is filled on the first request for that
     * component and returned as-is afterwards.
     */
    private final Map<Long, Set<OrderComponent>> successorComponentMapByComponent;

    /**
     * Cache for getAllPredecessorComponents, filled the same way as the successor cache.
     */
    private final Map<Long, Set<OrderComponent>> predecessorComponentMapByComponent;

    /**
     * Set once through setStartDateToActivate; setStartDate stores a copy of the given Date.
     */
    private Date startDate;
    /**
     * Filled by setExpectedOrderCompletionDate as start date plus order duration.
     */
    private Date expectedOrderCompletionDate;
    /**
     * Not serialized; readObject rebuilds it from fulfillmentModeName.
     */
    private transient FulfillmentModeRef fulfillmentModeRef;
    /**
     * Serialized form of the fulfillment mode reference. It is set only when the reference had
     * both a namespace and a name.
     */
    private QName fulfillmentModeName;
    /**
     * Not serialized; readObject rebuilds it from orchSequenceName.
     */
    private transient OrchestrationSequenceRefType orchSequenceRef;
    /**
     * Serialized form of the orchestration sequence reference, set under the same
     * namespace-and-name rule.
     */
    private QName orchSequenceName;
    /**
     * Items added without a parent, kept apart so getRootOrderItems needs no scan.
     */
    private final Collection<OrderItem> rootOrderItems = new ArrayList<OrderItem>(1);

    // Indicates the the plan has been enriched
    private boolean enriched = false;

    /**
     * Stored and returned for callers. Nothing else in this class reads it.
     */
    private OrderProvider orderProvider;



    /**
     * Only the four per-component index maps are built here. The item, component and dependency
     * collections are created later by their lazy getters.
     */
    public OrchestrationPlan(final OrchestrationPlanContext orchestrationPlanContext) {
        this.planContext = orchestrationPlanContext;
        completionDependencyMapByPredecessor = new HashMap<Long, Set<CompletionDependency>>();
        completionDependencyMapBySuccessor = new HashMap<Long, Set<CompletionDependency>>();
        successorComponentMapByComponent = new HashMap<Long, Set<OrderComponent>>();
        predecessorComponentMapByComponent = new HashMap<Long, Set<OrderComponent>>();
    }

    /**
     * Gets if an orchestration process is associated to this plan.
     * @return  true if an orchestration process is associated to this plan.
     */
    public boolean hasOrchestrationProcess() {
        // Example: a context process ID of -1 gives false; any other value gives true.
        return NO_ID != planContext.getProcessID();
    }


    /**
     * Gets the immutable collection of root orderItems (items without a
     * parent) in the order associated to this plan.
     * @return  the immutable collection of root orderItems in the order.
     */

    public Collection<OrderItem> getRootOrderItems() {
        // A read-only view, not a copy, so roots added later show through it.
        return Collections.unmodifiableCollection(rootOrderItems);
    }

    /**
     * Creates the item map on first use so every reader can assume it is non-null.
     */
    private Map<OrderOrchestrationEntityKey, OrderItem> getOrderItemsMap() {
        if (orderItems == null) {
            orderItems = new HashMap<OrderOrchestrationEntityKey, OrderItem>();
        }
        return orderItems;
    }

    /**
     * Creates the transformed item map on first use.
     */
    private Map<Long, TransformedOrderItem> getTransformedOrderItemsMap() {
        if (transformedOrderItemsByIndex == null) {
            transformedOrderItemsByIndex = new HashMap<Long, TransformedOrderItem>();
        }
        return transformedOrderItemsByIndex;
    }


    /**
     * A LinkedHashMap keeps the first insertion position of each index, so getOrderComponents and
     * the iteration in setStartDependencies see components in the order they were added.
     */
    private Map<Long, OrderComponent> getOrderComponentsMap() {
        if (orderComponents == null) {
            orderComponents = new LinkedHashMap<Long, OrderComponent>();
        }
        return orderComponents;
    }

    /**
     * True only when a non-null component is stored under the index.
     */
    public boolean hasLocalComponent(final Long componentNodeIndex) {
        return null != getOrderComponentsMap().get(componentNodeIndex);
    }

    /**
     * Returns null when no component has that index. The dependency add methods pass this result
     * straight to the dependency constructors.
     */
    public OrderComponent findLocalComponent(final Long componentNodeIndex) {
        return getOrderComponentsMap().get(componentNodeIndex);
    }

    /**
     * Builds the key from the given order ID and index. Unlike getOrderItemByIndex, a missing item
     * is not returned as null but is handed to getOrderItemByKey's Validate.notNull check.
     */
    public OrderItem findOrderItem(final long orderId, final long itemIndex) {
        final OrderOrchestrationEntityKey orderItemKey = OrderOrchestrationEntityKeyFactory.instance().createKey(orderId,
                itemIndex, OrderItem.class);
        return getOrderItemByKey(orderItemKey);
    }

    /**
     * 
     * @param index the TransformedOrderItem index
     */
    public TransformedOrderItem findTransformedOrderItem(final long index) {
        // Returns null when no transformed item has that index.
        return getTransformedOrderItemByIndex(index);
    }

    /**
     * 
     * @param orderId
     * @param itemIndex
     * @return true if an order item is already part of this plan.
     */
    public boolean hasOrderItem(final long orderId, final long itemIndex) {
        // Checks membership without the validation that findOrderItem applies, so callers can test
        // first when the item may be absent, as the external state update does.
        final OrderOrchestrationEntityKey orderItemKey = OrderOrchestrationEntityKeyFactory.instance().createKey(orderId,
                itemIndex, OrderItem.class);
        return getOrderItemsMap().containsKey(orderItemKey);
    }

    /**
     * Gets order item with the given key if included in this plan.
     *
     * @param orderItemKey
     * @return  order item with the given key if included in this plan.
     */
    public OrderItem getOrderItemByKey(final OrderOrchestrationEntityKey orderItemKey) {
        // Validate.notNull gets the plan's order ID and the key as message arguments, so a missing
        // item is reported instead of returning null.
        final OrderItem orderItem = getOrderItemsMap().get(orderItemKey);
        Validate.notNull(orderItem, "Order item not found in orchestration plan orderId[{0}] orderItemKey[{1}].",
                new Object[] {getPlanContext().getOrderID(), orderItemKey});

        return orderItem;
    }



    /**
     * Reads the field directly rather than through getOrderComponentsMap, so it relies on a
     * component having been added first.
     */
    public OrderComponent getOrderComponentByIndex(final long index) {
        return orderComponents.get(index);
    }

    /**
     * Uses the plan's own order ID and returns null for a missing item, with no validation.
     */
    public OrderItem getOrderItemByIndex(final long index) {
        final long orderId = planContext.getOrderID();
        final OrderOrchestrationEntityKey orderItemKey = OrderOrchestrationEntityKeyFactory.instance().createKey(orderId,
                index, OrderItem.class);

        return getOrderItemsMap().get(orderItemKey);
    }


    /**
     * @param index - TransformedOrderItem index
     * @return TransformedOrderItem
     */
    public TransformedOrderItem getTransformedOrderItemByIndex(final long index) {
        // The long index is boxed to the Long key the map uses.
        return getTransformedOrderItemsMap().get(index);
    }


    /**
     * Components are added one by one, so a later component with the same index replaces an
     * earlier one.
     */
    public void addOrderComponents(final Collection<OrderComponent> orderComponents) {
        for (final OrderComponent orderComponent : orderComponents) {
            addOrderComponent(orderComponent);
        }
    }

    public void addOrderItem(final OrderItem orderItem) {
        // Rejects an item from another order with IllegalArgumentException before anything is
        // stored.
        verifyLocalItem(orderItem);

        // Keep a separate collection for the root order items
        if (!orderItem.hasParent()) {
            // Root status is decided by hasParent at add time.
            rootOrderItems.add(orderItem);
        }

        // Re-adding an item with the same key replaces the map entry.
        getOrderItemsMap().put(orderItem.getKey(), orderItem);
    }


    public void addTransformedOrderItem(final TransformedOrderItem orderItem) {
        // A null transformed item is ignored instead of rejected.
        if (orderItem != null) {
            verifyLocalItem(orderItem);

            // Stored by node index, unlike plain order items, which use their entity key.
            getTransformedOrderItemsMap().put(orderItem.getNodeIndex(), orderItem);
        }
    }



    private void verifyLocalItem(final BaseOrderItem orderItem) {
        // Example: an item keyed for order 7 added to a plan whose context order is 5 fails with
        // both IDs in the message.
        if (orderItem.getKey().getOrderID() != getPlanContext().getOrderID()) {
            throw new IllegalArgumentException("Expected local order item. Received remote order item. orderItemKey[" + orderItem.getKey()
                    + "] getPlanContext().getOrderID()[" + getPlanContext().getOrderID() + "]");
        }
    }

    /**
     * A remote item stops the loop with an exception, and items earlier in the collection stay
     * added.
     */
    public void addOrderItems(final Collection<OrderItem> orderItems) {
        for (final OrderItem orderItem : orderItems) {
            addOrderItem(orderItem);
        }
    }

    public void addOrderComponent(final OrderComponent orderComponent) {
        // An index that is already present has its component replaced but keeps its original
        // position in the LinkedHashMap.
        getOrderComponentsMap().put(orderComponent.getNodeIndex(), orderComponent);
    }

    /**
     * Creates a new completion dependency between two local components in state CREATED, then
     * merges it with any matching dependency by keeping the longer resolution delay.
     */
    public void addCompletionDependency(final long predecessorOrderId, final long predecessorNodeIndex,
                                        final long successorNodeIndex, final Set<CompletionDependencyItemDetail> orderItemDetails,
                                        final DependencyResolutionDelay resolutionDelay) {


        // Only the predecessor order ID is checked. Both components are then looked up in this
        // plan's own component map.
        if (predecessorOrderId != getPlanContext().getOrderID()) {
            throw new IllegalArgumentException("Cross-order orchestration plans are not yet supported. predecessorOrderId["
                    + predecessorOrderId + "] getPlanContext().getOrderID()[" + getPlanContext().getOrderID() + "]");
        }

        final OrderComponent predecessor = findLocalComponent(predecessorNodeIndex);
        final OrderComponent successor = findLocalComponent(successorNodeIndex);

        final CompletionDependency completionDependency = new CompletionDependencyImpl(predecessor, successor, orderItemDetails,
                resolutionDelay);

        // New dependencies start in CREATED with no target state and no expected time.
        completionDependency.setState(OrchestrationDependencyState.CREATED, OrchestrationDependencyState.NO_STATE, NO_EXPECTED_TIME);
        // The index sets are updated inside this call, and only when the new dependency is kept.
        addCompletionDependencyWithMaxDelay(predecessorNodeIndex, successorNodeIndex, resolutionDelay, completionDependency);
    }


    /**
     * Same as the other overload but uses the given id, state, target state and expected time
     * instead of the CREATED defaults. It goes through the same longer-delay merge.
     */
    public void addCompletionDependency(final long id, final long predecessorOrderId, final long predecessorNodeIndex,
            final long successorNodeIndex, final Set<CompletionDependencyItemDetail> orderItemDetails,
            final DependencyResolutionDelay resolutionDelay, final OrchestrationDependencyState state,
            final OrchestrationDependencyState targetState, final long targetStateExpectedTime) {


        if (predecessorOrderId != getPlanContext().getOrderID()) {
            throw new IllegalArgumentException("Cross-order orchestration plans are not yet supported. predecessorOrderId["
                    + predecessorOrderId + "] getPlanContext().getOrderID()[" + getPlanContext().getOrderID() + "]");
        }

        final OrderComponent predecessor = findLocalComponent(predecessorNodeIndex);
        final OrderComponent successor = findLocalComponent(successorNodeIndex);

        final CompletionDependency completionDependency = new CompletionDependencyImpl(id, predecessor, successor, orderItemDetails, resolutionDelay,
                state, targetState, targetStateExpectedTime);

        // A dependency built with explicit state can still be dropped here if a matching one
        // already has an equal or longer delay.
        addCompletionDependencyWithMaxDelay(predecessorNodeIndex, successorNodeIndex, resolutionDelay, completionDependency);
    }


    /**
     * Matching relies on the equality of the dependency objects, since completionDependencies is
     * keyed by the dependencies themselves. Of two equal dependencies, only the one with the
     * strictly longer delay stays in the plan and in both per-component sets.
     */
    private void addCompletionDependencyWithMaxDelay(final long predecessorNodeIndex,
            final long successorNodeIndex, final DependencyResolutionDelay resolutionDelay,
            final CompletionDependency completionDependency) {

        // Look up any matching dependencies
        final CompletionDependency existingDependency = getMatchingCompletionDependency(completionDependency);
        if (existingDependency != null) {
            // For any existing matching completion dependency, retain only the one with the longer delay
            final GDuration existingDuration = existingDependency.getResolutionDelay().getValueObject().getDuration();
            final GDuration newDuration = resolutionDelay.getValueObject().getDuration();
            // Both durations come from the resolution delays' value objects, and the new one is
            // compared against the existing one.
            final int durationComparison = newDuration.compareToGDuration(existingDuration);
            // Example: existing PT1H and new PT2H give 1, so the new one replaces it. A new PT1H
            // gives 0 and returns, so the existing one is kept. Any result other than 1 keeps the
            // existing dependency.
            if (durationComparison != 1) {
                // The new delay is not longer than the existing one - just return
                return;
            }


            // The old dependency must leave the map and both sets before the new one goes in.
            // HashMap.put keeps the existing equal key object and HashSet.add ignores an equal
            // element, so without these removals the old instance would stay visible.
            removeCompletionDependency(existingDependency);
            getOutgoingDependencies(predecessorNodeIndex).remove(existingDependency);
            getIncomingDependencies(successorNodeIndex).remove(existingDependency);
        }

        // Add the dependency to the plan
        addCompletionDependency(completionDependency);

        // Update the predecessor / successor cache
        getOutgoingDependencies(predecessorNodeIndex).add(completionDependency);
        // Both ends are recorded so that incoming and outgoing lookups stay symmetric.
        getIncomingDependencies(successorNodeIndex).add(completionDependency);
    }

    /**
     * Unlike completion dependencies, predecessor and successor may belong to different orders.
     * Indexes are turned into keys without checking that the items are in this plan.
     */
    public void addOrderItemDependency(final long predecessorOrderId,
                                       final long successorOrderId,
                                       final Collection<Long> predecessorNodeIndexes,
                                       final Collection<Long> successorNodeIndexes) {

        // Keys come from OrderItem.KeyGenerator for each side's own order ID. The keys are held in
        // a HashSet, so repeated indexes collapse.
        final Collection<OrderOrchestrationEntityKey> predecessors = getOrderItemsByIndexes(predecessorOrderId, predecessorNodeIndexes);
        final Collection<OrderOrchestrationEntityKey> successors = getOrderItemsByIndexes(successorOrderId, successorNodeIndexes);

        final OrderItemDependency orderItemDependency = new OrderItemDependencyImpl(predecessorOrderId, successorOrderId,
                predecessors, successors);

        // New order item dependencies start in CREATED with no target state.
        orderItemDependency.setState(OrchestrationDependencyState.CREATED, OrchestrationDependencyState.NO_STATE, NO_EXPECTED_TIME);

        // A dependency whose key is already stored replaces the earlier one.
        addOrderItemDependency(orderItemDependency);
    }

    /**
     * Builds the dependency with the given id and state values instead of the CREATED defaults.
     */
    public void addOrderItemDependency(final long id, final long predecessorOrderId, final long successorOrderId,
            final Collection<Long> predecessorNodeIndexes, final Collection<Long> successorNodeIndexes,
            final OrchestrationDependencyState state, final OrchestrationDependencyState targetState, final long targetStateExpectedTime) {

        final Collection<OrderOrchestrationEntityKey> predecessors = getOrderItemsByIndexes(predecessorOrderId, predecessorNodeIndexes);
        final Collection<OrderOrchestrationEntityKey> successors = getOrderItemsByIndexes(successorOrderId, successorNodeIndexes);

        final OrderItemDependency orderItemDependency = new OrderItemDependencyImpl(id, predecessorOrderId, successorOrderId,
                predecessors, successors, state, targetState, targetStateExpectedTime);

        addOrderItemDependency(orderItemDependency);
    }

    public void addOrderItemDependency(final OrderItemDependency orderItemDependency) {
        // Keyed by the dependency's own key, so a later dependency with the same key replaces the
        // earlier one.
        getOrderItemDependenciesMap().put(orderItemDependency.getKey(), orderItemDependency);
    }

    /**
     * Removes the OrderItemDependency from this OrchestrationPlan.
     * @param orderItemDependencyKey The key of the OrderItemDependency to remove.
     */
    public void removeOrderItemDependency(final OrderOrchestrationEntityKey orderItemDependencyKey) {
        // Removing an absent key leaves the map unchanged.
        getOrderItemDependenciesMap().remove(orderItemDependencyKey);
    }

    /**
     * Turns bare indexes into order item keys for the given order. Example: indexes [3, 3, 5] give
     * two keys, because the result is a HashSet.
     */
    private Collection<OrderOrchestrationEntityKey> getOrderItemsByIndexes(
            final long orderId, final Collection<Long> orderItemIndexes) {

        final Collection<OrderOrchestrationEntityKey> orderItems = new HashSet<OrderOrchestrationEntityKey>();

        for (final Long orderItemIndex : orderItemIndexes) {
            orderItems.add(OrderItem.KeyGenerator.getKey(orderId, orderItemIndex));
        }

        return orderItems;
    }

    /**
     * The item lookup goes through findOrderItem's validation, and the component must already be
     * in the plan because the lookup result is used without a null check.
     */
    public void assignOrderItemToComponent(final long orderItemIndex, final long orderComponentIndex) {
        final OrderItem orderItem = findOrderItem(getPlanContext().getOrderID(), orderItemIndex);
        final OrderComponent orderComponent = findLocalComponent(orderComponentIndex);

        orderComponent.addOrderItem(orderItem);
    }

    /**
     * Links a predecessor and a successor component, as a completion dependency does. It also
     * records blocking order items, which are built from predecessorNodeIndexes within this plan's
     * order, together with the transition, path and data change node details.
     */
    public void addDataChangeDependency(final long predecessorOrderComponentNodeIndex, final long successorNodeIndex,
            final Set<CompletionDependencyItemDetail> orderItemDetails, final Collection<Long> predecessorNodeIndexes, final long dataChangeNodeId,
            final String transitionName, final DependencyResolutionDelay resolutionDelay, final long pathId, final String mnemonicPath) {

        final OrderComponent predecessor = findLocalComponent(predecessorOrderComponentNodeIndex);
        final OrderComponent successor = findLocalComponent(successorNodeIndex);

        // get the blockingOrderItems nodeIndexes from the predecessorNodeIndexes
        final Collection<OrderOrchestrationEntityKey> blockingOrderItems = getOrderItemsByIndexes(getPlanContext().getOrderID(),
                predecessorNodeIndexes);
        final DataChangeDependency dataChangeDependency = new DataChangeDependencyImpl(predecessor, successor, orderItemDetails, blockingOrderItems,
                dataChangeNodeId, transitionName, resolutionDelay, pathId, mnemonicPath);
        // New data change dependencies start in CREATED with no target state.
        dataChangeDependency.setState(OrchestrationDependencyState.CREATED, OrchestrationDependencyState.NO_STATE,  NO_EXPECTED_TIME);
        // The add's boolean result is ignored, so the component index sets below are updated even
        // when an equal dependency was already stored.
        addDataChangeDependency(dataChangeDependency);

        // Update the predecessor / successor cache
        getOutgoingDependencies(predecessorOrderComponentNodeIndex).add(dataChangeDependency);
        getIncomingDependencies(successorNodeIndex).add(dataChangeDependency);
    }

    /**
     * Same as the other overload but with the given id and state values instead of the CREATED
     * defaults.
     */
    public void addDataChangeDependency(final long id, final long predecessorOrderComponentNodeIndex, final long successorNodeIndex,
            final Set<CompletionDependencyItemDetail> orderItemDetails, final Collection<Long> predecessorNodeIndexes, final long dataChangeNodeId,
            final String transitionName, final DependencyResolutionDelay resolutionDelay, final OrchestrationDependencyState state,
            final OrchestrationDependencyState targetState, final long targetStateExpectedTime, final long pathId, final String mnemonicPath) {

        final OrderComponent predecessor = findLocalComponent(predecessorOrderComponentNodeIndex);
        final OrderComponent successor = findLocalComponent(successorNodeIndex);

        // get the blockingOrderItems nodeIndexes from the predecessorNodeIndexes
        final Collection<OrderOrchestrationEntityKey> blockingOrderItems = getOrderItemsByIndexes(getPlanContext().getOrderID(),
                predecessorNodeIndexes);
        final DataChangeDependency dataChangeDependency = new DataChangeDependencyImpl(id, predecessor, successor, orderItemDetails, blockingOrderItems,
                dataChangeNodeId, transitionName, resolutionDelay, state, targetState, targetStateExpectedTime, pathId, mnemonicPath);
        addDataChangeDependency(dataChangeDependency);

        // Update the predecessor / successor cache
        getOutgoingDependencies(predecessorOrderComponentNodeIndex).add(dataChangeDependency);
        getIncomingDependencies(successorNodeIndex).add(dataChangeDependency);
    }

    public List<OrderComponent> getOrderComponents() {
        // A snapshot in insertion order, so components added later are not reflected in the
        // returned list.
        return Collections.unmodifiableList(new ArrayList<OrderComponent>(getOrderComponentsMap().values()));
    }

    public Collection<OrderItem> getOrderItems() {
        // A live read-only view of the map values, in hash order.
        return Collections.unmodifiableCollection(getOrderItemsMap().values());
    }

    /**
     * Scans whichever side is smaller. Example: 3 indexes against 100 items gives three map
     * lookups. Missing indexes are skipped, and repeated indexes in this branch add the same item
     * more than once.
     */
    public Collection<OrderItem> getOrderItems(final Collection<Long> orderItemNodeIndexes) {
        final Collection<OrderItem> result = new ArrayList<OrderItem>();

        final Map<OrderOrchestrationEntityKey, OrderItem> orderItems = getOrderItemsMap();
        // With equal sizes, the item side is scanned. In that branch the result follows map order
        // and each item appears at most once.
        if (orderItemNodeIndexes.size() < orderItems.size()) {
            // search smaller index collection
            for (final Long orderItemNodeIndex : orderItemNodeIndexes) {
                final OrderItem orderItem = orderItems.get(OrderOrchestrationEntityKeyFactory
                        .instance().createKey(planContext.getOrderID(), orderItemNodeIndex, OrderItem.class));
                if (orderItem != null) {
                    result.add(orderItem);
                }
            }
        } else {
            // search smaller order item collection
            for (final OrderItem orderItem : getOrderItems()) {
                // Each contains call costs whatever the given collection's lookup costs, which is
                // linear for a List.
                if (orderItemNodeIndexes.contains(orderItem.getNodeIndex())) {
                    result.add(orderItem);
                }
            }
        }

        return result;
    }

    private CompletionDependency getMatchingCompletionDependency(final CompletionDependency dependency) {
        if (completionDependencies == null) {
            return null;
        }
        // Returns the stored instance that equals the argument, so the caller can read that
        // instance's delay.
        return completionDependencies.get(dependency);
    }

    /**
     * Adds the CompletionDependency to the set of dependencies for this OrchestrationPlan.
     * @param dependency The CompletionDependency to be added.
     */
    public void addCompletionDependency(final CompletionDependency dependency) {
        // Bypasses the longer-delay merge and the per-component sets. For an equal dependency
        // already present, HashMap.put keeps the old key object, which stays the one
        // getCompletionDependencies returns.
        completionDependencies.put(dependency, dependency);
    }

    /**
     * Removes the CompletionDependency from this OrchestrationPlan.
     * @param dependency The CompletionDependency to be removed.
     */
    public void removeCompletionDependency(final CompletionDependency dependency) {
        // Removes by equality from the main map only. The per-component sets are left to the
        // caller.
        completionDependencies.remove(dependency);
    }

    public Set<TransformedOrderItem> getTransformedOrderItems() {
        // A HashSet snapshot, so transformed items that are equal collapse and later additions are
        // not reflected.
        return Collections.unmodifiableSet(new HashSet<TransformedOrderItem>(getTransformedOrderItemsMap().values()));
    }


    public Collection<CompletionDependency> getCompletionDependencies() {
        // Returns the map's live key set without wrapping, so it reflects later changes, and
        // removing through it removes from the plan.
        return completionDependencies.keySet();
    }

    /**
     * Gets the Map of OrderItemDependencies. Lazily creates.
     * @return The Map.
     */
    private Map<OrderOrchestrationEntityKey, OrderItemDependency> getOrderItemDependenciesMap() {
        // Creates the map on first use so every reader can assume it is non-null.
        if (orderItemDependencies == null) {
            orderItemDependencies = new HashMap<OrderOrchestrationEntityKey, OrderItemDependency>();
        }
        return orderItemDependencies;
    }

    /**
     * Gets the OrderItemDependency for the given key if included in this plan.
     * @param key Key of the OrderItemDependency to get.
     * @return The OrderItemDependency for the given key.
     */
    public OrderItemDependency getOrderItemDependencyByKey(final OrderOrchestrationEntityKey key) {
        // A missing key is handed to Validate.notNull with the order ID and key, instead of being
        // returned as null.
        final OrderItemDependency dependency = getOrderItemDependenciesMap().get(key);
        Validate.notNull(dependency,
                "Order item dependency not found in order orchestration plan orderId[{0}] dependencyKey[{1}].",
                new Object[] {getPlanContext().getOrderID(), key});

        return dependency;
    }

    /**
     * Gets the set of OrderItemDependency for this plan.
     * @return The set of OrderItemDependency.
     */
    public Collection<OrderItemDependency> getOrderItemDependencies() {
        // A HashSet snapshot of the values.
        return Collections.unmodifiableSet(new HashSet<OrderItemDependency>(getOrderItemDependenciesMap().values()));
    }

    /**
     * Gets the Map of OrderItemDependencies associated to this OrchestrationPlan.
     * @return The Map of the OrderItemDependencies.
     */
    public Map<OrderOrchestrationEntityKey, OrderItemDependency> getOrderItemDependenciesAsMap() {
        // A copied map, so later changes to the plan are not reflected in it.
        return Collections.unmodifiableMap(new HashMap<OrderOrchestrationEntityKey, OrderItemDependency>(getOrderItemDependenciesMap()));
    }


    /**
     * Gets an immutable collection of the DataChangeDependencies associated to this plan.
     * @return immutable collection of DataChangeDependencies
     */
    public Collection<DataChangeDependency> getDataChangeDependencies() {
        // Returns a shared empty set when no data change dependency has been added yet.
        if (dataChangeDependencies == null) {
            return Collections.emptySet();
        }
        return Collections.unmodifiableCollection(dataChangeDependencies);
    }

    private boolean addDataChangeDependency(final DataChangeDependency dependency) {
        // Creates the set on the first add.
        if (dataChangeDependencies == null) {
            dataChangeDependencies = new HashSet<DataChangeDependency>();
        }
        // True only when no equal dependency was already present.
        return dataChangeDependencies.add(dependency);

    }

    /**
     * Gets the orchestration plan context.
     * @return  the orchestration plan context.
     */
    public OrchestrationPlanContext getPlanContext() {
        return planContext;
    }

    /*
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object obj) {
        // Plans are equal when their contexts, component entries and completion dependencies are
        // equal. Items, item dependencies, data change dependencies and dates are not compared.
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof OrchestrationPlan)) {
            return false;
        }

        final OrchestrationPlan that = (OrchestrationPlan) obj;

        // Entry sets are compared as sets, so the insertion order of components does not matter.
        return new EqualsBuilder()
                .append(getPlanContext(), that.getPlanContext())
                .append(getOrderComponentsMap().entrySet(), that.getOrderComponentsMap().entrySet())
                .append(getCompletionDependencies(),
                        that.getCompletionDependencies()).isEquals();
    }

    /*
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Hashing the component map agrees with comparing its entry set, because Map.hashCode is
        // defined as the sum of its entry hashes, which is also the entry set's hash.
        return new HashCodeBuilder()
                .append(getPlanContext())
                .append(getOrderComponentsMap())
                .append(getCompletionDependencies())
                .toHashCode();
    }

    /*
     * @see java.lang.Object#toString()
     *
     * This is really expensive
     */
    @Override
    public String toString() {
        // Each getter call builds a new snapshot, so each array here costs two copies.
        final OrderComponent[] orderComps = getOrderComponents().toArray(new OrderComponent[getOrderComponents().size()]);
        final OrderItem[] orderItems = getOrderItems().toArray(new OrderItem[getOrderItems().size()]);
        // The target array type is CompletionDependencyImpl, so every stored completion dependency
        // must be that class. Otherwise toArray throws ArrayStoreException.
        final CompletionDependency[] completionDeps = getCompletionDependencies().toArray(
                new CompletionDependencyImpl[getCompletionDependencies().size()]);
        return new ToStringBuilder(this)
                .append("orderComponents", orderComps, true)
                .append("orderItems", orderItems, true)
                .append("completionDependencies", completionDeps, true)
                .toString();
    }


    /**
     * Looking up an unknown index registers and returns an empty set. The add methods mutate the
     * returned set directly to keep the outgoing index current.
     */
    public Set<CompletionDependency> getOutgoingDependencies(final Long componentIndex) {
        Set<CompletionDependency> dependencies = completionDependencyMapByPredecessor.get(componentIndex);
        if (dependencies == null) {
            dependencies = new HashSet<CompletionDependency>();
            completionDependencyMapByPredecessor.put(componentIndex, dependencies);
        }

        return dependencies;
    }

    /**
     * Same create-on-read rule as getOutgoingDependencies, for the successor side.
     */
    public Set<CompletionDependency> getIncomingDependencies(final Long componentIndex) {
        Set<CompletionDependency> dependencies = completionDependencyMapBySuccessor.get(componentIndex);
        if (dependencies == null) {
            dependencies = new HashSet<CompletionDependency>();
            completionDependencyMapBySuccessor.put(componentIndex, dependencies);
        }

        return dependencies;
    }

    /**
     * Finds an order item dependency with the same order IDs and the same predecessor and
     * successor item indexes. The resolutionDelay argument is not used in the match.
     */
    public OrderItemDependency findOrderItemDependency(final long predecessorOrderId,
            final long successorOrderId,
            final Collection<Long> predecessorNodeIndexes,
            final Collection<Long> successorNodeIndexes,
            final DependencyResolutionDelay resolutionDelay) {

        for (final OrderItemDependency dependency : getOrderItemDependencies()) {
            // Comparing sizes first is a cheap filter before building index sets for each
            // candidate.
            if (dependency.getPredecessorOrderId() == predecessorOrderId
                    && dependency.getSuccessorOrderId() == successorOrderId
                    && dependency.getPredecessors().size() == predecessorNodeIndexes.size()
                    && dependency.getSuccessors().size() == successorNodeIndexes.size()) {

                final Collection<Long> predecessorIndexes = convertOrderItemKeysToIndexes(dependency.getPredecessors());
                final Collection<Long> successorIndexes = convertOrderItemKeysToIndexes(dependency.getSuccessors());

                // The converted indexes are HashSets, and Set.equals only matches another Set.
                // Callers must therefore pass Sets to get a match, and the order of indexes does
                // not matter.
                if (predecessorIndexes.equals(predecessorNodeIndexes)
                        && successorIndexes.equals(successorNodeIndexes)) {
                    return dependency;
                }
            }
        }

        return null;
    }

    /**
     * Keeps only node indexes. Order IDs were already matched at dependency level by the caller.
     */
    private Collection<Long> convertOrderItemKeysToIndexes(Collection<OrderOrchestrationEntityKey> orderItemKeys) {
        final Collection<Long> orderItemIndexes = new HashSet<Long>();

        for (OrderOrchestrationEntityKey orderItemKey : orderItemKeys) {
            orderItemIndexes.add(orderItemKey.getNodeIndex());
        }

        return orderItemIndexes;
    }

    /**
     * Can be called only once per plan. A null or past date is replaced by the current time.
     * Example: yesterday becomes now, and tomorrow is kept.
     */
    public void setStartDateToActivate(final Date startDate) {
        // setStartDate itself has no such guard, so calling it directly can still change the date.
        Validate.isTrue(this.startDate == null, "Orchestration plan start date can only be set once.");

        // Set the service orders start date to now if the
        // start date is unspecified or in the past.
        final Date currentDate = new Date();
        if (startDate == null || startDate.before(currentDate)) {
            setStartDate(currentDate);
        } else {
            setStartDate(startDate);
        }
    }

    /**
     * Sets dependencies to acknowledge the Date that an order component
     * should be started.
     * @param componentStartDates
     */
    public void setStartDependencies(final Map<Long, Date> componentStartDates) {
        // With no start dates given, no start component is added and the plan keeps only its
        // existing components.
        if (componentStartDates.isEmpty()) {
            return;
        }
        // Add the start component to the plan
        final OrderComponent startComponent = OrderComponentFactory.newStartComponentInstance(this);
        // Added before the loop so getStartComponent can find it when each dependency is built.
        addOrderComponent(startComponent);

        // Add dependencies between the start component and all the other order components
        for (final OrderComponent orderComponent : getOrderComponents()) {
            if (!orderComponent.equals(startComponent)) {
                final Date componentStartDate = componentStartDates.get(orderComponent.getNodeIndex());
                // A missing date is only logged, and the dependency is still created with a delay
                // built from null.
                if (componentStartDate == null) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("OrderComponent has no start date" + orderComponent.getNodeIndex());
                    }
                }

                // Each dependency goes through the longer-delay merge and starts in CREATED with
                // no order item details.
                addCompletionDependency(
                        getPlanContext().getOrderID(),
                        getStartComponent().getNodeIndex(),
                        orderComponent.getNodeIndex(),
                        Collections.<CompletionDependencyItemDetail>emptySet(),
                        DependencyResolutionDelayFactory.newInstance(componentStartDate));
            }
        }
    }

    /**
     * Stores a copy so later changes to the caller's Date do not affect the plan. Null clears the
     * date.
     */
    public void setStartDate(final Date startDate) {
        if (startDate == null) {
            this.startDate = null;
        } else {
            this.startDate = new Date(startDate.getTime());
        }
    }

    /**
     * Returns the stored Date object itself.
     */
    public Date getStartDate() {
        return startDate;
    }

    /**
     * Returns the first dependency with that transition name. The set is a HashSet, so with
     * several matches any one of them may be returned.
     */
    public DataChangeDependency findDataChangeDependency(final String transitionDefinitionName) {

        for (DataChangeDependency dataChangeDependency : getDataChangeDependencies()) {
            if (dataChangeDependency.getTransitionName().equals(transitionDefinitionName)) {
                return dataChangeDependency;
            }
        }

        return null;
    }


    /**
     * All six fields must match. A null path never matches, even if a dependency's mnemonic path
     * is also null.
     */
    public DataChangeDependency findDataChangeDependency(final long predecessorNodeIndex, final long successorNodeIndex,
            final String transitionDefinitionName, final long dataChangeNodeId, final long pathId, final String path) {

        for (DataChangeDependency dataChangeDependency : getDataChangeDependencies()) {
            if (dataChangeDependency.getPredecessorNodeIndex() == predecessorNodeIndex && dataChangeDependency.getSuccessorNodeIndex() == successorNodeIndex
                    && dataChangeDependency.getTransitionName().equals(transitionDefinitionName)
                    && dataChangeDependency.getDataChangeNodeId() == dataChangeNodeId && dataChangeDependency.getPathId() == pathId && path != null
                    && path.equals(dataChangeDependency.getDataChangeNodeMnemonicPath())) {
                return dataChangeDependency;
            }
        }

        return null;
    }

    /**
     * Returns null when no start component has been added.
     */
    public OrderComponent getStartComponent() {
        return getOrderComponentsMap().get(START_COMPONENT_ID);
    }

    /**
     * A linear scan, because completion dependencies are keyed by equality, not by entity key.
     */
    private OrchestrationDependency getCompletionDependency(final OrderOrchestrationEntityKey key) {
        for (final CompletionDependency completionDependency : getCompletionDependencies()) {
            if (completionDependency.getKey().equals(key)) {
                return completionDependency;
            }
        }

        return null;
    }

    /**
     * A linear scan over a fresh snapshot rather than a map lookup by key.
     */
    private OrchestrationDependency getOrderItemDependency(final OrderOrchestrationEntityKey key) {
        for (final OrderItemDependency orderItemDependency : getOrderItemDependencies()) {
            if (orderItemDependency.getKey().equals(key)) {
                return orderItemDependency;
            }
        }

        return null;
    }

    /**
     * A linear scan over the data change set.
     */
    private OrchestrationDependency getDataChangeDependency(final OrderOrchestrationEntityKey key) {
        for (DataChangeDependency dataChangeDependency : getDataChangeDependencies()) {
            if (dataChangeDependency.getKey().equals(key)) {
                return dataChangeDependency;
            }
        }

        return null;
    }

    /**
     * Searches completion, then order item, then data change dependencies, and returns the first
     * hit. It returns null when none has the key.
     */
    public OrchestrationDependency getOrchestrationDependency(final OrderOrchestrationEntityKey key) {

        OrchestrationDependency dependency = getCompletionDependency(key);
        if (dependency != null) {
            return dependency;
        }

        dependency = getOrderItemDependency(key);
        if (dependency != null) {
            return dependency;
        }

        return getDataChangeDependency(key);
    }

    /**
     *
     * @return the orchSequenceRef
     */
    public OrchestrationSequenceRefType getPlanName() {
        // Returns the transient reference, which after deserialization is the one rebuilt from its
        // stored name.
        return orchSequenceRef;
    }

    /**
     *
     * @param orchSequenceRef the orchSequenceRef to set
     */
    public void setPlanName(final OrchestrationSequenceRefType orchSequenceRef) {
        // Null leaves the current value unchanged. The QName is refreshed only when both namespace
        // and name are present, yet the reference is stored either way. Only the QName survives
        // serialization.
        if (orchSequenceRef != null) {
            if (orchSequenceRef.getNamespace() != null && orchSequenceRef.getName() != null) {
                this.orchSequenceName = new QName (orchSequenceRef.getNamespace(), orchSequenceRef.getName());
            }
            this.orchSequenceRef = orchSequenceRef;
        }
    }

    /**
     * Rebuilds the XMLBean reference from the stored QName. It does nothing when no name was
     * stored.
     */
    private void createOrchSequenceRef() {
        if (this.orchSequenceName != null) {
            this.orchSequenceRef = OrchestrationSequenceRefType.Factory.newInstance(XmlEntityProvider.XMLBEAN_PARSE_OPTIONS);
            this.orchSequenceRef.setName(this.orchSequenceName.getLocalPart());
            this.orchSequenceRef.setNamespace(this.orchSequenceName.getNamespaceURI());
        }
    }


    /**
     * Returns the first dependency in key-set order with those two ends, even if several exist
     * with different data.
     */
    public CompletionDependency findCompletionDependency(final long predecessorNodeIndex, final long successorNodeIndex) {
        for (CompletionDependency completionDependency : getCompletionDependencies()) {
            if (completionDependency.getPredecessorNodeIndex() == predecessorNodeIndex
                    && completionDependency.getSuccessorNodeIndex() == successorNodeIndex) {
                return completionDependency;
            }
        }

        return null;
    }


    /**
     * Counts every component not in COMPLETED, including the start component when one was added.
     */
    public int getNumberOfPendingComponents() {
        final List<OrderComponent> currentOrderComponents = getOrderComponents();
        int numberOfPendingComponent = 0;
        for (final OrderComponent orderComponent : currentOrderComponents) {
            if (orderComponent.getState() != OrderComponentState.COMPLETED) {
                numberOfPendingComponent ++;
            }
        }

        return numberOfPendingComponent;
    }

    /**
     * Same filter as getNumberOfPendingComponents, returned as a read-only list in insertion
     * order.
     */
    public List<OrderComponent> getPendingOrderComponents() {
        final List<OrderComponent> currentOrderComponents = getOrderComponents();
        final ArrayList<OrderComponent> pendingComponents = new ArrayList<OrderComponent>();
        for (final OrderComponent orderComponent : currentOrderComponents) {
            if (orderComponent.getState() != OrderComponentState.COMPLETED) {
                pendingComponents.add(orderComponent);
            }
        }

        return Collections.unmodifiableList(pendingComponents);
    }

    /**
     * Only CREATED counts as not started. A STARTED or COMPLETED component does not.
     */
    public boolean hasNotStartedComponent() {
        final List<OrderComponent> orderComponents = getOrderComponents();
        boolean foundComponent = false;
        for (final OrderComponent orderComponent : orderComponents) {
            if (orderComponent.getState() == OrderComponentState.CREATED) {
                foundComponent = true;
                break;
            }
        }

        return foundComponent;
    }

    /**
     * Adds the duration to the start date, or to now when the start date is null. Example: start
     * 10:00 with PT2H gives 12:00.
     */
    public void setExpectedOrderCompletionDate(final Date startDate, final GDuration orderDuration) {
        GDate requestedStartGDate;
        if (startDate == null) {
            requestedStartGDate = new GDate(new Date());
        } else {
            requestedStartGDate = new GDate(startDate);
        }
        this.expectedOrderCompletionDate = requestedStartGDate.add(orderDuration).getDate();
    }

    /**
     * Gets the order expectedCompletionDate set on the plan, which is the
     * given start date (or the time of setting, if none) plus the order
     * duration.
     * @return Date if order expectedCompletionDate has been set, otherwise null.
     */
    public Date getExpectedOrderCompletionDate() {
        return expectedOrderCompletionDate;
    }

    /**
     * Returns the same stored value as getStartDate.
     */
    public Date getExpectedStartDate() {
        return this.startDate;
    }
    /**
     *
     * @return the fulfillmentModeRef
     */
    public FulfillmentModeRef getFulfillmentMode() {
        return fulfillmentModeRef;
    }

    /**
     * defaultReadObject must run first because it restores the QNames. The two transient XMLBean
     * references are then rebuilt from them.
     */
    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
      in.defaultReadObject();
      createFulfillmentModeRef();
      createOrchSequenceRef();
    }

    /**
     *
     * @param fulfillmentMode the fulfillmentModeRef to set
     */
    public void setFulfillmentMode(final FulfillmentModeRef fulfillmentMode) {
        // Null leaves the current value unchanged. The QName is refreshed only when both namespace
        // and name are present.
        if (fulfillmentMode != null) {
            if (fulfillmentMode.getNamespace() != null && fulfillmentMode.getName() != null) {
                this.fulfillmentModeName = new QName(fulfillmentMode.getNamespace(), fulfillmentMode.getName());
            }
            this.fulfillmentModeRef = fulfillmentMode;
        }
    }

    /**
     * Rebuilds the fulfillment mode reference from the stored QName. It does nothing when no name
     * was stored.
     */
    private void createFulfillmentModeRef() {
        if (this.fulfillmentModeName != null) {
            this.fulfillmentModeRef = FulfillmentModeRef.Factory.newInstance(XmlEntityProvider.XMLBEAN_PARSE_OPTIONS);
            this.fulfillmentModeRef.setName(this.fulfillmentModeName.getLocalPart());
            this.fulfillmentModeRef.setNamespace(this.fulfillmentModeName.getNamespaceURI());
        }
    }

    /**
     * True only when a start date is set and not before now. Example: a start date tomorrow gives
     * true, and one an hour ago gives false.
     */
    public boolean isOrderSubmittedAsInWaiting() {
        final Date currentDate = new Date();

        if (startDate == null || startDate.before(currentDate)) {
            return false;
        }

        return true;
    }

    /**
     * Delegates to the plan context.
     */
    public long getSolutionContextID() {
        return planContext.getSolutionContextID();
    }
    
    /**
     * A transformed item with that index takes precedence. When neither kind exists, the lookup
     * ends in getOrderItemByKey's validation instead of returning null.
     */
    public BaseOrderItem<? extends BaseOrderItem<?>> findBaseOrderItem(long orderId, long itemIndex) {
    	ObjectHolder<BaseOrderItem<? extends BaseOrderItem<?>>> orderItem = new ObjectHolder<BaseOrderItem<? extends BaseOrderItem<?>>>(findTransformedOrderItem(itemIndex));
    	if(orderItem.getObject() == null) {
    		orderItem.setObject(findOrderItem(orderId, itemIndex));    		
    	}
    	return orderItem.getObject();
    }
    
	public void updateBaseOrderItemComponentOrderItemState(long orderId, String orderItemIndex, String orderComponentIndex,
			String externalState) {
		// Delegates with a null state description.
		this.updateBaseOrderItemComponentOrderItemState(orderId, orderItemIndex, orderComponentIndex, externalState, null);
	}
	    
	public void updateBaseOrderItemComponentOrderItemState(long orderId, String orderItemIndex, String orderComponentIndex,
			String externalState, String externalStateDescription) {
    	
        try {
        	// A non-numeric index throws NumberFormatException, which the catch below logs.
        	Long itemIndex = Long.valueOf(orderItemIndex);
        	ObjectHolder<BaseOrderItem<? extends BaseOrderItem<?>>> orderItem = new ObjectHolder<BaseOrderItem<? extends BaseOrderItem<?>>>(findTransformedOrderItem(itemIndex));
        	// hasOrderItem guards findOrderItem so an unknown index skips the update instead of
        	// failing validation.
        	if(orderItem.getObject() == null && hasOrderItem(orderId, itemIndex)) { 
        		orderItem.setObject(findOrderItem(orderId, itemIndex));
        	}

        	if(orderItem.getObject() != null) {
                // Nothing happens when neither kind of item has that index.
                orderItem.getObject().updateOrderComponentOrderItemState(orderComponentIndex, externalState, externalStateDescription);
        	}
        } catch(Exception e) {
            // Any failure is logged as a warning and not propagated to the caller.
            LOG.warn("Error on updating external fulfillment state - "+ e.getMessage(), e);
        }
    }

    /**
     * Determines if the Orchestration Plan has been enriched.
     * @return enriched plan.
     */
    public boolean isEnriched()
    {
        return enriched;
    }

    /**
     * Mark the Orchestration Plan has an enriched plan.
     */
    public void markEnriched()
    {
        enriched = true;
    }
    
    /**
     * Compares states by identity, which is safe for enum constants. The field is read directly.
     */
    public Set<OrderItem> getOrderItems(OrderItemProcessingState processingState) {
        final HashSet<OrderItem> filteredOrderItems = new HashSet<OrderItem>();
        for (final OrderItem orderItem : orderItems.values()) {
            if (orderItem.getProcessingState() == processingState) {
                filteredOrderItems.add(orderItem);
            }
        }

        return Collections.unmodifiableSet(filteredOrderItems);    	
    }


    /**
     * Builds one counter map per state that has no parent. Each holds a counter for its own
     * category and for the category of each child state. Two states under the same parent with the
     * same category share one counter.
     */
    public Map<OrderItemProcessingState, Map<Category, AtomicInteger>> getOderItemProcessingStateTotals() {
        final EnumMap<OrderItemProcessingState, Map<Category, AtomicInteger>> processingStateMap = new EnumMap<OrderItemProcessingState, Map<Category, AtomicInteger>>(OrderItemProcessingState.class);
        
        for(final OrderItemProcessingState processingState : OrderItemProcessingState.values()) {
            if(processingState.getParent() == null) {
                final EnumMap<Category, AtomicInteger> processingStateCategoryMap = new EnumMap<Category, AtomicInteger>(Category.class);
                processingStateMap.put(processingState, processingStateCategoryMap);
                processingStateCategoryMap.put(processingState.getCategory(), new AtomicInteger(0));
            } else {
            	// Assumes each parent state is declared before its children, so the parent's map
            	// already exists when a child is processed.
            	Map<Category, AtomicInteger> processingStateCategoryMap = processingStateMap.get(processingState.getParent());           	
                processingStateCategoryMap.put(processingState.getCategory(), new AtomicInteger(0));
            }
        }

        for (final OrderItem orderItem : orderItems.values()) {
            // Deleted items are left out of every total.
            if(orderItem.isOrderItemDeleted()) {
                continue;
            }

            final OrderItemProcessingState processingState = orderItem.getProcessingState();
            final OrderItemProcessingState parentProcessingState = processingState.getParent();
            // Example: an item in a child state whose parent is P increments P's counter for the
            // child's category.
            Map<Category, AtomicInteger> processingStateCategoryMap = processingStateMap.get(parentProcessingState == null ? processingState : parentProcessingState);
            processingStateCategoryMap.get(processingState.getCategory()).incrementAndGet();
        }
        
        return Collections.unmodifiableMap(processingStateMap);
    }


    /**
     * Lists STARTED components that have at least one assigned item whose processing state for
     * that component is a failure.
     */
    public List<OrderComponent> getStartedPartiallyFailedComponents() {
        final List<OrderComponent> errors = new ArrayList<OrderComponent>();
        
        for (final OrderComponent orderComponent : getOrderComponents()) {
            if(orderComponent.getState().equals(OrderComponentState.STARTED)) {
                for(OrderItem orderItem : orderComponent.getOrderItems()) {
                    if(orderItem.getOrderComponentOrderItemProcessingState(orderComponent.getNodeIndex()).isFailure()) {
                        errors.add(orderComponent);
                        // Stops at the first failing item so a component is listed once.
                        break;
                    }
                }
            }
        }
        return errors;
    }

    public Set<OrderItem> getDeletedOrderItems() {
        // Always returns an empty set.
        return Collections.emptySet();        
    }


    public Set<OrderItem> getDeletedTransformedOrderItems() {
        // Always returns an empty set.
        return Collections.emptySet();        
    }

    /**
     * Gets the accessor/loader for {@link OrderItem}.
     * 
     * @return the accessor/loader for {@link OrderItem}. Null if not set on this plan.
     */
	public OrderProvider getOrderProvider() {
		return orderProvider;
	}

    /**
     * Sets the accessor/loader for {@link OrderItem}.
     *
     * @param orderProvider The accessor/loader for {@link OrderItem}.
     */
	public void setOrderProvider(OrderProvider orderProvider) {
		this.orderProvider = orderProvider;
	}
	
	/**
	 * Depth-first walk over outgoing dependencies. Example: with A to B and B to C, A's successors
	 * are {B, C}. The empty set is cached before recursing, so a cycle returns the partly filled
	 * set instead of looping forever. Later calls return the cached set without rescanning.
	 */
	public Set<OrderComponent> getAllSuccessorComponents(final Long componentIndex) {
    	
    	Set<OrderComponent> successorComponents = successorComponentMapByComponent.get(componentIndex);
    	if (successorComponents == null) {
    		successorComponents = new HashSet<OrderComponent>();
    		successorComponentMapByComponent.put(componentIndex, successorComponents);
    		
    		for(final CompletionDependency completionDependency : getOutgoingDependencies(componentIndex)) {
    			final OrderComponent successorComponent = completionDependency.getSuccessor();
    			successorComponents.add(successorComponent);
    			
    			// The successor's own set comes from or goes into the cache, so shared branches
    			// are walked only once.
    			successorComponents.addAll(getAllSuccessorComponents(successorComponent.getNodeIndex()));
    		}
    	}
    	
    	return successorComponents;
    }

	/**
	 * Mirror of getAllSuccessorComponents over incoming dependencies. It caches its result under
	 * the same once-per-component rule.
	 */
	public Set<OrderComponent> getAllPredecessorComponents(final Long componentIndex) {
    	
    	Set<OrderComponent> predecessorComponents = predecessorComponentMapByComponent.get(componentIndex);
    	if (predecessorComponents == null) {
    		predecessorComponents = new HashSet<OrderComponent>();
    		predecessorComponentMapByComponent.put(componentIndex, predecessorComponents);
    		
    		for(final CompletionDependency completionDependency : getIncomingDependencies(componentIndex)) {
    			final OrderComponent predecessorComponent = completionDependency.getPredecessor();
    			predecessorComponents.add(predecessorComponent);
    			
    			predecessorComponents.addAll(getAllPredecessorComponents(predecessorComponent.getNodeIndex()));
    		}
    	}
    	
    	return predecessorComponents;
    }

    /**
     * Gets the earliest expectedStartDate of an OrderComponent.
     * @return earliest Date of the expectedStartDate of an OrderComponent,
     *         or the epoch if no component has one.
     */
    public Date getEarliestComponentExpectedStartDate() {
        // The epoch is used as the marker for no date found yet. Example: components starting at
        // 09:00 and 08:00 give 08:00, and none with a date gives the epoch.
        Date orchStartDate = new Date(0);
        for (OrderComponent orderComponent : getOrderComponents()) {
            Date expectedStartDate = orderComponent.getExpectedStartDate();

            if (expectedStartDate != null) {
                // get earliest startTime for all order components
                if (orchStartDate.getTime() == 0 ||
                        expectedStartDate.before(orchStartDate)) {
                    orchStartDate = expectedStartDate;
                }
            }
        }

        return orchStartDate;
    }
}
