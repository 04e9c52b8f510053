/*
 * Node standing for a reference to another node, exposing that node's info and view node.
 */
package com.brivanex.oms.handler.order.visitor;

import oracle.communications.ordermanagement.model.order.ViewNode;

public interface VisitorReferenceNode extends VisitorGroupNode, VisitorValueNode {

    public VisitorNode getReferencedNodeInfo();

    public ViewNode getReferencedViewNode();
}
