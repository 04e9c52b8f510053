package com.brivanex.oms.model.order.dom;

import oracle.communications.ordermanagement.util.dom.xml.NameValuePairNSElement;

import org.w3c.dom.Node;

/**
 * Order DOM element without namespace that holds one value as its text, for example
 * &lt;OrderID&gt;42&lt;/OrderID&gt;; the value is written with toString.
 */
public class NameValuePairElement
    extends NameValuePairNSElement {

    private static final long serialVersionUID = -2460404955693541393L;

    public NameValuePairElement(String name, Object value, Node parent) {
        // Passes its arguments on unchanged; AttachmentListElement uses it for AttachmentID, a
        // boxed Long, and FileName.
        super(name, value, parent);
    }
}
