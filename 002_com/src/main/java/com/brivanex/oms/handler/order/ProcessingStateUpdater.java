/*
 * Turns a batch of ControlData node changes into processing-state changes for order items and
 * order component order items (OCOIs), lets the plan's order items recompute their states, and
 * then emits SQL node data for the states that changed. processUpdates reads the create, update
 * and delete node lists and the external fulfillment state modifications, and files each relevant
 * change into three maps: changes per order item, changes per order item's parent, and changes per
 * order component. The per-component map goes through OrderComponentErrorManager, whose result is
 * kept for getOCOIErrorUpdates. The other two maps drive the order items' recompute methods, which
 * fill changedOrderItems and changedSourceOrderComponentOrderItems; generateSQLData reads these
 * two collections last. processUpdates must run before getOCOIErrorUpdates returns anything but
 * null.
 */
package com.brivanex.oms.handler.order;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.order.DataInstance;
import com.brivanex.oms.model.order.base.ReferenceDataInstance;
import com.oracle.xmlns.communications.ordermanagement.model.OrderComponentSpecRef;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.metadata.impl.FieldPathImpl;
import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.orchestration.errors.orchcomponents.OrderComponentErrorManager;
import oracle.communications.ordermanagement.orchestration.errors.orchcomponents.oratypes.OrderComponentErrorEventOracleData;
import oracle.communications.ordermanagement.orchestration.execution.BaseOrderItem;
import oracle.communications.ordermanagement.orchestration.execution.ControlDataMnemonic;
import oracle.communications.ordermanagement.orchestration.execution.MappingContext;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponent;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponentOrderItemProcessingState;
import oracle.communications.ordermanagement.orchestration.execution.OrderItem;
import oracle.communications.ordermanagement.orchestration.execution.OrderItemProcessingDirection;
import oracle.communications.ordermanagement.orchestration.execution.OrderItemProcessingState;
import oracle.communications.ordermanagement.orchestration.execution.TransformedOrderItem;
import oracle.communications.ordermanagement.orchestration.execution.impl.AppServerFulfillmentStateProvider;
import oracle.communications.ordermanagement.orchestration.execution.impl.OrderComponentOrderItem;
import oracle.communications.ordermanagement.orchestration.execution.provider.PropagationMetadataProvider;
import oracle.communications.ordermanagement.orchestration.execution.provider.PropagationMetadataProviderManager;
import oracle.communications.ordermanagement.orchestration.execution.provider.impl.OrchestrationPlanEnrichmentProviderImpl;
import oracle.communications.ordermanagement.request.ExternalFulfillmentStateModification;
import oracle.communications.ordermanagement.userinfo.UserInfo;
import oracle.communications.ordermanagement.util.ReentrantLockRegistry;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

/**
 * Update processing state of order items and order component order items appropriately.
 */
public class ProcessingStateUpdater extends OrderUpdater {
	private static final Log LOG = LogFactory.getLog(ProcessingStateUpdater.class);

	private static final String ORDER_ITEM_PATH = "/ControlData/OrderItem[@index='%s']";
	/**
	 * Same order item path with its OrderItemProcessingState child. A null lookup result leads to
	 * create SQL data, and a found node leads to update or delete SQL data.
	 */
	private static final String ORDER_ITEM_PROCESSING_STATE_PATH =
	        "/ControlData/OrderItem[@index='%s']/OrderItemProcessingState";
	private static final String ORDER_COMPONENT_ORDER_ITEM_PROCESSING_STATE_PATH =
	        "/ControlData/Functions/%s[@index='%s']/orderItem[@index='%s']/FunctionProcessingState";
	/**
	 * External fulfillment state strings have each space replaced with this before mapping, so "In
	 * Progress" becomes "In_Progress".
	 */
	private static final String UNDERSCORE = "_";
	/**
	 * Update node changes supplied by the caller. processUpdates reads the FunctionProcessingState
	 * and OrderItemProcessingState entries in this list.
	 */
	private final Collection<UpdateNodeSQLData> updateNodesList;
	/**
	 * Create node changes supplied by the caller. Only FunctionProcessingState nodes that have a
	 * parent are used, to set an OCOI's initial state.
	 */
	private final Collection<CreateNodeSQLData> createNodesList;
	/**
	 * Delete node changes supplied by the caller. Only deleted OrderItemProcessingState nodes are
	 * used, and each is read as a change to NONE.
	 */
	private final Collection<DeleteNodeSQLData> deleteNodesList;
	/**
	 * Resolves the order item, transformed order item and order component indexes found in the
	 * node data into plan objects.
	 */
	private final OrchestrationPlan plan;
	/**
	 * Root of the order's data tree. generateSQLData searches it by path to decide between
	 * creating, updating and deleting state nodes.
	 */
	private final DataInstance rootDataInstance;
	/**
	 * Passed unchanged to every order item recompute call.
	 */
	private final ReentrantLockRegistry<BaseOrderItem<?>> lockRegistry;
	// Following two data structures are implicitly updated by the
	// orderComponentOrderItemProcessingStateChange
	// and orderItemProcessingStateChange methods.
	private final Set<BaseOrderItem<?>> changedOrderItems = new HashSet<>();
	/**
	 * Maps a source order item to the OCOIs whose state SQL must be written. The consolidate step
	 * puts a fresh empty set for an item, replacing any earlier set for that item. generateSQLData
	 * emits SQL for every OCOI that ends up in these sets.
	 */
	private final Map<BaseOrderItem<?>, Set<OrderComponentOrderItem>> changedSourceOrderComponentOrderItems =
	        new HashMap<>();
	/**
	 * Passed unchanged to every order item recompute call.
	 */
	private final OrderItemProcessingDirection processingDirection;
	/**
	 * Iterated in processUpdates with no null check, so it must be non-null. An empty collection
	 * means there are no external state changes.
	 */
	private Collection<ExternalFulfillmentStateModification> externalFulfillmentStateModifications;
	/**
	 * Lazily created by getOTMMetadataProvider. It is only needed on the external-state path for
	 * transformed order items.
	 */
	private PropagationMetadataProvider metadataProvider = null;

