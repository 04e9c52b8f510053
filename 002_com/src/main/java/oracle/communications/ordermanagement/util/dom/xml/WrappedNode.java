/*
 * Presents an existing DOM node under a substitute parent and owner document, forwarding most Node
 * calls to the wrapped node. Downward navigation (first child, last child, item) wraps element,
 * text and comment children with this wrapper as their parent, so a walk down the tree keeps
 * reporting the substitute ancestry. The wrapper is also its own NodeList, read live from the
 * wrapped node's children. Sibling lookup goes through the reported parent's child list and uses
 * isSameNode to locate this node, since each navigation call builds a new wrapper object.
 */
package oracle.communications.ordermanagement.util.dom.xml;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;

public class WrappedNode implements Node, NodeList {

    /**
     * Returned by getOwnerDocument in place of the wrapped node's own document and handed on to
     * every child wrapper.
     */
    private final Document ownerDocument;
    private final Node actualNode;
    /**
     * Reported by getParentNode and compared in isSameNode, so two wrappers of one node under
     * different parents are not the same node.
     */
    private final Node newParent;

    public WrappedNode(Document ownerDocument, Node newParent, Node actualNode) {
        this.actualNode = actualNode;
        this.newParent = newParent;
        this.ownerDocument = ownerDocument;
    }

    @Override
    public NamedNodeMap getAttributes() {
        return getActualNode().getAttributes();
    }

    @Override
    public boolean hasAttributes() {
        return getActualNode().hasAttributes();
    }

    @Override
    public String getLocalName() {
        return getActualNode().getLocalName();
    }

    @Override
    public String getNodeValue() throws DOMException {
        return getActualNode().getNodeValue();
    }

    @Override
    public Document getOwnerDocument() {
        return ownerDocument;
    }

    @Override
    public boolean hasChildNodes() {
        return getActualNode().hasChildNodes();
    }

    @Override
    public NodeList getChildNodes() {
        // The children list is this object, so getLength and item read the wrapped node's current
        // children on every call and each item call returns a fresh wrapper.
        return this;
    }

    @Override
    public String getNodeName() {
        return getActualNode().getNodeName();
    }

    @Override
    public String getNamespaceURI() {
        return getActualNode().getNamespaceURI();
    }

    @Override
    public String getPrefix() {
        return getActualNode().getPrefix();
    }

    @Override
    public Node appendChild(Node newChild) throws DOMException {
        // Mutations act on the wrapped node and return its result unwrapped, so callers get the
        // underlying child rather than a wrapper.
        return getActualNode().appendChild(newChild);
    }

    @Override
    public Node cloneNode(boolean deep) {
        // The copy is taken of the wrapped node, so it is not a wrapper and does not carry the
        // substitute parent.
        return getActualNode().cloneNode(deep);
    }

    @Override
    public short compareDocumentPosition(Node other) throws DOMException {
        // The wrapper itself is passed, so the comparison sees the substitute parent rather than
        // the wrapped node's real one.
        return AbstractNode.compareDocumentPosition(this, other);
    }

    @Override
    public String getBaseURI() {
        return getActualNode().getBaseURI();
    }

    @Override
    public Object getFeature(String feature, String version) {
        return getActualNode().getFeature(feature, version);
    }

    @Override
    public Node getFirstChild() {
        return wrapNode(getOwnerDocument(), this, getActualNode().getFirstChild());
    }

    /**
     * Chooses the wrapper subclass from the node type; null and any other type, such as a CDATA
     * section, are returned as-is and so report their real parent. Every new wrapper gets this
     * wrapper's owner document.
     */
    protected Node wrapNode(Document ownerDocument, Node newParent, Node actualNode) {
        if (actualNode != null) {
            switch (actualNode.getNodeType()) {
                case Node.ELEMENT_NODE:
                    return new WrappedElement(getOwnerDocument(), newParent, actualNode);
                case Node.TEXT_NODE:
                    return new WrappedText(getOwnerDocument(), newParent, actualNode);
                case Node.COMMENT_NODE:
                    return new WrappedComment(getOwnerDocument(), newParent, actualNode);
            }
        }
        return actualNode;
    }

    @Override
    public Node getLastChild() {
        return wrapNode(getOwnerDocument(), this, getActualNode().getLastChild());
    }

    @Override
    public Node getNextSibling() {
        Node parent = getParentNode();
        if (parent != null) {
            if (parent instanceof WrappedNode) {
                //If we have tranversed into a new root.  We no longer need to continue to override
                //Internal DOM traversal/manipulation logic
                Node actualParentNode = ((WrappedNode) parent).getActualNode();
                if (!(actualParentNode instanceof AbstractNode)) {
                    return wrapNode(getOwnerDocument(), parent,
                            getActualNode().getNextSibling());
                }
            }
            // Otherwise the parent's child list is used; for a wrapper parent that list is the
            // parent itself, whose items are new wrappers.
            NodeList allPeers = parent.getChildNodes();
            if (allPeers instanceof BaseNodeList) {
                return ((BaseNodeList) allPeers).getNextSibling(this);
            }
            else {
                // Example: at index 2 of 4 peers, position 3 is below 4 and item 3 is returned; at
                // index 3, position 4 is not below 4 and the method falls through to null.
                int nextPosition = getPositionFromParent(allPeers) + 1;
                if (nextPosition < allPeers.getLength()) {
                    return allPeers.item(nextPosition);
                }
            }
        }
        return null;
    }

