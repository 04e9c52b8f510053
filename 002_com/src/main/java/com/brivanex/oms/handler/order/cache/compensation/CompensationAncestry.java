/*
 * Records, for each flow task, the set of execution modes added for it and a single compensation
 * action. A task with action PROCESS is compensated itself; a task that has modes but another
 * action counts as a Descendant work item. Looking up an unknown task inserts an empty mode set or
 * a NONE action for it, so even queries add entries to the maps.
 */
package com.brivanex.oms.handler.order.cache.compensation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.model.order.TaskExecutionMode;

public class CompensationAncestry implements CompensationPlanTasks
{
    private final Map<ProcessFlowTask, java.util.Set<TaskExecutionMode.Type>> compensationAncestry = new HashMap<ProcessFlowTask, java.util.Set<TaskExecutionMode.Type>>();
    private final Map<ProcessFlowTask, UnfinishedCompensationItem.CompensationAction> taskCompensationActionMap = new HashMap<ProcessFlowTask,UnfinishedCompensationItem.CompensationAction >();

    /**
     * Adds the mode to every task in the set; adding the same mode again has no effect because
     * each task's modes form a set.
     */
    void addCompCandidateAncestry(Set<ProcessFlowTask> flowTaskSet,
			TaskExecutionMode.Type executionMode) {
		for( ProcessFlowTask flowTask : flowTaskSet )
		{
			getExecutionModeSet(flowTask).add(executionMode);
		}
	}
	 
	 /**
	  * A later call for the same task replaces the earlier action.
	  */
	 void storeCompensationAction(ProcessFlowTask flowTask, UnfinishedCompensationItem.CompensationAction action) {
		 taskCompensationActionMap.put(flowTask, action);
	 }
	
	/**
	 * Creates and stores an empty set on the first lookup, so even a read such as hasElement
	 * leaves an entry for the task.
	 */
	private java.util.Set<TaskExecutionMode.Type> getExecutionModeSet(
			ProcessFlowTask flowTask) {
		java.util.Set<TaskExecutionMode.Type> executionModeSet = compensationAncestry.get(flowTask);
		if( executionModeSet == null )
		{
			executionModeSet = new HashSet<TaskExecutionMode.Type>();
			compensationAncestry.put(flowTask, executionModeSet);
		}
		return executionModeSet;
	}
	 
	 /**
	  * A missing action defaults to NONE, and that default is written back to the map.
	  */
	 private UnfinishedCompensationItem.CompensationAction getCompensationAction(ProcessFlowTask flowTask) {
		 UnfinishedCompensationItem.CompensationAction action = taskCompensationActionMap.get(flowTask);
		 if( action == null )
		 {
			 action = UnfinishedCompensationItem.CompensationAction.NONE;
			 taskCompensationActionMap.put(flowTask, UnfinishedCompensationItem.CompensationAction.NONE);
		 }
		 return action;
	 }	
	 
	 @Override
	public boolean isTaskToBeCompensated(ProcessFlowTask flowTask) {
		 return getCompensationAction(flowTask) == UnfinishedCompensationItem.CompensationAction.PROCESS;
	 }
	
	/**
	 * A null mode asks whether the task has any mode at all; otherwise the exact mode is checked.
	 */
	@Override
	public boolean hasElement(ProcessFlowTask flowTask, TaskExecutionMode.Type executionMode) 
	{
		if( executionMode != null) 
		{
			return getExecutionModeSet(flowTask).contains(executionMode);
		}
		
		return getExecutionModeSet(flowTask).size( ) > 0;
	}

	/**
	 * Returns a non-null mode from the task's set, or null if there is none; when there are
	 * several modes, the one returned depends on HashSet iteration order.
	 */
	public TaskExecutionMode.Type getItemExecutionMode( ProcessFlowTask flowTask )
	{
		for( TaskExecutionMode.Type executionMode : getExecutionModeSet(flowTask) )
		{
			if(executionMode != null) return executionMode;
		}
		return null;
	}
	 
	/**
	 * Null for a task with no recorded mode; otherwise Self when its action is PROCESS, else
	 * Descendant. For example, a task with mode UNDO and action NONE is a Descendant.
	 */
	CompensationWorkItem getCompensationWorkItem( ProcessFlowTask task)
	{
		if (!hasElement(task, null)) return null;
		return isTaskToBeCompensated(task) ? CompensationWorkItem.Self : CompensationWorkItem.Descendant;
	}
	
	@Override
	public String toString( )
	{
		// Lists each task followed by its modes run together in brackets; HashMap key order is not
		// fixed.
		StringBuffer sb = new StringBuffer( );
		for( ProcessFlowTask task : compensationAncestry.keySet( ) )
		{
			sb.append(task + " [");
			for( TaskExecutionMode.Type executionMode : compensationAncestry.get(task) )
			{
				sb.append(executionMode);
			}
			sb.append("], ");
		}
		
		return sb.toString( );
	}
}
