package com.brivanex.oms.amendorder;

import com.brivanex.oms.handler.order.cache.compensation.CompensationPlan;
import com.brivanex.oms.handler.order.cache.compensation.StartedCompensationItem;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import oracle.communications.ordermanagement.model.order.CompensationType;
import oracle.communications.ordermanagement.order.cache.compensation.CompensationStage;
import oracle.communications.ordermanagement.util.LinkedSet;

/**
 * CompensationPlanProxy
 * 
 * This class provides calls to functions returning information about a
 * compensation plans.
 */
public abstract class CompensationPlanProxy extends com.brivanex.oms.dataaccesslayer.CallableProxy {

	/**
	 * Ordinal 0 is taken by _dummy so every real column's ordinal equals its 1-based JDBC column
	 * index, e.g. HIST_SEQ_ID is 1 and COMPONENT_NODE_INDEX is 16; new columns must be appended in
	 * result-set order.
	 */
	public enum OpenTasksColumns {
		_dummy, // so the real columns mapped to their id
		HIST_SEQ_ID, PROCESS_ID, PROCESS_POSITION_ID, TASK_ID, TASK_TYPE, USERNAME, COORD_SET_ID, ORDER_NODE_INDEX, ORDER_NODE_ID, ORDER_NODE_TYPE, EXECUTION_MODE,
		// extensions
		COMPENSATION_HIST_ID, COMPENSATION_STATE_ID, COMPENSATION_ACTION, IS_FALLOUT_TASK, COMPONENT_NODE_INDEX
	};

	private long targetOrderID;
	private long amendmentOrderID;
	private long compensationID;
	// First stage when plan was created.
	private CompensationStage.Type compensationStage = CompensationStage.Type.SINGLE;
	
	protected int incompleteTaskCount;
	protected java.sql.ResultSet openTasksInPlanCursor;
	
	protected Collection<Long> incompleteCompensateeTasks;
	
	/**
	 * This is called to prepare the iteration through the tasks
	 */
	public void prepareIteration(CompensationPlan compensationPlan) {

	}

	public long getTargetOrderID() {
		return this.targetOrderID;
	}

	/**
	 * Set the id of the amendment order that requested the plan
	 * 
	 * @param amendmentOrderID
	 */
	protected void setAmendmentOrderID(long amendmentOrderID) {
		this.amendmentOrderID = amendmentOrderID;
	}

	/**
	 * Get the id of the amendment order that requested the plan.
	 */
	public long getAmendmentOrderID() {
		return this.amendmentOrderID;
	}

	public int getIncompleteTaskCount() {
		return incompleteTaskCount;
	}
	
	
	/**
	 * Returns a read-only view, never null; callers cannot change the plan's set through it but
	 * will see later calls to setIncompleteCompensateeTasks.
	 */
	public Collection<Long> getIncompleteCompensateeTasks() {		
		if (this.incompleteCompensateeTasks == null) {
			return Collections.emptyList(); // Don't expect this path
		}
		
		return Collections.unmodifiableCollection(this.incompleteCompensateeTasks);
	}
	

	protected void setTargetOrderID(long targetOrderID) {
		this.targetOrderID = targetOrderID;
	}

	protected void setIncompleteTaskCount(int incompleteTaskCount) {
		this.incompleteTaskCount = incompleteTaskCount;		
	}
	
	/**
	 * Copies into a set owned by this proxy, so later changes to the caller's collection are not
	 * seen; a duplicate id is kept once, and a null argument throws from addAll.
	 */
	protected void setIncompleteCompensateeTasks(Collection<Long> incompleteCompensateeTasks) {
		// Always copy the collection here      
		if (this.incompleteCompensateeTasks == null) {
			this.incompleteCompensateeTasks = new LinkedSet<Long>();
		} else if (!this.incompleteCompensateeTasks.isEmpty()) {
			this.incompleteCompensateeTasks.clear();
		}
		this.incompleteCompensateeTasks.addAll(incompleteCompensateeTasks);
	}