	/**
	 * Return the propagation metadata provider, creating it on first use.
	 *
	 * @return the propagation metadata provider
	 */
	private PropagationMetadataProvider getOTMMetadataProvider() {
		// Built on first use from the current metadata and reused for every later supporting-state
		// check in this updater.
		if (metadataProvider == null) {
			final PropagationMetadataProviderManager manager = PropagationMetadataProviderManager.getInstance();
			this.metadataProvider = manager.getProvider(MetaDataManager.getMetaData());
		}
		return metadataProvider;
	}

	/**
	 * Initialize the updater with the processing state changes for the order.
	 *
	 * @param orderId
	 * @param rootDataInstance
	 * @param plan
	 * @param createNodesList
	 * @param updateNodesList
	 * @param deleteNodesList
	 * @param orderHistID
	 * @param viewID
	 * @param viewMnemonic
	 * @param userInfo
	 * @param lockRegistry
	 * @param processingDirection
	 * @param externalFulfillmentStateModifications
	 */
	public ProcessingStateUpdater(final Long orderId, final DataInstance rootDataInstance,
	        final OrchestrationPlan plan, final Collection<CreateNodeSQLData> createNodesList,
	        final Collection<UpdateNodeSQLData> updateNodesList, final Collection<DeleteNodeSQLData> deleteNodesList,
	        final long orderHistID, final long viewID, final String viewMnemonic, final UserInfo userInfo,
	        final ReentrantLockRegistry<BaseOrderItem<?>> lockRegistry,
	        final OrderItemProcessingDirection processingDirection,
	        final Collection<ExternalFulfillmentStateModification> externalFulfillmentStateModifications) {
		// The base class receives only the order id, root instance, history id, view and user
		// info; its other parameters get null or false.
		super(orderId, rootDataInstance, null, false, null, null, null, orderHistID, viewID,
		        viewMnemonic, userInfo);
		this.plan = plan;
		this.createNodesList = createNodesList;
		this.updateNodesList = updateNodesList;
		this.deleteNodesList = deleteNodesList;
		this.rootDataInstance = rootDataInstance;
		this.lockRegistry = lockRegistry;
		this.processingDirection = processingDirection;
		this.externalFulfillmentStateModifications = externalFulfillmentStateModifications;
	}

