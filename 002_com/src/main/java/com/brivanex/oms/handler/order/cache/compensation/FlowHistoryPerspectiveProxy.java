/*
 * Loads the recorded process flow history of one order amendment by calling the
 * om_wf_api.get_hist_flow_perspective procedure, and turns its rows into PositionHistoryRecord
 * objects. The hooks run in order: formSQL gives the call text, prepareStatement binds the order
 * and amendment ids and registers three cursors, and retrieveOutputValues stores those cursors
 * after the call. The links cursor is turned into a map and the first-history-id cursor is read to
 * the end at once. The nodes cursor is returned unread, and getCurrentHistoryRecord maps whichever
 * row it currently points at.
 */
package com.brivanex.oms.handler.order.cache.compensation;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;

import oracle.communications.ordermanagement.datadictionary.DataBaseFormatFactory;
import oracle.jdbc.OracleTypes;

public class FlowHistoryPerspectiveProxy extends FlowPerspectiveProxy {

	private static final String SQL = "begin om_wf_api.get_hist_flow_perspective(?,?,?,?,?); end;";

	private ResultSet firstHistIdsInProcessCursor;

	/**
	 * Ordinals match the procedure's parameter positions; _dummy takes ordinal 0 so ORDER_ID is 1,
	 * as JDBC indexes start at 1.
	 */
	public static enum FlowPerspectiveParams {
		_dummy, 
		ORDER_ID, 
		AMENDMENT_ID, 
		PROCESS_HISTORY_NODES, 
		PROCESS_HISTORY_LINKS,
		FIRST_HIST_ID_IN_PROCESS
	}

	/**
	 * Column positions of the nodes cursor, offset by _dummy so HIST_SEQ_ID reads column 1.
	 */
	public static enum FlowPositionColumns {
		_dummy,
		HIST_SEQ_ID,
		PARENT_HIST_SEQ_ID,
		TASK_ID,
		TASK_TYPE,
		STATE_ID,
		COORD_SET_ID,
		ORDER_NODE_INDEX,
		ORDER_NODE_ID,
		ORDER_NODE_TYPE,
		EXECUTION_MODE,
		CONTEXT_ID,
		TIMESTAMP_IN,
		TIMESTAMP_OUT,
		AUTHOR,
		COMPLETION_DATE_EXPECTED,
		COMPENSATOR_HIST_ID,
		COMPENSATOR_EXECUTION_MODE,
		COMPENSATOR_STATE_ID
	}

	/**
	 * Column positions of the first-history-id cursor; HIST_SEQ_ID is column 1.
	 */
	public static enum FirstHistoryIDsColumns {
		_dummy,
		HIST_SEQ_ID
	}
	
	public FlowHistoryPerspectiveProxy(long orderId, long amendmentId) {
		super(orderId, amendmentId);
	}

	@Override
	protected String formSQL() throws Exception {
		return SQL;
	}


	@Override
	protected void prepareStatement(final CallableStatement statement) throws SQLException{
		statement.setLong(FlowPerspectiveParams.ORDER_ID.ordinal(), getOrderId());
		statement.setLong(FlowPerspectiveParams.AMENDMENT_ID.ordinal(), getAmendmentId());
		
		statement.registerOutParameter(FlowPerspectiveParams.PROCESS_HISTORY_NODES.ordinal(), OracleTypes.CURSOR);
		statement.registerOutParameter(FlowPerspectiveParams.PROCESS_HISTORY_LINKS.ordinal(), OracleTypes.CURSOR);
		statement.registerOutParameter(FlowPerspectiveParams.FIRST_HIST_ID_IN_PROCESS.ordinal(), OracleTypes.CURSOR);
		// Parameter 2 is both bound and registered as NUMERIC output, so the procedure can hand
		// back an amendment id.
		statement.registerOutParameter(FlowPerspectiveParams.AMENDMENT_ID.ordinal(), Types.NUMERIC);
		
    } 

