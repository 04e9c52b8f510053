/*
 * Models one order item as a node in an orchestration plan. It tracks the item's point of no
 * return, its transformed order items, whether it exists, and a cached fulfillment state.
 * getFulfillmentState recomputes that state only when the item is dirty. It combines the states of
 * its order component items with those of existing child items that have components somewhere
 * below them, then asks the FulfillmentStateProvider for the composite. State and PoNR changes go
 * to the provider's change log. Parent lookups resolve through the owning plan by node index.
 */
package oracle.communications.ordermanagement.orchestration.execution.impl;

import com.brivanex.oms.OMSException;
import com.oracle.xmlns.communications.ordermanagement.model.FulfillmentModeRef;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationSequenceRefType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderComponentSpecRef;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpecRef;
import com.oracle.xmlns.communications.ordermanagement.model.PointOfNoReturnType;
import com.oracle.xmlns.communications.ordermanagement.model.ProductSpecRef;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.communications.ordermanagement.orchestration.composition.FulfillmentState;
import oracle.communications.ordermanagement.orchestration.execution.BaseOrderItem;
import oracle.communications.ordermanagement.orchestration.execution.ControlDataMnemonic;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponent;
import oracle.communications.ordermanagement.orchestration.execution.OrderItem;
import oracle.communications.ordermanagement.orchestration.execution.TransformedOrderItem;
import oracle.communications.ordermanagement.orchestration.execution.provider.FulfillmentStateChangeLog;
import oracle.communications.ordermanagement.orchestration.execution.provider.FulfillmentStateProvider;
import oracle.communications.ordermanagement.orchestration.generation.Model;
import oracle.communications.ordermanagement.orchestration.generation.OrchestrationModelFactory;
import oracle.communications.ordermanagement.orchestration.generation.OrchestrationPlanGeneratorException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;

/**
 * Binds the generic base to OrderItem and OrderComponentOrderItem, so inherited child, parent and
 * component-map members are typed to this item kind.
 */
public class OrderItemImpl extends BaseOrderItemImpl<OrderItem, OrderComponentOrderItem> implements OrderItem {
	private static final long serialVersionUID = -3733748098274751532L;

	private static final Log LOG = LogFactory.getLog(OrderItemImpl.class);

	/**
	 * Fallback PoNR name, read only while poNRType is null; calculatePONR fills it from the
	 * provider's initial PoNR.
	 */
	private String poNR = "";
	
	/**
	 * Once set, setPoNR cannot clear this back to null because it ignores null arguments.
	 */
	private PointOfNoReturnType poNRType = null;
	
	/**
	 * Starts as Unknown. Only items marked Exists log state or PoNR changes, and only existing
	 * children feed a parent's composite state.
	 */
	private OrderItemExistance orderItemExists = OrderItemExistance.Unknown;
	
	/**
	 * Allocated on the first add; null simply means no transformed items yet.
	 */
	private Set<TransformedOrderItem> transformedItems;

	public OrderItemImpl(OrchestrationPlan orchestrationPlan, String name, long orderId, long nodeIndex,
			OrderItemSpecRef orderItemSpecRef, FulfillmentModeRef fulfillmentMode, ProductSpecRef productSpecRef,
			OrchestrationSequenceRefType orchSequenceRef, Date creationDate) {
		super(orchestrationPlan, name, orderId, nodeIndex, orderItemSpecRef, fulfillmentMode, productSpecRef,
				orchSequenceRef, creationDate, OrderItem.class);
	}
	
	@Override
	public String getPoNR() {
		// A PoNR type, when present, always wins over the plain poNR string.
		if(poNRType != null){
			return poNRType.getName();
		}else{
			return poNR;
		}
	}
	
	@Override
	public boolean isHardPoNR() {
		if(poNRType != null){
			return poNRType.getHardPointOfNoReturn();
		}else{
			return false;
		}
	}
	
	@Override
	public void setPoNR(PointOfNoReturnType poNR) {
		// A null argument is ignored, so the previously assigned PoNR type stays in force.
		if(poNR!=null){
			this.poNRType = poNR;
		}
	}
	
	@Override
	public void add(TransformedOrderItem transformedItem) {
		if (transformedItem != null) {
			if (transformedItems == null) {
				transformedItems = new HashSet<TransformedOrderItem>();
			}
			transformedItems.add(transformedItem);
		}
	}

	@Override
	public Set<TransformedOrderItem> getTransformedOrderItems() {
		Set<TransformedOrderItem> ret;
		if (transformedItems != null) {
			// A read-only view over the live set, so later add calls show through it.
			ret = Collections.unmodifiableSet(transformedItems);
		} else {
			ret = Collections.emptySet();
		}
		return ret;
	}

