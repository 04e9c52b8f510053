package oracle.communications.ordermanagement.orchestration.generation;

import com.oracle.xmlns.communications.ordermanagement.model.OrderComponentSpec;
import com.oracle.xmlns.communications.ordermanagement.model.ProviderFunctionRefType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.communications.ordermanagement.orchestration.transformation.MappedOrderItem;
import oracle.communications.ordermanagement.orchestration.transformation.OrderTransformationManager;
import oracle.communications.ordermanagement.orchestration.transformation.TransformationException;
import oracle.communications.ordermanagement.orchestration.transformation.rule.Breadcrumb;
import oracle.communications.ordermanagement.util.ObjectHolder;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * A wrapper for an {@linkplain OrderTransformationManager OTM} instance to provide transformations and conversion
 * between the OTM and OPG model representations.
 * <p>
 * {@link TransformedOrderItems} provide a synchronized set of OTM and OPG items used to manage internal information for
 * multiple rules and finalized results for use in an {@link OrchestrationPlan}. Interaction with the OTM component
 * should be done through this class.
 * @see OrderTransformationManager
 * @see OrderItemAdapter
 * @see TransformedOrderItem
 */
public class OtmProcessor {

    /**
     * Our logger.
     */
    private static final Log LOG = LogFactory.getLog(OtmProcessor.class);

    /** Mapped results by source item ID */
    private final Map<Long, Collection<TransformedOrderItem>> resultsBySourceId = new HashMap<Long, Collection<TransformedOrderItem>>();

    /** The collections of transformed OPG/OTM OrderItems associated to this processor. */
    private final TransformedOrderItems transformedItems = new TransformedOrderItems();

    /** The order model. */
    private Model model;

    /** The OTM orchestration item list in the scope of this processor. */
    private Collection<oracle.communications.ordermanagement.orchestration.transformation.OrderItem> otmSourceItems;

    /**
     * The OTM manager instance
     */
    private final OrderTransformationManager otm;

    /** The cartridgeId value */
    private long cartridgeId;

    /**
     * The transformation context
     */
    private Element transformationContext;

    /**
     * Constructs an <code>OtmProcessor</code> instance that wraps <code>otm</code>.
     * @param otm the parent OTM instance
     */
    public OtmProcessor(final OrderTransformationManager otm) {
        this.otm = otm;
    }

    /**
     * Sets the model being used for conversion between the OPG and OTM model.
     * @param model the model
     * @return this
     */
    public OtmProcessor setModel(final Model model) {
        this.model = model;
        return this;
    }

    /**
     * Sets the OPG source items that rules can reference and apply their OTM transformations to.
     * @param sourceItems the source items
     * @return this
     */
    public OtmProcessor setSourceItems(final Collection<OrderItem> sourceItems) {
        if (sourceItems != null) {
            // Any previous source list is replaced, not merged. A null argument leaves the earlier
            // list in place, so the processor keeps transforming the old sources.
            otmSourceItems = createSourceItemList(sourceItems.size());
            for (final OrderItem item: sourceItems) {
                otmSourceItems.add(OrderItemAdapter.adapt(item));
            }
        }
        return this;
    }

    /**
     * Sets the source items to be the specific OTM representations.
     * @param sourceItems the source items
     */
    public void setSourceItemsAsOtm(
            final List<? extends oracle.communications.ordermanagement.orchestration.transformation.OrderItem> sourceItems) {
        // Unlike setSourceItems, a null list is not accepted here and fails on size(). The items
        // are added as given, with no adaptation.
        otmSourceItems = createSourceItemList(sourceItems.size());
        otmSourceItems.addAll(sourceItems);
    }

    /**
     * Creates the internal source list.
     * @param size the size
     * @return the list
     */
    private Collection<oracle.communications.ordermanagement.orchestration.transformation.OrderItem> createSourceItemList(
            final int size) {
        return new ArrayList<oracle.communications.ordermanagement.orchestration.transformation.OrderItem>(size);
    }

    /**
     * Sets the cartridge id associated with these transformations
     * @param cartridgeId the cartridgeId
     * @return this
     */
    public OtmProcessor setCartridgeId(final long cartridgeId) {
        this.cartridgeId = cartridgeId;
        return this;
    }

    /**
     * Sets the OTM transformation context element.  This is an optional parameter.
     * @param transformationContext the transformation context element.
     * @return this
     */
    public OtmProcessor setTransformationContext(final Element transformationContext) {
        this.transformationContext = transformationContext;
        return this;
    }

