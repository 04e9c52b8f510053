/*
 * Represents one order item node in an orchestration plan and tracks its links, its specification
 * references and its processing state. The item stores its parent, children and assigned
 * components only as node indexes. It turns them into objects on demand through the plan or the
 * subclass's findBaseOrderItem, and caches the results until clearCache. For each assigned
 * component it keeps one per-component entry (V) that holds that component's processing and
 * external state. State updates from components or children are folded by recomputeProcessingState
 * and pushed up the parent chain under locks from a ReentrantLockRegistry, and each changed item
 * is collected in a caller-supplied set. On serialization the XML references are carried as QNames
 * and rebuilt in readObject.
 */
package oracle.communications.ordermanagement.orchestration.execution.impl;

import com.oracle.xmlns.communications.ordermanagement.model.FulfillmentModeRef;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationSequenceRefType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderComponentSpecRef;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpecRef;
import com.oracle.xmlns.communications.ordermanagement.model.ProductSpecRef;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import oracle.communications.ordermanagement.orchestration.composition.FulfillmentState;
import oracle.communications.ordermanagement.orchestration.execution.BaseOrderItem;
import oracle.communications.ordermanagement.orchestration.execution.ControlDataMnemonic;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponent;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponentOrderItemProcessingState;
import oracle.communications.ordermanagement.orchestration.execution.OrderItemProcessingDirection;
import oracle.communications.ordermanagement.orchestration.execution.OrderItemProcessingState;
import oracle.communications.ordermanagement.orchestration.execution.OrderItemState;
import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntity;
import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntityKeyFactory;
import oracle.communications.ordermanagement.orchestration.execution.provider.FulfillmentStateProvider;
import oracle.communications.ordermanagement.util.ReentrantLockRegistry;
import oracle.communications.ordermanagement.xmlmetadata.XmlEntityProvider;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base implementation of a {@link BaseOrderItem}. Order items reference the {@link OrderComponent}s they
 * are assigned to and can be nested in a parent/child relationship.
 */
