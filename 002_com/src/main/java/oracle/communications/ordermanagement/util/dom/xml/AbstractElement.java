/*
 * Implements the read side of a DOM Element over a lazily created, insertion-ordered map of
 * attribute nodes, together with recursive searches for descendant elements by tag name or by
 * namespace and local name. The node type is always ELEMENT_NODE, the tag name is the node name,
 * and no schema type information is kept. setAttribute is the only mutator that works, so an
 * element's attributes can be added or replaced but never removed.
 */
package oracle.communications.ordermanagement.util.dom.xml;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;

/**
 * {@link Element} base. Sub-classes give the local name, the value and the children; an element
 * has the attributes set on it with {@link #setAttribute(String, String)} (as the order visitors
 * set index and type), unless a sub-class returns its own from {@link #getAttributes()}, which
 * every attribute lookup here reads.
 */
public abstract class AbstractElement extends AbstractNode implements Element {

    private static final long serialVersionUID = -3527018467206637431L;

    /**
     * Shared by every element that has no attributes set, so reading attributes on such an element
     * allocates nothing.
     */
    private static final NamedNodeMap NO_ATTRIBUTES = new BaseNamedNodeMap<Map<String, Node>>(Collections.<String, Node>emptyMap());

    /**
     * Stays null until the first setAttribute; the LinkedHashMap then keeps the order in which
     * names were first set, and setting a name again replaces its node in the same position.
     */
    private Map<String, Node> attributes = null;

    public AbstractElement(Node parentNode) {
        super(parentNode);
    }

    @Override
    public short getNodeType() {
        return ELEMENT_NODE;
    }

    @Override
    public String getTagName() {
        return getNodeName();
    }

    @Override
    public NamedNodeMap getAttributes() {
        // A new wrapper over the attribute map is built on each call.
        return attributes == null ? NO_ATTRIBUTES : new BaseNamedNodeMap<Map<String, Node>>(attributes);
    }

    @Override
    public boolean hasAttributes() {
        return getAttributes().getLength() > 0;
    }

    @Override
    public Attr getAttributeNode(String name) {
        // setAttribute stores only BaseAttr nodes, which this cast expects.
        return (Attr) getAttributes().getNamedItem(name);
    }

    @Override
    public Attr getAttributeNodeNS(String namespaceURI, String localName) throws DOMException {
        return (Attr) getAttributes().getNamedItemNS(namespaceURI, localName);
    }

    @Override
    public boolean hasAttribute(String name) {
        return getAttributeNode(name) != null;
    }

    @Override
    public boolean hasAttributeNS(String namespaceURI, String localName) throws DOMException {
        return getAttributeNodeNS(namespaceURI, localName) != null;
    }

    /**
     * A missing attribute gives "", as the DOM Element contract asks.
     */
    @Override
    public String getAttribute(String name) {
        Attr attr = getAttributeNode(name);
        return attr != null ? attr.getValue() : "";
    }

    @Override
    public String getAttributeNS(String namespaceURI, String localName) throws DOMException {
        Attr attr = getAttributeNodeNS(namespaceURI, localName);
        return attr != null ? attr.getValue() : "";
    }

    /**
     * Descendant elements with the given tag name ("*" for all), in document order.
     */
    @Override
    public NodeList getElementsByTagName(String name) {
        BaseNodeList result = new BaseNodeList();
        // Only descendants are searched, so this element itself is never in the result even when
        // its name matches.
        addElementsByTagName(this, name, result);
        return result;
    }

    /**
     * Depth-first in pre-order: a matching child is added before its own descendants are searched,
     * which gives document order; text and other non-element children are skipped and not
     * descended into. For a tree a > b > c, searching a for "*" yields b, then c.
     */
    private static void addElementsByTagName(Node parent, String name, BaseNodeList result) {
        NodeList children = parent.getChildNodes();
        for (int index = 0; index < children.getLength(); index++) {
            Node child = children.item(index);
            if (child.getNodeType() == ELEMENT_NODE) {
                if ("*".equals(name) || name.equals(child.getNodeName())) {
                    result.add(child);
                }
                addElementsByTagName(child, name, result);
            }
        }
    }

    /**
     * Descendant elements with the given namespace and local name ("*" matches any), in document
     * order.
     */
    @Override
    public NodeList getElementsByTagNameNS(String namespaceURI, String localName) throws DOMException {
        BaseNodeList result = new BaseNodeList();
        addElementsByTagNameNS(this, namespaceURI, localName, result);
        return result;
    }

    private static void addElementsByTagNameNS(Node parent, String namespaceURI, String localName, BaseNodeList result) {
        NodeList children = parent.getChildNodes();
        for (int index = 0; index < children.getLength(); index++) {
            Node child = children.item(index);
            if (child.getNodeType() == ELEMENT_NODE) {
                // StringUtils.equals treats two nulls as equal, so a null namespace matches
                // elements that have no namespace; "*" is the only wildcard.
                boolean namespaceMatches = "*".equals(namespaceURI) || StringUtils.equals(namespaceURI, child.getNamespaceURI());
                boolean nameMatches = "*".equals(localName) || StringUtils.equals(localName, child.getLocalName());
                if (namespaceMatches && nameMatches) {
                    result.add(child);
                }
                // The search continues into every element child, whether or not that child
                // matched.
                addElementsByTagNameNS(child, namespaceURI, localName, result);
            }
        }
    }

    @Override
    public TypeInfo getSchemaTypeInfo() {
        return null;
    }

    @Override
    public void setAttribute(String name, String value) throws DOMException {
        if (attributes == null) {
            attributes = new LinkedHashMap<String, Node>();
        }
        // Each call stores a new BaseAttr built with this element, replacing any earlier node of
        // the same name.
        attributes.put(name, new BaseAttr(this, name, value));
    }

    @Override
    public void setAttributeNS(String namespaceURI, String qualifiedName, String value) throws DOMException {
        // The namespace-aware and node-based setters, every removal and every ID marking all
        // refuse with NO_MODIFICATION_ALLOWED_ERR.
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Operation not supported.");
    }

    @Override
    public Attr setAttributeNode(Attr newAttr) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Operation not supported.");
    }

    @Override
    public Attr setAttributeNodeNS(Attr newAttr) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Operation not supported.");
    }

    @Override
    public void removeAttribute(String name) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Operation not supported.");
    }

    @Override
    public void removeAttributeNS(String namespaceURI, String localName) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Operation not supported.");
    }

    @Override
    public Attr removeAttributeNode(Attr oldAttr) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Operation not supported.");
    }

    @Override
    public void setIdAttribute(String name, boolean isId) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Operation not supported.");
    }

    @Override
    public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Operation not supported.");
    }

    @Override
    public void setIdAttributeNode(Attr idAttr, boolean isId) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Operation not supported.");
    }
}
