/*
 * Decides whether a process flow task can be compensated now by walking the flow graph around it
 * and letting a visitor record a blocking dependency. findBlockingDependancy picks a redo, undo or
 * item-undo search from the execution mode. The redo search looks only at ancestors; the undo and
 * item-undo searches look at ancestors first and then at successors. Ancestors are reached through
 * previous tasks, else the enclosing parent, plus earlier sibling sequential threads. Successors
 * are reached through next tasks, children, the next tasks of ancestors and later sequential
 * threads. The three visitors are built once per helper and reset before each search, so searches
 * on one helper share state and must not overlap.
 */
package com.brivanex.oms.handler.order.cache.compensation;

import java.util.Collection;
import java.util.Iterator;

import oracle.communications.ordermanagement.model.order.TaskExecutionMode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CompensationDependencyHelper {

	private static final Log log = LogFactory.getLog(CompensationDependencyHelper.class);
	
	/**
	 * Each visitor is created once with the ancestry and reused; the newSearch methods reset it
	 * before every search.
	 */
	private final UndoDependencyVisitor undoVisitor;
	private final RedoDependencyVisitor redoVisitor;
	private final ItemUndoDependencyVisitor itemUndoVisitor;

	public CompensationDependencyHelper(CompensationAncestry compensationAncestry) {
		undoVisitor = new UndoDependencyVisitor(compensationAncestry);
		redoVisitor = new RedoDependencyVisitor(compensationAncestry);
		itemUndoVisitor = new ItemUndoDependencyVisitor(compensationAncestry);
	}
	
	/**
	 * True only when the chosen search left no dependency in its visitor.
	 */
	boolean readyToCompensate(ProcessFlowTask task, TaskExecutionMode.Type executionMode) {
		return null == findBlockingDependancy(task, executionMode);
	}

	/**
	 * Returns the recorded dependency, or null when nothing blocks. For example, FAILED_UNDO runs
	 * the undo search and FAILED_AMEND_DO runs the redo search. Any mode not listed in the switch
	 * throws a RuntimeException.
	 */
	CompensationDependency findBlockingDependancy(ProcessFlowTask task, TaskExecutionMode.Type executionMode) {
		final CompensationDependencyVisitor visitor;
		switch(executionMode) {
		case REDO:
		case FAILED_REDO:
		case DO:
		case FAILED_DO:
		case AMEND_DO:
		case FAILED_AMEND_DO:
			visitor = readyToCompensateRedo(task);
			break;
		case ITEM_UNDO:
			visitor = readyToCompensateItemUndo(task);
			break;
		case UNDO:
		case FAILED_UNDO:
			visitor = readyToCompensateUndo(task);
			break;
		default:
			throw new RuntimeException("Unexpected execution mode " + executionMode + ".");

		}
		// The visitor is a shared field, so its result holds only until the next search on this
		// helper resets it.
		return visitor.getCompensationDependency();				
	}


	/**
	 * True when the first task, or any of its parents, appears among the previous tasks of the
	 * second task or of one of its parents, searched transitively. The outer loop climbs the first
	 * task's parents, the inner loop climbs the second task's parents, and each predecessor is
	 * compared and then searched recursively. Example: if Q precedes B and Q's own predecessor is
	 * A's parent P, the recursion into Q finds P and returns true.
	 */
	static boolean hasTaskOrParentTaskAsAncestor(ProcessFlowTask taskWhoseSelfOrParentToCheck, ProcessFlowTask taskWhoseAncestorToCheck){
		ProcessFlowTask checkTask = taskWhoseSelfOrParentToCheck;
		do{
			ProcessFlowTask innerCheckTask = taskWhoseAncestorToCheck;
			do{
				for(ProcessFlowTask  pft : innerCheckTask.getPreviousTasks()){
					if (pft.equals(checkTask)) {
						return true;
					}
					// Guards the recursive call, whose loop iterates pft's previous tasks, against
					// a null collection.
					if(null != pft.getPreviousTasks()) {
						if(hasTaskOrParentTaskAsAncestor(checkTask,pft)){
							return true;
						}
					}
				}
				innerCheckTask = innerCheckTask.getParentTask();
			}while(null != innerCheckTask);
			checkTask = checkTask.getParentTask();
		}while(null != checkTask);
		return false;
	}
	
	/**
	 * Runs only the undo successor search, including children of the task, without first checking
	 * ancestors.
	 */
	boolean hasSameLevelOrLowerPendingUndoSuccessors(ProcessFlowTask task) {
		
		final CompensationDependencyVisitor visitor = newSearchUndoVisitor();
		
		return hasSameLevelOrLowerPendingUndoSuccessors(task, visitor);
	}
	
	private CompensationDependencyVisitor readyToCompensateRedo(ProcessFlowTask task) {
		final CompensationDependencyVisitor visitor = newSearchRedoVisitor();
		hasPendingAncestors(task, visitor);
		return visitor;
	}

	private CompensationDependencyVisitor readyToCompensateUndo(ProcessFlowTask task) {
		final CompensationDependencyVisitor visitor = newSearchUndoVisitor();
		// Predecessors are searched first, and a blocking ancestor returns before any successor is
		// visited.
		hasPendingAncestors(task, TaskExecutionMode.Type.REDO, visitor);
		if(visitor.hasCompensationDependency()) {
			return visitor;
		}
		hasPendingUndoSuccessors(task, visitor);
		
		return visitor;
	}
	
	private CompensationDependencyVisitor readyToCompensateItemUndo(ProcessFlowTask task) {
		final CompensationDependencyVisitor visitor = newSearchItemUndoVisitor();
		hasPendingAncestors(task, TaskExecutionMode.Type.REDO, visitor);
		if(visitor.hasCompensationDependency()) {
			return visitor;
		}
		hasPendingUndoSuccessors(task, visitor);
		
		return visitor;
	}	

	/**
	 * The task itself is visited as a predecessor before its ancestors, so the nearest blocker is
	 * seen first.
	 */
	private static boolean hasPendingSelfOrAncestors(ProcessFlowTask task, TaskExecutionMode.Type executionMode, CompensationDependencyVisitor visitor) {
		visitor.visitPredecessor(task);
		if(visitor.hasCompensationDependency()) {
			return true;
		}
		return hasPendingAncestors(task, executionMode, visitor);
	}

	private static boolean hasPendingAncestors(ProcessFlowTask task, CompensationDependencyVisitor visitor) {
		return hasPendingAncestors(task, null, visitor);
	}	
	
	private static boolean hasPendingAncestors(ProcessFlowTask task, TaskExecutionMode.Type executionMode, CompensationDependencyVisitor visitor) {
		// Uses HistId.NO_HIST_ID as the stop marker, so the walk stops early only at a predecessor
		// for which hasHistId returns true for that value.
		return hasPendingAncestors(task, executionMode, HistId.NO_HIST_ID.value(), visitor);
	}

	/**
	 * Depth-first walk up the flow that returns true as soon as the visitor holds a dependency. If
	 * any direct predecessor carries stopHistID, it returns false without visiting anything. A
	 * task with predecessors recurses into each one; a task with none climbs to its parent,
	 * visiting the parent as an enclosing container first. The sequential-thread check runs at
	 * every level of the recursion.
	 */
	private static boolean hasPendingAncestors(ProcessFlowTask task, TaskExecutionMode.Type executionMode, Long stopHistID, CompensationDependencyVisitor visitor) {

		for(ProcessFlowTask prevTask : task.getPreviousTasks()) {
			if(prevTask.hasHistId(stopHistID)) {
				return false;
			}
		}
		
		// Predecessors and parent are alternatives: the parent is only reached from a task that
		// has no previous tasks at its level.
		if(task.hasPreviousTasks()) {
			for(ProcessFlowTask prevTask : task.getPreviousTasks()) {
				if(hasPendingSelfOrAncestors(prevTask, executionMode, visitor)) {
					return true;
				}
			}
		} else if(task.hasParent()) {
			visitor.visitEnclosingContainer(task.getParentTask());
			if(visitor.hasCompensationDependency()) {
				return true;
			}
			if(hasPendingAncestors(task.getParentTask(), executionMode, stopHistID, visitor)) {
				return true;	
			}			
		}
		
		// Runs even when predecessors and parent found nothing, so earlier parallel sequential
		// threads can still block.
		if(hasPendingRedoInPredecessorSequentialThreads(task, visitor)){
			return true;
		}
		
		return false;
	}

	private static boolean hasPendingUndoSuccessors(ProcessFlowTask task, CompensationDependencyVisitor visitor) {
		return hasPendingUndoSuccessors(task, true, visitor);
	}
	
	private static boolean hasSameLevelOrLowerPendingUndoSuccessors(ProcessFlowTask task, CompensationDependencyVisitor visitor) {
		return hasSameLevelOrLowerPendingUndoSuccessors(task, true, visitor);
	}		
	
	/**
	 * checkChildren decides whether the task's own children are searched; both callers here pass
	 * true. The same level is searched first, then the ancestors' successors, then later
	 * sequential threads.
	 */
	private static boolean hasSameLevelOrLowerPendingUndoSuccessors(ProcessFlowTask task, boolean checkChildren, CompensationDependencyVisitor visitor) {

		//check same level 
		if(checkChildren) {
			if(hasSameLevelOrChildPendingUndoSuccessors(task, visitor)) {
				return true;
			}
		} else {
			if(hasSameLevelPendingUndoSuccessors(task, visitor)) {
				return true;
			}			
		}
		
		//check ancestors level successors
		if(hasPendingUndoSuccessorsOnAncestors(task, visitor)) {
			return true;
		}
		
		if(hasPendingUndoInSuccessorSequentialThreads(task, visitor)){
			return true;
		}
		return false;
	}

	private static boolean hasPendingUndoSuccessors(ProcessFlowTask task, boolean checkChildren, CompensationDependencyVisitor visitor) {

		if(hasSameLevelOrLowerPendingUndoSuccessors(task, checkChildren, visitor)) {
			return true;
		}
		
		return false;
		
		
	}

	private static boolean hasSameLevelOrChildPendingUndoSuccessors(ProcessFlowTask task, CompensationDependencyVisitor visitor) {
		if(hasSameLevelPendingUndoSuccessors(task, visitor)) {
			return true;
		}

		if(hasPendingUndoChildren(task,visitor)) {
			return true;
		}
		
		return false;
	}

	/**
	 * Searches the next tasks of each ancestor in turn. Example: for a task inside P inside G, it
	 * searches P's successors, then recurses to search G's successors, and stops because G has no
	 * parent.
	 */
	private static boolean hasPendingUndoSuccessorsOnAncestors(ProcessFlowTask task, CompensationDependencyVisitor visitor) {
		ProcessFlowTask parentTask = task.getParentTask();
		if(parentTask != null) {
			if(hasSameLevelPendingUndoSuccessors(parentTask, visitor)) {
				return true;
			}
			if(parentTask.getParentTask() != null) {
				return hasPendingUndoSuccessorsOnAncestors(parentTask, visitor);
			}
		}
		return false;
	}
	
	/**
	 * Returns false outside a sequential thread context. Otherwise it finds the task that starts
	 * the thread and the task that spawned it, then visits the spawning task's children ordered
	 * after this thread. It repeats the search from the spawning task so that enclosing threads
	 * are covered too.
	 */
	private static boolean hasPendingUndoInSuccessorSequentialThreads(ProcessFlowTask task, CompensationDependencyVisitor visitor){
		
		if (!task.isInSequentailThreadContext()) {
			return false;
		}
		// This finds the first parent task of the sequential thread the task is in
		// This task will be START SEQUENTIAL THREAD
		ProcessFlowTask firstSequentialParent = task.getSequentialProcessFlowIfApplicable();
		// This is the parent task that spawned that sequential thread
		ProcessFlowTask SpawningThreadsTask = firstSequentialParent.getParentTask();
		
		ProcessFlowCoordinator processFlowCoordinator = firstSequentialParent.getCoordinator();

		if (hasPendingUndoInSuccessorSequentialThreads(SpawningThreadsTask, processFlowCoordinator, visitor)){
			return true;			
		}
		
		// The recursion ends when a spawning task is no longer in a sequential thread context.
		return hasPendingUndoInSuccessorSequentialThreads(SpawningThreadsTask, visitor);
	}
	
	private static boolean hasPendingUndoInSuccessorSequentialThreads(ProcessFlowTask parentTask, ProcessFlowCoordinator processFlowCoordinator, CompensationDependencyVisitor visitor){
		
		// Only the spawning task's direct children are visited as successors here, not their
		// descendants.
		for (Iterator<ProcessFlowTask> childTask = parentTask.getChildTasks().values().iterator(); childTask.hasNext();) {
			ProcessFlowTask childPFT = childTask.next();
			// A coordinator comparing greater marks a thread that runs after the one containing
			// the task.
			if(childPFT.getCoordinator().compareTo(processFlowCoordinator) > 0){
				visitor.visitSuccessor(childPFT);				
				if(visitor.hasCompensationDependency()) {
					return true;
				}
			}
			
		}
		
		return false;
	}
	
	/**
	 * Mirror of the successor-thread search: it visits threads whose coordinator compares lower,
	 * then repeats the search from the spawning task for enclosing threads.
	 */
	private static boolean hasPendingRedoInPredecessorSequentialThreads(ProcessFlowTask task, CompensationDependencyVisitor visitor){
		
		if (!task.isInSequentailThreadContext()) {
			return false;
		}
		// This finds the first parent task of the sequential thread the task is in
		// This task will be START SEQUENTIAL THREAD
		ProcessFlowTask firstSequentialParent = task.getSequentialProcessFlowIfApplicable();
		// This is the parent task that spawned that sequential thread
		ProcessFlowTask SpawningThreadsTask = firstSequentialParent.getParentTask();
		
		ProcessFlowCoordinator processFlowCoordinator = firstSequentialParent.getCoordinator();

		if (hasPendingRedoInPredecessorSequentialThreads(task, SpawningThreadsTask, processFlowCoordinator, visitor)){
			return true;			
		}
		
		return hasPendingRedoInPredecessorSequentialThreads(SpawningThreadsTask, visitor);
	}
	
	/**
	 * Each earlier thread is represented by its last tasks at the child's level, which are visited
	 * as predecessors. Every step is logged at info level.
	 */
	private static boolean hasPendingRedoInPredecessorSequentialThreads(ProcessFlowTask flowTask, ProcessFlowTask parentTask, ProcessFlowCoordinator processFlowCoordinator, CompensationDependencyVisitor visitor){
		log.info("flowTask:" + flowTask);
		log.info("parentTask:" + parentTask);
		log.info("processFlowCoordinator:" + processFlowCoordinator);
		for (Iterator<ProcessFlowTask> childTask = parentTask.getChildTasks().values().iterator(); childTask.hasNext();) {
			ProcessFlowTask childPFT = childTask.next();
			if(childPFT.getCoordinator().compareTo(processFlowCoordinator) < 0){
				log.info("childTask:" + childPFT.toString());
				Collection <ProcessFlowTask> lastTasks = childPFT.getLastProcessFlowTasksAtSameLevel();
				for (Iterator<ProcessFlowTask> lastTask = lastTasks.iterator(); lastTask.hasNext();) {
					ProcessFlowTask lastPFT = lastTask.next();
					log.info("lastTask:" + lastPFT.toString());
					visitor.visitPredecessor(lastPFT);				
					if(visitor.hasCompensationDependency()) {
						log.info("CompensationDependency is set on:" + childPFT.toString());
						return true;
					}
				}
			}	
		}
		return false;
	}	
	
	/**
	 * Each next task is visited, and then its own successors and children are visited recursively,
	 * so the whole downstream part of the level is searched depth-first.
	 */
	private static boolean hasSameLevelPendingUndoSuccessors(ProcessFlowTask task, CompensationDependencyVisitor visitor) {
		for(ProcessFlowTask nextTask : task.getNextTasks())
		{
			visitor.visitSuccessor(nextTask);				
			if(visitor.hasCompensationDependency()) {
				return true;
			}
			
			if(hasSameLevelOrChildPendingUndoSuccessors(nextTask, visitor)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each child is visited, and then the child's successors and descendants through
	 * hasSameLevelOrChildPendingUndoSuccessors.
	 */
	private static boolean hasPendingUndoChildren(ProcessFlowTask task, CompensationDependencyVisitor visitor) {
		for (Iterator<ProcessFlowTask> i = task.getChildTasks().values().iterator(); i.hasNext();) {
			ProcessFlowTask childTask = i.next();
			
			visitor.visitSuccessor(childTask);				
			if(visitor.hasCompensationDependency()) {
				return true;
			}

			if(hasSameLevelOrChildPendingUndoSuccessors(childTask, visitor)) {
				return true;
			}
			
		}
		return false;
	}

	
	/**
	 * Returns the shared instance after reset clears the result of any earlier search.
	 */
	private UndoDependencyVisitor newSearchUndoVisitor() {
		undoVisitor.reset();
		return undoVisitor;
	}

	private RedoDependencyVisitor newSearchRedoVisitor() {
		redoVisitor.reset();
		return redoVisitor;
	}
	
	private ItemUndoDependencyVisitor newSearchItemUndoVisitor() {
		itemUndoVisitor.reset();
		return itemUndoVisitor;
	}

}