    /**
     * Executes the OTM rule having <code>providerFunctionRef</code> specified.
     * <p>
     * The result set will also be available by calling {@link #getResults()}.
     * @param providerFunctionRef the provider function
     * @return a result set as {@link TransformedOrderItems}; will not be {@code null}
     * @throws TransformationException if an error occurs in the Order Transformation Manager while evaluating the
     *     transformation.
     */
    public TransformedOrderItems transform(final ProviderFunctionRefType providerFunctionRef)
            throws TransformationException {
        TransformedOrderItems results = new TransformedOrderItems();
        // With no OTM, no provider function or no source items the OTM is never called, and an
        // empty result set is returned rather than null.
        if ((otm != null) && (providerFunctionRef != null) && (CollectionUtils.isNotEmpty(otmSourceItems))) {
            // Apply the transformation
            Collection<? extends MappedOrderItem> otmOutput;

            // The context is optional; only when it is set is the four-argument transform used.
            if (transformationContext != null) {
                otmOutput = Collections.unmodifiableCollection(otm.transform(cartridgeId, providerFunctionRef,
                        otmSourceItems, transformationContext));
            } else {
                otmOutput = Collections.unmodifiableCollection(otm.transform(cartridgeId, providerFunctionRef,
                        otmSourceItems));
            }

            // Gather results
            final Map<MappedOrderItem, OrderItem> convertedBySource = convert(otmOutput);
            addAll(convertedBySource, providerFunctionRef, results);
            // The processor-wide results grow with every call, so getResults() holds the union of
            // all transforms run so far.
            addAll(convertedBySource, providerFunctionRef, this.transformedItems);
        }
        return results;
    }

    /**
     * Gets a {@link TransformedOrderItems} instance detailing the set of OPG and OTM representations processed by this
     * instance.
     * <p>
     * {@link TransformedOrderItems} maintains internal tracking of the relationship between the OPG and OTM
     * representations.
     * @return the transformed items; will not be {@code null}
     */
    public TransformedOrderItems getResults() {
        return transformedItems;
    }

