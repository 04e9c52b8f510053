/*
 * Root element of the order DOM, created by JBossDOMOrderVisitor for the root group; it reports
 * "_root" as its local name, matching the tag given to root nodes.
 */
package com.brivanex.oms.handler.order.visitor.base.dom;

import com.brivanex.oms.handler.order.visitor.VisitorNode;

import oracle.communications.ordermanagement.model.order.ViewNode;

import org.w3c.dom.Node;

public class OrderDocumentElement extends AbstractOrderNodeElement {

	public OrderDocumentElement(final Node parent, final ViewNode mdNode, final VisitorNode nodeInfo, final JBossDOMOrderVisitor visitor) {
		super(parent, mdNode, nodeInfo, visitor);
	}

	@Override
	public String getLocalName() {
		return "_root";
	}

}
