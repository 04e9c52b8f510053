/*
 * Marker for group nodes; declares nothing beyond VisitorNode.
 */
package com.brivanex.oms.handler.order.visitor;

public interface VisitorGroupNode extends VisitorNode {
}
