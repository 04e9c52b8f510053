package oracle.communications.ordermanagement.util.dom.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;

/**
 * Base of the read-only DOM views in this package. A node knows its parent; children, values and
 * names come from the sub-classes. Sibling navigation goes through the parent's child list, and
 * every call that would change the tree fails with NO_MODIFICATION_ALLOWED_ERR.
 */
public abstract class AbstractNode implements Node, Serializable {

    private static final long serialVersionUID = 2967532734611346453L;

    /**
     * Child list of nodes without children.
     */
    protected static final NodeList EMPTY_LIST = BaseNodeList.EMPTY_LIST;

    /**
     * Not final, because setParentNode can move the node. The owner document and sibling lookups
     * always follow the current value.
     */
    private Node parentNode;

    /**
     * Created on the first setUserData with a non-null key.
     */
    private transient Map<String, DataAndHandlerHolder> userData = null;

    public AbstractNode(Node parentNode) {
        this.parentNode = parentNode;
    }

    @Override
    public abstract String getNodeValue() throws DOMException;

    @Override
    public abstract short getNodeType();

    @Override
    public abstract String getLocalName();

    /**
     * Moves this node under another parent, for example when a built element is handed to a new
     * parent element. The old parent's child list is not changed.
     */
    public void setParentNode(Node parentNode) {
        this.parentNode = parentNode;
    }

    @Override
    public Node getParentNode() {
        return parentNode;
    }

    @Override
    public String getNodeName() {
        // DOM fixes these names for nodes that have no name of their own. Elements, attributes and
        // other nodes use the qualified name.
        switch (getNodeType()) {
            case TEXT_NODE:
                return "#text";
            case COMMENT_NODE:
                return "#comment";
            case CDATA_SECTION_NODE:
                return "#cdata-section";
            case DOCUMENT_NODE:
                return "#document";
            case DOCUMENT_FRAGMENT_NODE:
                return "#document-fragment";
            default:
                // Qualified name: "p:name" with a prefix, else the local name alone.
                String prefix = getPrefix();
                // An empty prefix is treated like null, so "" gives "name" and never ":name".
                if (StringUtils.isNotEmpty(prefix)) {
                    return prefix + ":" + getLocalName();
                }
                return getLocalName();
        }
    }

    @Override
    public String getNamespaceURI() {
        return null;
    }

    @Override
    public String getPrefix() {
        return null;
    }