	/*
	 * This will translate the <ControlData> updates into OrderItemProcessingState and OrderComponentOrderItemProcessingState
	 */
	@Override
	public void processUpdates() throws OMSException {
		// Collect processing state changes
		for (final CreateNodeSQLData createNodeSQLData : this.createNodesList) {
			// A create entry without a view node has no mnemonic to classify it, so it is logged
			// and skipped.
			final ViewNode viewNode = createNodeSQLData.getViewNode();
			if (viewNode == null) {
				if (LOG.isWarnEnabled()) {
					LOG.warn(String.format("ViewNode is null - for orderId=[%s] createNodeSQLData=[%s]",
					        this.getOrderId(), createNodeSQLData));
				}
				continue;
			}
			final String mnemonic = viewNode.getMnemonic();

			// Set the initial processing state for an OrderComponentOrderItem as per the data inserted for it in the model.
			if (ControlDataMnemonic.FUNCTION_PROCESSING_STATE.matches(mnemonic)
			        && (createNodeSQLData.getParentNode() != null)) {
				// A cast of null yields null, so a parent without exactly one order item reference
				// gives null here. It is skipped, as in the update loop below.
				final ReferenceDataInstance orderItemReferenceDataInstance =
				        (ReferenceDataInstance) this.getOptionalChild(ControlDataMnemonic.ORDER_ITEM_REF.toString(),
				                createNodeSQLData.getParentNode());
				if (orderItemReferenceDataInstance == null) {
					if (LOG.isWarnEnabled()) {
						LOG.warn(String.format("Unable to process createNodeSQLData=[%s] orderId=[%s]",
						        createNodeSQLData, this.getOrderId()));
					}
					continue;
				}

				// The reference's parent's parent index is used as the order component index, and
				// the referenced order item node's own index as the order item index. This matches
				// the Functions/X[@index]/orderItem nesting of the OCOI path.
				final long orderComponentIndex = orderItemReferenceDataInstance.getParent().getParentIndex();
				final long orderItemIndex = orderItemReferenceDataInstance.getReferencedDataInstance().getIndex();

				// A newly created node has no previous value, so an empty old value is passed. The
				// four-argument overload uses the old value only for logging.
				this.consolidateOrderComponentOrderItemProcessingStates(orderComponentIndex, orderItemIndex, "",
				        createNodeSQLData.getTextValue());
			}
		}// end create node SQL data

		// Update entries can carry either an OCOI state (FunctionProcessingState) or an order item
		// state. Any other mnemonic is ignored.
		for (final UpdateNodeSQLData updateNodeSQLData : this.updateNodesList) {
			final DataInstance updatedDataInstance = updateNodeSQLData.getUpdatedDataInstance();
			if (updatedDataInstance == null) {
				if (LOG.isWarnEnabled()) {
					LOG.warn(String.format("UpdatedDatatInstance is null - for orderId=[%s] updateNodeSQLData=[%s]",
					        this.getOrderId(), updateNodeSQLData));
				}
				continue;
			}
			final String mnemonic = updatedDataInstance.getMnemonic();

			if (ControlDataMnemonic.FUNCTION_PROCESSING_STATE.matches(mnemonic)) {
				// This is the same reference resolution as in the create loop, but it starts from
				// the updated node's parent instead of the create entry's parent node.
				final ReferenceDataInstance orderItemReferenceDataInstance =
				        (ReferenceDataInstance) this.getOptionalChild(ControlDataMnemonic.ORDER_ITEM_REF.toString(),
				                updatedDataInstance.getParent());
				if (orderItemReferenceDataInstance == null) {
					if (LOG.isWarnEnabled()) {
						LOG.warn(String.format("Unable to process updatedDatatInstance index=[%s] orderId=[%s]",
						        updatedDataInstance.getIndex(), this.getOrderId()));
					}
					continue;
				}
				final long orderComponentIndex = orderItemReferenceDataInstance.getParent().getParentIndex();
				final long orderItemIndex = orderItemReferenceDataInstance.getReferencedDataInstance().getIndex();
				this.consolidateOrderComponentOrderItemProcessingStates(orderComponentIndex, orderItemIndex,
				        updateNodeSQLData.getOldTextValue(), updateNodeSQLData.getNewTextValue());
			} else if (ControlDataMnemonic.ORDER_ITEM_PROCESSING_STATE.matches(mnemonic)) {
				// An OrderItemProcessingState node sits directly under its OrderItem node, so the
				// parent's index is the order item index.
				final long orderItemIndex = updatedDataInstance.getParent().getIndex();
				this.consolidateOrderItemProcessingStates(orderItemIndex, updateNodeSQLData.getOldTextValue(),
				        updateNodeSQLData.getNewTextValue());
			}
		}// end update node SQL data

		for (final DeleteNodeSQLData deleteNodeSQLData : this.deleteNodesList) {
			final ViewNode viewNode = deleteNodeSQLData.getViewNode();
			if (viewNode == null) {
				if (LOG.isWarnEnabled()) {
					LOG.warn(String.format("ViewNode is null - for orderId=[%s] deleteNodeSQLData=[%s]",
					        this.getOrderId(), deleteNodeSQLData));
				}
				continue;
			}
			final String mnemonic = viewNode.getMnemonic();

			if (ControlDataMnemonic.ORDER_ITEM_PROCESSING_STATE.matches(mnemonic)) {
				// A deleted OI state is treated as a change to NONE.
				// consolidateOrderItemProcessingStates then flags the item as deleted, and
				// generateSQLData later deletes its state node.
				final long orderItemIndex = deleteNodeSQLData.getParentIndex();
				this.consolidateOrderItemProcessingStates(orderItemIndex, deleteNodeSQLData.getOldTxtValue(),
				        OrderItemProcessingState.NONE.getMnemonic());
			}
		}// end delete node SQL data

		for (final ExternalFulfillmentStateModification externalFulfillmentStateModification : this.externalFulfillmentStateModifications) {
			final String externalFulfillmenState =
			        StringUtils.replace(externalFulfillmentStateModification.getExternalFulfillmenState(), " ",
			                ProcessingStateUpdater.UNDERSCORE);
			// Uses the three-argument overload, whose parameter order is order item index first
			// and then component index. This is the reverse of the four-argument overload, so
			// swapping the arguments would look up the wrong plan objects.
			this.consolidateOrderComponentOrderItemProcessingStates(
			        externalFulfillmentStateModification.getOrderItemIndex(),
			        externalFulfillmentStateModification.getOrderComponentIndex(), externalFulfillmenState);
		}
		if (ProcessingStateUpdater.LOG.isTraceEnabled()) {
			ProcessingStateUpdater.LOG.trace(String.format(
			        "Consolidated processing state changes - OCOI changes [%s], OI changes [%s]",
			        this.orderComponentOrderItemProcessingUpdates.size(), this.orderItemProcessingUpdates.size()));
		}

		// Runs on the per-component map once all four input sources have been consolidated and
		// before any state is recomputed. Its result is stored for getOCOIErrorUpdates.
		final OrderComponentErrorManager errorManager =
		        new OrderComponentErrorManager(this.getOrderId(), this.getOCOIUpdates());
		errorManager.processErrors();
		this.ocoiErrorUpdates = errorManager.getOCOIErrorUpdates();

		// Recompute processing state for OrderItems and TransformedOrderItems
		if (!this.orderComponentOrderItemProcessingUpdates.isEmpty()) {
			// Both recompute steps add to changedOrderItems and the source OCOI sets. They must
			// finish before generateSQLData, which only reads those collections.
			this.processOrderComponentOrderItemProcessingStates();
		}
		if (!this.orderItemProcessingUpdates.isEmpty()) {
			this.processOrderItemProcessingStates();
		}

		// Generate SQL data for changed entities.
		this.generateSQLData();
	}

	// This will be accumulating all the processing state changes
	private final Map<BaseOrderItem<?>, Map<Long, OrderComponentOrderItemProcessingState>>
	        orderComponentOrderItemProcessingUpdates = new HashMap<>();

