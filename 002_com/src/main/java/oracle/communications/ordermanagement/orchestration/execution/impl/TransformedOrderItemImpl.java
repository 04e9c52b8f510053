/*
 * Represents an order item produced from source order items by mapping rules within an
 * orchestration plan. Sources are stored only as node indexes and are resolved through the plan on
 * demand. The resolved set is cached until clearCache. Mapping contexts are grouped by the source
 * item's key. When this item joins an order component, or its state for a component changes, each
 * source item is told about it. The processing state is fixed at NONE in the constructor.
 */
package oracle.communications.ordermanagement.orchestration.execution.impl;

import com.oracle.xmlns.communications.ordermanagement.model.FulfillmentModeRef;
import com.oracle.xmlns.communications.ordermanagement.model.MappingRuleType;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationSequenceRefType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderComponentSpecRef;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpecRef;
import com.oracle.xmlns.communications.ordermanagement.model.ProductSpecRef;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import oracle.communications.ordermanagement.orchestration.execution.ControlDataMnemonic;
import oracle.communications.ordermanagement.orchestration.execution.MappingContext;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponent;
import oracle.communications.ordermanagement.orchestration.execution.OrderItem;
import oracle.communications.ordermanagement.orchestration.execution.OrderItemProcessingState;
import oracle.communications.ordermanagement.orchestration.execution.TransformedOrderItem;
import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntityKey;
import oracle.communications.ordermanagement.util.Validate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of TransformedOrderItem interface.
 */
