/*
 * Rebuilds an amendment compensation plan from a compensation history entry through
 * OM_WF_API.UPDATE_COMPENSATION_PLAN, which has fifteen placeholders. super.prepareStatement runs
 * first; this class then registers OUT arrays and binds the history IDs, target order and
 * candidate-completion flag. After execution, retrieveOutputValues turns the returned node-ID
 * array into amendedNodeIds, replaces the target order ID with the value from position 5, and
 * stores incomplete compensatee task history IDs before deferring to the parent. getChangedNodeIds
 * then exposes the node IDs the procedure returned.
 */
package com.brivanex.oms.amendorder;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BuildCompensationPlanByCompHistIDProxy extends AmendmentCompensationPlanProxy {

	//
	// --------------------------------------------------------------------------------
	//                          Stored Procedure Name and Positions
	// --------------------------------------------------------------------------------
	//
	private static String SQL = " begin OM_WF_API.UPDATE_COMPENSATION_PLAN(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?); end;";


	/**
	 * These are positions 11 to 15 of the call; lower positions are not bound in this class, apart
	 * from 1 and 5, which are registered in prepareStatement.
	 */
	protected static final int _COMPENSATION_HIST_SEQ_ID = 11;
	protected static final int _LAST_COMPENSATION_HIST_SEQ_ID = 12;
	protected static final int _TARGET_ORDER_ID = 13;
	protected static final int _INCOMPLETE_COMPENSATEE_TASK_HISTIDS_ARRAY = 14;
	protected static final int _TASK_CANDIDATE_COMPLETION = 15;

	private long compensationHistSeqID;
	private long deadPathRootHistID;
	private long lastCompensationHistSeqID;
	private long targetOrderID;
	private BigDecimal[] amendedNodeIds;
	private boolean candidateCompletion;

	public BuildCompensationPlanByCompHistIDProxy(Collection<Long> nodeIds, long compensationHistSeqID,
			long lastCompensationHistSeqID, long targetOrderID, boolean taskCandidateCompletion) {
		super(nodeIds);
		setCompensationHistSeqID(compensationHistSeqID);
		setLastCompensationHistSeqID(lastCompensationHistSeqID);
		setTargetOrderID(targetOrderID);
		setCandidateCompletion(taskCandidateCompletion);
	}

	@Override
	protected void prepareStatement(CallableStatement statement) throws SQLException {
		super.prepareStatement(statement);
		// Position 1 returns the amended node IDs as an Oracle integer collection, and position 5
		// returns the target order ID; both are read back in retrieveOutputValues.
		statement.registerOutParameter(1, java.sql.Types.ARRAY, "OM_T_OM_INTEGERS");
		statement.registerOutParameter(5, java.sql.Types.INTEGER);
		statement.registerOutParameter(_INCOMPLETE_COMPENSATEE_TASK_HISTIDS_ARRAY, java.sql.Types.ARRAY, "OM_T_OM_LONGS");
		statement.setLong(_COMPENSATION_HIST_SEQ_ID, getCompensationHistSeqID());
		statement.setLong(_LAST_COMPENSATION_HIST_SEQ_ID, getLastCompensationHistSeqID());
		statement.setLong(_TARGET_ORDER_ID, getTargetOrderID());
		statement.setString(_TASK_CANDIDATE_COMPLETION, toCandidateCompletionString());
	}


	@Override
	protected String formSQL() throws Exception {
		return SQL;
	}

	@Override
	protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
		Array nodeIdsArray = statement.getArray(1);
		setNodeIdsArray(nodeIdsArray);
		// Overwrites the target order ID given to the constructor with the value the procedure
		// returned.
		setTargetOrderID(statement.getLong(5));
		Array histIdsArray = statement.getArray(_INCOMPLETE_COMPENSATEE_TASK_HISTIDS_ARRAY);
		setIncompleteCompensateeTasksHistIDs(histIdsArray);
		return super.retrieveOutputValues(statement);
	}

	protected void setCompensationHistSeqID(long compensationHistSeqID) {
		this.compensationHistSeqID = compensationHistSeqID;
	}

	public long getCompensationHistSeqID() {
		return compensationHistSeqID;
	}

	protected void setLastCompensationHistSeqID(long lastCompensationHistSeqID) {
		this.lastCompensationHistSeqID = lastCompensationHistSeqID;
	}

	public long getLastCompensationHistSeqID() {
		return lastCompensationHistSeqID;
	}

	private void setNodeIdsArray(Array nodeIdsArray) throws SQLException {
		// Oracle returns elements of a NUMBER collection as BigDecimal, which is why the cast is
		// to BigDecimal[]; any other element type would throw ClassCastException.
		this.amendedNodeIds = (BigDecimal[]) nodeIdsArray.getArray();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<Long> getChangedNodeIds() {
		// This is valid only after retrieveOutputValues has filled amendedNodeIds; before that the
		// array is null and the loop throws NullPointerException. longValue drops any fractional
		// part, so a returned 42 becomes 42L.
		List<Long> nodeIdsList = new ArrayList<>();
		for (BigDecimal amendedNodeId : amendedNodeIds) {
			nodeIdsList.add(new Long(amendedNodeId.longValue()));
		}

		return nodeIdsList;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setTargetOrderID(long targetOrderID) {
		this.targetOrderID = targetOrderID;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getTargetOrderID() {
		return targetOrderID;
	}

	public long getDeadPathRootHistID() {
		return deadPathRootHistID;
	}


	private void setIncompleteCompensateeTasksHistIDs(Array histIdsArray) throws SQLException {
		BigDecimal[] histIds = (BigDecimal[]) histIdsArray.getArray();
		Collection<Long> histIdsList = asCollection(histIds);
		setIncompleteCompensateeTasks(histIdsList);
	}

	private void setCandidateCompletion(boolean taskCandidateCompletion) {
		this.candidateCompletion = taskCandidateCompletion;
	}

	/**
	 * The flag goes to position 15 as a single character: true gives "Y" and false gives "N".
	 */
	private String toCandidateCompletionString() {
		if(isCandidateCompletion()) {
			return "Y";
		}
		return "N";
	}

	protected boolean isCandidateCompletion() {
		return candidateCompletion;
	}

}