	@Override
	public void addComponentTransformedOrderItem(OrderComponent orderComponent, TransformedOrderItem transformedItem) {
		// The component map is keyed by the component's node index; a component this item is not
		// orchestrated to finds nothing and the call does nothing.
		OrderComponentOrderItem orderComponentOrderItem = getOrderComponentItemsMap().get(orderComponent.getNodeIndex());
		if (orderComponentOrderItem != null) {
			orderComponentOrderItem.addOrderComponentTransformedOrderItem(transformedItem);
		}
	}
	
	@Override
	public void markOrderComponentTransformedOrderItemUpdated(Long componentId, Long transformedOrderItemId) {
		OrderComponentOrderItem orderComponentOrderItem = getOrderComponentItemsMap().get(componentId);
		if (orderComponentOrderItem != null) {
			boolean isDirty = orderComponentOrderItem.markOrderComponentTransformedOrderItemUpdated(transformedOrderItemId);
			// Dirtying only on a reported change lets the next getFulfillmentState call return the
			// cached state when nothing moved.
			if (isDirty) {
				setStateDirty(true);
			}
		}
	}

	@Override
	public FulfillmentState getFulfillmentState(FulfillmentStateProvider fulfillmentStateProvider, Node orderDataNode) {
		// When the item is not dirty, the cached state is returned without consulting the provider
		// at all.
		if (isStateDirty()) {
			// State and PoNR are captured before recalculation so they can be compared with the
			// values afterwards.
			FulfillmentState originalFulfillmentState = getCurrentFulfillmentState();
			String originalPoNR = getPoNR();

			FulfillmentState calculatedState;
			try {
				calculatedState = calculateCompositeFulfillmentState(fulfillmentStateProvider, orderDataNode);
			} catch (OMSException e) {
				// The checked OMSException is rethrown unchecked, keeping the message and cause.
				throw new RuntimeException(e.getMessage(), e);
			}
			// A change is logged only for a non-null result that differs from the old state on an
			// existing item. A null result is still stored at the end without any log entry.
			if (calculatedState != null && !calculatedState.equals(originalFulfillmentState) && getOrderItemExists() == OrderItemExistance.Exists) {
				FulfillmentStateChangeLog changeLog = fulfillmentStateProvider.getOrderContextChangeLog();
				if (changeLog != null) {
					changeLog.addFulfillmentStateChanged(this, originalFulfillmentState, calculatedState);
				}
			}
			String newPoNR = getPoNR();
			if(!StringUtils.equals(originalPoNR, newPoNR) && getOrderItemExists() == OrderItemExistance.Exists){
				FulfillmentStateChangeLog changeLog = fulfillmentStateProvider.getOrderContextChangeLog();
				if (changeLog != null && getOrderItemExists() == OrderItemExistance.Exists) {
					changeLog.addOrderItemPoNRChange(this, originalPoNR, newPoNR);
				}
			}
			// Storing the result and clearing the dirty flag come last, so any exception above
			// leaves the item dirty for a later retry.
			setFulfillmentState(calculatedState, true);
			setStateDirty(false);
		}
		return getCurrentFulfillmentState();
	}

	private FulfillmentState calculateCompositeFulfillmentState(FulfillmentStateProvider fulfillmentStateProvider, Node orderDataNode) throws OMSException {
		List<FulfillmentState> contributingStates = new ArrayList<FulfillmentState>();
		// Each component item's own state is added, with "no state" translated into the model's
		// initial state before it contributes.
		if (CollectionUtils.isNotEmpty(getComponents())) {			
			for (OrderComponentOrderItem orderComponentOrderItem : getOrderComponentItemsMap().values()) {
				FulfillmentState orderComponentOrderItemState = orderComponentOrderItem.getFulfillmentState(getOrchestrationPlan(), fulfillmentStateProvider, orderDataNode);
				contributingStates.add(translateNoStateToModelInitialState(fulfillmentStateProvider, orderComponentOrderItemState));
			}
		}
		
		// The return value is discarded; the call is made before the loop below reads each child's
		// existence.
		fulfillmentStateProvider.getOrderItemExists(getKey().getOrderID(), getChildren());
		
		for (OrderItem child : getChildren()) {
			// Children are visited recursively through their own getFulfillmentState. A child
			// whose whole subtree has no components is skipped, so it cannot pull the composite
			// toward an initial state.
			if (child.getOrderItemExists() == OrderItemExistance.Exists && isEligibleForFulfillmentState(child)) {
				FulfillmentState childOrderItemState = child.getFulfillmentState(fulfillmentStateProvider, orderDataNode);
				contributingStates.add(translateNoStateToModelInitialState(fulfillmentStateProvider, childOrderItemState));
			}
		}
		
		// Example: an item with no components and two existing children that both lack components
		// anywhere collects nothing. It returns null, so no change is logged.
		if (CollectionUtils.isNotEmpty(contributingStates)) {
			FulfillmentState compositeState = fulfillmentStateProvider.calculateOrderItemState(getKey().getOrderID(),
					getNodeIndex(), getOrderItemSpecRef(), getProductSpec(), contributingStates);
			if (LOG.isDebugEnabled()) {
				StringBuilder sb = new StringBuilder();
				sb.append("Composite Fulfillment State of Order Item " + getName())
				.append(" evaluated to ").append(compositeState);
				LOG.debug(sb.toString());
			}
			return compositeState;
		} else {
			if (LOG.isDebugEnabled()) {
				StringBuilder sb = new StringBuilder("Order Item " + getName());
				sb.append(" and all of its children(if any) in the hierarchy are NOT orchestrated to any Order Components.");
				sb.append(" The Composite Fulfillment State is evaluated to null or empty.");
				LOG.debug(sb.toString());
			}
			return null;
		}
	}
	
