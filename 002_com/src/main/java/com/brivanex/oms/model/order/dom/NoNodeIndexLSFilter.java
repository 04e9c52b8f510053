package com.brivanex.oms.model.order.dom;

import org.w3c.dom.Node;
import org.w3c.dom.ls.LSSerializerFilter;
import org.w3c.dom.traversal.NodeFilter;

/**
 * Serializer filter that leaves out the "index" attribute which the order DOM puts on every data
 * node, so the same order data gives the same text whatever node indexes it has. Every other node
 * is written.
 */
public class NoNodeIndexLSFilter
    implements LSSerializerFilter {

    @Override
    public short acceptNode(Node node) {
        // Only attributes named exactly "index" are dropped; "referencedIndex" is kept, and so is
        // an element named index.
        if(node.getNodeType()==Node.ATTRIBUTE_NODE && "index".equals(node.getNodeName())) {
            return FILTER_REJECT;
        }
        return FILTER_ACCEPT;
    }

    /**
     * Attributes are only passed to a serializer filter when asked for, so all node types are
     * shown.
     */
    @Override
    public int getWhatToShow() {
        return NodeFilter.SHOW_ALL;
    }
}