	/**
	 * Records the OCOI state given in ControlData, converted by lookup from its mnemonic text. It
	 * is stored both under the order item, keyed by component index, and under the component,
	 * keyed by order item. A later change for the same pair overwrites an earlier one: two updates
	 * for item 5 in component 3 leave only the second state. Unlike the external-state overload,
	 * this method neither compares severities nor adds entries to
	 * changedSourceOrderComponentOrderItems.
	 */
	private void
	        consolidateOrderComponentOrderItemProcessingStates(final long orderComponentIndex, final long orderItemIndex,
	                final String oldProcessingStateValue, final String newProcessingStateValue) throws OMSException {
		if (ProcessingStateUpdater.LOG.isTraceEnabled()) {
			ProcessingStateUpdater.LOG.trace(String.format(
			        "Updating OCOI processing state - orderId=[%s] orderItemId=[%s] orderComponentId=[%s] oldValue=[%s] newValue=[%s]",
			        this.getOrderId(), orderItemIndex, orderComponentIndex, oldProcessingStateValue, newProcessingStateValue));
		}
		final OrderComponent orderComponent = this.plan.getOrderComponentByIndex(orderComponentIndex);
		final OrderItem orderItem = this.plan.getOrderItemByIndex(orderItemIndex);
		// Only order items from the plan are resolved here, not transformed order items. An
		// unknown index is logged and the change is dropped.
		if (orderItem == null) {
			if (ProcessingStateUpdater.LOG.isWarnEnabled()) {
				ProcessingStateUpdater.LOG
				        .warn(String
				                .format("Unable to locate OrderItem with index [%s] from orchestration plan - orderId=[%s]",
				                        orderItemIndex, this.getOrderId()));
			}
			return;
		}
		final OrderComponentOrderItemProcessingState processingState =
		        OrderComponentOrderItemProcessingState.lookup(newProcessingStateValue);

		Map<Long, OrderComponentOrderItemProcessingState> processingStateUpdates =
		        this.orderComponentOrderItemProcessingUpdates.get(orderItem);
		if (processingStateUpdates == null) {
			processingStateUpdates = new HashMap<>();
			this.orderComponentOrderItemProcessingUpdates.put(orderItem, processingStateUpdates);
		}
		processingStateUpdates.put(orderComponentIndex, processingState);

		// Post hierarchical processing state change
		final Map<BaseOrderItem<?>, OrderComponentOrderItemProcessingState> orderComponentOrderItemProcessingChanges;
		// The per-component map is what OrderComponentErrorManager receives through
		// getOCOIUpdates.
		if (this.orderComponentOrderItemProcessingUpdatesByComponent.containsKey(orderComponent)) {
			orderComponentOrderItemProcessingChanges = this.orderComponentOrderItemProcessingUpdatesByComponent.get(orderComponent);
		} else {
			orderComponentOrderItemProcessingChanges = new HashMap<>();
			this.orderComponentOrderItemProcessingUpdatesByComponent.put(orderComponent,
			        orderComponentOrderItemProcessingChanges);
		}
		orderComponentOrderItemProcessingChanges.put(orderItem, processingState);

	}

