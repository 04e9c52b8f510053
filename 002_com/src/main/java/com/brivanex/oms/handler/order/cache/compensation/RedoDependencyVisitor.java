/*
 * Finds the first predecessor found in the compensation ancestry and records it as a dependency
 * positioned before the compensation item. Later predecessors and all successors leave it
 * unchanged.
 */
package com.brivanex.oms.handler.order.cache.compensation;

public class RedoDependencyVisitor extends AbstractDependencyVisitor {

	RedoDependencyVisitor(CompensationAncestry compensationAncestry) {
		super(compensationAncestry);
	}
	
	@Override
    public void visitPredecessor(ProcessFlowTask task) {
		if(!hasCompensationDependency() && getCompensationAncestry().hasElement(task, null)){ 
			setCompensationDependency(
					task, 
					CompensationDependency.PositionedInFlow.BeforeCompensationItem,
					getCompensationAncestry().getCompensationWorkItem(task),
					getCompensationAncestry().getItemExecutionMode(task));
		}
	}

	@Override
    public void visitSuccessor(ProcessFlowTask task) {
		
	}

}
