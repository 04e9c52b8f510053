/*
 * No-op visitor: every callback does nothing, so subclasses override only the events they need.
 */
package com.brivanex.oms.view.visitor.base;

import com.brivanex.oms.model.order.DataInstance;
import com.brivanex.oms.view.visitor.ViewVisitor;

public class DefaultViewVisitor implements ViewVisitor
{
	public void visitGroupNode(DataInstance dataInstance) {}
	public void leaveGroupNode(DataInstance dataInstance) {}
	public void visitValueNode(DataInstance dataInstance) {}
	public void leaveValueNode(DataInstance dataInstance){}
}