	/**
	 * Maps an external fulfillment state onto an OCOI processing state. The index is first tried
	 * as an order item and then as a transformed order item. The mapping provider receives the
	 * item's spec, orchestration sequence, fulfillment mode, product spec and current fulfillment
	 * state, the component's decomposition stage names and the external string. A null mapping
	 * leaves every map untouched. For a transformed item, the state is applied to its qualifying
	 * source order items instead of to the item itself.
	 */
	private void consolidateOrderComponentOrderItemProcessingStates(final long orderItemIndex,
	        final long orderComponentIndex, final String externalFulfillmentStateString) throws OMSException {

		BaseOrderItem<?> orderItem = this.plan.getOrderItemByIndex(orderItemIndex);
		// look in the TransformedOrderItem collection with the index
		if (orderItem == null) {
			orderItem = this.plan.getTransformedOrderItemByIndex(orderItemIndex);
			if (orderItem == null) {
				if (ProcessingStateUpdater.LOG.isDebugEnabled()) {
					ProcessingStateUpdater.LOG.debug(String.format(
							"Unable to locate OrderItem/TransformedOrderItem with index [%s] from orchestration plan - orderId=[%s]",
							orderItemIndex, this.getOrderId()));
				}
				return;
			}
		}

		final OrderComponent orderComponent = this.plan.getOrderComponentByIndex(orderComponentIndex);
		// The mapping depends on the component names of every decomposition stage of the
		// component, collected here in stage order.
		final List<OrderComponentSpecRef> orderComponentSpecs = new ArrayList<>();
		for (final OrderComponent.DecompositionStage decompositionStage : orderComponent.getDecompositionStages()) {
			orderComponentSpecs.add(decompositionStage.getComponentName());
		}
		// determine the mapped OCOI processing state
		final OrderComponentOrderItemProcessingState processingState =
				AppServerFulfillmentStateProvider.getInstance().getMappedProcessingStateForOrderItemSpec(
						orderItem.getOrderItemSpecRef(), orderItem.getOrchestrationSequenceRefType(), orderItem.getFulfillmentMode(),
						orderItem.getProductSpec(), orderComponentSpecs, orderItem.getCurrentFulfillmentState(),
						externalFulfillmentStateString);

		// With no mapped state, the method returns before the per-component entry is created, so
		// an unmapped state leaves no trace.
		if (processingState == null) {
			if (ProcessingStateUpdater.LOG.isDebugEnabled()) {
				ProcessingStateUpdater.LOG.debug(String.format(
						"There is no mapped OCOI processing state for ExternalFulfillmentState [%s] and OrderItem/TransformedOrderItem index [%s] from orchestration plan - orderId=[%s]",
						externalFulfillmentStateString, orderItemIndex, this.getOrderId()));
			}
			return;
		}

		// Post hierarchical processing state change
		final Map<BaseOrderItem<?>, OrderComponentOrderItemProcessingState> orderComponentOrderItemProcessingChanges;
		// The per-component entry is created before the transformed branch runs. If no source item
		// qualifies there, an empty inner map stays under this component.
		if (this.orderComponentOrderItemProcessingUpdatesByComponent.containsKey(orderComponent)) {
			orderComponentOrderItemProcessingChanges = this.orderComponentOrderItemProcessingUpdatesByComponent.get(orderComponent);
		} else {
			orderComponentOrderItemProcessingChanges = new HashMap<>();
			this.orderComponentOrderItemProcessingUpdatesByComponent.put(orderComponent,
					orderComponentOrderItemProcessingChanges);
		}

		/*
		 * In case of Transformed order item, we check via the otm metadata if
		 * the specific transformation rule used in transformation supports
		 * the External Fulfillment State. Then we loop thru all source order
		 * items related to the given transformation rule.
		 */
		if (orderItem instanceof TransformedOrderItem) {
			final TransformedOrderItem transformedOrderItem = (TransformedOrderItem) orderItem;
			// A set, because one source item can qualify through several mapping contexts but must
			// be updated only once.
			final Set<BaseOrderItem<?>> sourceOrderItems = new HashSet<>();

			for (final OrderItem sourceOrderItem : transformedOrderItem.getSourceOrderItems()) {
				// Only source items that belong to this order component qualify, and only through
				// a mapping rule whose metadata supports this external state for the component's
				// spec.
				if (orderComponent.getOrderItems().contains(sourceOrderItem)) {
					//Mapping Rule
					for (final MappingContext mappingContext : transformedOrderItem.getMappingContexts(sourceOrderItem)) {
						if (this.getOTMMetadataProvider().supportsExternalFulfillmentState(
								mappingContext.getMappingRuleName(), orderComponent.getOrderComponentSpecRef(),
								externalFulfillmentStateString)) {
							sourceOrderItems.add(sourceOrderItem);
							// Starts or resets the source item's OCOI set. Repeated puts for
							// several supporting mapping contexts just replace one empty set with
							// another.
							this.changedSourceOrderComponentOrderItems.put(sourceOrderItem, new HashSet<OrderComponentOrderItem>());
						}
					}
				}
			}

			for (final BaseOrderItem<?> sourceOrderItem : sourceOrderItems) {
				Map<Long, OrderComponentOrderItemProcessingState> processingStateUpdates =
						this.orderComponentOrderItemProcessingUpdates.get(sourceOrderItem);
				if (processingStateUpdates == null) {
					processingStateUpdates = new HashMap<>();
					this.orderComponentOrderItemProcessingUpdates.put(sourceOrderItem, processingStateUpdates);
				}
				// Several external changes can hit the same source item and component in one
				// batch; the most severe one is kept. If A is stored and a new state B has
				// compareSeverityTo(A) > 0, B replaces A. Otherwise A stays and the per-component
				// map is not touched for this call.
				final OrderComponentOrderItemProcessingState previousProcessingState =
						processingStateUpdates.get(orderComponentIndex);
				// Only logs. The state that will be kept is shown as the more severe of the two.
				if ((previousProcessingState != null) && ProcessingStateUpdater.LOG.isDebugEnabled()) {
					ProcessingStateUpdater.LOG.debug(String.format(
							"Multiple updates to the same OCOI processing state [%s,%s]-->[%s] index [%s] from orchestration plan - orderId=[%s]",
							previousProcessingState, processingState,
							processingState.compareSeverityTo(previousProcessingState) > 0 ? processingState
									: previousProcessingState, sourceOrderItem.getNodeIndex(), this.getOrderId()));
				}
				if ((previousProcessingState == null)
						|| (processingState.compareSeverityTo(previousProcessingState) > 0)) {
					processingStateUpdates.put(orderComponentIndex, processingState);
					orderComponentOrderItemProcessingChanges.put(sourceOrderItem, processingState);
				}
			}
		} else {
			Map<Long, OrderComponentOrderItemProcessingState> processingStateUpdates =
					this.orderComponentOrderItemProcessingUpdates.get(orderItem);
			if (processingStateUpdates == null) {
				processingStateUpdates = new HashMap<>();
				this.orderComponentOrderItemProcessingUpdates.put(orderItem, processingStateUpdates);
			}
			// A non-transformed item is updated directly with no severity comparison, keyed by the
			// component's node index, so a later external change overwrites an earlier one.
			processingStateUpdates.put(orderComponent.getNodeIndex(), processingState);
			// Registers the item so that the OCOIs collected for it during recomputation get their
			// state SQL generated.
			this.changedSourceOrderComponentOrderItems.put(orderItem, new HashSet<OrderComponentOrderItem>());
			orderComponentOrderItemProcessingChanges.put(orderItem, processingState);
		}
	}

	// This will be accumulating all the processing state changes
	private final Map<BaseOrderItem<?>, Map<BaseOrderItem<?>, OrderItemProcessingState>> orderItemProcessingUpdates =
	        new HashMap<>();

	/**
	 * Records an order item state change, grouped under the item's parent so that siblings can be
	 * recomputed together. Only plan order items are resolved, and an unknown index is logged and
	 * dropped. A later change for the same item replaces an earlier one.
	 */
	private void consolidateOrderItemProcessingStates(final long orderItemIndex, final String oldProcessingStateValue,
	        final String newProcessingStateValue) throws OMSException {
		if (ProcessingStateUpdater.LOG.isTraceEnabled()) {
			ProcessingStateUpdater.LOG.trace(String.format(
			        "Updating OI processing state - orderId=[%s] orderItemId=[(%s] oldValue=[%s] newValue=[%s]",
			        this.getOrderId(), orderItemIndex, oldProcessingStateValue, newProcessingStateValue));
		}
		final OrderItem orderItem = this.plan.getOrderItemByIndex(orderItemIndex);
		if (orderItem == null) {
			if (ProcessingStateUpdater.LOG.isWarnEnabled()) {
				ProcessingStateUpdater.LOG
				        .warn(String
				                .format("Unable to locate OrderItem with index [%s] from orchestration plan - orderId=[%s]",
				                        orderItemIndex, this.getOrderId()));
			}
			return;
		}
		final OrderItemProcessingState processingState = OrderItemProcessingState.lookup(newProcessingStateValue);

		Map<BaseOrderItem<?>, OrderItemProcessingState> processingStateUpdates =
		        this.orderItemProcessingUpdates.get(orderItem.getParent());
		if (processingStateUpdates == null) {
			processingStateUpdates = new HashMap<>();
			this.orderItemProcessingUpdates.put(orderItem.getParent(), processingStateUpdates);
		}
		processingStateUpdates.put(orderItem, processingState);

		// Mark order item as deleted if the processing state is none
		if (processingState == OrderItemProcessingState.NONE) {
			// The plan item is flagged at once, before any recomputation. This happens for every
			// NONE value, whether it comes from a deleted node or an update.
			orderItem.setIsOrderItemDeleted(true);
		}

	}

