/*
 * Element holding a single value object, exposed as one text child. The element serves as its own
 * child NodeList of length one, and the inner ValueTextNode reads the same value, so the element's
 * node value and its child text match.
 */
package oracle.communications.ordermanagement.util.dom.xml;

import javax.xml.namespace.NamespaceContext;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Element which represents XML Elements (with text content) which have no child elements but an optional value as
 * child. Note: In contrast to other {@link Element}s this element is a {@link NodeList} as well.
 */
public class NameValuePairNSElement extends AbstractNSElement implements NodeList {
    private final Object value;

    /**
     * Package-visible single child, created once per element and returned for every index and for
     * both first and last child.
     */
    Node valueTextNode = new ValueTextNode(this);

    public NameValuePairNSElement(String tagName, Object value, Node parent) {
        this(parent, tagName, null, value);
    }

    public NameValuePairNSElement(String localName, String namespaceUri, Object value, Node parent) {
        this(parent, localName, namespaceUri, value);
    }

    public NameValuePairNSElement(Node parent, String localName, String namespaceUri, NamespaceContext namespaceContext,
            Object value) {
        super(parent, localName, namespaceUri, namespaceContext);
        // A null value is replaced by an empty string, so value is never null and the toString
        // calls below cannot fail on it.
        if (value == null) {
            System.err.println("value is null");
            this.value = "";
        } else {
            this.value = value;
        }
    }

    public NameValuePairNSElement(Node parent, String localName, String namespaceUri, Object value) {
        super(parent, localName, namespaceUri);
        if (value == null) {
            System.err.println("value is null");
            this.value = "";
        } else {
            this.value = value;
        }
    }

    @Override
    public NodeList getChildNodes() {
        return this;
    }

    @Override
    public boolean hasChildNodes() {
        return true;
    }

    @Override
    public Node getFirstChild() {
        return valueTextNode;
    }

    @Override
    public Node getLastChild() {
        return valueTextNode;
    }

    @Override
    public String getNodeValue() throws DOMException {
        return value.toString();
    }

    @Override
    public int getLength() {
        return 1;
    }

    @Override
    public Node item(int index) {
        // The index is ignored; any index, even one out of range, returns the single text child.
        return valueTextNode;
    }

    /**
     * Text child with no children and no siblings; it reads the outer element's value field
     * directly instead of going through its parent's getNodeValue.
     */
    class ValueTextNode extends BaseTextNode {
        public ValueTextNode(Node parent) {
            super(parent);
        }

        @Override
        public String getTextContent() throws DOMException {
            return getNodeValue();
        }

        @Override
        public String getNodeValue() throws DOMException {
            return NameValuePairNSElement.this.value.toString();
        }

        @Override
        public Node getFirstChild() {
            return null;
        }

        @Override
        public Node getLastChild() {
            return null;
        }

        @Override
        public Node getNextSibling() {
            return null;
        }

        @Override
        public Node getPreviousSibling() {
            return null;
        }

    }
}
