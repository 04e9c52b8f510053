/*
 * Base for visitors that walk the tasks around a compensation item and record a
 * CompensationDependency that blocks it. Visited tasks are judged against a shared
 * CompensationAncestry. Only the last dependency set is kept, and reset clears it so one instance
 * can be reused.
 */
package com.brivanex.oms.handler.order.cache.compensation;

import oracle.communications.ordermanagement.model.order.TaskExecutionMode;

public abstract class AbstractDependencyVisitor implements
		CompensationDependencyVisitor {
	private CompensationAncestry compensationAncestry;
	private CompensationDependency compensationDependency;
	
	AbstractDependencyVisitor(CompensationAncestry compensationAncestry) {
		init(compensationAncestry);
	}
	
	@Override
	public abstract void visitPredecessor(ProcessFlowTask task);
	
	@Override
	public abstract void visitSuccessor(ProcessFlowTask task);
	
	/**
	 * An enclosing container whose own action is PROCESS blocks as a Self work item positioned
	 * before the item, using a non-null execution mode recorded for that container.
	 */
	@Override
	public void visitEnclosingContainer(ProcessFlowTask task) {
		if( getCompensationAncestry().isTaskToBeCompensated(task))
		{
			setCompensationDependency(task, CompensationDependency.PositionedInFlow.BeforeCompensationItem, CompensationWorkItem.Self , getCompensationAncestry().getItemExecutionMode(task));
		}
	}
	
	@Override
	public boolean hasCompensationDependency( )
	{
		// A visitor has a dependency exactly when one has been set since construction or the last
		// reset.
		return getCompensationDependency() != null;
	}
	
	private void setCompensationAncestry( CompensationAncestry compensationAncestry )
	{
		this.compensationAncestry = compensationAncestry;
	}
	
	CompensationAncestry getCompensationAncestry( )
	{
		return compensationAncestry;
	}
	
	void reset()
	{
		compensationDependency = null;
	}

	/**
	 * Overwrites any earlier dependency, so the last call wins.
	 */
	void setCompensationDependency( ProcessFlowTask task, CompensationDependency.PositionedInFlow direction, CompensationWorkItem source, TaskExecutionMode.Type executionMode )
	{
		compensationDependency = new CompensationDependency( task, direction, source, executionMode );
	}
	
	@Override
	public CompensationDependency getCompensationDependency( )
	{
		return compensationDependency;
	}
	
	private void init(CompensationAncestry compensationAncestry) {
		setCompensationAncestry( compensationAncestry );
		reset();
	}

}
