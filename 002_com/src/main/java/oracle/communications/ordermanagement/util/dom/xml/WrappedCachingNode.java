/*
 * Wraps a DOM node and remembers read results until any change through this wrapper clears them.
 * The attribute map, hasAttributes, hasChildNodes, getLength and item each fill their own field on
 * first read from WrappedNode. Each mutating call here runs markCacheDirty before delegating, so
 * the next read queries the wrapped node again. wrapNode makes child element and text nodes
 * caching wrappers as well. Other node types are handed back unwrapped.
 */
package oracle.communications.ordermanagement.util.dom.xml;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class WrappedCachingNode extends WrappedNode {

    private static final Log LOG = LogFactory.getLog(WrappedCachingNode.class);

    private NamedNodeMap attributes = null;
    /**
     * The boxed fields use null to mean not yet computed.
     */
    private Boolean hasAttributes = null;
    private Boolean hasChildNodes = null;
    private Integer length = null;
    /**
     * Index-to-node cache for item; null until the first item call or markCacheDirty.
     */
    private Map<Integer, Node> items;

    public WrappedCachingNode(Document ownerDocument, Node newParent, Node actualNode) {
        super(ownerDocument, newParent, actualNode);

    }

    /**
     * Mark all values as dirty, in order to flush the cache
     */
    protected void markCacheDirty() {
        attributes = null;
        hasAttributes = null;
        hasChildNodes = null;
        length = null;
        // Replaced with an empty map rather than null; item treats both states the same.
        items = new HashMap<Integer, Node>();
    }

    @Override
    protected Node wrapNode(Document ownerDocument, Node newParent, Node actualNode) {
        if (actualNode != null) {
            // Wrappers are built with this node's owner document, not the ownerDocument argument.
            // A null node gives null.
            switch (actualNode.getNodeType()) {
            case Node.ELEMENT_NODE:
                return new WrappedCachingElement(getOwnerDocument(), newParent, actualNode);
            case Node.TEXT_NODE:
                return new WrappedCachingNode(getOwnerDocument(), newParent, actualNode);
            default:
                // Any other type, such as a comment or attribute, is returned as the raw node
                // without a wrapper.
                return actualNode;
            }
        }
        return null;
    }

    @Override
    public NamedNodeMap getAttributes() {
        if (attributes == null) {
            // Cache it
            attributes = super.getAttributes();
        }
        return attributes;
    }

    @Override
    public boolean hasAttributes() {
        if (hasAttributes == null) {
            // Cache it
            hasAttributes = super.hasAttributes();
        }
        return hasAttributes;
    }

    @Override
    public boolean hasChildNodes() {
        if (hasChildNodes == null) {
            // Cache it
            hasChildNodes = super.hasChildNodes();
        }
        return hasChildNodes;
    }

    @Override
    public Node appendChild(Node newChild) throws DOMException {
        // The caches are cleared before delegating, so a call that throws still leaves them empty.
        markCacheDirty();
        return super.appendChild(newChild);
    }
    @Override
    public Node insertBefore(Node newChild, Node refChild) throws DOMException {
        markCacheDirty();
        return super.insertBefore(newChild, refChild);
    }

    @Override
    public void normalize() {
        markCacheDirty();
        super.normalize();
    }

    @Override
    public Node removeChild(Node oldChild) throws DOMException {
        markCacheDirty();
        return super.removeChild(oldChild);
    }

    @Override
    public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
        markCacheDirty();
        return super.replaceChild(newChild, oldChild);
    }

    @Override
    public void setNodeValue(String nodeValue) throws DOMException {
        markCacheDirty();
        super.setNodeValue(nodeValue);
    }

    @Override
    public void setPrefix(String prefix) throws DOMException {
        markCacheDirty();
        super.setPrefix(prefix);
    }

    @Override
    public void setTextContent(String textContent) throws DOMException {
        markCacheDirty();
        super.setTextContent(textContent);
    }

    @Override
    public int getLength() {
        if (length == null) {
            // Cached until the next markCacheDirty; later changes made directly on the wrapped
            // node are not seen here.
            length = super.getLength();
        }
        return length;
    }

    /**
     * Shared by all instances and threads; item logs both at info level on every 100th attempt,
     * such as the 100th, 200th and 300th call.
     */
    static AtomicLong hit = new AtomicLong();
    static AtomicLong attempts = new AtomicLong();

    @Override
    public Node item(int index) {
        // The logged values are read when the message is built, so other threads may already have
        // moved them past this attempt.
        if (attempts.incrementAndGet() % 100 == 0) {
            LOG.info(attempts + " " + hit);
        }
        if (items == null)
        {
            items = new HashMap<Integer,Node>();
        }
        Node result = items.get(index);

        // A null from super.item is stored but reads back as a miss, so an index with no node is
        // queried again on every call.
        if (result == null)
        {
            result = super.item(index);
            items.put(index, result);
        }
        else
        {
            hit.incrementAndGet();
        }
        return result;
    }
}