	protected void setOpenTasksInPlanCursor(java.sql.ResultSet openTasksInPlanCursor) {
		this.openTasksInPlanCursor = openTasksInPlanCursor;
	}

	/**
	 * The cursor is handed out as stored; this proxy does not close it.
	 */
	public java.sql.ResultSet getOpenTasksInPlanCursor() {
		return this.openTasksInPlanCursor;
	}

	protected void setCompensationID(long compensationID) {
		this.compensationID = compensationID;
	}

	public long getCompensationID() {
		return this.compensationID;
	}

	abstract public CompensationType.Type getCompensationType();
	
	/**
	 * Accepts the stage as its database string; until this is called the stage stays SINGLE.
	 */
	void setCompensationStage(String compensationStageinDb) {
		compensationStage = CompensationStage.Type.valueOfDb(compensationStageinDb);
	}

	/**
	 * Returns initial compensation stage of the plan.
	 */
	public CompensationStage.Type getCompensationStage() {
		return compensationStage;
	}

	/**
	 * Returns previous compensation stage when a plan was reloaded from DB.
	 */
	public CompensationStage.Type getPreviousStage() {
		return compensationStage;
	}
	
	/**
	 * Return a list of tasks started compensation in the stage when the plan was
	 * created.
	 * 
	 * @return list of tasks.
	 * @throws SQLException
	 */
	public List<StartedCompensationItem> getStartedCompensationTask() throws SQLException {
		// Always an empty immutable list here; adding to it throws UnsupportedOperationException.
		return Collections.EMPTY_LIST;
	}
	

	
	/**
	 * Each method builds a new, separate proxy; nothing is cached between calls.
	 */
	public static class Factory {
		
		static public BuildFalloutCompensationPlanProxy createFalloutCompensationPlan(long orderId, long compensationId) {
			return new BuildFalloutCompensationPlanProxy(orderId, compensationId);
		}
		
		static public BuildCompensationPlanByOrderProxy createInitialCompensationPlan(long orderId, long compensationId, Collection<Long> significantNodeIds, Collection<Long> matchedNodesIndexes, Collection<Long> matchedRemovedNodesIndexes, Collection<Long> taskIDs) {
			return new BuildCompensationPlanByOrderProxy(significantNodeIds, orderId, compensationId, matchedNodesIndexes, matchedRemovedNodesIndexes, taskIDs);
		}
		
		/**
		 * The factory takes orderId first while the constructor takes it after the hist ids, so
		 * argument order differs between the two.
		 */
		static public BuildCompensationPlanByCompHistIDProxy createCompensationPlanByHistId(long orderId, long compensationHistSeqID, long lastCompensatorHistSeqID, Collection<Long> significantNodeIds, boolean candidateCompletion) {
			return new BuildCompensationPlanByCompHistIDProxy(significantNodeIds, compensationHistSeqID, lastCompensatorHistSeqID, orderId, candidateCompletion);
		}
		
		static public BuildPlanByCompHistIDAndComputeStartedCompProxy createCompensationPlanByHistIDAndComputeStartedCompProxy(long orderId, long compensationHistSeqID, long lastCompensatorHistSeqID, Collection<Long> significantNodeIds, boolean candidateCompletion) {
			return new BuildPlanByCompHistIDAndComputeStartedCompProxy(significantNodeIds, compensationHistSeqID, lastCompensatorHistSeqID, orderId, candidateCompletion);
		}
		
		static public BuildCancellationPlanByOrderProxy createCancellationPlanProxy(long orderId) {
			return new BuildCancellationPlanByOrderProxy(orderId);
		}
		
		static public GetCompensationPlanProxy getCompensationPlanProxy(long targetOrderID) {
			return new GetCompensationPlanProxy(targetOrderID);
		}
	}

}
