/*
 * Builds a fallout compensation plan for an order through
 * om_compensation_api_pkg.BUILD_FALLOUT_PLAN. It passes the order ID, the compensation ID and a
 * datum of cascading task history IDs, and also records the compensation ID as the amendment order
 * ID. After execution it keeps the incomplete task count and compensation stage and returns the
 * cursor of open tasks in the plan. The compensation type is fixed at FALLOUT.
 */
package com.brivanex.oms.amendorder;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;

import oracle.communications.ordermanagement.model.order.CompensationType;
import oracle.communications.ordermanagement.order.cache.compensation.CompensationStage;
import oracle.jdbc.OracleTypes;

public class BuildFalloutCompensationPlanProxy extends CascadingTasksCompensationPlanProxy {

	//
	// --------------------------------------------------------------------------------
	//                          Stored Procedure Name and Positions
	// --------------------------------------------------------------------------------
	//

	// @formatter:off
	private enum Params {

		// IN parameters
		_dummy,
		/**
		 * _dummy takes ordinal 0, so each constant's ordinal equals its 1-based JDBC position:
		 * TARGET_ORDER_SEQ_ID is 1 and COMPENSATION_STAGE is 6. The constants must stay in the
		 * same order as the placeholders in SQL, because inserting one shifts every position after
		 * it.
		 */
		TARGET_ORDER_SEQ_ID,
		COMPENSATION_ID,
		ADD_TASKS_ARRAY,

		// OUT parameters
		OPEN_TASKS_IN_PLAN_CURSOR,
		INCOMPLETE_TASK_COUNT,
		COMPENSATION_STAGE,
	}
	// @formatter:on

	private static String SQL = " begin om_compensation_api_pkg.BUILD_FALLOUT_PLAN(?, ?, ?, ?, ?, ?); end;";

	private CompensationStage.Type compensationStage;

	/**
	 * Construct proxy for building a fallout compensation plan
	 * 
	 * @param orderID long target order ID
	 * @param compensationID long compensation ID, also used as the amendment order ID
	 */
	public BuildFalloutCompensationPlanProxy(long orderID, long compensationID) {

		setTargetOrderID(orderID);
		setCompensationID(compensationID);
		setAmendmentOrderID(compensationID);
		// Starts with no cascading tasks; prepareIteration can replace this with the cascading
		// compensatee IDs of a given plan.
		setAddTaskHistIds(Collections.<Long>emptyList());
	}

	@Override
	protected void prepareStatement(CallableStatement statement) throws SQLException {

		statement.setLong(Params.TARGET_ORDER_SEQ_ID.ordinal(), getTargetOrderID());
		statement.setLong(Params.COMPENSATION_ID.ordinal(), getCompensationID());
		statement.setObject(Params.ADD_TASKS_ARRAY.ordinal(), getAddTaskHistIdsDatum());

		statement.registerOutParameter(Params.OPEN_TASKS_IN_PLAN_CURSOR.ordinal(), OracleTypes.CURSOR);
		statement.registerOutParameter(Params.INCOMPLETE_TASK_COUNT.ordinal(), java.sql.Types.INTEGER);
		statement.registerOutParameter(Params.COMPENSATION_STAGE.ordinal(), java.sql.Types.VARCHAR);
	}

	@Override
	protected String formSQL() throws Exception {

		return SQL;
	}

	@Override
	protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {

		// The compensation ID is an IN parameter here, so it is not read back.
		setIncompleteTaskCount(statement.getInt(Params.INCOMPLETE_TASK_COUNT.ordinal()));
		setOpenTasksInPlanCursor((ResultSet) statement.getObject(Params.OPEN_TASKS_IN_PLAN_CURSOR.ordinal()));

		setCompensationStage(statement.getString(Params.COMPENSATION_STAGE.ordinal()));

		return getOpenTasksInPlanCursor();
	}

	@Override
	public CompensationType.Type getCompensationType() {

		return CompensationType.Type.FALLOUT;
	}

	@Override
	void setCompensationStage(String compensationStageinDb) {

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
