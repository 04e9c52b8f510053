/*
 * Wraps one call to a stored procedure that reports the started tasks of an order. The order ID,
 * state IDs, execution modes and component node indexes are bound as inputs, and the task rows
 * come back in a returned cursor. When the failed-reasons flag is set, a second cursor of error
 * reasons is kept for a later `retrieveErrorReasons` call. The enums map names to the 1-based
 * positions of the statement's parameters and of each cursor's columns.
 */
package oracle.communications.ordermanagement.handler.retryorder;

import com.brivanex.oms.dataaccesslayer.CallableProxy;
import com.brivanex.oms.handler.util.LongArrayCustomDatum;
import com.brivanex.oms.handler.util.TypeArrayCustomDatum;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import oracle.communications.ordermanagement.model.order.TaskExecutionMode;

public class GetStartedTaskProxy extends CallableProxy {
	/**
	 * The seven placeholders line up with `Params` ordinals 1 to 7: two OUT cursors first, then
	 * the five inputs.
	 */
	private static final String SQL = "BEGIN OM_HANDLER_PKG.GET_STARTED_TASKS(?,?,?,?,?,?,?);END;";
	/**
	 * Filled only by `retrieveOutputValues`, so it stays null until the statement has run and
	 * whenever failed reasons were not requested.
	 */
	private ResultSet errorReasonsResultSet;
	private final long orderID;
	private final LongArrayCustomDatum stateIds;
	private final TypeArrayCustomDatum executionModes;
	private final LongArrayCustomDatum compNodeIndexes;
	private boolean getFailedReasons;

	/**
	 * The leading `_dummy` shifts every ordinal up by one, so `ordinal()` gives the 1-based JDBC
	 * index directly; for example TASK_CURSOR is 1 and GET_FAILED_REASONS is 7.
	 */
	private enum Params {
		_dummy, TASK_CURSOR, ERR_REASONS_CURSOR, ORDER_ID, STATE_IDS, EXECUTION_MODES, COMPONENT_NODE_INDEXES, GET_FAILED_REASONS
	};

	/**
	 * Column positions in the task cursor, 1-based through `_dummy`, such as HIST_SEQ_ID at 1 and
	 * TRANSITION_REASON at 11.
	 */
	public enum StartedTasksColumns {
		_dummy, HIST_SEQ_ID, TASK_ID, TASK_TYPE, STATE_ID, AUTHOR, PARENT_HIST_SEQ_ID, COORD_SET_ID, EXECUTION_MODE, COMPONENT_NODE_INDEX, LAST_STATE_CHANGE, TRANSITION_REASON
	}

	/**
	 * Column positions in the error-reasons cursor: HIST_SEQ_ID at 1, ERROR_HIST_SEQ_ID at 2 and
	 * REASON at 3.
	 */
	public enum ErrorReasonsColumns {
		_dummy, HIST_SEQ_ID, ERROR_HIST_SEQ_ID, REASON
	}

	/**
	 * Each collection is sized with `size()` at once, so none may be null. An empty one yields an
	 * empty array parameter.
	 */
	public GetStartedTaskProxy(long orderID, List<Long> stateIds, List<TaskExecutionMode.Type> executionModes, Collection<Long> orderCompIndexes) {
		this.orderID = orderID;

		Long[] stateArray = new Long[stateIds.size()];
		stateIds.toArray(stateArray);
		this.stateIds = new LongArrayCustomDatum(stateArray);

		String[] execModeArray = new String[executionModes.size()];
		Collection<String> executionModeList = new ArrayList<String>();
		// Execution modes are sent by their database codes from `dbValue()`, not by enum names.
		for (Iterator<TaskExecutionMode.Type> iter = executionModes.iterator(); iter.hasNext();) {
			executionModeList.add(iter.next().dbValue());
		}
		executionModeList.toArray(execModeArray);
		this.executionModes = new TypeArrayCustomDatum(execModeArray);

		Long[] nodeIndexArray = new Long[orderCompIndexes.size()];
		orderCompIndexes.toArray(nodeIndexArray);
		this.compNodeIndexes = new LongArrayCustomDatum(nodeIndexArray);

		getFailedReasons = false;		
	}

	public GetStartedTaskProxy(long orderID, List<Long> stateIds, List<TaskExecutionMode.Type> executionModes, Collection<Long> orderCompIndexes,
			boolean getFailedReasons) {
		this(orderID, stateIds, executionModes, orderCompIndexes);
		this.getFailedReasons = getFailedReasons;
	}

	protected String formSQL() {
		return SQL;
	}

	public void prepareStatement(CallableStatement statement) throws SQLException {
		statement.setLong(Params.ORDER_ID.ordinal(), orderID);
		statement.setObject(Params.STATE_IDS.ordinal(), stateIds);
		statement.setObject(Params.EXECUTION_MODES.ordinal(), executionModes);
		statement.setObject(Params.COMPONENT_NODE_INDEXES.ordinal(), compNodeIndexes);
		// The procedure takes the flag as a 'Y' or 'N' string rather than a boolean.
		statement.setString(Params.GET_FAILED_REASONS.ordinal(), getFailedReasons ? "Y" : "N");
		statement.registerOutParameter(Params.TASK_CURSOR.ordinal(), oracle.jdbc.OracleTypes.CURSOR);
		statement.registerOutParameter(Params.ERR_REASONS_CURSOR.ordinal(), oracle.jdbc.OracleTypes.CURSOR);
	}

	protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
		// The error cursor is read only when it was asked for; otherwise that OUT parameter is
		// left untouched.
		if (getFailedReasons)
			errorReasonsResultSet = (ResultSet) statement.getObject(Params.ERR_REASONS_CURSOR.ordinal());
		return (ResultSet) statement.getObject(Params.TASK_CURSOR.ordinal());
	}

	/**
	 * Gives null when failed reasons were not requested, and also before the statement has run.
	 */
	public ResultSet retrieveErrorReasons() {
		if (getFailedReasons) {
			return errorReasonsResultSet;
		} else {
			return null;
		}
	}
}