	/**
	 * Verify if this order item or one of it's children contains order components.
	 * @param orderItem
	 * @return true if this order or one of its children contains any order components.
	 */
	protected boolean isEligibleForFulfillmentState(OrderItem orderItem) {
		// Depth-first search that stops at the first item in the subtree owning at least one
		// component.
		if (CollectionUtils.isNotEmpty(orderItem.getComponents())) {
			return true;
		}
		for ( OrderItem child : orderItem.getChildren()) {
			if (isEligibleForFulfillmentState(child)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void calculatePONR(FulfillmentStateProvider fulfillmentStateProvider, FulfillmentState orderComponentOrderItemState, List<OrderComponentSpecRef> orderComponentSpecs) {
		try {
			Model model = OrchestrationModelFactory.getOrchestrationPlanModel();
			ProductSpecRef productSpecRef = getProductSpec();
			// The model picks the PoNR from the product spec, the component specs and the given
			// component item state.
			PointOfNoReturnType newPoNR = model.getPoNRValue(productSpecRef, orderComponentSpecs, orderComponentOrderItemState);

			setPoNR(newPoNR);
			// An empty name means no usable PoNR type was resolved, so the provider's initial PoNR
			// string is used instead.
			if("".equals(getPoNR())){
				poNR  = fulfillmentStateProvider.getInitialPoNR();
			}
		} catch (OrchestrationPlanGeneratorException e) {
			// Failure to load the model is logged and swallowed, leaving the PoNR as it was.
			LOG.error("An unexpected error retrieving the Orchestration Model is preventing checking the Point of No Return settings.", e);
		}
	}

	@Override
	protected OrderComponentOrderItem createOrderComponentOrderItem(long componentIndex, List<OrderComponentSpecRef> orderComponentSpecs) {
		return new OrderComponentOrderItem(componentIndex, this, orderComponentSpecs);
	}

	@Override
	public OrderItem self() {
		return this;
	}

	@Override
	public OrderItemExistance getOrderItemExists() {
		return this.orderItemExists;
	}
	
	@Override
	public void setOrderItemExists( OrderItemExistance orderItemExists ) {
		this.orderItemExists = orderItemExists;
		// Unknown leaves the deleted flag as it was; only a definite answer changes it.
		if ( this.orderItemExists == OrderItemExistance.DoesNotExist ) {
			setIsOrderItemDeleted( true );
		} else if ( this.orderItemExists == OrderItemExistance.Exists ) {
			setIsOrderItemDeleted( false );
		}
	}
	
	@Override
	public OrderItem getParent(){
		OrderItem parent = null;
		// Without a parent id there is no lookup, and the item is treated as a root.
		if(getParentId()!=null){
			parent = findBaseOrderItem(getParentId());
		}
		return parent;
	}

	@Override
	protected OrderItem findBaseOrderItem(final Long nodeIndex) {
		OrderItem item = null;
		OrchestrationPlan plan = getOrchestrationPlan();
		// The plan is searched with its own context order ID rather than this item's key; a
		// missing plan or null index yields null.
		if (plan != null && nodeIndex != null) {
			item = plan.findOrderItem(plan.getPlanContext().getOrderID(), nodeIndex);
		}
		return item;
	}
	
	@Override
	protected Collection<BaseOrderItem<?>> getAllChildren() {
		// Merges real children and transformed items into one new collection and wraps it
		// read-only, so callers cannot change either source through it.
		Collection<BaseOrderItem<?>> allChildren = CollectionUtils.<BaseOrderItem<?>> union(getChildren(), getTransformedOrderItems());
		return Collections.unmodifiableCollection(allChildren);
	}
	
	@Override
	protected  ControlDataMnemonic getControlDataMnemonic() {
		return ControlDataMnemonic.ORDER_ITEM;
	}
}
