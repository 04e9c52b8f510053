package oracle.communications.ordermanagement.orchestration.execution.provider;

import java.util.ArrayList;
import java.util.List;

import oracle.communications.ordermanagement.orchestration.composition.FulfillmentState;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponent;
import oracle.communications.ordermanagement.orchestration.execution.OrderItem;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Holds logs of orchestration fulfillment state changes for an order.
 */
public class FulfillmentStateChangeLog {
	
	/**
	 * Every change created here reports this order id through the inner classes, since they are
	 * non-static and read it from the enclosing log.
	 */
	private final long orderId;
	private final String user;
	/**
	 * All changes in the order they were added, of every kind.
	 */
	private final List<OrderFulfillmentChange> changes = new ArrayList<OrderFulfillmentChange>();
	/**
	 * A subset of changes: only item and item-component state changes whose item has no parent.
	 * Order-level and PoNR changes never land here.
	 */
	private final List<OrderFulfillmentChange> rootItemChanges = new ArrayList<OrderFulfillmentChange>();
	
	/**
	 * Fulfillment state change type for an order, order item, order component
	 * and order item order components, order item PoNR.
	 */
	public abstract class OrderFulfillmentChange {	
		public long getOrderId() {
			return orderId;
		}
	}
	
	/**
	 * Fulfillment state change type for an order.
	 */
	public class OrderFulfillmentStateChange extends OrderFulfillmentChange {
		private final FulfillmentState previousState;
		private final FulfillmentState newState;
		
		OrderFulfillmentStateChange(FulfillmentState previousState, FulfillmentState newState) {
			this.previousState = previousState;
			this.newState = newState;
		}
		
		public FulfillmentState getPreviousFulfillmentState() {
			return previousState;
		}
		
		public FulfillmentState getNewFulfillmentState() {
			return newState;
		}
		
		@Override
		public String toString() {
			return new ToStringBuilder(this)
				.append("orderId", getOrderId())
				.append("previousState", getPreviousFulfillmentState())
				.append("newState", getNewFulfillmentState())
				.toString();		
		}
	}
	
	/**
	 * Fulfillment state change type for an order item.
	 */
	public class OrderItemFulfillmentStateChange extends OrderFulfillmentStateChange {
		private final OrderItem orderItem;
		
		/* package */ OrderItemFulfillmentStateChange(FulfillmentState previousState, FulfillmentState newState, OrderItem orderItem) {
			super(previousState, newState);
			this.orderItem = orderItem;
		}
		
		public OrderItem getOrderItem() {
			return orderItem;
		}
		
		@Override
		public String toString() {
			return new ToStringBuilder(this)
				.append("orderId", getOrderId())
				.append("orderItem", getOrderItem())
				.append("previousState", getPreviousFulfillmentState())
				.append("newState", getNewFulfillmentState())
				.toString();		
		}
	}
	
	/**
	 * Fulfillment state change type for an order component under an order item.
	 */
	public class OrderComponentOrderItemFulfillmentStateChange extends OrderFulfillmentStateChange {
		private final OrderComponent orderComponent;
		private final OrderItem orderItem;
		private final String stateDescription;
		
		/* package */ OrderComponentOrderItemFulfillmentStateChange(FulfillmentState previousState, FulfillmentState newState, OrderItem orderItem, OrderComponent orderComponent, String stateDescription) {
			super(previousState, newState);
			this.orderItem = orderItem;
			this.orderComponent = orderComponent;
			// Null descriptions become an empty string so getStateDescription never returns null.
			this.stateDescription = (stateDescription != null) ? stateDescription : "";
		}
		
		public OrderItem getOrderItem() {
			return orderItem;
		}
		
		public OrderComponent getOrderComponent() {
			return orderComponent;
		}
		
		public String getStateDescription() {
			return stateDescription;
		}

		@Override
		public String toString() {
			// The state description is left out of this string.
			return new ToStringBuilder(this)
				.append("orderId", getOrderId())
				.append("orderItem", getOrderItem())
				.append("orderComponent", getOrderComponent())
				.append("previousState", getPreviousFulfillmentState())
				.append("newState", getNewFulfillmentState())
				.toString();		
		}
	}
	
	/**
	 * PoNR change type for an order item.
	 */
	public class OrderItemPoNRChange extends OrderFulfillmentChange {
	    /**
	     * PoNR values are plain strings; the provider defines "[HARD]" and "[SOFT]" markers but
	     * nothing here checks them.
	     */
	    private final OrderItem orderItem;
        private final String previousPoNR;
        private final String newPoNR;
        
