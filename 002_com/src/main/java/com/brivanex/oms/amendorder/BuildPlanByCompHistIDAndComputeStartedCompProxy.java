/*
 * Extends the compensation-history plan rebuild so that one anonymous PL/SQL block runs
 * UPDATE_COMPENSATION_PLAN and then GET_STARTED_COMP_TASKS in a single round trip. The inherited
 * bindings cover positions 1 to 15. This class binds the target order and compensation ID at 16
 * and 17 and registers a cursor at 18. retrieveOutputValues lets the parent read its outputs and
 * then keeps that cursor. getStartedCompensationTask later turns the cursor into
 * StartedCompensationItem objects.
 */
package com.brivanex.oms.amendorder;

import com.brivanex.oms.handler.order.cache.compensation.StartedCompensationItem;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.jdbc.OracleTypes;

public class BuildPlanByCompHistIDAndComputeStartedCompProxy extends BuildCompensationPlanByCompHistIDProxy {

	//
	// --------------------------------------------------------------------------------
	//                          Stored Procedure Name and Positions
	// --------------------------------------------------------------------------------
	//
	private static String SQL = " begin OM_WF_API.UPDATE_COMPENSATION_PLAN(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);"
			+ " OM_WF_API.GET_STARTED_COMP_TASKS(?, ?, ?); end;";

	private ResultSet startedCompensationTasks;

	/**
	 * Positions 16 to 18 belong to the second procedure call and follow the fifteen placeholders
	 * of the first.
	 */
	private static final int _TARGET_ORDER_ID_2 = 16;
	private static final int _COMPENSATION_ID_2 = 17;
	private static final int _AMEND_DO_PROCESS_HISTORY_NODES = 18;

	public static enum StartedCompTasksColumns {
		/**
		 * _dummy takes ordinal 0, so each later ordinal is the 1-based column index in the
		 * started-tasks cursor, from HIST_SEQ_ID at 1 to EXECUTION_MODE at 7.
		 */
		_dummy, HIST_SEQ_ID, TASK_ID, TASK_TYPE, HIST_ORDER_STATE_ID, COORD_SET_ID, ORDER_NODE_INDEX, EXECUTION_MODE // NOSONAR Ignoring
																														// this sonar violation
	}

	public BuildPlanByCompHistIDAndComputeStartedCompProxy(Collection<Long> nodeIds, long compensationHistSeqID,
			long lastCompensationHistSeqID, long targetOrderID, boolean taskCandidateCompletion) {
		super(nodeIds, compensationHistSeqID, lastCompensationHistSeqID, targetOrderID, taskCandidateCompletion);
		setCompensationHistSeqID(compensationHistSeqID);
		setLastCompensationHistSeqID(lastCompensationHistSeqID);
		setTargetOrderID(targetOrderID);
	}

	@Override
	public List<StartedCompensationItem> getStartedCompensationTask() throws SQLException {
		// Needs retrieveOutputValues to have stored the cursor first. The finally block closes the
		// cursor even if a row fails to convert, so a second call meets a closed ResultSet and
		// next throws SQLException.
		List<StartedCompensationItem> pendindTasks = new ArrayList<>();
		try {
			while (startedCompensationTasks.next()) {
				pendindTasks.add(new StartedCompensationItem(
						startedCompensationTasks.getLong(BuildPlanByCompHistIDAndComputeStartedCompProxy.StartedCompTasksColumns.HIST_SEQ_ID
								.ordinal()),
						startedCompensationTasks
								.getLong(BuildPlanByCompHistIDAndComputeStartedCompProxy.StartedCompTasksColumns.TASK_ID.ordinal()),
						startedCompensationTasks
								.getString(BuildPlanByCompHistIDAndComputeStartedCompProxy.StartedCompTasksColumns.TASK_TYPE.ordinal()),
						startedCompensationTasks.getLong(
								BuildPlanByCompHistIDAndComputeStartedCompProxy.StartedCompTasksColumns.HIST_ORDER_STATE_ID.ordinal()),
						startedCompensationTasks.getLong(
								BuildPlanByCompHistIDAndComputeStartedCompProxy.StartedCompTasksColumns.COORD_SET_ID.ordinal()),
						startedCompensationTasks.getLong(
								BuildPlanByCompHistIDAndComputeStartedCompProxy.StartedCompTasksColumns.ORDER_NODE_INDEX.ordinal()),
						TaskExecutionMode.Type.valueOfDb(startedCompensationTasks.getString(
								BuildPlanByCompHistIDAndComputeStartedCompProxy.StartedCompTasksColumns.EXECUTION_MODE.ordinal()))));
			}
		} finally {
			startedCompensationTasks.close();
		}
		return pendindTasks;
	}

	@Override
	protected void prepareStatement(CallableStatement statement) throws SQLException {
		super.prepareStatement(statement);
		// Both IDs are bound again because the second call in the block has its own placeholders.
		statement.setLong(_TARGET_ORDER_ID_2, getTargetOrderID());
		statement.setLong(_COMPENSATION_ID_2, getCompensationID());
		statement.registerOutParameter(_AMEND_DO_PROCESS_HISTORY_NODES, OracleTypes.CURSOR);
	}


	@Override
	protected String formSQL() throws Exception {
		return SQL;
	}

	@Override
	protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
		// The parent's outputs are read first, and the parent's result is what gets returned; the
		// started-tasks cursor is only held for later.
		ResultSet rs = super.retrieveOutputValues(statement);
		startedCompensationTasks = (ResultSet) statement.getObject(_AMEND_DO_PROCESS_HISTORY_NODES);
		return rs;
	}
}
