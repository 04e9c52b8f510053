/*
 * A read-only GetOrder.Response DOM element whose children are built on first access: the order's
 * header elements, followed by the order data root element. The order and root element are
 * captured at construction, and the child list is cached after it is first built.
 */
package com.brivanex.oms.jsp.xmlapi;

import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.order.dom.OrderElement;

import oracle.communications.ordermanagement.util.dom.xml.AbstractNSElement;
import oracle.communications.ordermanagement.util.dom.xml.AbstractNode;
import oracle.communications.ordermanagement.util.dom.xml.BaseNodeList;
import oracle.communications.ordermanagement.util.dom.xml.WrappedElementWithUserData;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetOrderResponseDocumentElement extends AbstractNSElement {

    /**
     * Null until getChildNodes first runs, then reused, so later changes to the order are not
     * reflected.
     */
    private BaseNodeList children;
    private final Order order;
    private final Element orderDataRootElement;

    public GetOrderResponseDocumentElement(final Node parent, final String namespaceUri, final Order order, final Element orderDataRootElement) {
        super(parent, "GetOrder.Response", namespaceUri);
        this.order = order;
        this.orderDataRootElement = orderDataRootElement;
    }
    @Override
    public String getNodeValue() throws DOMException {
        return null;
    }


    @Override
    public boolean hasChildNodes() {
        // Reports children without building the list.
        return true;
    }

    @Override
    public NodeList getChildNodes() {
        if(children == null) {
            children = new BaseNodeList();
            OrderElement.addOrderHeadersAsElements(order, this, children);
            // An AbstractNode root is reparented onto this element directly; any other Element is
            // wrapped with this element as its parent instead.
            if(orderDataRootElement instanceof AbstractNode) {
                ((AbstractNode)orderDataRootElement).setParentNode(this);
                children.add(orderDataRootElement);
            } else {
                children.add(new WrappedElementWithUserData(getOwnerDocument(), this, orderDataRootElement));
            }
        }
        return children;
    }

}
