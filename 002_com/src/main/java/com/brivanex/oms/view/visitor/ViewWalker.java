package com.brivanex.oms.view.visitor;

import com.brivanex.oms.model.order.DataInstance;

/**
 * Drives a ViewVisitor over a data instance and its children.
 */
public interface ViewWalker
{
	/**
	 * Walks the view of the given data instance, reporting its nodes to the visitor.
	 */
	void visitView(DataInstance dataInstance, ViewVisitor viewVisitor);
}
