/*
 * Visits successor tasks during undo-dependency analysis. Unless a dependency is already recorded,
 * a successor that the compensation ancestry holds as an item-undo element becomes the dependency,
 * positioned after that compensation item with its work item.
 */
package com.brivanex.oms.handler.order.cache.compensation;

import oracle.communications.ordermanagement.model.order.TaskExecutionMode;

public class ItemUndoDependencyVisitor extends UndoDependencyVisitor {

	ItemUndoDependencyVisitor(final CompensationAncestry compensationAncestry) {
		super(compensationAncestry);
	}

	@Override
	public void visitSuccessor(final ProcessFlowTask task) {
		if (!hasCompensationDependency() && getCompensationAncestry().hasElement(task, TaskExecutionMode.Type.ITEM_UNDO)) {
			setCompensationDependency(task, CompensationDependency.PositionedInFlow.AfterCompensationItem, getCompensationAncestry().getCompensationWorkItem(task), TaskExecutionMode.Type.ITEM_UNDO);
		}
	}
}
