/*
 * Presents one order item hierarchy as a read-only W3C DOM element whose attributes and children
 * are built on first request from a hierarchy definition and a collection of root order items, not
 * held as a parsed tree. getAttributes derives name, useForChildCompletionDependency and
 * isPhysicalHierarchy, then merges in the attributes the superclass reports. getChildNodes wraps
 * each root item in a SimpleOrderItemElement tied to the same hierarchy, and those elements build
 * their own children in turn. Both results are cached in volatile fields with double-checked
 * locking on the instance, so every caller after the first gets the same objects.
 */
package oracle.communications.ordermanagement.orchestration.generation.dom;

import com.brivanex.oms.model.order.dom.BaseNamedNodeMap;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemHierarchyType;

import java.util.Collection;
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

public class OrderItemHierarchyElement extends AbstractOSMElementWithAttributes {

	private final OrderItemHierarchyType orderItemHierarchy;
	private final Collection<OrderItem> rootOrderItems;
	private final String physicalHierarchy;
	/**
	 * Filled once by getChildNodes; volatile so a thread that skips the lock still sees a fully
	 * built list.
	 */
	private volatile NodeList children;
	private volatile NamedNodeMap attributes;

	public OrderItemHierarchyElement(final Document ownerDocument, final Node parentNode,
		final OrderItemHierarchyType orderItemHierarchy, final Collection<OrderItem> rootOrderItems, final String physicalHierarchy) {
		// Only this constructor reaches the private one, so every instance is named
		// orderItemHierarchy.
		this("orderItemHierarchy", ownerDocument, parentNode, orderItemHierarchy, rootOrderItems, physicalHierarchy);
	}

	private OrderItemHierarchyElement(final String localName, final Document ownerDocument, final Node parentNode,
		final OrderItemHierarchyType orderItemHierarchy, final Collection<OrderItem> rootOrderItems, final String physicalHierarchy) {
		super(localName, ownerDocument, parentNode);
		this.orderItemHierarchy = orderItemHierarchy;
		this.rootOrderItems = rootOrderItems;
		this.physicalHierarchy = physicalHierarchy;
	}

	@Override
	public NamedNodeMap getAttributes() {
		if(this.attributes == null) {
			// The second null check inside the lock stops two threads from both building the map;
			// the outer check skips locking once the map exists.
			synchronized(this) {
				if(this.attributes == null) {
					final Map<String, Node> localAttributes = new HashMap<>();
					String hierarchyName = getOrderItemHierarchy().getName();
					final Attr idAttr = new BaseAttr(this, "name", hierarchyName);
					localAttributes.put(idAttr.getName(), idAttr);

					Attr childCompletionDependencyAttr = new BaseAttr(this, "useForChildCompletionDependency", Boolean.valueOf(getOrderItemHierarchy().getUseForChildCompletionDependency()));
					localAttributes.put(childCompletionDependencyAttr.getName(), childCompletionDependencyAttr);

					// True only when the hierarchy name equals the physicalHierarchy string passed
					// in; for example name "functional" with physicalHierarchy "functional" gives
					// true, and any other name gives false.
					Attr physicalHierarchyAttr = new BaseAttr(this, "isPhysicalHierarchy", Boolean.valueOf(hierarchyName.equals(physicalHierarchy)));
					localAttributes.put(physicalHierarchyAttr.getName(), physicalHierarchyAttr);

					// Merges whatever attributes the superclass reports into the same map before
					// it is wrapped.
					copyAttributes(super.getAttributes(), localAttributes);
					// Assigned last, after the map is complete, so readers outside the lock never
					// see a partly filled map.
					this.attributes = new BaseNamedNodeMap(localAttributes);
				}
			}
		}
		return this.attributes;
	}

	@Override
	public String getNodeValue() throws DOMException {
		return null;
	}

	@Override
	public boolean hasChildNodes() {
		// Always true, even when the root item collection is empty; getChildNodes then returns an
		// empty list.
		return true;
	}

	@Override
	public NodeList getChildNodes() {
		NodeList result = this.children;
		if(result == null) {
			synchronized(this) {
				if((result = this.children) == null) {
					result = new BaseNodeList();
					// Child order follows the root item collection; each child carries this
					// hierarchy so its own children come from the same hierarchy.
					for(final OrderItem orderItem : getRootOrderItems()) {
						((BaseNodeList)result).add(new SimpleOrderItemElement(getOwnerDocument(), this, orderItem, getOrderItemHierarchy()));
					}
					this.children = result;
				}
			}
		}
		return result;
	}

	public OrderItemHierarchyType getOrderItemHierarchy() {
		return this.orderItemHierarchy;
	}

	public Collection<OrderItem> getRootOrderItems() {
		return this.rootOrderItems;
	}
}
