package oracle.communications.ordermanagement.util.dom.xml;

import javax.xml.namespace.NamespaceContext;

import org.apache.commons.collections4.CollectionUtils;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Provides functionality to satisfy the {@link Element} interface for sub-classes and provides means to satisfy the
 * common needs of sub-classes which represent more specific elements. Furthermore additionally to the inherited Constructors from the superclass {@link AbstractNSElement} this class provides also
 * a constructor for providing an explicitly specified namespace URI.
 */
public class BaseElementNS extends AbstractNSElement {

    /**
     * Created lazily on the first appendChild, so elements without children carry no list.
     */
    private BaseNodeList children = null;

    public BaseElementNS(Node parentNode, String localName) {
        super(parentNode, localName);
    }

    public BaseElementNS(Node parentNode, String localName, String namespaceUri) {
        super(parentNode, localName, namespaceUri);
    }

    public BaseElementNS(Node parentNode, String localName, String namespaceUri, NamespaceContext namespaceContext) {
        super(parentNode, localName, namespaceUri, namespaceContext);
    }

    @Override
    public NodeList getChildNodes() {
        if (children == null) {
            // A shared empty list stands in until a child is added, so callers never get null.
            return BaseNodeList.EMPTY_LIST;
        } else {
            return children;
        }
    }

    @Override
    public Node appendChild(Node newChild) throws DOMException {
        // Children are only ever added here; no removal or reparenting of newChild happens.
        if (children == null) {
            children = new BaseNodeList();
        }
        children.add(newChild);
        return newChild;
    }

    @Override
    public String getNodeValue() throws DOMException {
        return null;
    }

    @Override
    public boolean hasChildNodes() {
        // False both while the list is still null and when it is empty.
        return CollectionUtils.isNotEmpty(children);
    }

    @Override
    public Node getFirstChild() {
        // With no children yet, first and last child are null as DOM expects for a leaf.
        if (children != null) {
            return children.getFirst();
        }
        return null;
    }

    @Override
    public Node getLastChild() {
        if (children != null) {
            return children.getLast();
        }
        return null;
    }
}
