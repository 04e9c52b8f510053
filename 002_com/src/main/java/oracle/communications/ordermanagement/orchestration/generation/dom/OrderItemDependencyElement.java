/*
 * Represents a dependency between two order items as an empty DOM element that carries the two
 * item ids as attributes. The attribute map is built once, on first request, under the instance
 * lock and cached in a volatile field. The element has no value and no children.
 */
package oracle.communications.ordermanagement.orchestration.generation.dom;

import com.brivanex.oms.model.order.dom.BaseNamedNodeMap;

import java.util.HashMap;
import java.util.Map;

import oracle.communications.ordermanagement.orchestration.generation.OrderItem;
import oracle.communications.ordermanagement.util.dom.xml.AbstractOSMElementWithAttributes;
import oracle.communications.ordermanagement.util.dom.xml.BaseAttr;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OrderItemDependencyElement extends AbstractOSMElementWithAttributes {

	/**
	 * Source item of the dependency; its id is rendered as fromOrderItemId, while the target's id
	 * becomes toOrderItemId.
	 */
	private final OrderItem fromOrderItem;
	private final OrderItem toOrderItem;
	private volatile NamedNodeMap attributes;
	
	/**
	 * Default form uses the element name dependency.
	 */
	public OrderItemDependencyElement(Document ownerDocument, Node parentNode, OrderItem fromOrderItem, OrderItem toOrderItem) {
		this("dependency", ownerDocument, parentNode, fromOrderItem, toOrderItem);
	}

	public OrderItemDependencyElement(String localName, Document ownerDocument, Node parentNode, OrderItem fromOrderItem, OrderItem toOrderItem) {
		super(localName, ownerDocument, parentNode);
		this.fromOrderItem = fromOrderItem;
		this.toOrderItem = toOrderItem;
	}

	@Override
	public NamedNodeMap getAttributes() {
		// Same double-checked pattern as the other elements: the volatile read first, then a
		// recheck under the lock before building.
		NamedNodeMap result = attributes;
		if (result == null) {
			synchronized (this) {
				result = attributes;
				if (result == null) {
					Map<String, Node> localAttributes = new HashMap<String, Node>();
					Attr fromOrderItemAttr = new BaseAttr(this, "fromOrderItemId", getFromOrderItem().getId());
					localAttributes.put(fromOrderItemAttr.getName(), fromOrderItemAttr);
					Attr toOrderItemAttr = new BaseAttr(this, "toOrderItemId", getToOrderItem().getId());
					localAttributes.put(toOrderItemAttr.getName(), toOrderItemAttr);
					// Attributes inherited from the base element are merged into the same map
					// after the two id attributes are placed.
					copyAttributes(super.getAttributes(), localAttributes);
					attributes = result = new BaseNamedNodeMap(localAttributes);
				}
			}
		}
		return result;
	}
	
	@Override
	public String getNodeValue() throws DOMException {
		return null;
	}

	@Override
	public boolean hasChildNodes() {
		return false;
	}

	/**
	 * Returns null rather than an empty list, so callers should consult hasChildNodes first.
	 */
	@Override
	public NodeList getChildNodes() {
		return null;
	}

	private OrderItem getToOrderItem() {
		return toOrderItem;
	}

	private OrderItem getFromOrderItem() {
		return fromOrderItem;
	}
	
}
