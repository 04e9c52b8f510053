/*
 * Group-node view that also carries a value, read with getValue.
 */
package com.brivanex.oms.handler.order.visitor;

public interface VisitorValueNode extends VisitorGroupNode {

    public Object getValue();
}
