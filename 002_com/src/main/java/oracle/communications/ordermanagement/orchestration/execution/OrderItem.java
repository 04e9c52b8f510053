/*
 * Declares what an order item exposes: a point-of-no-return value it can compute, the transformed
 * order items linked to it overall and per order component, its fulfillment state read through a
 * provider, and a three-way flag for whether it is known to exist. A nested helper builds its
 * cache key.
 */
package oracle.communications.ordermanagement.orchestration.execution;

import com.oracle.xmlns.communications.ordermanagement.model.OrderComponentSpecRef;
import com.oracle.xmlns.communications.ordermanagement.model.PointOfNoReturnType;

import java.util.List;
import java.util.Set;

import oracle.communications.ordermanagement.orchestration.composition.FulfillmentState;
import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntityKey;
import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntityKeyFactory;
import oracle.communications.ordermanagement.orchestration.execution.provider.FulfillmentStateProvider;

import org.w3c.dom.Node;

public interface OrderItem extends BaseOrderItem<OrderItem> {

	public String getPoNR();
	public void setPoNR(PointOfNoReturnType ponr);
	public boolean isHardPoNR();
	public void add(TransformedOrderItem toi);
	public Set<TransformedOrderItem> getTransformedOrderItems();
	public FulfillmentState getFulfillmentState(FulfillmentStateProvider fsProvider, Node orderInstance);
	public void addComponentTransformedOrderItem(OrderComponent orderComponent, TransformedOrderItem toi);
	public void calculatePONR(FulfillmentStateProvider osProvider, FulfillmentState currentState, List<OrderComponentSpecRef> prioritizedSpecRef);
	public OrderItemExistance getOrderItemExists();
	public void setOrderItemExists(OrderItemExistance exists);
	public void markOrderComponentTransformedOrderItemUpdated(Long componentId, Long toiId);

	static enum OrderItemExistance {
		Exists,
		DoesNotExist,
		Unknown
	}

	public static class KeyGenerator {
		/**
		 * The private constructor leaves the static key method as the only use of this class.
		 */
		private KeyGenerator() {
		}

		/**
		 * Builds the key from the order id, the node index and the OrderItem class token, so every
		 * caller gets keys of one shape for a given item.
		 */
		public static OrderOrchestrationEntityKey getKey(long orderId, long nodeIndex) {
			return OrderOrchestrationEntityKeyFactory.instance().createKey(orderId, nodeIndex, OrderItem.class);
		}
	}
}