    /**
     * Finds this node's index among its peers by isSameNode. A single-child list is taken to be
     * this node without checking; an empty list, or one where no peer matches, ends in the
     * exception below.
     */
    protected int getPositionFromParent(final NodeList allPeers) {
        int length = allPeers.getLength();
        if (length == 1) {
            // There is only one child node, it must be this node.
            return 0;
        }
        for (int counter = 0; counter < length; counter++) {
            Node item = allPeers.item(counter);
            if (isSameNode(item)) {
                return counter;
            }
        }
        throw new RuntimeException("Node " + getNodeName() + "[" + getNodeValue() + "] was not a child of its parent " + getParentNode().getNodeName());
    }

    @Override
    public short getNodeType() {
        return getActualNode().getNodeType();
    }

    @Override
    public Node getParentNode() {
        return newParent;
    }

    @Override
    public Node getPreviousSibling() {
        Node parent = getParentNode();
        if (parent != null) {
            if (parent instanceof WrappedNode) {
                //If we have tranversed into a new root.  We no longer need to continue to override
                //Internal DOM traversal/manipulation logic
                Node actualParentNode = ((WrappedNode) parent).getActualNode();
                if (!(actualParentNode instanceof AbstractNode)) {
                    return wrapNode(getOwnerDocument(), parent,
                            getActualNode().getPreviousSibling());
                }
            }
            NodeList allPeers = parent.getChildNodes();
            if (allPeers instanceof BaseNodeList) {
                return ((BaseNodeList) allPeers).getPreviousSibling(this);
            }
            else {
                // Example: at index 0 the previous position is -1, so null is returned.
                int prevPosition = getPositionFromParent(allPeers) - 1;
                if (prevPosition >= 0) {
                    return allPeers.item(prevPosition);
                }
            }
        }
        return null;
    }

    @Override
    public String getTextContent() throws DOMException {
        return getActualNode().getTextContent();
    }

    @Override
    public Object getUserData(String key) {
        return getActualNode().getUserData(key);
    }

    @Override
    public Node insertBefore(Node newChild, Node refChild) throws DOMException {
        return getActualNode().insertBefore(newChild, refChild);
    }

    @Override
    public boolean isDefaultNamespace(String namespaceURI) {
        return getActualNode().isDefaultNamespace(namespaceURI);
    }

    @Override
    public boolean isEqualNode(Node arg) {
        return getActualNode().isEqualNode(arg);
    }

    @Override
    public boolean isSameNode(Node other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        // A raw node or a wrapper of another subclass is compared against the wrapped node, so a
        // plain node matches when the wrapped node accepts it as the same.
        if (other.getClass() != getClass()) {
            return getActualNode().isSameNode(other);
        }
        // Two wrappers of the same subclass must share the wrapped node, the reported parent and
        // the owner document.
        WrappedNode rhs = (WrappedNode) other;

        if (!getActualNode().isSameNode(rhs.getActualNode())) {
            return false;
        }
        if (!newParent.isSameNode(rhs.newParent)) {
            return false;
        }
        if (!ownerDocument.isSameNode(rhs.ownerDocument)) {
            return false;
        }
        NodeList allPeers = getParentNode().getChildNodes();
        if (allPeers instanceof BaseNodeList) {
            int thisIndex = ((BaseNodeList) allPeers).indexOf(this);
            int otherIndex = ((BaseNodeList) allPeers).indexOf(rhs);
            // indexOf returns -1 for a node that is not a child of the
            // parent, so the indexes must match and must not be -1
            if (thisIndex == otherIndex && (thisIndex != -1 || otherIndex != -1)) {
                return true;
            }
            return false;
        }
        // Without a BaseNodeList there is no index check, so the three matches above decide.
        return true;
    }

    @Override
    public boolean isSupported(String feature, String version) {
        return getActualNode().isSupported(feature, version);
    }

    @Override
    public String lookupNamespaceURI(String prefix) {
        return getActualNode().lookupNamespaceURI(prefix);
    }

    @Override
    public String lookupPrefix(String namespaceURI) {
        return getActualNode().lookupPrefix(namespaceURI);
    }

    @Override
    public void normalize() {
        getActualNode().normalize();
    }

    @Override
    public Node removeChild(Node oldChild) throws DOMException {
        return getActualNode().removeChild(oldChild);
    }

    @Override
    public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
        return getActualNode().replaceChild(newChild, oldChild);
    }

    @Override
    public void setNodeValue(String nodeValue) throws DOMException {
        getActualNode().setNodeValue(nodeValue);
    }

    @Override
    public void setPrefix(String prefix) throws DOMException {
        getActualNode().setPrefix(prefix);
    }

    @Override
    public void setTextContent(String textContent) throws DOMException {
        getActualNode().setTextContent(textContent);
    }

    @Override
    public Object setUserData(String key, Object data, UserDataHandler handler) {
        return getActualNode().setUserData(key, data, handler);
    }

    /**
     * Subclasses reach the wrapped node through this accessor; WrappedText casts it to Text.
     */
    protected Node getActualNode() {
        return actualNode;
    }

    @Override
    public int getLength() {
        return getActualNode().getChildNodes().getLength();
    }

    @Override
    public Node item(int index) {
        // An out-of-range index gets null from a standard DOM NodeList, and wrapNode passes that
        // null through.
        return wrapNode(getOwnerDocument(), this, getActualNode().getChildNodes().item(index));
    }

}
