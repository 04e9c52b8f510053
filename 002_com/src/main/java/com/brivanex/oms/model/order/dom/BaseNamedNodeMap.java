package com.brivanex.oms.model.order.dom;

import java.util.Map;

import org.w3c.dom.Node;

/**
 * Attribute map of the order DOM elements: a
 * {@link oracle.communications.ordermanagement.util.dom.xml.BaseNamedNodeMap} over a map from
 * attribute name to attribute node.
 */
public class BaseNamedNodeMap
    extends oracle.communications.ordermanagement.util.dom.xml.BaseNamedNodeMap<Map<String, Node>> {

    public BaseNamedNodeMap(Map<String, Node> attributes) {
        // Keys are attribute names, such as "index" and "referencedIndex" in
        // DataInstanceElement.getAttributes.
        super(attributes);
    }
}
