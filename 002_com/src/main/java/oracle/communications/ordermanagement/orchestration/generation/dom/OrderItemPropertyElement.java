/*
 * Wraps one order item property and its value nodes as a DOM element, in one of two modes fixed at
 * construction by the definition's useComplexDataType flag. In plain mode the element name comes
 * from the orchestration plan model, falling back to the definition name, every value node becomes
 * a child, and attributes come from the superclass. In complex-data-type mode the first value node
 * must be an Element, and its local name, children and attributes, minus XML Schema instance type
 * markup, stand in for this element's own. Children, attributes and the XML text from toString are
 * computed once and cached, and each child is wrapped with this element as its parent.
 */
package oracle.communications.ordermanagement.orchestration.generation.dom;

import com.oracle.xmlns.communications.ordermanagement.model.OrderItemPropertyType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.communications.ordermanagement.orchestration.generation.OrchestrationModelFactory;
import oracle.communications.ordermanagement.orchestration.generation.OrchestrationPlanGeneratorException;
import oracle.communications.ordermanagement.util.dom.xml.AbstractElement;
import oracle.communications.ordermanagement.util.dom.xml.BaseAttr;
import oracle.communications.ordermanagement.util.dom.xml.BaseNamedNodeMap;
import oracle.communications.ordermanagement.util.dom.xml.BaseNodeList;
import oracle.communications.ordermanagement.util.dom.xml.WrappedElementWithUserData;
import oracle.communications.ordermanagement.util.dom.xml.WrappedNode;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OrderItemPropertyElement extends AbstractElement {

	private final OrderItemPropertyType propertyDef;
	private final List<Node> propertyValue;
	private final String nsPrefix;
	private final String namespace;
	/**
	 * Set only when the definition both sets and enables useComplexDataType; an unset flag counts
	 * as false.
	 */
	private final boolean isCdt;
	/**
	 * Cached on the first getLocalName call.
	 */
	private String localName;
	/**
	 * Cached first value node, set by getCdtElement.
	 */
	private Element cdtElement;
	private volatile NodeList children;
	private volatile NamedNodeMap attributes;
	/**
	 * Cached XML rendering from toString; transient so it is not serialized.
	 */
	private transient String toString;


	public OrderItemPropertyElement(final Node parentNode, final OrderItemPropertyType propertyDef, final List<Node> propertyValue, final String nsPrefix, final String namespace) {
		super(parentNode);
		this.propertyDef = propertyDef;
		// Null or empty value lists become an immutable empty list, so later code can call isEmpty
		// and get(0) without a null check.
		if(CollectionUtils.isNotEmpty(propertyValue)) {
			this.propertyValue = propertyValue;
		} else {
			this.propertyValue = Collections.emptyList();
		}
		this.nsPrefix = nsPrefix;
		this.namespace = namespace;
		this.isCdt = propertyDef.isSetUseComplexDataType() && propertyDef.getUseComplexDataType();
	}

	@Override
	public String getLocalName() {
		if(this.localName == null) {
			// The mode picks the source: the first value element's local name in complex mode, the
			// plan model's entity name otherwise.
			this.localName = this.isCdt ? getCdtLocalName() : getNonCdtLocalName();
		}
		return this.localName;
	}

	private String getNonCdtLocalName() {
		if(this.propertyDef == null) {
			throw new DOMException(DOMException.INVALID_STATE_ERR, "Property definition is null.");
		}
		// If the plan model cannot supply an entity name, the raw definition name is used instead.
		try {
			return OrchestrationModelFactory.getOrchestrationPlanModel().getEntityName(this.propertyDef);
		} catch(OrchestrationPlanGeneratorException e) {
			return this.propertyDef.getName();
		}
	}

	private String getCdtLocalName() {
		return getCdtElement().getLocalName();
	}

	@Override
	public String getNodeValue() {
		return null;
	}

	@Override
	public boolean hasChildNodes() {
		// Answers from the value list, so a property with no values reports no children.
		return !this.propertyValue.isEmpty();
	}

	@Override
	public NodeList getChildNodes() {
		NodeList result = this.children;
		if(result == null) {
			synchronized(this) {
				if((result = this.children) == null) {
					// Sets the field and the local together inside the lock; the outer read of the
					// volatile field lets later calls skip locking.
					this.children = result = this.isCdt ? getCdtChildren() : getNonCdtChildren();
				}
			}
		}
		return result;
	}

	private NodeList getNonCdtChildren() {
		final BaseNodeList children = new BaseNodeList();
		addChildren(children, this.propertyValue);
		return children;
	}

	private NodeList getCdtChildren() {
		final BaseNodeList nodeList = new BaseNodeList();
		// In complex mode the children are those of the first value element, not the value nodes
		// themselves.
		addChildren(nodeList, XMLHelper.toIterable(getCdtElement().getChildNodes()));
		return nodeList;
	}

	private void addChildren(final BaseNodeList nodeList, final Iterable<Node> children) {
		for(final Node child : children) {
			final Node wrappedChild;
			// Element children get the user-data-aware wrapper; text, comments and every other
			// node type get the plain wrapper.
			switch(child.getNodeType()) {
				case ELEMENT_NODE:
					wrappedChild = new WrappedElementWithUserData(getOwnerDocument(), this, child);
					break;
				default:
					// all other node types
					wrappedChild = new WrappedNode(getOwnerDocument(), this, child);
					break;
			}
			nodeList.add(wrappedChild);
		}
	}

	@Override
	public String getNamespaceURI() {
		return this.namespace;
	}

	@Override
	public String getPrefix() {
		return this.nsPrefix;
	}

	@Override
	public NamedNodeMap getAttributes() {
		if(this.isCdt) {
			NamedNodeMap result = this.attributes;
			if(result == null) {
				synchronized(this) {
					if((result = this.attributes) == null) {
						// Copied once from the value element, with schema-instance markup dropped.
						this.attributes = result = copyNoSchemaTypes(getCdtElement().getAttributes());
					}
				}
			}
			return result;
		} else {
			// In plain mode the superclass supplies the attributes.
			return super.getAttributes();
		}
	}

	private NamedNodeMap copyNoSchemaTypes(final NamedNodeMap attributes) {
		final int sourceLength = attributes.getLength();
		// Sized to the source so copying never needs to grow the map.
		Map<String, Node> empty = new LinkedHashMap<>(sourceLength);
		BaseNamedNodeMap<Map<String, Node>> attrMap = new BaseNamedNodeMap<Map<String, Node>>(empty);
		for(int i = 0; i < sourceLength; i++) {
			final Attr sourceAttr = (Attr)attributes.item(i);
			final String ns = sourceAttr.getNamespaceURI();
			// Attributes with a namespace are keyed by namespace and local name, and
			// schema-instance markup among them is skipped; attributes without a namespace are
			// keyed by their plain name.
			if(ns != null) {
				if(!isSchemaAttribute(sourceAttr, ns)) {
					attrMap.setNamedItemNS(copy(sourceAttr));
				}
			} else {
				attrMap.setNamedItem(copy(sourceAttr));
			}
		}
		return attrMap;
	}

	private boolean isSchemaAttribute(final Attr attr, final String namespace) {
		final String prefix = attr.getPrefix();
		final String value = attr.getValue();
		// A declaration counts as schema markup when it is an xmlns: attribute in the
		// namespace-declaration namespace whose value is the XML Schema instance URI; e.g.
		// xmlns:xsi bound to that URI matches whatever prefix it declares, while a default xmlns
		// declaration has no prefix and never matches.
		final boolean xsiDeclaration = "http://www.w3.org/2000/xmlns/".equals(namespace) && "xmlns".equals(prefix) && "http://www.w3.org/2001/XMLSchema-instance".equals(value);
		final boolean schemaAttr;
		if(!xsiDeclaration) {
			final String localName = attr.getLocalName();
			// Otherwise only the type attribute in the schema instance namespace counts; xsi:nil
			// and other schema instance attributes are kept.
			final boolean typeDeclaration = "http://www.w3.org/2001/XMLSchema-instance".equals(namespace) && "type".equals(localName);
			schemaAttr = typeDeclaration;
		} else {
			schemaAttr = true;
		}
		return schemaAttr;
	}

	private Attr copy(final Attr attr) {
		final String localName = attr.getLocalName();
		final String attrName;
		final String namespace;
		final String prefix;
		// Namespace-aware attributes keep their namespace, prefix and local name; attributes
		// created without namespace support have no local name, so only the qualified name is
		// copied.
		if(localName != null) {
			attrName = localName;
			namespace = attr.getNamespaceURI();
			prefix = attr.getPrefix();
		} else {
			attrName = attr.getName();
			namespace = null;
			prefix = null;
		}
		return new BaseAttr((Element)getParentNode(), attrName, namespace, prefix, attr.getValue());
	}

	@Override
	public boolean hasAttributes() {
		// Goes through getAttributes so the answer matches the mode in use.
		return getAttributes().getLength() > 0;
	}

	@Override
	public boolean hasAttribute(final String name) {
		// In complex mode lookups go to the copied map, so a dropped xsi:type is reported absent.
		if(this.isCdt) {
			return getAttributes().getNamedItem(name) != null;
		} else {
			return super.hasAttribute(name);
		}
	}

	@Override
	public boolean hasAttributeNS(final String namespaceURI, final String localName) {
		if(this.isCdt) {
			return getAttributes().getNamedItemNS(namespaceURI, localName) != null;
		} else {
			return super.hasAttributeNS(namespaceURI, localName);
		}
	}

	@Override
	public String getAttribute(final String name) {
		if(this.isCdt) {
			final Attr attr = getAttributeNode(name);
			// A missing attribute yields the empty string, as the DOM getAttribute contract
			// requires.
			return attr != null ? attr.getValue() : "";
		} else {
			return super.getAttribute(name);
		}
	}

	@Override
	public String getAttributeNS(final String namespaceURI, final String localName) {
		if(this.isCdt) {
			final Attr attr = getAttributeNodeNS(namespaceURI, localName);
			return attr != null ? attr.getValue() : "";
		} else {
			return super.getAttributeNS(namespaceURI, localName);
		}

	}

	@Override
	public Attr getAttributeNode(final String name) {
		if(this.isCdt) {
			return (Attr)getAttributes().getNamedItem(name);
		} else {
			return super.getAttributeNode(name);
		}
	}

	@Override
	public Attr getAttributeNodeNS(final String namespaceURI, final String localName) {
		if(this.isCdt) {
			return (Attr)getAttributes().getNamedItemNS(namespaceURI, localName);
		} else {
			return super.getAttributeNodeNS(namespaceURI, localName);
		}
	}

	@Override
	public String toString() {
		if(this.toString == null) {
			try {
				// Any failure while serialising, errors included, falls back to the default object
				// string, which is then cached like a good result.
				this.toString = XMLHelper.asXML(this);
			} catch(final Throwable t) {
				this.toString = super.toString();
			}
		}
		return this.toString;
	}

	private Element getCdtElement() {
		if(this.cdtElement == null) {
			// Complex mode needs at least one value node: an empty list raises INVALID_STATE_ERR,
			// and a first node that is not an Element raises TYPE_MISMATCH_ERR.
			if(this.propertyValue.isEmpty()) {
				throw new DOMException(DOMException.INVALID_STATE_ERR, "CDT property node set is empty.");
			}
			// Only the first value node is used; any further values play no part in complex mode.
			final Node node = this.propertyValue.get(0);
			if(!(node instanceof Element)) {
				throw new DOMException(DOMException.TYPE_MISMATCH_ERR, "CDT node not instance of " + Element.class);
			}
			this.cdtElement = (Element)node;
		}
		return this.cdtElement;
	}
}