public abstract class BaseOrderItemImpl<T extends BaseOrderItem<T>, V extends OrderComponentBaseOrderItem>
        extends AbstractOrchestrationEntityImpl
        implements BaseOrderItem<T>, Serializable {

    /**
     * Serialization Version UID.
     */
    private static final long serialVersionUID = 6993009993250252833L;

    /**
     * One logger for every instance; it logs a warning for an unknown component index and trace
     * messages on processing state changes.
     */
    private static final Log LOG = LogFactory.getLog(OrderItemImpl.class);

    private final String name;
    /**
     * Index of this item within its order; it is also part of the entity key built in the
     * constructor.
     */
    private final long nodeIndex;
    /**
     * Node index of the parent, or null for a root item; only setParent writes it, and only with a
     * positive index.
     */
    private Long parentId = null;
    /**
     * Node indexes of the assigned components; getComponents resolves them against the plan and
     * isOrphan reads them directly.
     */
    private final Set<Long> componentIds = new HashSet<Long>();
    /**
     * Node indexes of the children; this set, not the children cache, decides whether getChildren
     * and getChildrenMap return empty.
     */
    private final Set<Long> childrenIds = new HashSet<Long>();
    /**
     * One V per assigned component, keyed by the component's node index; all per-component lookups
     * except getOrderComponentOrderItem use this key.
     */
    private final Map<Long, V> orderComponentItems =
            new HashMap<Long, V>();

    /**
     * Each transient XML reference below is paired with a serialized QName; readObject rebuilds
     * the reference from its QName, so only the name and namespace survive serialization.
     */
    private transient OrderItemSpecRef orderItemSpecRef;
    private QName orderItemSpecName;
    private transient FulfillmentModeRef fulfillmentModeRef;
    private QName fulfillmentModeName;
    private transient ProductSpecRef productSpecRef;
    private QName productSpecName;
    private transient OrchestrationSequenceRefType orchestrationSequenceRef;
    private QName orchestrationSequenceName;

    // Expected completion date of the order item
    private final Date expectedCompletionDate;

    // Current state of the order item
    private OrderItemState state;

    // Indicates that the order item state has changed, and needs to be re-evaluated
    private boolean stateDirty;

    // Broad fulfillment state into which external states are mapped
    private FulfillmentState fulfillmentState = FulfillmentState.NO_STATE;

    // Tracks the processing state
    private OrderItemProcessingState processingState = OrderItemProcessingState.NOT_STARTED;

    // Used to determine if this OrderItem is an orphan (has no components assigned to it AND no non-orphan children)
    private Boolean isOrphan = null;

    /**
     * Plan used to resolve component node indexes; a copy made by copyFromCacheToOrchestrationPlan
     * is pointed at another plan.
     */
    private OrchestrationPlan plan = null;
    /**
     * Lazy caches: null means not yet loaded; clearCache resets all three, and the getters rebuild
     * them from the id sets.
     */
    private Set<OrderComponent> components;
    private List<T> children;
    private Map<Long, T> childrenAsMap;

    //If the order item has been marked as deleted or not
    private boolean isOrderItemDeleted = false;

    /**
     * Constructs an {@link BaseOrderItem}
     *
     * @param plan                     The {@link OrchestrationPlan} being actively used/modified
     * @param name                     Name of this {@link BaseOrderItem}
     * @param orderId                  ID of the order in Order Management.
     * @param itemNodeIndex            ID of this OrderItem in Order Management.
     * @param orderItemSpecRef         Reference to the order item specification for this
     *                                 {@link BaseOrderItem} may be <em>null</em>
     * @param fulfillmentMode          Optional Fulfillment mode associated with this {@link BaseOrderItem}
     * @param productSpec              Optional Product Specification associated with this {@link BaseOrderItem}
     * @param sequence                 Optional Orchestration Sequence associated with this {@link BaseOrderItem}
     * @param completionDate           The expected completion date. Can be <em>null</em>
     * @param clazz                    Type used to build the entity key
     */
    public BaseOrderItemImpl(final OrchestrationPlan plan,
                     final String name,
                     final long orderId,
                     final long itemNodeIndex,
                     final OrderItemSpecRef orderItemSpecRef,
                     final FulfillmentModeRef fulfillmentMode,
                     final ProductSpecRef productSpec,
                     final OrchestrationSequenceRefType sequence,
                     final Date completionDate,
                     final Class<T> clazz) {

        // The key combines the order id, this node index and the concrete item type; equals
        // compares items only by this key.
        super(OrderOrchestrationEntityKeyFactory.instance().createKey(orderId, itemNodeIndex, clazz));

        this.plan = plan;
        this.name = name;
        // Every item starts in CREATED; nothing in this class changes it afterwards except the
        // public setState.
        this.setState(OrderItemState.CREATED);
        this.nodeIndex = itemNodeIndex;
        this.expectedCompletionDate = completionDate;

        // For each optional reference, the QName is recorded only when both namespace and name are
        // non-null, while the reference itself is kept whenever it is non-null; a reference
        // lacking either part is therefore available in memory but comes back null after
        // deserialization.
        if (sequence != null) {
            if ((sequence.getNamespace() != null) && (sequence.getName() != null)) {
                this.orchestrationSequenceName = new QName(sequence.getNamespace(), sequence.getName());
            }
            this.orchestrationSequenceRef = sequence;
        }

        if (orderItemSpecRef != null) {
            if ((orderItemSpecRef.getNamespace() != null) && (orderItemSpecRef.getName() != null)) {
                this.orderItemSpecName = new QName(orderItemSpecRef.getNamespace(), orderItemSpecRef.getName());
            }
            this.orderItemSpecRef = orderItemSpecRef;
        }

        if (fulfillmentMode != null) {
            if ((fulfillmentMode.getNamespace() != null) && (fulfillmentMode.getName() != null)) {
                this.fulfillmentModeName = new QName(fulfillmentMode.getNamespace(), fulfillmentMode.getName());
            }
            this.fulfillmentModeRef = fulfillmentMode;
        }

        if (productSpec != null) {
            if ((productSpec.getNamespace() != null) && (productSpec.getName() != null)) {
                this.productSpecName = new QName(productSpec.getNamespace(), productSpec.getName());
            }
            this.productSpecRef = productSpec;
        }
    }

    /**
     * Used when a cached copy is rebound to another plan; the copy's component cache was already
     * cleared, so components resolve against the new plan.
     */
    protected void setOrchestrationPlan(final OrchestrationPlan plan) {
        this.plan = plan;
    }

    @Override
    public boolean hasParent() {
        return parentId != null;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public Set<OrderComponent> getComponents() {

        // Returns a shared empty set without touching the plan or the cache when no component is
        // assigned.
        if (CollectionUtils.isEmpty(this.componentIds)) {
            return Collections.<OrderComponent>emptySet();
        }

        // First call resolves each id with plan.findLocalComponent and skips ids the plan does not
        // find, so the result can hold fewer components than componentIds; the set then stays
        // cached until clearCache.
        if (this.components == null) {
            final Set<OrderComponent> comps = new HashSet<OrderComponent>();

            for (final Long componentNodeIndex : this.componentIds) {
                final OrderComponent comp = this.plan.findLocalComponent(componentNodeIndex);
                if (comp != null) {
                    comps.add(comp);
                }
            }
            this.components = comps;
        }
        return Collections.unmodifiableSet(this.components);
    }

    @Override
    public void assignToComponent(final OrderComponent component) {
        // A null component is ignored.
        if (component != null) {
            if (!this.componentIds.contains(component.getNodeIndex())) {
                this.componentIds.add(component.getNodeIndex());
            }
            // Called even when the id was already present; addOrderComponentOrderItem creates the
            // per-component entry only once per component node index.
            addOrderComponentOrderItem(component);
        }
    }

    /**
     * Resolves a child's node index to the item; a null result is skipped when the children cache
     * is built.
     */
    protected abstract T findBaseOrderItem(Long orderItemNodeIndex);

    /**
     * Collects the component name of each decomposition stage in stage order and passes them to
     * the subclass factory for the new per-component entry.
     */
    protected void addOrderComponentOrderItem(final OrderComponent orderComponent) {
        final List<OrderComponentSpecRef> orderComponentSpecs = new ArrayList<OrderComponentSpecRef>();
        for (final OrderComponent.DecompositionStage decompositionStage : orderComponent.getDecompositionStages()) {
            orderComponentSpecs.add(decompositionStage.getComponentName());
        }
        // An existing entry is kept as is, so reassigning the same component keeps its processing
        // state, external state and order-component-order-item id.
        if (!this.orderComponentItems.containsKey(orderComponent.getNodeIndex())) {
            this.orderComponentItems.put(orderComponent.getNodeIndex(),
                    createOrderComponentOrderItem(orderComponent.getNodeIndex(), orderComponentSpecs));
        }
    }

    protected abstract V createOrderComponentOrderItem(final long orderComponentNodeIndex,
            final List<OrderComponentSpecRef> orderComponentSpecRefs);

    /**
     *
     * @param state {@link OrderItemState}
     */
    public void setState(final OrderItemState state) {
        this.state = state;
    }

    /**
     *
     * @return {@link OrderItemState}
     */
    public OrderItemState getState() {
        return this.state;
    }

    @Override
    public boolean addChild(final T child) {
        // Returns true only when the child's node index was newly recorded; the child's parent is
        // set to this item even when the index was already present.
        boolean added = false;
        if (child != null) {
            if (!this.childrenIds.contains(child.getNodeIndex())) {
                added = this.childrenIds.add(child.getNodeIndex());
            }
            child.setParent(self());
        }
        return added;
    }

    @Override
    public void clearCache() {
        // Only the resolved objects are dropped; the id sets, parentId and the per-component
        // entries stay, so the next getter call rebuilds the caches from them.
        this.children = null;
        this.childrenAsMap = null;
        this.components = null;
    }

    @Override
    public void setParent(final T parent) {
        // A null parent or one whose node index is zero or negative leaves parentId unchanged;
        // only the parent's node index is stored.
        if (parent != null) {
            if (parent.getNodeIndex() > 0) {
                this.parentId = parent.getNodeIndex();
            }
        }
    }

    @Override
    public List<T> getChildren() {
        if (CollectionUtils.isEmpty(this.childrenIds)) {
            return Collections.<T>emptyList();
        }

        // Both caches are loaded together so the list and the map always hold the same resolved
        // children.
        loadChildrenCache();

        return Collections.unmodifiableList(this.children);
    }

    /**
     * Raw cast that exposes the typed children list as wildcard items for the counting and
     * recompute methods; it returns the same unmodifiable view.
     */
    protected Collection<BaseOrderItem<?>> getAllChildren() {
        return (Collection<BaseOrderItem<?>>)(Collection)getChildren();
    }
    
    private void loadChildrenCache() {
        // Rebuilds when either cache is missing; ids that findBaseOrderItem cannot resolve are
        // skipped, and the list order follows HashSet iteration rather than the order of addChild
        // calls.
        if (!CollectionUtils.isEmpty(this.childrenIds) && ((this.children == null) || (this.childrenAsMap == null))) {
            final List<T> items = new ArrayList<T>();
            final Map<Long, T> itemsMap = new HashMap<Long, T>();
            for (final Long orderItemNodeIndex : this.childrenIds) {
                final T item = findBaseOrderItem(orderItemNodeIndex);
                if (item != null) {
                    items.add(item);
                    itemsMap.put(orderItemNodeIndex, item);
                }
            }
            this.children = items;
            this.childrenAsMap = itemsMap;
        }
    }

    @Override
    public Map<Long, T> getChildrenMap() {
        if (CollectionUtils.isEmpty(this.childrenIds)) {
            return Collections.<Long, T>emptyMap();
        }

        loadChildrenCache();

        return Collections.unmodifiableMap(this.childrenAsMap);
    }

    /**
     * Gets this {@link BaseOrderItem}'s specification
     * @return The {@link OrderItemSpecRef}
     */
    @Override
    public OrderItemSpecRef getOrderItemSpecRef() {
        return this.orderItemSpecRef;
    }

    @Override
    public long getNodeIndex() {
        return this.nodeIndex;
    }

    @Override
    public boolean isReleased() {
        // Order items never report themselves as released.
        return false;
    }

    @Override
    public boolean isBlockingPredecessor() {
        // An order item blocks its successors only through the order components it belongs to;
        // order item dependencies are turned into links to those components.
        return false;
    }

    /**
     *
     * @param setParentDirty boolean
     */
    @Override
    public void setFulfillmentState(final FulfillmentState fulfillmentState, final boolean setParentDirty) {
        // A null or unchanged state is a no-op, so the parent is not marked dirty when nothing
        // changes; otherwise, with setParentDirty true, the parent's setStateDirty(true) also
        // marks every further ancestor dirty.
        if ((fulfillmentState != null) && !this.fulfillmentState.equals(fulfillmentState)) {
            this.fulfillmentState = fulfillmentState;
            if (setParentDirty) {
                if (getParent() != null) {
                    getParent().setStateDirty(true);
                }
            }
        }
    }

    @Override
    public FulfillmentModeRef getFulfillmentMode() {
        return this.fulfillmentModeRef;
    }

    /**
     * defaultReadObject restores all non-transient fields, including the four QNames, before the
     * transient references are rebuilt from them.
     */
    private void readObject(final java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        createFulfillmentModeRef();
        createProductSpecRef();
        createOrderItemSpecRef();
        createOrchestrationSequenceRef();
    }

    /**
     * Builds a fresh XMLBean whose name is the QName's local part and whose namespace is its
     * namespace URI; with no QName the reference stays null.
     */
    private void createOrderItemSpecRef() {
        if (orderItemSpecName != null) {
            orderItemSpecRef = OrderItemSpecRef.Factory.newInstance(XmlEntityProvider.XMLBEAN_PARSE_OPTIONS);
            orderItemSpecRef.setName(orderItemSpecName.getLocalPart());
            orderItemSpecRef.setNamespace(orderItemSpecName.getNamespaceURI());
        }
    }

    private void createFulfillmentModeRef() {
        if (fulfillmentModeName != null) {
            fulfillmentModeRef = FulfillmentModeRef.Factory.newInstance(XmlEntityProvider.XMLBEAN_PARSE_OPTIONS);
            fulfillmentModeRef.setName(fulfillmentModeName.getLocalPart());
            fulfillmentModeRef.setNamespace(fulfillmentModeName.getNamespaceURI());
        }
    }

    private void createProductSpecRef() {
        if (productSpecName != null) {
            productSpecRef = ProductSpecRef.Factory.newInstance(XmlEntityProvider.XMLBEAN_PARSE_OPTIONS);
            productSpecRef.setName(productSpecName.getLocalPart());
            productSpecRef.setNamespace(productSpecName.getNamespaceURI());
        }
    }

    private void createOrchestrationSequenceRef() {
        if (orchestrationSequenceName != null) {
            orchestrationSequenceRef = OrchestrationSequenceRefType.Factory.newInstance(XmlEntityProvider.XMLBEAN_PARSE_OPTIONS);
            orchestrationSequenceRef.setName(orchestrationSequenceName.getLocalPart());
            orchestrationSequenceRef.setNamespace(orchestrationSequenceName.getNamespaceURI());
        }
    }

    @Override
    public ProductSpecRef getProductSpec() {
        return this.productSpecRef;
    }

    /**
     * Picks the earliest non-null expected start among the resolved components, for example
     * components starting at times 10, 7 and unset give 7; it returns null when there are no
     * components or none has a start date.
     */
    @Override
    public Date getExpectedStartDate() {
        Date expectedStartDate = null;
        for (final OrderComponent orderComponent : getComponents()) {
            if (orderComponent.getExpectedStartDate() != null) {
                if (expectedStartDate == null) {
                    expectedStartDate = orderComponent.getExpectedStartDate();
                } else if (orderComponent.getExpectedStartDate().before(expectedStartDate)) {
                    expectedStartDate = orderComponent.getExpectedStartDate();
                }
            }
        }
        return expectedStartDate;
    }

    @Override
    public Date getExpectedCompletionDate() {
        return this.expectedCompletionDate;
    }

    protected abstract ControlDataMnemonic getControlDataMnemonic();

    @Override
    public void setProcessingState(final OrderItemProcessingState processingState) {
        // Stores the raw state without recomputation or propagation; getProcessingState can still
        // report NONE for an orphan whatever is stored here.
        this.processingState = processingState;
    }

    @Override
    public void setOrderComponentOrderItemNodeIndex(final long orderComponentIndex,
                                                    final Long orderComponentOrderItemIndex) {
        // Looks up by component node index; an unknown index throws IllegalArgumentException, and
        // formatting this item into the message runs toString, which resolves components and
        // children.
        final OrderComponentBaseOrderItem orderComponentOrderItem = this.orderComponentItems.get(orderComponentIndex);
        if (orderComponentOrderItem == null) {
            throw new IllegalArgumentException(String.format("Invalid orderComponentIndex=[%s] for OrderItem [ %s]",
                    orderComponentIndex, this));
        }
        orderComponentOrderItem.setOrderComponentOrderItemId(orderComponentOrderItemIndex);
    }

    @Override
    public void setOrderComponentOrderItemProcessingState(final long orderComponentIndex,
                                                          final OrderComponentOrderItemProcessingState processingState) {
        // Same lookup and failure rule as setOrderComponentOrderItemNodeIndex.
        final OrderComponentBaseOrderItem orderComponentOrderItem = this.orderComponentItems.get(orderComponentIndex);
        if (orderComponentOrderItem == null) {
            throw new IllegalArgumentException(String.format("Invalid orderComponentIndex=[%s] for OrderItem [ %s]",
                    orderComponentIndex, this));
        }
        orderComponentOrderItem.setProcessingState(processingState);
    }

    @Override
    public OrderComponentOrderItemProcessingState getOrderComponentOrderItemProcessingState(final long orderComponentIndex) {
        // Same lookup and failure rule as setOrderComponentOrderItemNodeIndex.
        final OrderComponentBaseOrderItem orderComponentOrderItem = this.orderComponentItems.get(orderComponentIndex);
        if (orderComponentOrderItem == null) {
            throw new IllegalArgumentException(String.format("Invalid orderComponentIndex=[%s] for OrderItem [ %s]",
                    orderComponentIndex, this));
        }
        return orderComponentOrderItem.getProcessingState();
    }

    @Override
    public void updateOrderComponentOrderItemState(final String orderComponentIndex,
                                                   final String externalState,
                                                   final String externalStateDescription) throws OrchestrationExecutionException {
        // Only non-blank strings made entirely of digits pass, so "-3" or "12a" throw
        // OrchestrationExecutionException; a digit string beyond the long range passes the check
        // but makes Long.valueOf throw NumberFormatException.
        if (StringUtils.isNotBlank(orderComponentIndex) && StringUtils.isNumeric(orderComponentIndex)) {
            updateOrderComponentOrderItemState(Long.valueOf(orderComponentIndex), externalState, externalStateDescription);
        } else {
            throw new OrchestrationExecutionException("Supplied a non-numerical value for OrderComponentId when updating "
                    + "an external fulfillment state: orderComponentId[" + orderComponentIndex + "]");
        }
    }

    @Override
    public void updateOrderComponentOrderItemState(final long orderComponentIndex,
                                                   final String externalState,
                                                   final String externalStateDescription) throws OrchestrationExecutionException {
        // An unknown component index is ignored silently here, unlike the setters above, which
        // throw.
        final OrderComponentBaseOrderItem orderComponentItem = this.orderComponentItems.get(orderComponentIndex);
        if (orderComponentItem != null) {
            // Spaces in the external state become underscores, for example "In Progress" becomes
            // "In_Progress"; a null state stays null under StringUtils.replace.
            orderComponentItem.setExternalState(StringUtils.replace(externalState, " ", "_"), externalStateDescription);
            // Marks this item and all its ancestors dirty so their state is re-evaluated.
            setStateDirty(true);
        }
    }

    @Override
    public void updateOrderComponentOrderItemState(final String orderComponentIndex, final String externalState) throws OrchestrationExecutionException {
        // Delegates with an empty description.
        updateOrderComponentOrderItemState(orderComponentIndex, externalState, StringUtils.EMPTY);
    }

    @Override
    public void updateOrderComponentOrderItemState(final long orderComponentIndex, final String externalState) throws OrchestrationExecutionException {
        updateOrderComponentOrderItemState(orderComponentIndex, externalState, StringUtils.EMPTY);
    }

    @Override
    public void setStateDirty(final boolean flag) {
        // Setting true climbs recursively through every ancestor to the root; setting false clears
        // only this item and leaves the ancestors dirty.
        this.stateDirty = flag;
        if (flag) {
            if (getParent() != null) {
                getParent().setStateDirty(flag);
            }
        }
    }

    /**
     * Converts A FulfillmentState of NO_STATE into the orchestration model's initial state.
     * @param fulfillmentStateProvider The orchestration plans fulfillment state provider
     * @param fulfillmentState The fulfillment state to convert
     * @return The translated fulfillment state
     */
    protected FulfillmentState translateNoStateToModelInitialState(final FulfillmentStateProvider fulfillmentStateProvider,
                                                                   final FulfillmentState fulfillmentState) {
        // Only NO_STATE is replaced by the provider's initial state; any other state is returned
        // unchanged.
        return
                (fulfillmentState == FulfillmentState.NO_STATE)
                ? fulfillmentStateProvider.getInitialFulfillmentState()
                : fulfillmentState;
    }

    @Override
    public String toString() {
        // Calling getComponents and getChildren here can load both caches from the plan and from
        // findBaseOrderItem; node indexes are read from each entity's key.
        final long[] componentNodeIndexArray = new long[getComponents().size()];
        int arrayIndex = 0;
        for (final OrderComponent orderComponent : getComponents()) {
            componentNodeIndexArray[arrayIndex++] = orderComponent.getKey().getNodeIndex();
        }

        final long[] childItemNodeIndexArray = new long[getChildren().size()];
        arrayIndex = 0;
        for (final T childItem : getChildren()) {
            childItemNodeIndexArray[arrayIndex++] = childItem.getKey().getNodeIndex();
        }

        return new ToStringBuilder(this)
                .append("name", getName())
                .append("key", getKey())
                .append("state", getState())
                .append("components", componentNodeIndexArray)
                .append("parent", getParent() != null ? getParent().getKey().getNodeIndex() : -1)
                .append("children", childItemNodeIndexArray)
                .append("expectedCompletionDate",
                        getExpectedCompletionDate() != null
                                ? getExpectedCompletionDate() : "No Date")
                .toString();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        // Equality holds only against an OrderItemImpl instance with an equal entity key; names,
        // states and links are ignored.
        if (!(obj instanceof OrderItemImpl)) {
            return false;
        }

        final OrderItemImpl that = (OrderItemImpl) obj;
        return new EqualsBuilder().append(this.getKey(), that.getKey()).isEquals();
    }

    @Override
    public OrchestrationSequenceRefType getOrchestrationSequenceRefType() {
        return orchestrationSequenceRef;
    }

    @Override
    public FulfillmentState getCurrentFulfillmentState() {
        return fulfillmentState;
    }

    protected Map<Long, V> getOrderComponentItemsMap() {
        return orderComponentItems;
    }

    protected boolean isStateDirty() {
        return stateDirty;
    }

    @Override
    public boolean isOrphan() {
        // Computed once and then memoized: an item with any component id is not an orphan; one
        // without components is an orphan unless at least one child is non-orphan, checked
        // recursively. For example, no components and children A (orphan) and B (has a component)
        // gives false.
        if (isOrphan == null) {
            if (CollectionUtils.isEmpty(componentIds)) {
                if (!getChildren().isEmpty()) {
                    for (final T child : getChildren()) {
                        // If we have some non-orphan children, then we're not an orphan.
                        if (!child.isOrphan()) {
                            isOrphan = false;
                            break;
                        }
                    }
                    if (isOrphan == null) {
                        // All children are orphans.
                        isOrphan = true;
                    }
                } else {
                    // No children, no components.
                    isOrphan = true;
                }
            } else {
                // We have one or more components assigned to us...
                isOrphan = false;
            }
        }
        return isOrphan;
    }

    @Override
    public OrderOrchestrationEntity copyFromCache() {
        // The copy's lazy caches are cleared so it resolves its components and children afresh on
        // first use; a CloneNotSupportedException is rethrown as an unchecked RuntimeException.
        try {
            @SuppressWarnings("unchecked")
            final T copy = (T) this.clone();
            copy.clearCache();
            return copy;
        } catch (final CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
    protected Long getParentId() {
        return parentId;
    }

    protected OrchestrationPlan getOrchestrationPlan() {
        return plan;
    }

    @Override
    public T copyFromCacheToOrchestrationPlan(final OrchestrationPlan plan) {
        // Copies this item and points the copy at the given plan; because the copy's caches are
        // empty, its components are then resolved through that plan.
        final OrderOrchestrationEntity copy = copyFromCache();
        ((BaseOrderItemImpl<?,?>)copy).setOrchestrationPlan(plan);
        return (T)copy;
    }

    @Override
    public OrderItemProcessingState getProcessingState() {
        // Orphans always report NONE; the stored processingState is left intact and is what
        // orderItemProcessingStateChange compares against.
        if (isOrphan()) {
            return OrderItemProcessingState.NONE;
        }
        return processingState;
    }

    @Override
    public int getFailureCount() {

        // Failure count is computed as the sum total of all children plus the number
        // of component-less children and OrderComponentOrderItems in a failure processing state
        int count = 0;

        // Recursive total: each child's own failure count, plus one for each component-less child
        // whose processing state is a failure, plus one for each of this item's per-component
        // entries in a failure state. For example, a child with two failed entries, a
        // component-less child in failure and one failed entry here give 2 + 1 + 1 = 4.
        for (final BaseOrderItem<?> orderItem : getAllChildren()) {
            count += orderItem.getFailureCount();
            if (orderItem.getComponents().isEmpty()) {
                if (orderItem.getProcessingState().isFailure()) {
                    count = count + 1;
                }
            }
        }

        // Now count any OrderComponentOrderItems for this OrderItem...
        for (final V orderComponentOrderItem : this.orderComponentItems.values()) {
            if (orderComponentOrderItem.getProcessingState().isFailure()) {
                count = count + 1;
            }
        }

        return count;
    }

    @Override
    public int getWarningCount() {

        // Warning count is computed as the sum total of all children plus the number
        // of component-less children and OrderComponentOrderItems in a warning processing state
        int count = 0;

        // Same recursion as getFailureCount, but counting warning states.
        for (final BaseOrderItem<?> orderItem : getAllChildren()) {
           count += orderItem.getWarningCount();
           if (orderItem.getComponents().isEmpty()) {
               if (orderItem.getProcessingState().isWarning()) {
                   count++;
               }
           }
        }

        // Now count any OrderComponentOrderItems for this OrderItem...
        for (final V orderComponentOrderItem : this.orderComponentItems.values()) {
            if (orderComponentOrderItem.getProcessingState().isWarning()) {
                count = count + 1;
            }
        }

        return count;
    }

    @Override
    public void removeChild(final T child) {
        // Only affects the loaded caches; nothing happens when the children are not loaded, and
        // childrenIds keeps the index, so after clearCache the child is resolved again.
        if ((child != null) && (this.children != null) && this.children.contains(child)) {
            this.childrenAsMap.remove(child.getNodeIndex());
            this.children.remove(child);
        }
    }

    /**
     * Keys of processingStateChanges are component node indexes. Each known index whose state
     * differs is updated; unknown indexes are logged and skipped. This item is then recomputed and
     * propagated upward even when no entry changed, in which case the recompute normally yields
     * the current state and propagation stops at once.
     */
    @Override
    public void orderComponentOrderItemProcessingStateChange(
            final Map<Long, OrderComponentOrderItemProcessingState> processingStateChanges,
            final ReentrantLockRegistry<BaseOrderItem<?>> lockRegistry,
            final Set<BaseOrderItem<?>> changedOrderItems,
            final Map<BaseOrderItem<?>, Set<OrderComponentOrderItem>> changedSourceOrderComponentOrderItems,
            final OrderItemProcessingDirection processingDirection) {

        // We use this flag to track if we should release the lock
        // on 'this' after we've processed any and all parent OrderItems
        boolean hasAnyOrderComponentProcessingStateChanged = false;

        try {

            // Take the lock on the OrderItem for which we've been notified
            lockRegistry.acquireLock(this);

            for (final Long orderComponentIndex : processingStateChanges.keySet()) {

                final OrderComponentBaseOrderItem orderComponentOrderItem = this.orderComponentItems.get(orderComponentIndex);

                // Check that this OrderItem does indeed contain a OrderComponentOrderItem
                // with the given orderComponentIndex
                if (orderComponentOrderItem == null) {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn(String.format("Invalid orderComponentIndex=[%s] for orderItem=[%s(%s)]",
                                orderComponentIndex, getKey(), getName()));
                    }
                    continue;
                }

                final OrderComponentOrderItemProcessingState updatedOrderComponentOrderItemProcessingState =
                        processingStateChanges.get(orderComponentIndex);

                // Check that the state has actually changed
                if (orderComponentOrderItem.getProcessingState() != updatedOrderComponentOrderItemProcessingState) {
                    // Update the state of the OCOI...
                    orderComponentOrderItem.setProcessingState(updatedOrderComponentOrderItemProcessingState);

                    // Indicate that the state of this OrderItem has CHANGED!
                    hasAnyOrderComponentProcessingStateChanged = true;

                    // Not every OrderItem for which we get an OCOI state change has
                    // its source OCOIs tracked
                    if (changedSourceOrderComponentOrderItems.containsKey(this)) {
                        // Records the changed source entry only when the caller already put a set
                        // for this item in the map; items without an entry are not tracked.
                        changedSourceOrderComponentOrderItems.get(this).add((OrderComponentOrderItem) orderComponentOrderItem);
                    }
                }
            }

            // Recompute this OrderItem's processing state and propagate it to the parent OrderItems
            final OrderItemProcessingState recomputedProcessingState =
                    recomputeProcessingState(processingDirection);

            // Propagates the recomputed state; that call returns without locking when the state is
            // unchanged.
            orderItemProcessingStateChange(recomputedProcessingState, lockRegistry, changedOrderItems,
                    processingDirection);
        } finally {
            // When any entry changed, the lock on this item stays held on return; only an
            // unchanged call releases it here.
            if (!hasAnyOrderComponentProcessingStateChanged) {
                lockRegistry.releaselock(this);
            }
        }
    }

    @Override
    public void orderItemChildProcessingStateChange(
            final Map<BaseOrderItem<?>, OrderItemProcessingState> processingStateChanges,
            final ReentrantLockRegistry<BaseOrderItem<?>> lockRegistry,
            final Set<BaseOrderItem<?>> changedOrderItems,
            final OrderItemProcessingDirection processingDirection) {

        // We use this flag to track if we should release the lock
        // on 'this' after we've processed any and all parent OrderItems
        boolean hasAnyChildOrderItemProcessingStateChanged = false;

        // Processing runs in two passes: first every child whose current state differs from the
        // requested one is locked, then the states are applied, so all child locks are held before
        // any child changes. Changed children are added to changedOrderItems, and then this item
        // is recomputed from its children and propagated upward.
        try {

            // Take the lock on the parent OrderItem, as two or more OrderItems could be notifying
            // the same parent of a Processing State change.
            lockRegistry.acquireLock(this);

            // Acquire all the child locks first, then spend time recomputing states...

            for (final BaseOrderItem<?> childOrderItem : processingStateChanges.keySet()) {

                final OrderItemProcessingState processingState =
                        processingStateChanges.get(childOrderItem);

                // Check that the state has actually changed
                if (childOrderItem.getProcessingState() != processingState) {
                    // Take the locks, and indicate that we've changed locked states...
                    lockRegistry.acquireLock(childOrderItem);
                    hasAnyChildOrderItemProcessingStateChanged = true;
                }
            }

            // The second pass re-reads each child's state against the requested one and applies
            // only real changes.
            for (final BaseOrderItem<?> childOrderItem : processingStateChanges.keySet()) {
                final OrderItemProcessingState updatedOrderItemProcessingState =
                        processingStateChanges.get(childOrderItem);

                // Check that the state has actually changed
                if (childOrderItem.getProcessingState() != updatedOrderItemProcessingState) {
                    // Update the state of the OrderItem
                    childOrderItem.setProcessingState(updatedOrderItemProcessingState);

                    changedOrderItems.add(childOrderItem);
                }
            }

            // Now that we've traversed all the child OrderItems,
            // recompute THIS ORDER ITEM's state from its children
            final OrderItemProcessingState recomputedProcessingState =
                    recomputeProcessingState(processingDirection);
            orderItemProcessingStateChange(recomputedProcessingState, lockRegistry, changedOrderItems,
                    processingDirection);

        } finally {
            // Neither the child locks nor, when some child changed, the lock on this item are
            // released here; only an unchanged call releases this item's lock.
            if (!hasAnyChildOrderItemProcessingStateChanged) {
                lockRegistry.releaselock(this);
            }
        }
    }

    @Override
    public void orderItemProcessingStateChange(final OrderItemProcessingState updatedOrderItemProcessingState,
                                               final ReentrantLockRegistry<BaseOrderItem<?>> lockRegistry,
                                               final Set<BaseOrderItem<?>> changedOrderItems,
                                               final OrderItemProcessingDirection processingDirection) {

        // Compares against the stored field, not getProcessingState, so an orphan's raw state is
        // what counts; when there is no change, the method returns before taking any lock.
        if (this.processingState == updatedOrderItemProcessingState) {
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("No change in processing state [%s] for OrderItem [%s(%s)]",
                        processingState, getKey(), getName()));
            }
            return;
        }

        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("Changing OrderItem [%s(%s)] processing state from [%s] to [%s]",
                    getKey(), getName(), processingState, updatedOrderItemProcessingState));
        }

        final BaseOrderItem<T> parent = getParent();

        // The parent's lock is taken before this item's own lock.
        if (parent != null) {
            // Take the lock on the parent OrderItem, as two or more OrderItems could be notifying
            // the same parent of a Processing State change.
            lockRegistry.acquireLock(parent);
        }

        // Take a lock on myself...
        lockRegistry.acquireLock(this);
        // Change the processing state of THIS OrderItem to the recomputed value
        setProcessingState(updatedOrderItemProcessingState);

        // Record this OrderItem as changed
        changedOrderItems.add(this);

        // The parent recomputes from its children, which now include this item's new state, and
        // calls this same method; the climb stops at the first ancestor whose recomputed state
        // equals its stored one, or at the root.
        if (parent != null) {

            // Recompute the parent's state and propagate it upwards
            final OrderItemProcessingState parentProcessingState =
                    ((BaseOrderItemImpl<?,?>) parent).recomputeProcessingState(processingDirection);
            parent.orderItemProcessingStateChange(parentProcessingState, lockRegistry, changedOrderItems, processingDirection);
        }
    }

    /**
     * Called on an OrderItem to compute what its processing state should be based on
     * its non-orphan children and its OrderComponentOrderItems.
     *
     * @param processingDirection the direction in which the order is being processed
     * @return the recomputed processing state
     */
    protected OrderItemProcessingState recomputeProcessingState(final OrderItemProcessingDirection processingDirection) {

        // The check uses resolved children, so children that findBaseOrderItem cannot resolve
        // count as absent.
        if (getAllChildren().isEmpty() && this.orderComponentItems.isEmpty()) {
            // No children and no components: keep the current state
            return this.processingState;
        }

        // An EnumSet collapses duplicates, so only the distinct states of the children and the
        // per-component entries reach the combining function, not how many items hold each state.
        final EnumSet<OrderItemProcessingState> orderItemProcessingStates =
                EnumSet.<OrderItemProcessingState>noneOf(OrderItemProcessingState.class);

        // Re-compute the processing state based on the OrderItem's children
        for (final BaseOrderItem<?> orderItem : getAllChildren()) {
            // Orphan children are left out; they would otherwise add NONE.
            if (!orderItem.isOrphan()) {
                orderItemProcessingStates.add(orderItem.getProcessingState());
            }
        }

        if (!this.orderComponentItems.isEmpty()) {
            final EnumSet<OrderComponentOrderItemProcessingState> orderComponentOrderItemProcessingStates =
                    EnumSet.<OrderComponentOrderItemProcessingState>noneOf(OrderComponentOrderItemProcessingState.class);

            for (final V orderComponent : this.orderComponentItems.values()) {

                final OrderComponentOrderItemProcessingState ocoiState = orderComponent.getProcessingState();

                // Under REVERSE, or once this item is deleted, NOT_STARTED entries drop out; for
                // example, entries {NOT_STARTED, X} under REVERSE contribute only X.
                if (ocoiState == OrderComponentOrderItemProcessingState.NOT_STARTED) {

                    // A NOT_STARTED OCOI only takes part in the computation when
                    // the direction is not REVERSE and this OrderItem has not been deleted.
                    if (((processingDirection != OrderItemProcessingDirection.REVERSE))
                        && !isOrderItemDeleted()) {
                        orderComponentOrderItemProcessingStates.add(ocoiState);
                    }
                } else {

                    // If the OCOI is in any state OTHER than NOT_STARTED,
                    // it participates in the computation
                    orderComponentOrderItemProcessingStates.add(ocoiState);
                }
            }

            // If every entry was filtered out, no component contribution is added, and the final
            // combination sees only the children's states.
            if (orderComponentOrderItemProcessingStates.size() > 0) {
                // The per-component states are first folded into one order item state for the
                // given direction, then combined with the children's states.
                final OrderItemProcessingState computedProcessingState =
                        OrderComponentOrderItemProcessingState.getOrderItemProcessingState(processingDirection,
                                orderComponentOrderItemProcessingStates);
                orderItemProcessingStates.add(computedProcessingState);
            }
        }

        return OrderItemProcessingState.getOrderItemProcessingState(processingDirection, orderItemProcessingStates);
    }

    @Override
    public OrderComponentBaseOrderItem getOrderComponentOrderItem(final long orderComponentOrderItemIndex) {
        // Matches on each entry's order-component-order-item id, not on the map key, by scanning
        // every entry; ObjectUtils.equals tolerates an unset id, and null is returned when no
        // entry matches.
        for (final Map.Entry<Long, V> orderComponentOrderItemEntry : this.orderComponentItems.entrySet()) {
            final OrderComponentBaseOrderItem orderComponentOrderItem = orderComponentOrderItemEntry.getValue();
            if (ObjectUtils.equals(orderComponentOrderItem.getOrderComponentOrderItemId(), orderComponentOrderItemIndex)) {
                return orderComponentOrderItem;
            }
        }
        return null;
    }

    @Override
    public boolean isOrderItemDeleted() {
        return isOrderItemDeleted;
    }

    @Override
    public void setIsOrderItemDeleted(final boolean isOrderItemDeleted) {
        // Setting the flag does not trigger a recompute; it only changes how NOT_STARTED entries
        // are treated the next time recomputeProcessingState runs.
        this.isOrderItemDeleted = isOrderItemDeleted;
    }
}