	/**
	 * Hands each order item its component-index-to-state changes in one call. The item's
	 * recomputation adds changed items to changedOrderItems and fills the OCOI sets in
	 * changedSourceOrderComponentOrderItems.
	 */
	private void processOrderComponentOrderItemProcessingStates() {
		for (final BaseOrderItem<?> orderItem : this.orderComponentOrderItemProcessingUpdates.keySet()) {
			final Map<Long, OrderComponentOrderItemProcessingState> processingStateChanges =
			        this.orderComponentOrderItemProcessingUpdates.get(orderItem);
			if (ProcessingStateUpdater.LOG.isTraceEnabled()) {
				ProcessingStateUpdater.LOG
				        .trace(String
				                .format("Recomputing Hierarchical Processing States (due to OCOI processing state change) - orderItem=[%s(%s)] processingStateChanges=[%s], lockRegistry=[%s]",
				                        orderItem.getKey(), orderItem.getName(), processingStateChanges, this.lockRegistry));
			}
			orderItem.orderComponentOrderItemProcessingStateChange(processingStateChanges, this.lockRegistry,
			        this.changedOrderItems, this.changedSourceOrderComponentOrderItems, this.processingDirection);
			if (ProcessingStateUpdater.LOG.isTraceEnabled()) {
				ProcessingStateUpdater.LOG
				        .trace(String
				                .format("Recomputing Hierarchical Processing States (due to OCOI processing state change) - COMPLETED - orderItem=[%s(%s)] processingStateChanges=[%s], # of changed order items=[%s], lockRegistry=[%s]",
				                        orderItem.getKey(), orderItem.getName(), processingStateChanges,
				                        this.changedOrderItems.size(), this.lockRegistry));
			}
		}
	}

	private void processOrderItemProcessingStates() {
		for (final BaseOrderItem<?> parentOrderItem : this.orderItemProcessingUpdates.keySet()) {
			final Map<BaseOrderItem<?>, OrderItemProcessingState> processingStateChanges =
			        this.orderItemProcessingUpdates.get(parentOrderItem);
			if (ProcessingStateUpdater.LOG.isTraceEnabled()) {
				ProcessingStateUpdater.LOG
				        .trace(String
				                .format("Recomputing Hierarchical Processing States (due to OI processing state change) - orderItem=[%s] processingStateChanges=[%s], lockRegistry=[%s]",
				                        parentOrderItem, processingStateChanges, this.lockRegistry));
			}
			// Top-level items have no parent to aggregate them, so each child gets its own state
			// change. Otherwise the parent receives all of its children's changes together and
			// recomputes from them.
			if (parentOrderItem == null) {
				for (final BaseOrderItem<?> childOrderItem : processingStateChanges.keySet()) {
					final OrderItemProcessingState processingState = processingStateChanges.get(childOrderItem);
					childOrderItem.orderItemProcessingStateChange(processingState, this.lockRegistry,
					        this.changedOrderItems, this.processingDirection);
				}
			} else {
				parentOrderItem.orderItemChildProcessingStateChange(processingStateChanges, this.lockRegistry,
				        this.changedOrderItems, this.processingDirection);
			}
			if (ProcessingStateUpdater.LOG.isTraceEnabled()) {
				ProcessingStateUpdater.LOG
				        .trace(String
				                .format("Recomputing Hierarchical Processing States (due to OI processing state change) - COMPLETED - orderItem=[%s] processingStateChanges=[%s], # of changed order items=[%s], lockRegistry=[%s]",
				                        parentOrderItem, processingStateChanges, this.changedOrderItems, this.lockRegistry));
			}
		}
	}