        OrderItemPoNRChange(String previousPoNR, String newPoNR, OrderItem orderItem) {
            this.orderItem = orderItem;
            this.previousPoNR = previousPoNR;
            this.newPoNR = newPoNR;
        }
        
        public OrderItem getOrderItem() {
            return this.orderItem;
        }
        
        public String getPreviousPoNR() {
            return previousPoNR;
        }
        
        public String getNewPoNR() {
            return newPoNR;
        }
        
        @Override
        public String toString() {
            return new ToStringBuilder(this)
                .append("orderId", getOrderId())
                .append("orderItem", getOrderItem())
                .append("previousPoNR", getPreviousPoNR())
                .append("newPoNR", getNewPoNR())
                .toString();
        }
        
	}
	
	/**
	 * Constructor.
	 * 
	 * @param orderId order ID
	 * @param user user name
	 */
	public FulfillmentStateChangeLog(long orderId, String user) {
		this.orderId = orderId;
		this.user = user;
	}
	
	/**
	 * Add a fulfillment state change of an order item.
	 * 
	 * @param orderItem order item
	 * @param previousState previous state
	 * @param newState new state
	 */
	public void addFulfillmentStateChanged(OrderItem orderItem, FulfillmentState previousState, FulfillmentState newState) {
		// The change is always logged; a null item is kept in it but never counts as a root
		// change.
		OrderItemFulfillmentStateChange change = new OrderItemFulfillmentStateChange(previousState, newState, orderItem);
		changes.add(change);
		if (orderItem != null) {
			// A root item is one whose parent is null; only those also go to the root list, as the
			// same object.
			if (orderItem.getParent() == null)
				rootItemChanges.add(change);
		}
	}
	
	/**
	 * Add a fulfillment state change of an order component of an order item.
	 * 
	 * @param orderItem order item
	 * @param orderComponent order component
	 * @param previousState previous state
	 * @param newState new state
	 * @param stateDescription state description
	 */
	public void addOrderItemOrderComponentFulfillmentStateChanged(OrderItem orderItem, OrderComponent orderComponent, FulfillmentState previousState, FulfillmentState newState, String stateDescription) {
		OrderComponentOrderItemFulfillmentStateChange change = new OrderComponentOrderItemFulfillmentStateChange(previousState, newState, orderItem, orderComponent, stateDescription);
		changes.add(change);
		// Same root rule as for item state changes: null items are logged but not treated as
		// roots.
		if (orderItem != null) {
			if (orderItem.getParent() == null)
				rootItemChanges.add(change);
		}
	}
	
	/**
	 * Add a fulfillment state change of an order.
	 * 
	 * @param previousState previous state
	 * @param newState new state
	 */
	public void addOrderFulfillmentStateChanged(FulfillmentState previousState, FulfillmentState newState) {
		OrderFulfillmentStateChange change = new OrderFulfillmentStateChange(previousState, newState);
		// Order-level changes go only to the full list, never to the root list.
		changes.add(change);
	}
	
    /**
     * Add a PoNR value change of an order item.
     * 
     * @param orderItem order item
     * @param previousPoNR value of PoNR before change
     * @param newPoNR new value of PoNR
     */
    public void addOrderItemPoNRChange(OrderItem orderItem, String previousPoNR, String newPoNR) {
        // PoNR changes go only to the full list, whatever the item's parent.
        OrderItemPoNRChange change = new OrderItemPoNRChange(previousPoNR, newPoNR, orderItem);
        changes.add(change);
    }
	
	/**
	 * Gets the logged list of changes.
	 * 
	 * @return the logged list of changes.
	 */
	public List<OrderFulfillmentChange> getOrderFulfillmentChanges() {
		// Returns the live list, not a copy; callers that modify it change the log.
		return changes;
	}
	
	/**
	 * Gets the logged list of root order item changes.
	 * 
	 * @return the logged list of root order item changes.
	 */
	public List<OrderFulfillmentChange> getOrderItemRootFulfillmentStateChanges() {
		// Also the live list; each entry here is the same object held in the full change list.
		return rootItemChanges;
	}
	
	/**
	 * Gets the order id.
	 * 
	 * @return the order id.
	 */
	public long getOrderId() {
		return orderId;
	}
	
	/**
	 * Gets the user name.
	 * 
	 * @return the user name.
	 */
	public String getUser() {
		return user;
	}
}
