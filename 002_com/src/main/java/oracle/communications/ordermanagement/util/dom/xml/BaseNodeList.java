package oracle.communications.ordermanagement.util.dom.xml;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A {@link NodeList} kept as an ordered list of nodes, so elements can build their children with
 * the usual collection methods and hand the same object out as their child list.
 */
public class BaseNodeList extends ArrayList<Node> implements NodeList {

    private static final long serialVersionUID = -6427337364016052658L;

    /**
     * Shared list with no nodes, for elements that have no children. Typed as NodeList so callers
     * cannot add to it.
     */
    public static final NodeList EMPTY_LIST = new BaseNodeList();

    public BaseNodeList() {
        super();
    }

    @Override
    public int getLength() {
        return size();
    }

    @Override
    public Node item(int index) {
        // As DOM requires, an index outside the list gives null rather than an exception.
        if (index < 0 || index >= size()) {
            return null;
        }
        return get(index);
    }

    /**
     * @return the first node, or null when the list is empty
     */
    public Node getFirst() {
        return isEmpty() ? null : get(0);
    }

    /**
     * @return the last node, or null when the list is empty
     */
    public Node getLast() {
        return isEmpty() ? null : get(size() - 1);
    }

    /**
     * Returns the node after the given one, or null when it is the last node or not in this list.
     * The node is found with indexOf, so by equals.
     */
    public Node getNextSibling(Node node) {
        // With duplicates, indexOf finds the first occurrence, so the sibling is taken from that
        // position. Of three nodes, the one at index 2 has no next sibling.
        int index = indexOf(node);
        if (index < 0 || index + 1 >= size()) {
            return null;
        }
        return get(index + 1);
    }

    /**
     * Returns the node before the given one, or null when it is the first node or not in this
     * list.
     */
    public Node getPreviousSibling(Node node) {
        int index = indexOf(node);
        // Covers both a node that is not in the list (index -1) and the first node (index 0).
        if (index <= 0) {
            return null;
        }
        return get(index - 1);
    }
}