	/**
	 * Writes SQL in two passes. The first pass covers order item state nodes for every item in
	 * changedOrderItems. The second covers OCOI state nodes for every OCOI collected per source
	 * order item. In each pass, a missing node leads to a create, a NONE state on a present node
	 * leads to a delete, and any other state leads to an update.
	 */
	private void generateSQLData() throws OMSException {
		if (ProcessingStateUpdater.LOG.isTraceEnabled()) {
			ProcessingStateUpdater.LOG.trace(String.format(
			        "Generating SQL Data for order processing state updates - orderId=[%s], # of changed order items [%s]",
			        this.getOrderId(), this.changedOrderItems.size()));
		}

		for (final BaseOrderItem<?> changedOrderItem : this.changedOrderItems) {
			// Read after recomputation, so this is the item's resulting state and not the value
			// from the input node data.
			final String updatedProcessingState = changedOrderItem.getProcessingState().getMnemonic();
			final String orderItemProcessingStatePath = String.format(ProcessingStateUpdater.ORDER_ITEM_PROCESSING_STATE_PATH, changedOrderItem.getNodeIndex());

			// Redundant update processing state
			final Map<BaseOrderItem<?>, OrderItemProcessingState> processingStates =
			        this.orderItemProcessingUpdates.get(changedOrderItem.getParent());
			// Items whose OI state was changed directly by the input update or delete nodes
			// already have that node change in the input lists. Emitting another one would
			// duplicate it.
			if ((processingStates != null) && processingStates.containsKey(changedOrderItem)) {
				if (ProcessingStateUpdater.LOG.isTraceEnabled()) {
					ProcessingStateUpdater.LOG
					        .trace(String
					                .format("Skipping duplicate processing state update - orderId=[%s] updatePath=[%s] updateValue=[%s]",
					                        this.getOrderId(), orderItemProcessingStatePath, updatedProcessingState));
				}
				continue;
			}
			// Transformed order items keep no OI state node of their own, so they are logged and
			// skipped.
			if (changedOrderItem instanceof TransformedOrderItem) {
				// Invalid state . Transformed order items should not have processing states on their own.
				if (ProcessingStateUpdater.LOG.isWarnEnabled()) {
					ProcessingStateUpdater.LOG
					        .warn(String
					                .format("Illegal Operation - OrderItemProcessingState should not be updated for TransformedOrderItem "
					                        + "- orderId=[%s] updatePath=[%s] updateValue=[%s]", this.getOrderId(),
					                        orderItemProcessingStatePath, updatedProcessingState));
				}
				continue;
			}
			// Skip order items that are not present in the control data.
			final String orderItemPath = String.format(ProcessingStateUpdater.ORDER_ITEM_PATH, changedOrderItem.getNodeIndex());
			// An item with no OrderItem node in the control data has nowhere to hold a state node,
			// so no SQL is produced for it.
			if (this.rootDataInstance.findChild(new FieldPathImpl(orderItemPath)) == null) {
				if (ProcessingStateUpdater.LOG.isTraceEnabled()) {
					ProcessingStateUpdater.LOG
					        .trace(String
					                .format("Cannot find OrderItem, skipping processing state update - orderId=[%s] updatePath=[%s] updateValue=[%s]",
					                        this.getOrderId(), orderItemProcessingStatePath, updatedProcessingState));
				}
				continue;
			}
			// Whether the state node exists decides between creating it and updating or deleting
			// it.
			final DataInstance dataInstance = this.rootDataInstance.findChild(new FieldPathImpl(orderItemProcessingStatePath));
			// Generate create node SQL data.
			if (dataInstance == null) {
				try {
					// Do not place empty text nodes
					if (changedOrderItem.getProcessingState() != OrderItemProcessingState.NONE) {
						if (ProcessingStateUpdater.LOG.isTraceEnabled()) {
							ProcessingStateUpdater.LOG
							        .trace(String
							                .format("OI processing state change [CreateNodeSQLData]- orderId=[%s] updatePath=[%s] updateValue=[%s]",
							                        this.getOrderId(), orderItemProcessingStatePath,
							                        updatedProcessingState));
						}
						// A NONE state with no existing node produces nothing. NONE is represented
						// by the node being absent rather than by an empty text node.
						this.addCreateNodeSQLData(orderItemProcessingStatePath, updatedProcessingState);
					}
				} catch (final SAXException ex) {
					throw new OMSException(String.format("Error encountered while creating SQL data "
					        + "(OI Processing State) - path=[%s] value=[%s]", orderItemProcessingStatePath,
					        updatedProcessingState), ex);
				}
			} else {
				// The node's current text becomes the old value in the update or delete SQL data.
				final String oldProcessingState = dataInstance.getDataValue().toString();
				// Remove the node when the processing state is none
				if (changedOrderItem.getProcessingState() == OrderItemProcessingState.NONE) {
					if (ProcessingStateUpdater.LOG.isTraceEnabled()) {
						ProcessingStateUpdater.LOG
						        .trace(String
						                .format("OI processing state change [DeleteNodeSQLData] - orderId=[%s] orderItemId=[%s] oldValue=[%s]",
						                        this.getOrderId(), dataInstance.getIndex(),
						                        oldProcessingState));
					}
					// A NONE state on an existing node removes the node, keeping absence as the
					// representation of NONE.
					this.addDeleteNode(dataInstance, oldProcessingState, 0d, null, false);
				} else {
					if (ProcessingStateUpdater.LOG.isTraceEnabled()) {
						ProcessingStateUpdater.LOG
						        .trace(String
						                .format("OI processing state change [UpdateNodeSQLData] - orderId=[%s] orderItemId=[%s] oldValue=[%s] newValue=[%s]",
						                        this.getOrderId(), dataInstance.getIndex(),
						                        oldProcessingState, updatedProcessingState));
					}
					this.addUpdateNodeSQLData(dataInstance, oldProcessingState, updatedProcessingState);
				}
			}
		}

		// Second pass: OCOI state nodes, which exist only for items registered during
		// consolidation or recomputation.
		if (!this.changedSourceOrderComponentOrderItems.isEmpty()) {
			final OrchestrationPlanEnrichmentProviderImpl orchestrationPlanEnrichmentProvider =
			        new OrchestrationPlanEnrichmentProviderImpl();
			// Records which components have already been enriched, so that each component's OCOI
			// indexes are enriched once, before the first OCOI id of that component is read.
			final Set<Long> orderComponentIndexes = new HashSet<>();
			for (final BaseOrderItem<?> sourceOrderItem : this.changedSourceOrderComponentOrderItems.keySet()) {

				for (final OrderComponentOrderItem orderComponentOrderItem : this.changedSourceOrderComponentOrderItems
				        .get(sourceOrderItem)) {
					final long orderComponentIndex = orderComponentOrderItem.getComponentId();
					final String updatedOrderComponentOrderItemProcessingState =
					        orderComponentOrderItem.getProcessingState().getMnemonic();

					if (!orderComponentIndexes.contains(orderComponentIndex)) {
						orderComponentIndexes.add(orderComponentIndex);
						orchestrationPlanEnrichmentProvider.enrichOrderComponentOrderItemIndexes(this.plan,
						        orderComponentIndex);
					}

					final Long orderComponentOrderItemIndex = orderComponentOrderItem.getOrderComponentOrderItemId();

					// A null id is treated as the item having left the component, so no SQL is
					// written for that OCOI.
					if (orderComponentOrderItemIndex == null) {
						if (ProcessingStateUpdater.LOG.isDebugEnabled()) {
							ProcessingStateUpdater.LOG
							        .debug(String
							                .format("OI [%s] has been removed from order component [%s] orderId=[%s] - "
							                        + "OCOI processing state [%s] update no longer required.",
							                        sourceOrderItem.getNodeIndex(), orderComponentIndex,
							                        this.getOrderId(), updatedOrderComponentOrderItemProcessingState));
						}
						continue;
					}
					final OrderComponent orderComponent = this.plan.getOrderComponentByIndex(orderComponentIndex);
					// Builds the OCOI state path from the component's spec name, the component
					// index and the OCOI index.
					final String updateOrderComponentOrderItemPath =
					        String.format(
					                ProcessingStateUpdater.ORDER_COMPONENT_ORDER_ITEM_PROCESSING_STATE_PATH,
					                orderComponent.getOrderComponentSpecRef().getName(), orderComponentIndex,
					                orderComponentOrderItemIndex);

					// Generate SQL data for the OCOI processing state node.
					final DataInstance dataInstance =
					        this.rootDataInstance.findChild(new FieldPathImpl(updateOrderComponentOrderItemPath));
					if (dataInstance == null) {
						if (ProcessingStateUpdater.LOG.isTraceEnabled()) {
							ProcessingStateUpdater.LOG
							        .trace(String
							                .format("OCOI processing state change [CreateNodeSQLData]- orderId=[%s] updatePath=[%s] updateValue=[%s]",
							                        this.getOrderId(), updateOrderComponentOrderItemPath,
							                        updatedOrderComponentOrderItemProcessingState));
						}
						try {
							// Do not place empty text nodes
							if (sourceOrderItem.getProcessingState() != OrderItemProcessingState.NONE) {
								this.addCreateNodeSQLData(updateOrderComponentOrderItemPath,
								        updatedOrderComponentOrderItemProcessingState);
							}
						} catch (final SAXException ex) {
							throw new OMSException(
							        String.format(
							                "Error encountered while creating SQL data (OCOI Processing State) - path=[%s] value=[%s]",
							                updateOrderComponentOrderItemPath,
							                updatedOrderComponentOrderItemProcessingState), ex);
						}
					} else {
						final String oldOrderComponentOrderItemProcessingState = dataInstance.getDataValue().toString();
						// Remove the node when the source order item's processing state is none
						if (sourceOrderItem.getProcessingState() == OrderItemProcessingState.NONE) {
							if (ProcessingStateUpdater.LOG.isTraceEnabled()) {
								ProcessingStateUpdater.LOG
								        .trace(String
								                .format("OCOI processing state change [DeleteNodeSQLData] - orderId=[%s] orderItemId=[%s] oldValue=[%s]",
								                        this.getOrderId(), dataInstance.getIndex(),
								                        oldOrderComponentOrderItemProcessingState));
							}
							this.addDeleteNode(dataInstance, oldOrderComponentOrderItemProcessingState, 0d, null, false);
						} else {
							if (ProcessingStateUpdater.LOG.isTraceEnabled()) {
								ProcessingStateUpdater.LOG
								        .trace(String
								                .format("OCOI processing state change [UpdateNodeSQLData] - orderId=[%s] orderItemId=[%s] oldValue=[%s] newValue=[%s]",
								                        this.getOrderId(), dataInstance.getIndex(),
								                        oldOrderComponentOrderItemProcessingState,
								                        updatedOrderComponentOrderItemProcessingState));
							}
							this.addUpdateNodeSQLData(dataInstance, oldOrderComponentOrderItemProcessingState,
							        updatedOrderComponentOrderItemProcessingState);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the only child with the mnemonic. It returns null when there are no such children
	 * and also when there are several, so two matching order item references give null and the
	 * caller skips the entry.
	 */
	private DataInstance getOptionalChild(final String mnemonic, final DataInstance parent) {
		final Collection<DataInstance> children = parent.findChildren(mnemonic);
		DataInstance child = null;
		if (children.size() == 1) {
			child = children.iterator().next();
		}

		return child;
	}

	/**
	 * Returns the per-component map itself, not a copy, so later consolidation calls are visible
	 * to the holder. processUpdates passes it to OrderComponentErrorManager.
	 */
	public Map<OrderComponent, Map<BaseOrderItem<?>, OrderComponentOrderItemProcessingState>>
	        getOCOIUpdates() {
		return this.orderComponentOrderItemProcessingUpdatesByComponent;
	}

	// This will be accumulating all the processing state changes qualified by Order Component
	private final Map<OrderComponent, Map<BaseOrderItem<?>, OrderComponentOrderItemProcessingState>>
	        orderComponentOrderItemProcessingUpdatesByComponent = new HashMap<>();

	// Error-related OCOI updates collected by the error manager
	private Collection<OrderComponentErrorEventOracleData> ocoiErrorUpdates = null;

	/**
	 * Null until processUpdates has run the error manager. After that it holds whatever the error
	 * manager produced.
	 */
	public Collection<OrderComponentErrorEventOracleData> getOCOIErrorUpdates() {
		return this.ocoiErrorUpdates;
	}
}
