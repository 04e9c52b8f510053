/*
 * Exposes an order item's property values as a DOM element named properties, built lazily from the
 * item. Its attributes declare the spec namespace under the prefix prop and, when the spec
 * references a complex data type, add a type attribute in {namespace}name form. Its children are
 * one OrderItemPropertyElement per property definition in the item's property map, each given the
 * prop prefix and the item's namespace. Attributes and children each have their own lock object,
 * so building one never waits on the other.
 */
package oracle.communications.ordermanagement.orchestration.generation.dom;

import com.oracle.xmlns.communications.ordermanagement.model.ComplexDataTypeRefType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemPropertyType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpec;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.communications.ordermanagement.orchestration.generation.OrderItem;
import oracle.communications.ordermanagement.util.dom.xml.AbstractOSMElementWithAttributes;
import oracle.communications.ordermanagement.util.dom.xml.BaseAttr;
import oracle.communications.ordermanagement.util.dom.xml.BaseNamedNodeMap;
import oracle.communications.ordermanagement.util.dom.xml.BaseNodeList;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OrderItemPropertiesElement extends AbstractOSMElementWithAttributes {
	/**
	 * Prefix shared by the xmlns declaration on this element and by every child property element.
	 */
	private static final String PROP_NS_PREFIX = "prop";
	private final OrderItem orderItem;
	/**
	 * Separate locks so a thread building attributes does not block one building children, and the
	 * reverse.
	 */
	private final Object attrLock = new Object();
	private final Object childrenLock = new Object();
	private NodeList children;
	private NamedNodeMap attributes;
	private Map<String, String> propertyNamespacesToPrefix;

	public OrderItemPropertiesElement(final Document ownerDocument, final Element parentElement, final OrderItem orderItem) {
		this("properties", ownerDocument, parentElement, orderItem);
	}

	public OrderItemPropertiesElement(String localName, final Document ownerDocument, final Element parentElement, final OrderItem orderItem) {
		super(localName, ownerDocument, parentElement);
		this.orderItem = orderItem;
	}

	@Override
	public NamedNodeMap getAttributes() {
		synchronized(this.attrLock) {
			if (this.attributes == null) {
				// Room for at most two attributes: the namespace declaration and the optional
				// type.
				final int maxLength = 2;
				Map<String, Node> empty = new LinkedHashMap<>(maxLength);
				this.attributes = new BaseNamedNodeMap(empty);

				final OrderItemSpec spec = this.orderItem.getOrderItemSpec();
				final String specNsUri = spec.getNamespace();
				// Declares xmlns:prop bound to the spec namespace, placed in the XML
				// namespace-declaration namespace.
				Attr specNsAttr = new BaseAttr(this, PROP_NS_PREFIX, "http://www.w3.org/2000/xmlns/", "xmlns", specNsUri);
				this.attributes.setNamedItemNS(specNsAttr);

				if (spec.isSetComplexDataType()) {
					final ComplexDataTypeRefType cdtRef = spec.getComplexDataType();
					// Builds the type name in Clark form; for example a reference with namespace
					// urn:x and name Address yields {urn:x}Address.
					final Attr cdtTypeAttr = new BaseAttr(this, "type", "{" + cdtRef.getNamespace() + "}" + cdtRef.getName());
					this.attributes.setNamedItem(cdtTypeAttr);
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
		return true;
	}

	@Override
	public NodeList getChildNodes() {
		synchronized(this.childrenLock) {
			if (this.children == null) {
				this.children = new BaseNodeList();
				Map<OrderItemPropertyType, List<Node>> properties = this.orderItem.getProperties();
				// Child order follows the key iteration order of the map returned by
				// getProperties.
				for (OrderItemPropertyType propertyDef : properties.keySet()) {
					// The value list may be null or empty; OrderItemPropertyElement replaces
					// either with an empty list.
					List<Node> propertyValue = properties.get(propertyDef);
					((BaseNodeList)this.children).add(new OrderItemPropertyElement(this, propertyDef, propertyValue, PROP_NS_PREFIX, this.orderItem.getNamespace()));
				}
			}
		}
		return this.children;
	}
}