    /**
     * Adds transformed items to the Executable OrderComponents that they are applicable to.  This updates the
     * executable order components passed in.
     * @param components The list of OrderComponents to add transform OrderItems.
     */
    public void addToComponents(final Collection<OrderComponent> components) {

        if (CollectionUtils.isNotEmpty(components)) {

            for (OrderComponent component : components) {

                // Only executable components receive transformed items; others are skipped along
                // with their order items.
                if (component.isExecutable()) {

                    Collection<OrderItem> items = component.getOrderItems();

                    for (OrderItem item : items) {
                        // Items are matched through the id of the source on their first
                        // breadcrumb. The lookup is cached per id, so transforms run after the
                        // first call for that id are not seen.
                        for (TransformedOrderItem mappedItem : getMappedItems(item.getId())) {
                            if (isApplicableComponent(mappedItem, component)) {
                                component.addTransformedOrderItem(mappedItem);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Determine if the given TransformedOrderItem is applicable to the given OrderComponent.  Components are considered
     * applicable if the provider function specified on the TransformedOrderItem matches one referenced by the
     * ancestor specs of the component or of one of its parents.
     * @param item the transformed item
     * @param component the component to check
     * @return {@code true} if a matching provider function was found
     */
    private boolean isApplicableComponent(final TransformedOrderItem item, final OrderComponent component) {
        boolean providerFunctionFound = false;

        try {
            // A failure to load the plan model is logged and treated as "not applicable", so the
            // item is silently left off the component instead of aborting.
            Model model = OrchestrationModelFactory.getOrchestrationPlanModel();
            ProviderFunctionRefType itemProviderFunctionRef = item.getProviderFunctionRef();
            String itemProviderFunctionName = itemProviderFunctionRef.getName();
            String itemProviderFunctionNamespace = itemProviderFunctionRef.getNamespace();

            ObjectHolder<OrderComponent> currentComp = new ObjectHolder<OrderComponent>(component);
            // Walks up the parent chain: the component itself is checked first, then each parent,
            // stopping at the first match or when there is no parent left.
            while(!providerFunctionFound && (currentComp.getObject() != null)) {

                OrderComponentSpec currentSpec = currentComp.getObject().getOrderComponentSpec();

                if(currentSpec != null) {
                    Collection<OrderComponentSpec> ancestors = model.getAncestors(currentSpec);
                    Iterator<OrderComponentSpec> compSpecIter = ancestors.iterator();
                    while (!providerFunctionFound && compSpecIter.hasNext()) {
                        OrderComponentSpec orderComponentSpec = compSpecIter.next();
                        for (ProviderFunctionRefType componentProviderFunctionRef :
                                orderComponentSpec.getProviderFunctionRefArray()) {

                            String componentProviderFunctionName = componentProviderFunctionRef.getName();
                            String componentProviderFunctionNamespace = componentProviderFunctionRef.getNamespace();

                            // Both name and namespace must match; StringUtils.equals treats two
                            // nulls as equal, so a ref with null name and namespace matches
                            // another such ref.
                            providerFunctionFound = StringUtils.equals(itemProviderFunctionName
                                                                     , componentProviderFunctionName)
                                                  &&
                                                  StringUtils.equals(itemProviderFunctionNamespace
                                                                    , componentProviderFunctionNamespace);
                            if (providerFunctionFound) {
                                // The break only leaves the provider function loop; the outer
                                // while conditions also test the flag, which ends the ancestor and
                                // parent walks.
                                break;
                            }

                        }
                    }
                }

                // Runs even after a match; the loop condition then ends the walk.
                currentComp.setObject(currentComp.getObject().getParent());

            }

        } catch (OrchestrationPlanGeneratorException e) {
            LOG.error("An unexpected error retrieving the Orchestration Model is preventing " +
                       "Applicable Component check for transformed orderitem.", e);
        }

        return providerFunctionFound;

    }

    /**
     * Each entry becomes one TransformedOrderItem tagged with the provider function that produced
     * it.
     */
    private void addAll(final Map<MappedOrderItem, OrderItem> convertedBySource, final ProviderFunctionRefType
            providerFunctionRef, final TransformedOrderItems collection) {
        for (final Map.Entry<MappedOrderItem, OrderItem> entry: convertedBySource.entrySet()) {
            collection.addTransformedItem(new TransformedOrderItem(entry.getKey(), entry.getValue(),
                    providerFunctionRef));
        }
    }

    private Collection<TransformedOrderItem> getMappedItems(final long sourceItemId) {
        // The first lookup scans all transformed items and stores the answer, even when empty;
        // later calls return the stored collection as is.
        if (!resultsBySourceId.containsKey(sourceItemId)) {
            final Collection<TransformedOrderItem> mappedItems = new ArrayList<TransformedOrderItem>();
            for (final TransformedOrderItem transformedItem: transformedItems) {
                final MappedOrderItem otmItem = transformedItem.asOtmItem();
                final oracle.communications.ordermanagement.orchestration.transformation.OrderItem source =
                        getPrimarySource(otmItem);
                // Items with no breadcrumbs have no primary source and are never mapped to any
                // source id.
                if ((source != null) && (source.getId() == sourceItemId)) {
                    mappedItems.add(transformedItem);
                }
            }

            final Collection<TransformedOrderItem> results;
            if (!mappedItems.isEmpty()) {
                results = Collections.unmodifiableCollection(mappedItems);
            } else {
                results = Collections.emptyList();
            }
            resultsBySourceId.put(sourceItemId, results);
        }
        return resultsBySourceId.get(sourceItemId);
    }

    /*
     * The primary source is the source of the first breadcrumb, if any.
     */
    private oracle.communications.ordermanagement.orchestration.transformation.OrderItem getPrimarySource(
            final MappedOrderItem otmItem) {
        final List<Breadcrumb> breadcrumbs = otmItem.getBreadCrumbs();
        final oracle.communications.ordermanagement.orchestration.transformation.OrderItem source;
        // Only the first breadcrumb counts; an item derived from several sources is listed under
        // the first one only.
        if (!breadcrumbs.isEmpty()) {
            final Breadcrumb primaryBreadcrumb = breadcrumbs.get(0);
            source = primaryBreadcrumb.getSource();
        } else {
            source = null;
        }
        return source;
    }

    private Map<MappedOrderItem, OrderItem> convert(final Collection<? extends MappedOrderItem> otmItems) {
        final Map<MappedOrderItem, OrderItem> converted;
        // Without a model, or with no OTM output, an empty immutable map is returned and no items
        // are recorded.
        if ((model != null) && CollectionUtils.isNotEmpty(otmItems)) {
            converted = new HashMap<MappedOrderItem, OrderItem>(otmItems.size());
            for (final MappedOrderItem otmItem: otmItems) {
                converted.put(otmItem, OrderItemAdapter.adapt(otmItem, model));
            }
        } else {
            converted = Collections.emptyMap();
        }
        return converted;
    }

}
