package oracle.communications.ordermanagement.util.dom.xml;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * {@link NamedNodeMap} over a map from node name (qualified name, for example "xmlns:osm" or
 * "index") to node. Items are numbered in the iteration order of the map, so a LinkedHashMap keeps
 * the order the nodes were set in. The map is used as given, not copied.
 *
 * @param <T> type of the backing map
 */
public class BaseNamedNodeMap<T extends Map<String, ? extends Node>> implements NamedNodeMap {

    /**
     * Keys are node names. The namespace methods scan the values instead, so each of them costs
     * one pass over the map.
     */
    private final T nodes;

    public BaseNamedNodeMap(T nodes) {
        this.nodes = nodes;
    }

    @Override
    public int getLength() {
        return nodes.size();
    }

    @Override
    public Node item(int index) {
        // Checked first because the walk below would throw NoSuchElementException past the end,
        // while DOM asks for null.
        if (index < 0 || index >= nodes.size()) {
            return null;
        }
        // A map has no index access, so item walks the values; item(n) costs n + 1 steps.
        Iterator<? extends Node> values = nodes.values().iterator();
        for (int counter = 0; counter < index; counter++) {
            values.next();
        }
        return values.next();
    }

    @Override
    public Node getNamedItem(String name) {
        // The lookup uses the exact node name, prefix included: "xmlns:osm" finds the declaration,
        // while "osm" does not.
        return nodes.get(name);
    }

    /**
     * Matches by namespace and local name; a node without local name (DOM Level 1) is matched by
     * its node name.
     */
    @Override
    public Node getNamedItemNS(String namespaceURI, String localName) throws DOMException {
        for (Node node : nodes.values()) {
            if (matches(node, namespaceURI, localName)) {
                return node;
            }
        }
        return null;
    }

    private static boolean matches(Node node, String namespaceURI, String localName) {
        String nodeLocalName = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
        // An empty namespace URI means no namespace, as in DOM.
        return StringUtils.equals(StringUtils.defaultIfEmpty(namespaceURI, null), node.getNamespaceURI())
                && StringUtils.equals(localName, nodeLocalName);
    }

    /**
     * Puts the node under its node name and returns the node it replaces, or null.
     */
    @Override
    public Node setNamedItem(Node arg) throws DOMException {
        return modifiableNodes().put(arg.getNodeName(), arg);
    }

    /**
     * Replaces the node with the same namespace and local name, if any, and puts the node under its
     * node name. Returns the node replaced, or null.
     */
    @Override
    public Node setNamedItemNS(Node arg) throws DOMException {
        Node replaced = null;
        String localName = arg.getLocalName() != null ? arg.getLocalName() : arg.getNodeName();
        // The match is removed before the put, so the loop can never find and remove arg itself.
        // With a LinkedHashMap the new node goes to the end, which shifts item indexes.
        Iterator<? extends Node> values = nodes.values().iterator();
        while (values.hasNext()) {
            Node node = values.next();
            if (matches(node, arg.getNamespaceURI(), localName)) {
                replaced = node;
                // Removing through the value iterator needs a map whose value view supports
                // removal.
                values.remove();
                break;
            }
        }
        modifiableNodes().put(arg.getNodeName(), arg);
        return replaced;
    }

    @Override
    public Node removeNamedItem(String name) throws DOMException {
        Node removed = nodes.remove(name);
        // A name mapped to a null value also counts as not found.
        if (removed == null) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "No node named " + name + ".");
        }
        return removed;
    }

    @Override
    public Node removeNamedItemNS(String namespaceURI, String localName) throws DOMException {
        Iterator<? extends Node> values = nodes.values().iterator();
        while (values.hasNext()) {
            Node node = values.next();
            if (matches(node, namespaceURI, localName)) {
                values.remove();
                return node;
            }
        }
        throw new DOMException(DOMException.NOT_FOUND_ERR, "No node {" + namespaceURI + "}" + localName + ".");
    }

    /**
     * The map may be typed for a sub-type of Node (for example Map<String, Attr>); the caller
     * puts nodes of that type, as attribute maps only ever get attributes.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Node> modifiableNodes() {
        return (Map<String, Node>) nodes;
    }
}
