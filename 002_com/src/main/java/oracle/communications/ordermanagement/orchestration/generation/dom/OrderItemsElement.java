/*
 * Presents an order's items as a lazily built DOM element, named orderItems by default. Its
 * children are one OrderItemElement per item, followed by one element named transformedOrderItem
 * per transformed item; the first group is built with the flag true, the second with a null
 * argument and the flag false. The list is built once under the instance lock and cached in a
 * volatile field.
 */
package oracle.communications.ordermanagement.orchestration.generation.dom;

import java.util.Collection;
import java.util.Collections;

import oracle.communications.ordermanagement.orchestration.generation.OrderItem;
import oracle.communications.ordermanagement.util.dom.xml.AbstractOSMElement;
import oracle.communications.ordermanagement.util.dom.xml.BaseNodeList;

import org.apache.commons.collections4.CollectionUtils;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OrderItemsElement extends AbstractOSMElement {

	private final Collection<OrderItem> orderItems;
	private final Collection<OrderItem> transformedOrderItems;
	private volatile NodeList children;

	public OrderItemsElement(final Element parentElement, final Collection<OrderItem> orderItems, final Collection<OrderItem> transformedOrderItems) {
		this("orderItems", parentElement, orderItems, transformedOrderItems);
	}

	public OrderItemsElement(final String localName, final Element parentElement, final Collection<OrderItem> orderItems, final Collection<OrderItem> transformedOrderItems) {
		super(parentElement, localName);
		this.orderItems = orderItems;
		// Null or empty transformed collections become an empty list, so the second loop in
		// getChildNodes simply adds nothing.
		if(CollectionUtils.isNotEmpty(transformedOrderItems)) {
			this.transformedOrderItems = transformedOrderItems;
		} else {
			this.transformedOrderItems = Collections.emptyList();
		}
	}

	@Override
	public String getNodeValue() throws DOMException {
		return null;
	}

	@Override
	public boolean hasChildNodes() {
		return true;
	}

	@Override
	public NodeList getChildNodes() {
		NodeList result = this.children;
		if(result == null) {
			synchronized(this) {
				if((result = this.children) == null) {
					result = new BaseNodeList();
					// Regular items come first in collection order, then transformed ones; e.g. 3
					// items and 2 transformed items give 5 children, with indices 3 and 4 named
					// transformedOrderItem.
					for(final OrderItem orderItem : this.orderItems) {
						((BaseNodeList)result).add(new OrderItemElement(getOwnerDocument(), this, orderItem, true));
					}
					for(final OrderItem transformedItem : this.transformedOrderItems) {
						((BaseNodeList)result).add(new OrderItemElement("transformedOrderItem",getOwnerDocument(), this, transformedItem, null, false));
					}
					this.children = result;
				}
			}
		}
		return result;
	}
}
