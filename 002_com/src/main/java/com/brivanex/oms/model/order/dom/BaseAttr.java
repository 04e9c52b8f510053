package com.brivanex.oms.model.order.dom;

import org.w3c.dom.Element;

/**
 * Attribute of the order DOM elements, such as index, referencedIndex or type, given by name and
 * value; see {@link oracle.communications.ordermanagement.util.dom.xml.BaseAttr}.
 */
public class BaseAttr
    extends oracle.communications.ordermanagement.util.dom.xml.BaseAttr {

    private static final long serialVersionUID = 4071939461737262707L;

    public BaseAttr(Element ownerElement, String name, Object value) {
        // Only passes its arguments on; the owner element is the element the attribute belongs to.
        super(ownerElement, name, value);
    }
}