	@Override
	protected ResultSet retrieveOutputValues(final CallableStatement statement)
			throws SQLException {
		setFlowHistoryNodesCursor((ResultSet)statement.getObject(FlowPerspectiveParams.PROCESS_HISTORY_NODES.ordinal()));
		setFlowHistoryLinksCursor((ResultSet)statement.getObject(FlowPerspectiveParams.PROCESS_HISTORY_LINKS.ordinal()));	

		// Runs only after the links cursor is stored, before the first-history-id cursor is read.
		loadHistoryLinksMap();
		setFirstHistIdsCursor((ResultSet)statement.getObject(FlowPerspectiveParams.FIRST_HIST_ID_IN_PROCESS.ordinal()));
		// Replaces the amendment id given to the constructor with the one the procedure returned.
		setAmendmentId(statement.getLong(FlowPerspectiveParams.AMENDMENT_ID.ordinal()));
		// The nodes cursor is returned before any row is read, so the caller must advance it
		// before calling getCurrentHistoryRecord.
		return getFlowHistoryNodesCursor();
	}
	
	@Override
	public PositionHistoryRecord getCurrentHistoryRecord() throws SQLException {
		DataBaseFormatFactory formatter = DataBaseFormatFactory.instance();	
		// The three timestamps are read as strings and converted by
		// DataBaseFormatFactory.shiftTimestamp, not read as SQL dates.
		Date startDate = formatter.shiftTimestamp(flowHistoryNodesCursor.getString(FlowPositionColumns.TIMESTAMP_IN.ordinal()));
		Date endDate = formatter.shiftTimestamp(flowHistoryNodesCursor.getString(FlowPositionColumns.TIMESTAMP_OUT.ordinal()));
		Date expectedCompletionDate = formatter.shiftTimestamp(flowHistoryNodesCursor.getString(FlowPositionColumns.COMPLETION_DATE_EXPECTED.ordinal()));
		// Argument order differs from column order: ORDER_NODE_ID comes before ORDER_NODE_INDEX,
		// the dates and AUTHOR follow the compensator columns, and COORD_SET_ID is last.
		return new PositionHistoryRecord(
				flowHistoryNodesCursor.getLong(FlowPositionColumns.HIST_SEQ_ID.ordinal()),
				flowHistoryNodesCursor.getLong(FlowPositionColumns.PARENT_HIST_SEQ_ID.ordinal()),
				flowHistoryNodesCursor.getLong(FlowPositionColumns.TASK_ID.ordinal()),
				flowHistoryNodesCursor.getString(FlowPositionColumns.TASK_TYPE.ordinal()),
				flowHistoryNodesCursor.getLong(FlowPositionColumns.STATE_ID.ordinal()),
				flowHistoryNodesCursor.getLong(FlowPositionColumns.ORDER_NODE_ID.ordinal()),
				flowHistoryNodesCursor.getLong(FlowPositionColumns.ORDER_NODE_INDEX.ordinal()),
				flowHistoryNodesCursor.getString(FlowPositionColumns.ORDER_NODE_TYPE.ordinal()),
				flowHistoryNodesCursor.getString(FlowPositionColumns.EXECUTION_MODE.ordinal()),
				flowHistoryNodesCursor.getLong(FlowPositionColumns.CONTEXT_ID.ordinal()),
				flowHistoryNodesCursor.getLong(FlowPositionColumns.COMPENSATOR_HIST_ID.ordinal()),
				flowHistoryNodesCursor.getString(FlowPositionColumns.COMPENSATOR_EXECUTION_MODE.ordinal()),
				flowHistoryNodesCursor.getLong(FlowPositionColumns.COMPENSATOR_STATE_ID.ordinal()),
				startDate,
				endDate,
				expectedCompletionDate,
				flowHistoryNodesCursor.getString(FlowPositionColumns.AUTHOR.ordinal()),
				flowHistoryNodesCursor.getLong(FlowPositionColumns.COORD_SET_ID.ordinal()));
	}
	
	
	/**
	 * Reads column 1 of the row the cursor is on now; it is valid only while setFirstHistIdsCursor
	 * is looping.
	 */
	private long getFirstHistIdInProcess()throws SQLException{
		int pos = FirstHistoryIDsColumns.HIST_SEQ_ID.ordinal();
		return firstHistIdsInProcessCursor.getLong(pos);
	}
	
	/**
	 * Reads every row at once, adding each id through addFirstHistIdInProcess; the stored cursor
	 * is left past its last row.
	 */
	void setFirstHistIdsCursor(ResultSet firstHistIdsInProcess) throws SQLException{
		this.firstHistIdsInProcessCursor = firstHistIdsInProcess;
		while(firstHistIdsInProcessCursor.next()){
			addFirstHistIdInProcess(getFirstHistIdInProcess());
		}
	}

}
