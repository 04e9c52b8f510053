/*
 * OMSException for more than one node instance under a key: code 431 when it is reported for an
 * order ID, and code 435 when it is reported for a DOM node, whose name goes into the message.
 */
package com.brivanex.oms.handler;

import com.brivanex.oms.OMSException;

import org.w3c.dom.Node;

public class MultiInstanceNodeDetected extends OMSException {
    public MultiInstanceNodeDetected(final long orderID, final String key) {
        super(431, "Multi instance node detected in the order:" + orderID + "for the key:" + key);
    }

    public MultiInstanceNodeDetected(final Node node, final String key) {
        super(435, "Multiple node instances detected in the node: " + node.getNodeName() + " for key: " + key);
    }
}
