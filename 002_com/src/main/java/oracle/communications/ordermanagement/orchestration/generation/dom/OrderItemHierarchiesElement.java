/*
 * Groups an order's items by hierarchy type under one DOM element, with one
 * OrderItemHierarchyElement child per map entry. Children are created lazily under the instance
 * lock, cached in a volatile field, and follow the iteration order of the supplied map.
 */
package oracle.communications.ordermanagement.orchestration.generation.dom;

import com.oracle.xmlns.communications.ordermanagement.model.OrderItemHierarchyType;

import java.util.Collection;
import java.util.Map;

import oracle.communications.ordermanagement.orchestration.generation.OrderItem;
import oracle.communications.ordermanagement.util.dom.xml.AbstractOSMElement;
import oracle.communications.ordermanagement.util.dom.xml.BaseNodeList;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OrderItemHierarchiesElement extends AbstractOSMElement {

	private final Map<OrderItemHierarchyType, Collection<OrderItem>> orderItemHierarchyMap;
	/**
	 * Passed unchanged to every hierarchy child.
	 */
	private final String physicalHierarchy;
	private volatile NodeList children;
	
	/**
	 * The public entry point fixes the element name to orderItemHierarchies.
	 */
	public OrderItemHierarchiesElement(Element parentElement, Map<OrderItemHierarchyType, Collection<OrderItem>> orderItemHierarchyMap, String physicalHierarchy) {
		this("orderItemHierarchies", parentElement, orderItemHierarchyMap, physicalHierarchy);
	}

	private OrderItemHierarchiesElement(String localName, Element parentElement, Map<OrderItemHierarchyType, Collection<OrderItem>> orderItemHierarchyMap, 
			String physicalHierarchy) {
		super(parentElement, localName);
		this.orderItemHierarchyMap = orderItemHierarchyMap;
		this.physicalHierarchy = physicalHierarchy;
	}

	@Override
	public String getNodeValue() throws DOMException {
		return null;
	}

	@Override
	public boolean hasChildNodes() {
		// Returns true without consulting the map; an empty map yields an empty child list.
		return true;
	}

	@Override
	public NodeList getChildNodes() {
		NodeList result = children;
		if (result == null) {
			synchronized (this) {
				result = children;
				if (result == null) {
					result = new BaseNodeList();
					for (Map.Entry<OrderItemHierarchyType, Collection<OrderItem>> entry : getOrderItemHierarchyMap().entrySet()) {
						((BaseNodeList)result).add(new OrderItemHierarchyElement(getOwnerDocument(), this, entry.getKey(), entry.getValue(), this.physicalHierarchy));
					}
					children = result;
				}
			}
		}
		return result;
	}

	/**
	 * Returns the map passed in, which the constructor stores without copying.
	 */
	public Map<OrderItemHierarchyType, Collection<OrderItem>> getOrderItemHierarchyMap() {
		return orderItemHierarchyMap;
	}

}
