/*
 * Calls the stored procedure OM_WF_API.ADD_OBSOLETE_BRANCH_TO_PLAN by overriding CallableProxy's
 * formSQL, prepareStatement and retrieveOutputValues. It passes a task compensation history ID, a
 * target order ID, a compensation ID and three string arguments. All six are bound as IN
 * parameters, and no value is read back.
 */
package com.brivanex.oms.amendorder;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class AddObsoleteBranchToPlan extends CallableProxy {

	//** Database Call Parameters **/
	private static String SQL = "begin OM_WF_API.ADD_OBSOLETE_BRANCH_TO_PLAN(?, ?, ?, ?, ?, ?); end;";
	
	//** Database call argument positions **/
	private enum Params {
		/**
		 * Placeholder so the ordinals match JDBC's 1-based indices: TASK_COMP_HIST_SEQ_ID is 1 and
		 * START_REDO_BRANCH is 6, one for each question mark in SQL.
		 */
		_dummy,
		TASK_COMP_HIST_SEQ_ID,
		TARGET_ORDER_ID,
		COMPENSATION_ID,
		INCLUDE_START_HIST_ID,
		WILL_ROLL_FORWARD,
		START_REDO_BRANCH		
	}
	
	//** Database call arguments**/
	private long taskCompHistID;
	private long targetOrderID;
	private long compensationID;
	private String includeStartHistID;
	private String willRollForward;
	private String startRedoBranch;
	
	/**
	 * Takes targetOrderID first, but prepareStatement binds taskCompHistID at index 1 and
	 * targetOrderID at index 2.
	 */
	public AddObsoleteBranchToPlan(long targetOrderID, long taskCompHistID, long compensationID, String includeStartHistID, String willRollForward, String startRedoBranch) {
		super();
		this.targetOrderID = targetOrderID;
		this.taskCompHistID = taskCompHistID;
		this.compensationID = compensationID;
		this.includeStartHistID = includeStartHistID;
		this.willRollForward = willRollForward;
		this.startRedoBranch = startRedoBranch;
	}

	@Override
	protected void prepareStatement(CallableStatement statement) throws SQLException {
		statement.setLong(Params.TASK_COMP_HIST_SEQ_ID.ordinal(), this.taskCompHistID);
		statement.setLong(Params.TARGET_ORDER_ID.ordinal(), this.targetOrderID);
		statement.setLong(Params.COMPENSATION_ID.ordinal(), this.compensationID);
		statement.setString(Params.INCLUDE_START_HIST_ID.ordinal(), this.includeStartHistID);
		statement.setString(Params.WILL_ROLL_FORWARD.ordinal(), this.willRollForward);
		statement.setString(Params.START_REDO_BRANCH.ordinal(), this.startRedoBranch);
	}

	@Override
	protected ResultSet retrieveOutputValues(CallableStatement statement)
			throws SQLException {
		// Returns null because no OUT parameter is registered.
		return null;
	}

	@Override
	protected String formSQL() throws Exception {
		return SQL;
	}

}
