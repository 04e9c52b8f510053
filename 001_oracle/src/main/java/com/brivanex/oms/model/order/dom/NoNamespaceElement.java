/*
 * Read-only DOM Element view over a wrapped node that exposes only the type, index and
 * referencedIndex attributes. On the first attribute query it scans the wrapped element's
 * attributes once and folds any xsi:type into a type value of the form {namespace}localName. The
 * result is cached in a map. Child text and element nodes are wrapped in NoNamespaceText and
 * NoNamespaceElement on the first getChildNodes call and cached. Every cache is transient.
 */
package com.brivanex.oms.model.order.dom;

import java.util.HashMap;
import java.util.Map;

import oracle.communications.ordermanagement.util.ObjectHolder;
import oracle.communications.ordermanagement.util.dom.xml.BaseNodeList;
import oracle.communications.platform.cartridgemanagement.util.StringUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NoNamespaceElement extends AbstractElement {
	private static final Log LOG = LogFactory.getLog(NoNamespaceElement.class);
	public static final String XSITYPE_ATTR = "xsi:type";
	/**
	 * Null until the first getChildNodes call builds it.
	 */
	private transient BaseNodeList children;
	/**
	 * Null means translation has not run yet; it is the only guard that keeps the attribute scan
	 * to a single pass.
	 */
	private transient NamedNodeMap attributes = null;
	private final transient Node wrappedNode;
	private transient Attr typeAttr = null;
	private transient Attr indexAttr = null;
	private transient Attr refIndexAttr = null;
	
	public NoNamespaceElement(Node wrappedNode, Node parent) {
		super(parent);
		this.wrappedNode = wrappedNode;
	}
	private void translateAttributes() {
		if(this.attributes == null) {
			// Keys are fixed names, so the map holds at most three entries and every other source
			// attribute, including namespace declarations, is dropped.
			final Map<String, Node> attrMap = new HashMap<String, Node>();
			// The cast requires the wrapped node to be an Element; any other node type throws
			// ClassCastException here.
			final NamedNodeMap orgAttrsMap = ((Element)wrappedNode).getAttributes();
			if (orgAttrsMap != null) {
				for (int i = 0; i < orgAttrsMap.getLength(); i++) {
					final Node node = orgAttrsMap.item(i);
					translateAttribute(orgAttrsMap, node);

				}
			}
			if (typeAttr != null) {
				attrMap.put("type", typeAttr);
			}
			if (indexAttr != null) {
				attrMap.put("index", indexAttr);
			}
			if (refIndexAttr != null) {
				attrMap.put("referencedIndex", refIndexAttr);
			}
			this.attributes = new BaseNamedNodeMap(attrMap);
		}
	}

	/**
	 * Order matters. If xsi:type comes first, a later plain type attribute overwrites it with a
	 * warning; if type comes first, a later xsi:type is kept out. Either way the plain type wins.
	 * The comparison uses the resolved form, so type="{urn:a}Line" and xsi:type="p:Line" with
	 * xmlns:p="urn:a" match and log nothing.
	 */
	private void translateAttribute(final NamedNodeMap orgAttrsMap, final Node node) {
		final String nodeName = node.getNodeName();
		if (nodeName.equals(XSITYPE_ATTR)) {
			final Attr xsiAttr = translateXsiTypeAttribute(orgAttrsMap, node);
			if (xsiAttr != null) {
				if (typeAttr == null) {
					typeAttr = xsiAttr;
				} else {
					// warn if the xsi:type value conflicts with the type attribute
					if (!typeAttr.getNodeValue().equals(xsiAttr.getNodeValue())) {
						LOG.warn("Specified value in " + XSITYPE_ATTR + " is conflict with setting from type attribute. Setting from type attribute is used.");
					}
				}
			}
		}
		if (nodeName.equals("type")) {
			if (typeAttr != null) {
				LOG.warn("Value is specified both in " + XSITYPE_ATTR + " and type attribute. Setting from type attribute is used.");
			}
			typeAttr = createBaseAttr("type", node.getNodeValue());
		}
		if (nodeName.equals("index")) {
			indexAttr = createBaseAttr("index", node.getNodeValue());
		}
		if (nodeName.equals("referencedIndex")) {
			refIndexAttr = createBaseAttr("referencedIndex", node.getNodeValue());
		}
	}
	/**
	 * Resolves a prefixed xsi:type through the matching namespace declaration. For example,
	 * "p:Line" with xmlns:p="urn:a" gives "{urn:a}Line", while an unprefixed "Line" looks up the
	 * default "xmlns" declaration. An empty or null value yields null, leaving the type unset.
	 */
	private Attr translateXsiTypeAttribute(final NamedNodeMap orgAttrsMap, Node node) {
		final ObjectHolder<Attr> typeAttr = new ObjectHolder<Attr>(null);
		final String xsiType = node.getNodeValue();
		if (!StringUtils.isEmpty(xsiType)) {
			// resolve the prefixed xsi:type into the {namespace}localName form used for the type attribute
			String[] parts = xsiType.split(":");
			// With several colons, such as "a:b:C", the first part is the prefix and the last
			// part, "C", is the local name.
			String namespaceAttr = parts.length > 1 ? "xmlns:" + parts[0] : "xmlns";
			// When neither the element nor an ancestor declares the prefix, the element's own
			// namespace URI is used.
			ObjectHolder<String> namespace = new ObjectHolder<String>(wrappedNode.getNamespaceURI());
			Node namespaceAttrNode = orgAttrsMap.getNamedItem(namespaceAttr);
			// Ancestors are searched nearest first, only when the element itself lacks the
			// declaration, stopping at the first match or at a non-Element such as the document
			// node.
			for (Node n = wrappedNode.getParentNode(); namespaceAttrNode == null && n instanceof Element; n = n.getParentNode()) {
				namespaceAttrNode = ((Element) n).getAttributes().getNamedItem(namespaceAttr);
			}
			if (namespaceAttrNode != null) {
				namespace.setObject(namespaceAttrNode.getNodeValue());
			}
			String osmComplexType = "{" + namespace.getObject() + "}" + parts[parts.length - 1];
			typeAttr.setObject(createBaseAttr("type", osmComplexType));
		}
		return typeAttr.getObject();
	}
	public Node getWrappedNode() {
		return wrappedNode;
	}

	/**
	 * Returns an empty string rather than null, so callers never receive null here.
	 */
	public String getNodeValue() throws DOMException {
		return "";
	}

	public short getNodeType() {
		return Node.ELEMENT_NODE;
	}

	public NodeList getChildNodes() {
		if (children == null) {
			BaseNodeList tmpChildren = new BaseNodeList();
			// A null wrapped node leaves the cached list empty instead of failing.
			if (wrappedNode != null) {
				NodeList childNodes = wrappedNode.getChildNodes();
				final int len = childNodes.getLength();
				for (int index = 0; index < len; index++) {
					wrapChildNode(tmpChildren, childNodes.item(index));
				}
			}
			children = tmpChildren;
		}
		return children;
	}

	/**
	 * Only text and element children are kept; comments, CDATA sections and processing
	 * instructions are skipped. Each wrapper gets this element as its parent.
	 */
	private void wrapChildNode(BaseNodeList childrenCnt, Node childNode) {
		if (childNode.getNodeType() == Node.TEXT_NODE) {
			childrenCnt.add(wrapTextWithNoNamespaceText(childNode));
		} else if (childNode.getNodeType() == Node.ELEMENT_NODE) {
			childrenCnt.add(wrapElementWithNoNamespaceElement(childNode));
		}
	}

	private BaseAttr createBaseAttr(String name, String value) {
		return new BaseAttr(this, name, value);
	}

	private NoNamespaceText wrapTextWithNoNamespaceText(Node textNode) {
		return new NoNamespaceText(textNode, this);
	}

	private NoNamespaceElement wrapElementWithNoNamespaceElement(Node elementNode) {
		return new NoNamespaceElement(elementNode, this);
	}
	/**
	 * Empty when there is no wrapped node; otherwise whatever the wrapped node reports.
	 */
	public String getLocalName() {
		String localName = "";
		if (wrappedNode != null) {
			localName = wrappedNode.getLocalName();
		}
		return localName;
	}

	/**
	 * Reports true even when none of the three supported attributes is present.
	 */
	public boolean hasAttributes() {
		return true;
	}
	
	/**
	 * Any name other than the three supported ones yields false, even if the source element
	 * carries it.
	 */
	public boolean hasAttribute(String name) {
		translateAttributes();
		Boolean hasAttr = Boolean.FALSE;
		if ("type".equals(name)) {
			if (typeAttr != null) {
				hasAttr = Boolean.TRUE;
			}
		} else if ("index".equals(name)) {
			if (indexAttr != null) {
				hasAttr = Boolean.TRUE;
			}
		} else if ("referencedIndex".equals(name)) {
			if (refIndexAttr != null) {
				hasAttr = Boolean.TRUE;
			}
		}
		return hasAttr;
	}
	
	/**
	 * Absent or unsupported attributes give an empty string, not null.
	 */
	public String getAttribute(String name) {
		translateAttributes();
		String attrValue = "";
		if ("type".equals(name)) {
			if (typeAttr != null) {
				attrValue = typeAttr.getNodeValue();
			}
		} else if ("index".equals(name)) {
			if (indexAttr != null) {
				attrValue = indexAttr.getNodeValue();
			}
		} else if ("referencedIndex".equals(name)) {
			if (refIndexAttr != null) {
				attrValue = refIndexAttr.getNodeValue();
			}
		}
		return attrValue;
	}

	/**
	 * Absent or unsupported attributes give null.
	 */
	public Attr getAttributeNode(String name) {
		translateAttributes();
		Attr attr = null;
		if ("type".equals(name)) {
			if (typeAttr != null) {
				attr = typeAttr;
			}
		} else if ("index".equals(name)) {
			if (indexAttr != null) {
				attr = indexAttr;
			}
		} else if ("referencedIndex".equals(name)) {
			if (refIndexAttr != null) {
				attr = refIndexAttr;
			}
		}
		return attr;
	}

	/**
	 * The map contains only those of the three attributes that were found.
	 */
	public NamedNodeMap getAttributes() {
		translateAttributes();
		return attributes;
	}
}
