/*
 * Immutable record of one blocking dependency. It holds the flow task, whether that task sits
 * before or after the compensation item, the work item kind it comes from, and its execution mode.
 */
package com.brivanex.oms.handler.order.cache.compensation;

import oracle.communications.ordermanagement.model.order.TaskExecutionMode;

public class CompensationDependency
{
	private final ProcessFlowTask task;
	private final PositionedInFlow positionedInFlow;
	private final CompensationWorkItem sourceWorkItem;
	private final TaskExecutionMode.Type executionMode;
	
	/**
	 * toString returns the same "before" or "after" text as xmlValue.
	 */
	public static enum PositionedInFlow 
	{
		BeforeCompensationItem ("before"), AfterCompensationItem("after");
		
		private final String xmlValue;
		
		PositionedInFlow( String xmlValue )
		{
			this.xmlValue = xmlValue;
		}
		
		public String xmlValue( )
		{
			return xmlValue;
		}
		
		@Override
		public String toString( )
		{
			return xmlValue();
		}
	}
	
    CompensationDependency( ProcessFlowTask task, PositionedInFlow direction, CompensationWorkItem dependencySource, TaskExecutionMode.Type executionMode)
	{
		this.task = task;
		positionedInFlow = direction;
		sourceWorkItem = dependencySource;
		this.executionMode = executionMode;
	}
	
	public ProcessFlowTask getTask( )
	{
		return task;
	}
	
	public PositionedInFlow getPositionedInFlow( )
	{
		return positionedInFlow;
	}
	
	public CompensationWorkItem getSourceWorkItem( )
	{
		return sourceWorkItem;
	}
	
	public TaskExecutionMode.Type getExecutionMode( )
	{
		return executionMode;
	}
}