public class TransformedOrderItemImpl extends BaseOrderItemImpl<TransformedOrderItem, OrderComponentTransformedOrderItem>
                                      implements TransformedOrderItem {

    private static final long serialVersionUID = 5472510427069497566L;
    private static final Log LOG = LogFactory.getLog(TransformedOrderItemImpl.class);

    /**
     * Contexts whose source has a null key are never stored here, so neither getMappingContexts
     * method returns them.
     */
    private final Map<OrderOrchestrationEntityKey, Set<MappingContext>> mappingContexts = new HashMap<OrderOrchestrationEntityKey, Set<MappingContext>>();
    /**
     * Holds node indexes rather than items, so adding the same source twice keeps one entry; each
     * use resolves the index against the plan's current order ID.
     */
    private final Set<Long> sourceItemIds = new HashSet<Long>();
    private final String id;
    /**
     * Assigned at most one distinct value by setProviderFunctionName; stays null until then.
     */
    private QName providerFunctionName;

    /**
     * Lazily built by getSourceOrderItems and dropped by clearCache; sourceItems backs the
     * read-only view below.
     */
    private Set<OrderItem> sourceItems;
    private Set<OrderItem> readOnlySourceItems;

    public TransformedOrderItemImpl(OrchestrationPlan plan,
                                    String orderItemName,
                                    long parentIndex,
                                    long nodeIndex,
                                    OrderItemSpecRef orderItemSpecRef,
                                    FulfillmentModeRef fulfillmentModeRef,
                                    ProductSpecRef productSpecRef,
                                    OrchestrationSequenceRefType osr,
                                    String id) {
        super(plan, orderItemName, parentIndex, nodeIndex, orderItemSpecRef, fulfillmentModeRef, productSpecRef, osr, null, TransformedOrderItem.class);
        // The id is required, so getId never returns null.
        Validate.notNull(id, "ID is null");
        this.id = id;
        // Goes through super because this class's own setProcessingState override does nothing.
        super.setProcessingState(OrderItemProcessingState.NONE);
    }

    @Override
    public void setProcessingState(OrderItemProcessingState newState) {
        // Intentionally ignored: the state is only set once, in the constructor.
    }

    public void setProviderFunctionName(QName providerFunctionName) {
        Validate.notNull(providerFunctionName, "Provider function name is null.");
        // Null is rejected first; then, for example, setting {ns}a twice succeeds, but setting
        // {ns}b after {ns}a throws IllegalArgumentException.
        if (this.providerFunctionName != null && !this.providerFunctionName.equals(providerFunctionName)) {
            throw new IllegalArgumentException("Cannot reset provider function name from " + this.providerFunctionName + " to " + providerFunctionName + " for transformed order item " + this.toString());
        }
        this.providerFunctionName = providerFunctionName;
    }

    @Override
    public QName getProviderFunctionName() {

        return providerFunctionName;
    }

    public MappingContextImpl addMappingContext(OrderItem source, QName targetType, MappingRuleType rule) {
        MappingContextImpl mappingContext = new MappingContextImpl(source, this,  targetType, rule);
        OrderOrchestrationEntityKey key = source.getKey();
        // The context is still built and returned for a source with a null key, but it is not
        // recorded.
        if (key != null) {
            Set<MappingContext> contexts = mappingContexts.get(key);
            if (contexts == null) {
                contexts = new HashSet<MappingContext>();
                mappingContexts.put(key, contexts);
            }
            contexts.add(mappingContext);

        }

        return mappingContext;
    }

    @Override
    public Set<MappingContext> getMappingContexts() {

        // A fresh merged copy is built on every call, so later additions are not reflected in a
        // set already returned.
        Set<MappingContext> all = new HashSet<MappingContext>();
        for (Set<MappingContext> contexts : mappingContexts.values()) {
            all.addAll(contexts);
        }
        return Collections.unmodifiableSet(all);
    }

    @Override
    public Set<MappingContext> getMappingContexts(OrderItem source) {
        // A null source or an unknown key yields an empty set, never null; a found set is a live
        // read-only view of that key's contexts.
        Set<MappingContext> contexts = source != null ? mappingContexts.get(source.getKey()) : null;
        Set<MappingContext> notNull;
        if (contexts != null) {
            notNull = Collections.unmodifiableSet(contexts);
        } else {
            notNull = Collections.emptySet();
        }

        return notNull;
    }

    public void addSourceItem(OrderItem source) {
        if (source != null) {
            // A null source is ignored.
            sourceItemIds.add(source.getNodeIndex());
        }
    }

    @Override
    public Set<OrderItem> getSourceOrderItems() {

        // Rebuilt only when a cache field is null, so sources added after the first call stay
        // invisible until clearCache runs.
        if (readOnlySourceItems == null || sourceItems == null) {
            Set<OrderItem> items = new HashSet<OrderItem>();
            OrderItem orderItem;
            OrchestrationPlan plan = getOrchestrationPlan();
            for (Long orderItemId : sourceItemIds) {
                orderItem = plan.findOrderItem(plan.getPlanContext().getOrderID(), orderItemId);
                items.add(orderItem);
            }
            sourceItems = items;
            readOnlySourceItems = Collections.unmodifiableSet(sourceItems);
        }
        return readOnlySourceItems;

    }

    @Override
    public String getId() {

        return id;
    }

    /**
     * Cause each of the source order items to be aware of this item and its associated order component item.
     */
    @Override
    protected void addOrderComponentOrderItem(OrderComponent orderComponent) {
        // The base registration runs first; then each source item is linked to the component and
        // this item.
        super.addOrderComponentOrderItem(orderComponent);
        OrderItem orderItem;
        OrchestrationPlan plan = getOrchestrationPlan();
        for (Long orderItemId : sourceItemIds) {
            orderItem = plan.findOrderItem(plan.getPlanContext().getOrderID(), orderItemId);
            orderItem.addComponentTransformedOrderItem(orderComponent, this);
        }
    }

    @Override
    public String getOrderComponentOrderItemExternalState(Long orderComponentId) {
        String fulfillmentState;
        OrderComponentTransformedOrderItem orderComponentOrderItem;

        // Looked up by component index; an unknown index gives an empty string rather than null.
        orderComponentOrderItem = getOrderComponentItemsMap().get(orderComponentId);
        if (orderComponentOrderItem != null) {
            fulfillmentState = orderComponentOrderItem.getExternalState();
        } else {
            fulfillmentState = ("");
        }

        return fulfillmentState;
    }

    @Override
    public String getOrderComponentOrderItemExternalStateDescription(Long orderComponentId) {
        String fulfillmentStateDescription;
        OrderComponentTransformedOrderItem orderComponentOrderItem;

        // Same lookup as the external state: a missing component entry yields an empty
        // description.
        orderComponentOrderItem = getOrderComponentItemsMap().get(orderComponentId);
        if (orderComponentOrderItem != null) {
            fulfillmentStateDescription = orderComponentOrderItem.getExternalStateDescription();
        } else {
            fulfillmentStateDescription = ("");
        }

        return fulfillmentStateDescription;
    }

    @Override
    public void updateOrderComponentOrderItemState(long orderComponentIndex, String externalState, String externalStateDescription) throws OrchestrationExecutionException {

        // Source items are notified only when this item has an entry for the given component
        // index.
        super.updateOrderComponentOrderItemState(orderComponentIndex, externalState, externalStateDescription);
        OrderComponentTransformedOrderItem orderComponentItem;
        OrderItem orderItem;

        orderComponentItem = getOrderComponentItemsMap().get(orderComponentIndex);
        if (orderComponentItem != null) {

            OrchestrationPlan plan = getOrchestrationPlan();
            for (Long orderItemId : sourceItemIds) {
                orderItem = plan.findOrderItem(plan.getPlanContext().getOrderID(), orderItemId);
                orderItem.markOrderComponentTransformedOrderItemUpdated(orderComponentIndex, getNodeIndex());
            }
        }
    }

    @Override
    protected OrderComponentTransformedOrderItem createOrderComponentOrderItem(long componentIndex,
                                                                               List<OrderComponentSpecRef> modeList) {

        // Factory hook through which the base class creates this item's per-component records.
        return new OrderComponentTransformedOrderItem(componentIndex, this, modeList);
    }

    @Override
    public TransformedOrderItem self() {

        return this;
    }

    @Override
    public TransformedOrderItem getParent() {

        TransformedOrderItem parent;
        // With no parent id there is no parent; otherwise the parent is looked up among the plan's
        // transformed items.
        if (getParentId() != null) {
            parent = findBaseOrderItem(getParentId());
        } else {
            parent = null;
        }

        return parent;
    }

    @Override
    protected TransformedOrderItem findBaseOrderItem(Long orderItemId) {

        TransformedOrderItem item;
        OrchestrationPlan plan = getOrchestrationPlan();
        // A missing plan or id gives null instead of a lookup.
        if (plan != null && orderItemId != null) {
            item = plan.findTransformedOrderItem(orderItemId);
        } else {
            item = null;
        }
        return item;
    }

    @Override
    public void clearCache() {
        // Dropping both cached sets makes the next getSourceOrderItems call resolve the stored
        // indexes against the plan again.
        super.clearCache();
        sourceItems = null;
        readOnlySourceItems = null;
    }

    @Override
    protected ControlDataMnemonic getControlDataMnemonic() {

        return ControlDataMnemonic.TRANSFORMED_ORDER_ITEM;
    }

}
