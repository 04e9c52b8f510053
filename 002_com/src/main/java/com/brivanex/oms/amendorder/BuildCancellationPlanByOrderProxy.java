/*
 * Builds a cancellation plan for one order by calling OM_WF_API.BUILD_CANCELLATION_PLAN with the
 * order ID as its only IN parameter. prepareStatement binds that ID and registers the four OUT
 * parameters, and formSQL supplies the call text. retrieveOutputValues can read OUT values only
 * after the statement has run; it copies the task count, compensation ID and stage into this proxy
 * and returns the open-tasks cursor. The compensation type is fixed at CANCEL.
 */
package com.brivanex.oms.amendorder;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.communications.ordermanagement.model.order.CompensationType;
import oracle.communications.ordermanagement.order.cache.compensation.CompensationStage;
import oracle.jdbc.OracleTypes;

public class BuildCancellationPlanByOrderProxy extends CompensationPlanProxy {

	//
	//
	//  Output Macros for Callable Statement
	//
	//
	//  IN PARAMETERS
	//
	private static final int TARGET_SEQ_ID = 1;

	//
	//  OUT PARAMETERS
	//
	private static final int OPEN_TASKS_IN_PLAN_CURSOR = 2;
	/**
	 * These positions follow the placeholder order in SQL, so the cursor is second and the count
	 * is third; changing one list without the other mismatches the bindings.
	 */
	private static final int INCOMPLETE_TASK_COUNT = 3;
	private static final int COMPENSATION_ID = 4;
	protected static final int COMPENSATION_STAGE = 5;

	private CompensationStage.Type compensationStage;

	private static final String SQL = " begin OM_WF_API.BUILD_CANCELLATION_PLAN(?, ?, ?, ?, ?); end;";


	public BuildCancellationPlanByOrderProxy(long orderID) {
		setTargetOrderID(orderID);
	}

	@Override
	protected void prepareStatement( CallableStatement statement ) throws SQLException {
		statement.setLong(TARGET_SEQ_ID, getTargetOrderID());
		statement.registerOutParameter(INCOMPLETE_TASK_COUNT, java.sql.Types.INTEGER);
		statement.registerOutParameter(OPEN_TASKS_IN_PLAN_CURSOR, OracleTypes.CURSOR);
		statement.registerOutParameter(COMPENSATION_ID, java.sql.Types.INTEGER);
		statement.registerOutParameter(COMPENSATION_STAGE, java.sql.Types.VARCHAR);
	}

	@Override
	protected String formSQL() throws Exception {
		return SQL;
	}


	@Override
	protected ResultSet retrieveOutputValues( CallableStatement statement ) throws SQLException {
			// A SQL NULL count arrives as 0 through getInt.
			setIncompleteTaskCount(statement.getInt(INCOMPLETE_TASK_COUNT));
			setOpenTasksInPlanCursor((ResultSet) statement.getObject(OPEN_TASKS_IN_PLAN_CURSOR));
			setCompensationID(statement.getLong(COMPENSATION_ID));
			setCompensationStage(statement.getString(COMPENSATION_STAGE));
			return getOpenTasksInPlanCursor();
	}


	@Override
	public CompensationType.Type getCompensationType() {
		return CompensationType.Type.CANCEL;
	}

	@Override
	void setCompensationStage(String compensationStageinDb) {
		// The stage comes back from the database as text and is converted to the enum here, so
		// getCompensationStage returns only what the last call produced.
		this.compensationStage = CompensationStage.Type.valueOfDb(compensationStageinDb);
	}

	@Override
	public CompensationStage.Type getCompensationStage() {
		return compensationStage;
	}
	
	@Override
	public CompensationStage.Type getPreviousStage() {
		// No separate previous stage is kept, so this returns the current stage.
		return getCompensationStage();
	}


}
