/*
 * Callback receiving each order data element together with its resolved master template node.
 */
package com.brivanex.oms.handler.order.compare;

import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;

import org.w3c.dom.Element;

public interface OrderDataElementVisitor
{
    public void visit (MasterOrderTemplateNode node, Element element);
}
