/*
 * Declares an item linked to source order items. It exposes a provider function name, mapping
 * contexts in total or for one source order item, an id, and an external state and description
 * looked up by order component id.
 */
package oracle.communications.ordermanagement.orchestration.execution;

import java.util.Set;

import javax.xml.namespace.QName;

public interface TransformedOrderItem extends BaseOrderItem<TransformedOrderItem> {

	public QName getProviderFunctionName();
	public Set<MappingContext> getMappingContexts();
	public Set<MappingContext> getMappingContexts(OrderItem orderItem);
	public Set<OrderItem> getSourceOrderItems();
	public String getId();
	public String getOrderComponentOrderItemExternalState(Long componentId);
	public String getOrderComponentOrderItemExternalStateDescription(Long componentId);

}
