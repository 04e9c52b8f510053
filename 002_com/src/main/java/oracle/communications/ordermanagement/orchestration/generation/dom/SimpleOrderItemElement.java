/*
 * Renders one order item as an orderItem DOM element carrying its id and its descendants within a
 * single hierarchy. Attributes hold the item's id plus whatever the superclass reports; children
 * are SimpleOrderItemElements for the item's children in the same hierarchy, so a tree of these
 * elements mirrors the item tree one level per getChildNodes call. Both are built on first request
 * under the instance lock and cached in volatile fields.
 */
package oracle.communications.ordermanagement.orchestration.generation.dom;

import com.brivanex.oms.model.order.dom.BaseNamedNodeMap;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemHierarchyType;

import java.util.HashMap;
import java.util.Map;

import oracle.communications.ordermanagement.orchestration.generation.OrderItem;
import oracle.communications.ordermanagement.util.dom.xml.AbstractOSMElementWithAttributes;
import oracle.communications.ordermanagement.util.dom.xml.BaseAttr;
import oracle.communications.ordermanagement.util.dom.xml.BaseNodeList;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SimpleOrderItemElement extends AbstractOSMElementWithAttributes {

	private final OrderItem orderItem;
	private final OrderItemHierarchyType orderItemHierarchy;
	private volatile NodeList children;
	private volatile NamedNodeMap attributes;

	public SimpleOrderItemElement(final Document ownerDocument, final Node parentNode, final OrderItem orderItem, final OrderItemHierarchyType orderItemHierarchy) {
		this("orderItem",ownerDocument, parentNode, orderItem, orderItemHierarchy);
	}

	public SimpleOrderItemElement(final String localName, final Document ownerDocument, final Node parentNode, final OrderItem orderItem, final OrderItemHierarchyType orderItemHierarchy) {
		super(localName, ownerDocument, parentNode);
		this.orderItem = orderItem;
		this.orderItemHierarchy = orderItemHierarchy;
	}

	@Override
	public NamedNodeMap getAttributes() {
		NamedNodeMap result = this.attributes;
		if(result == null) {
			synchronized(this) {
				if((result = this.attributes) == null) {
					final Map<String, Node> localAttributes = new HashMap<>();
					// The numeric id is boxed to a Long as the attribute value; e.g. id 42 becomes
					// an id attribute with value 42.
					final Attr idAttr = new BaseAttr(this, "id", Long.valueOf(getOrderItem().getId()));
					localAttributes.put(idAttr.getName(), idAttr);
					// Merges the superclass attributes into the same map before it is wrapped and
					// published.
					copyAttributes(super.getAttributes(), localAttributes);
					this.attributes = result = new BaseNamedNodeMap(localAttributes);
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
		// Always true; an item with no children in this hierarchy yields an empty list.
		return true;
	}

	@Override
	public NodeList getChildNodes() {
		NodeList result = this.children;
		if(result == null) {
			synchronized(this) {
				if((result = this.children) == null) {
					result = new BaseNodeList();
					// Children are looked up for the hierarchy given at construction, the same one
					// handed to each child, so a whole subtree stays in one hierarchy.
					for(final OrderItem childOrderItem : this.orderItem.getChildren(this.orderItemHierarchy)) {
						((BaseNodeList)result).add(new SimpleOrderItemElement(getOwnerDocument(), this, childOrderItem, this.orderItemHierarchy));
					}
					this.children = result;
				}
			}
		}
		return result;
	}

	public OrderItem getOrderItem() {
		return this.orderItem;
	}
}
