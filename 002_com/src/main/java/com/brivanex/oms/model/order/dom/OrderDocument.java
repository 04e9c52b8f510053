package com.brivanex.oms.model.order.dom;

import oracle.communications.ordermanagement.util.dom.xml.BaseDocument;

/**
 * Document of an order DOM view; its document element is the order element set with
 * {@link #setDocumentElement(org.w3c.dom.Element)}.
 */
public class OrderDocument
    extends BaseDocument {

    private static final long serialVersionUID = 7779212930123622312L;

    public OrderDocument() {
        // Adds nothing to BaseDocument; the order element is set afterwards with
        // setDocumentElement.
        super();
    }
}
