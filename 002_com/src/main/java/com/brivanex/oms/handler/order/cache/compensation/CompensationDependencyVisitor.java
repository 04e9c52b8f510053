/*
 * Callback for the dependency search, which stops as soon as hasCompensationDependency returns
 * true.
 */
package com.brivanex.oms.handler.order.cache.compensation;

public interface CompensationDependencyVisitor {

	void visitPredecessor(ProcessFlowTask task);

	void visitSuccessor(ProcessFlowTask task);	

	void visitEnclosingContainer(ProcessFlowTask task);
	
	boolean hasCompensationDependency();
	
	CompensationDependency getCompensationDependency();

}