    @Override
    public void setPrefix(String prefix) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Operation not supported.");
    }

    @Override
    public void setNodeValue(String nodeValue) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Operation not supported.");
    }

    /**
     * The owner document is the parent when the parent is a document, else the parent's owner
     * document; a node without parent has none.
     */
    @Override
    public Document getOwnerDocument() {
        Node parent = getParentNode();
        if (parent == null) {
            return null;
        }
        // This is checked before asking the parent, because a document reports no owner document
        // of its own.
        if (parent.getNodeType() == DOCUMENT_NODE) {
            return (Document) parent;
        }
        // This recurses up the chain, so any ancestor that overrides getOwnerDocument decides the
        // answer for its subtree.
        return parent.getOwnerDocument();
    }

    @Override
    public NodeList getChildNodes() {
        return EMPTY_LIST;
    }

    @Override
    public boolean hasChildNodes() {
        return getChildNodes().getLength() > 0;
    }

    @Override
    public Node getFirstChild() {
        NodeList children = getChildNodes();
        return children.getLength() > 0 ? children.item(0) : null;
    }

    @Override
    public Node getLastChild() {
        NodeList children = getChildNodes();
        int length = children.getLength();
        return length > 0 ? children.item(length - 1) : null;
    }

    @Override
    public Node getNextSibling() {
        Node parent = getParentNode();
        if (parent == null) {
            return null;
        }
        NodeList peers = parent.getChildNodes();
        // A BaseNodeList answers directly; any other list is scanned for this node's position.
        if (peers instanceof BaseNodeList) {
            return ((BaseNodeList) peers).getNextSibling(this);
        }
        // The position is -1 when this node is not in its parent's child list, for example after
        // setParentNode to a parent that does not list it. There is then no sibling.
        int position = getPosition(peers, this);
        if (position >= 0 && position + 1 < peers.getLength()) {
            return peers.item(position + 1);
        }
        return null;
    }

    @Override
    public Node getPreviousSibling() {
        Node parent = getParentNode();
        if (parent == null) {
            return null;
        }
        NodeList peers = parent.getChildNodes();
        if (peers instanceof BaseNodeList) {
            return ((BaseNodeList) peers).getPreviousSibling(this);
        }
        int position = getPosition(peers, this);
        // This covers both the first child and a node missing from the list (-1).
        if (position > 0) {
            return peers.item(position - 1);
        }
        return null;
    }

    /**
     * Index of the node in the list, matched by isSameNode, or -1.
     */
    private static int getPosition(NodeList nodes, Node node) {
        int length = nodes.getLength();
        for (int index = 0; index < length; index++) {
            if (isSame(nodes.item(index), node)) {
                return index;
            }
        }
        return -1;
    }

    private static boolean isSame(Node node, Node other) {
        // Checking identity first also makes two nulls the same, and it keeps isSameNode from
        // being called on null.
        return node == other || (node != null && node.isSameNode(other));
    }

    @Override
    public NamedNodeMap getAttributes() {
        return null;
    }

    @Override
    public boolean hasAttributes() {
        return false;
    }

    @Override
    public Node insertBefore(Node newChild, Node refChild) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Operation not supported.");
    }

    @Override
    public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Operation not supported.");
    }

    @Override
    public Node removeChild(Node oldChild) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Operation not supported.");
    }

    @Override
    public Node appendChild(Node newChild) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Operation not supported.");
    }

    @Override
    public Node cloneNode(boolean deep) {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Operation not supported.");
    }

    /**
     * Nothing to do: the views are built from their sources and are never changed.
     */
    @Override
    public void normalize() {
    }

    @Override
    public boolean isSupported(String feature, String version) {
        return false;
    }

    @Override
    public Object getFeature(String feature, String version) {
        return null;
    }

    @Override
    public String getBaseURI() {
        return null;
    }

    @Override
    public short compareDocumentPosition(Node other) throws DOMException {
        return compareDocumentPosition(this, other);
    }

    /**
     * Document order of other relative to node, as {@link Node#compareDocumentPosition} gives it,
     * for any two DOM nodes. Attributes count as placed after their element and before its
     * children. Nodes of different trees are told apart by their identity hash codes, so the
     * order between them is consistent but implementation specific.
     */
    public static short compareDocumentPosition(Node node, Node other) {
        // A node compared with itself gives 0, with no flags.
        if (isSame(node, other)) {
            return 0;
        }
        List<Node> nodePath = getAncestorPath(node);
        List<Node> otherPath = getAncestorPath(other);
        // Both paths start at a root, so differing roots mean the nodes are in different trees.
        if (!isSame(nodePath.get(0), otherPath.get(0))) {
            short order = System.identityHashCode(node) < System.identityHashCode(other) ? DOCUMENT_POSITION_FOLLOWING : DOCUMENT_POSITION_PRECEDING;
            return (short) (DOCUMENT_POSITION_DISCONNECTED | DOCUMENT_POSITION_IMPLEMENTATION_SPECIFIC | order);
        }
        int depth = 0;
        // depth becomes the length of the shared path prefix, and here it is at least 1 because
        // the roots match. The two nodes differ, so both paths cannot be used up; at most one of
        // them is.
        while (depth < nodePath.size() && depth < otherPath.size() && isSame(nodePath.get(depth), otherPath.get(depth))) {
            depth++;
        }
        if (depth == otherPath.size()) {
            // other is an ancestor of node
            return (short) (DOCUMENT_POSITION_CONTAINS | DOCUMENT_POSITION_PRECEDING);
        }
        if (depth == nodePath.size()) {
            // node is an ancestor of other
            return (short) (DOCUMENT_POSITION_CONTAINED_BY | DOCUMENT_POSITION_FOLLOWING);
        }
        // Here depth is at least 1 and below both path lengths, so the common ancestor and the two
        // branches below it exist.
        Node common = nodePath.get(depth - 1);
        Node nodeBranch = nodePath.get(depth);
        Node otherBranch = otherPath.get(depth);
        boolean nodeIsAttr = nodeBranch.getNodeType() == ATTRIBUTE_NODE;
        boolean otherIsAttr = otherBranch.getNodeType() == ATTRIBUTE_NODE;
        // Example: element E has attribute A and child C. Comparing A with C gives FOLLOWING,
        // because the attribute comes before the child.
        if (nodeIsAttr != otherIsAttr) {
            return nodeIsAttr ? DOCUMENT_POSITION_FOLLOWING : DOCUMENT_POSITION_PRECEDING;
        }
        // Attributes are ordered by their index in the owner's NamedNodeMap, which DOM leaves
        // open; hence the implementation-specific flag.
        if (nodeIsAttr) {
            NamedNodeMap attributes = common.getAttributes();
            int nodeIndex = getAttributeIndex(attributes, nodeBranch);
            int otherIndex = getAttributeIndex(attributes, otherBranch);
            short order = nodeIndex < otherIndex ? DOCUMENT_POSITION_FOLLOWING : DOCUMENT_POSITION_PRECEDING;
            return (short) (DOCUMENT_POSITION_IMPLEMENTATION_SPECIFIC | order);
        }
        NodeList children = common.getChildNodes();
        // The branches are siblings under common, so their child-list indexes decide. A branch
        // missing from the list counts as -1 and so comes first.
        return getPosition(children, nodeBranch) < getPosition(children, otherBranch) ? DOCUMENT_POSITION_FOLLOWING : DOCUMENT_POSITION_PRECEDING;
    }

    private static int getAttributeIndex(NamedNodeMap attributes, Node attr) {
        if (attributes != null) {
            for (int index = 0; index < attributes.getLength(); index++) {
                if (isSame(attributes.item(index), attr)) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * The node and its ancestors, root first; an attribute's parent is its owner element.
     */
    private static List<Node> getAncestorPath(Node node) {
        List<Node> path = new ArrayList<Node>();
        Node current = node;
        while (current != null) {
            // Inserting at the front leaves the root at index 0 and the node itself last.
            path.add(0, current);
            // An attribute's parent node is null. Without this step its path would end at the
            // attribute, and it would seem to be in a different tree than its element.
            if (current.getNodeType() == ATTRIBUTE_NODE) {
                current = ((Attr) current).getOwnerElement();
            } else {
                current = current.getParentNode();
            }
        }
        return path;
    }

    /**
     * Text-like nodes give their value, a document gives null, and other nodes give the text of
     * their children joined, leaving out comments and processing instructions.
     */
    @Override
    public String getTextContent() throws DOMException {
        switch (getNodeType()) {
            case TEXT_NODE:
            case CDATA_SECTION_NODE:
            case COMMENT_NODE:
            case PROCESSING_INSTRUCTION_NODE:
                return getNodeValue();
            case DOCUMENT_NODE:
                // DOM defines no text content for a document.
                return null;
            default:
                StringBuilder text = new StringBuilder();
                NodeList children = getChildNodes();
                for (int index = 0; index < children.getLength(); index++) {
                    Node child = children.item(index);
                    short type = child.getNodeType();
                    // Comments and processing instructions are left out, as DOM requires; CDATA
                    // and nested element text are kept.
                    if (type != COMMENT_NODE && type != PROCESSING_INSTRUCTION_NODE) {
                        String childText = child.getTextContent();
                        // A child that gives null adds nothing, rather than the text "null".
                        if (childText != null) {
                            text.append(childText);
                        }
                    }
                }
                // An element with no text below it gives "" rather than null.
                return text.toString();
        }
    }

    @Override
    public void setTextContent(String textContent) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Operation not supported.");
    }

    @Override
    public boolean isSameNode(Node other) {
        // This is identity only, so two distinct but equal views are not the same node.
        return this == other;
    }

    /**
     * Equal when type, names, value, attributes and children are equal, as DOM defines it.
     */
    @Override
    public boolean isEqualNode(Node arg) {
        if (arg == this) {
            return true;
        }
        // StringUtils.equals is null-safe and treats two nulls as equal. Nodes without a namespace
        // or prefix therefore compare equal on those fields.
        if (arg == null || arg.getNodeType() != getNodeType()
                || !StringUtils.equals(arg.getNodeName(), getNodeName())
                || !StringUtils.equals(arg.getLocalName(), getLocalName())
                || !StringUtils.equals(arg.getNamespaceURI(), getNamespaceURI())
                || !StringUtils.equals(arg.getPrefix(), getPrefix())
                || !StringUtils.equals(arg.getNodeValue(), getNodeValue())) {
            return false;
        }
        NamedNodeMap attributes = getAttributes();
        NamedNodeMap argAttributes = arg.getAttributes();
        // A null attribute map counts as zero attributes, so a null map and an empty map are
        // equal.
        int length = attributes == null ? 0 : attributes.getLength();
        int argLength = argAttributes == null ? 0 : argAttributes.getLength();
        if (length != argLength) {
            return false;
        }
        for (int index = 0; index < length; index++) {
            Node attr = attributes.item(index);
            // Attributes are matched by name, not index, because their order does not count for
            // equality. Namespaced attributes are matched by namespace and local name, the others
            // by node name.
            Node argAttr = attr.getLocalName() != null
                    ? argAttributes.getNamedItemNS(attr.getNamespaceURI(), attr.getLocalName())
                    : argAttributes.getNamedItem(attr.getNodeName());
            if (argAttr == null || !attr.isEqualNode(argAttr)) {
                return false;
            }
        }
        NodeList children = getChildNodes();
        NodeList argChildren = arg.getChildNodes();
        if (children.getLength() != argChildren.getLength()) {
            return false;
        }
        // Children must be equal and in the same order.
        for (int index = 0; index < children.getLength(); index++) {
            if (!children.item(index).isEqualNode(argChildren.item(index))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The element whose namespace declarations are in scope for this node: itself for an
     * element, the owner element for an attribute, the document element for a document, else the
     * nearest element ancestor.
     */
    private Node getScopeElement() {
        switch (getNodeType()) {
            case ELEMENT_NODE:
                return this;
            case ATTRIBUTE_NODE:
                return ((Attr) this).getOwnerElement();
            case DOCUMENT_NODE:
                // This is null while no document element is set, and then every lookup gives null.
                return ((Document) this).getDocumentElement();
            default:
                Node parent = getParentNode();
                return parent != null && parent.getNodeType() == ELEMENT_NODE ? parent : null;
        }
    }

    /**
     * The parent of this element when it is an element too, else null.
     */
    private Node getParentElement() {
        Node parent = getParentNode();
        return parent != null && parent.getNodeType() == ELEMENT_NODE ? parent : null;
    }

    @Override
    public String lookupNamespaceURI(String prefix) {
        Node scope = getScopeElement();
        // Only an element reads its own declarations; every other node asks its scope element.
        if (scope != this) {
            return scope != null ? scope.lookupNamespaceURI(prefix) : null;
        }
        // The element's own name binds its prefix. defaultIfEmpty lets an empty prefix match the
        // null prefix used to ask for the default namespace.
        if (getNamespaceURI() != null && StringUtils.equals(StringUtils.defaultIfEmpty(getPrefix(), null), prefix)) {
            return getNamespaceURI();
        }
        NamedNodeMap attributes = getAttributes();
        if (attributes != null) {
            for (int index = 0; index < attributes.getLength(); index++) {
                Node attr = attributes.item(index);
                String name = attr.getNodeName();
                // "xmlns:p" declares prefix p, and a plain "xmlns" declares the default namespace.
                boolean declaresPrefix = prefix != null && ("xmlns:" + prefix).equals(name);
                boolean declaresDefault = prefix == null && "xmlns".equals(name);
                if (declaresPrefix || declaresDefault) {
                    // An empty declaration such as xmlns="" undeclares the namespace, so the
                    // result is null rather than "".
                    return StringUtils.defaultIfEmpty(attr.getNodeValue(), null);
                }
            }
        }
        // The search continues through element ancestors only and stops below a document parent.
        Node parent = getParentElement();
        return parent != null ? parent.lookupNamespaceURI(prefix) : null;
    }

    @Override
    public String lookupPrefix(String namespaceURI) {
        // A null namespace has no prefix.
        if (namespaceURI == null) {
            return null;
        }
        Node scope = getScopeElement();
        if (scope != this) {
            return scope != null ? scope.lookupPrefix(namespaceURI) : null;
        }
        // An element in a default namespace has no prefix to give, so the search goes on to the
        // declarations.
        if (namespaceURI.equals(getNamespaceURI()) && StringUtils.isNotEmpty(getPrefix())) {
            return getPrefix();
        }
        NamedNodeMap attributes = getAttributes();
        if (attributes != null) {
            for (int index = 0; index < attributes.getLength(); index++) {
                Node attr = attributes.item(index);
                String name = attr.getNodeName();
                // The first matching declaration in attribute order wins. The default declaration
                // "xmlns" never yields a prefix.
                if (name != null && name.startsWith("xmlns:") && namespaceURI.equals(attr.getNodeValue())) {
                    return name.substring("xmlns:".length());
                }
            }
        }
        Node parent = getParentElement();
        return parent != null ? parent.lookupPrefix(namespaceURI) : null;
    }

    @Override
    public boolean isDefaultNamespace(String namespaceURI) {
        // When no default namespace is in scope the lookup gives null, which matches a null
        // argument.
        return StringUtils.equals(lookupNamespaceURI(null), namespaceURI);
    }

    /**
     * Stores the data under the key; null data removes the key. Returns the data held before.
     * The handler is kept with the data but never called, since these nodes are not cloned,
     * imported or renamed.
     */
    @Override
    public Object setUserData(String key, Object data, UserDataHandler handler) {
        // A null key stores nothing and does not create the map.
        if (key == null) {
            return null;
        }
        if (userData == null) {
            userData = new HashMap<String, DataAndHandlerHolder>();
        }
        DataAndHandlerHolder oldData;
        // Null data removes the key instead of storing null.
        if (data == null) {
            oldData = userData.remove(key);
        } else {
            oldData = userData.put(key, new DataAndHandlerHolder(data, handler));
        }
        // Returns the data held before, or null when the key was new.
        return oldData != null ? oldData.getData() : null;
    }

    @Override
    public Object getUserData(String key) {
        if (userData != null) {
            DataAndHandlerHolder data = userData.get(key);
            if (data != null) {
                return data.getData();
            }
        }
        return null;
    }
}
