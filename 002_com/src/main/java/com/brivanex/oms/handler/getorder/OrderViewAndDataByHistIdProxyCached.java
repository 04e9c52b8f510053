/*
 * Loads an order's view, header, workflow position and, optionally, its data in one database round
 * trip by running a single anonymous PL/SQL block with positional binds, then copies the outputs
 * into the proxy's fields. The three overridden hooks work as a set: formSQL picks one of four
 * block texts, prepareStatement binds inputs and registers outputs on the CallableStatement, and
 * retrieveOutputValues reads those outputs back from the executed statement. The getData flag adds
 * the compensation struct and data cursor, and the accept flag adds the JMS event and thread
 * collections. Bind positions come from the Params declaration order and shift down by two when
 * the data parameters are absent, so all three hooks must see the same flag values.
 */
package com.brivanex.oms.handler.getorder;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;

import oracle.communications.ordermanagement.datadictionary.DataBaseFormatFactory;
import oracle.communications.ordermanagement.handler.transition.TaskInstanceTransitionProxy;
import oracle.communications.ordermanagement.order.cache.compensation.CompensationContext;
import oracle.communications.ordermanagement.util.DateUtil;
import oracle.jdbc.OracleTypes;

public class OrderViewAndDataByHistIdProxyCached extends OrderViewAndDataByHistIdProxy implements
		CachedOrderViewAndDataProxy, TaskInstanceTransitionProxy {

	/**
	 * Filled from the CURRENT_CONTEXT_ID output; stays 0 until retrieveOutputValues runs.
	 */
	private long currentContextId;
	/**
	 * Stays null until retrieveOutputValues runs; after that it is never null, because getLong
	 * turns SQL NULL into 0 and the value is autoboxed.
	 */
	private Long oldTaskStateID;
	private Long oldTaskID;
	private static final String SQL;
	private static final String SQL1;
	private static final String SQL_NO_DATA;
	private static final String SQL1_NO_DATA;
	/**
	 * SQL collection type names used when registering the JMS event and thread out parameters,
	 * which are registered only when accept is set.
	 */
	private static String JMS_EVENTS_SQLTYPE = "OM_T_JMS_EVENTS";
	private static String JMS_THREADS_SQLTYPE = "OM_T_JMS_THREADS";
	/**
	 * Selects the block variant and the bind offset; it must not change between formSQL,
	 * prepareStatement and retrieveOutputValues.
	 */
	private boolean getData;
	/**
	 * Built from the two pivot node arrays in retrieveOutputValues and null before that.
	 */
	private Map<Long, Collection<Long>> pivotNodes;

	/**
	 * Declaration order is the placeholder order of the SQL and SQL1 blocks: ORDER_SEQ_ID binds at
	 * 1 and JMS_THREADS at 41. Inserting or reordering a constant shifts every later position, and
	 * each of the four block texts must be changed to match.
	 */
	private enum Params {
		ORDER_SEQ_ID, PROCESS_STATUS, ORDER_ID_HEADER, HEADER_CURSOR, ORDER_ID, ORDER_HIST_ID, USER_NAME, ACCEPT, ACTIVE_THREAD_ONLY, SOURCE_ID, TYPE_ID, STATE_ID, OLD_STATE_ID, OLD_TASK_ID, PROCESS_ID, PROCESS_POSITION_ID, NEW_HIST_ID, REFERENCE, NUM_REMARKS, PRIORITY, ORD_STATE_ID, ORD_TARGET_STATE_ID, OUT_VIEW_ID, PIVOT_NODE_ID, PIVOT_NODE_INDEX, EXECUTION_MODE, COMPENSATED_HIST_ID, BASE_HIST_ID, COMPENSATION_DATA, DATA_CURSOR, COMPENSATION_HIST_CUR, ORDER_STATE_HIST_CUR, CURRENT_CONTEXT_ID, TRANSITION_REASON, COMPENSATED_STATE_ID, DOMAIN_ID, SEQUENTIAL_CONTEXT_ORDER_ID, SEQUENTIAL_CONTEXT_ORDER_HIST_ID, IS_COMPENSATION_TASK_IN_SEQUENTIAL_CONTEXT, JMS_EVENTS, JMS_THREADS;

		/**
		 *
		 * @return the bind position in the database of this parameter
		 */
		int bindPosition() {
			// JDBC parameter indexes start at 1, so ordinal 0 maps to position 1.
			return this.ordinal() + 1;
		}
	}

	/**
	 * Both stay null unless accept is set, because the JMS collections are only requested in the
	 * SQL1 variants.
	 */
	private Array events = null;
	private Array threads = null;
	private boolean activeThreadOnly;


	static {
		// first call
		final StringBuilder s = new StringBuilder();
		// Each block declares the header cursor x locally so that the exception handler at the end
		// can close it before re-raising, rather than leaving it open when a later call fails.
		s.append("declare");
		s.append("  x om_const_pkg.genericcur;");
		s.append("begin");
		s.append("  OM_HANDLER_PKG.get_process_status(");
		// Named notation fixes which formal each value feeds, but the ? placeholders are still
		// numbered by where they appear in the text, and that numbering is what Params relies on.
		s.append("    a_order_seq_id => ?,"); // ORDER_SEQ_ID
		s.append("    a_process_status => ?"); // PROCESS_STATUS
		s.append(");");
		// The header cursor is opened into x and then handed to the HEADER_CURSOR out bind by the
		// assignment that follows.
		s.append("  OM_HANDLER_PKG.GET_ORDER_HEADER_DATA(?, x);"); // ORDER_ID_HEADER
		s.append("  ? := x;"); // HEADER_CURSOR
		s.append("  OM_HANDLER_PKG.CORDER_VIEW_AND_DATA_BY_HISTID(");
		s.append("    a_order_seq_id => ?,"); // ORDER_ID
		s.append("    a_hist_seq_id => ?,"); // ORDER_HIST_ID
		s.append("    a_username => ?,"); // USER_NAME
		// a_writable and a_username are both bound as inputs and registered as outputs, so they
		// act as IN OUT values that the procedure can rewrite.
		s.append("    a_writable => ?,"); // ACCEPT
		s.append("    a_active_thread_only => ?,"); // ACTIVE_THREAD_ONLY
		s.append("    a_order_source_id => ?,"); // SOURCE_ID
		s.append("    a_order_type_id => ?,"); // TYPE_ID
		s.append("    a_state_id => ?,"); // STATE_ID
		s.append("    a_old_state_id => ?,"); // OLD_STATE_ID
		s.append("    a_task_id => ?,"); // OLD_TASK_ID
		s.append("    a_process_id => ?,"); // PROCESS_ID
		s.append("    a_process_position_id => ?,"); // PROCESS_POSITION_ID
		s.append("    a_new_hist_seq_id => ?,"); // NEW_HIST_ID
		s.append("    a_reference_number => ?,"); // REFERENCE
		s.append("    a_num_remarks => ?,"); // NUM_REMARKS
		s.append("    a_priority => ?,"); // PRIORITY
		s.append("    a_ord_state_id => ?,"); // ORD_STATE_ID
		s.append("    a_ord_target_state_id => ?,"); // ORD_TARGET_STATE_ID
		s.append("    a_order_view_seq_id => ?,"); // OUT_VIEW_ID
		s.append("    a_pivot_node_id => ?,"); // PIVOT_NODE_ID
		s.append("    a_pivot_node_index => ?,"); // PIVOT_NODE_INDEX
		s.append("    a_execution_mode => ?,"); // EXECUTION_MODE
		s.append("    a_compensated_hist_id => ?,"); // COMPENSATED_HIST_ID
		s.append("    a_base_hist_id => ?,"); // BASE_HIST_ID
		// a_compensation and a_data_cursor appear only in SQL and SQL1; the NO_DATA texts drop
		// them, which moves every later placeholder two places earlier.
		s.append("    a_compensation => ?,"); // COMPENSATION_DATA
		s.append("    a_data_cursor => ?,"); // DATA_CURSOR
		s.append("    a_compensation_hist_cur => ?,"); // COMPENSATION_HIST_CUR
		s.append("    a_order_state_hist_cur => ?,"); // ORDER_STATE_HIST_CUR
		s.append("    a_context_id => ?,"); // CURRENT_CONTEXT_ID
		s.append("    a_transition_reason => ?,"); // TRANSITION_REASON
		s.append("    a_compensated_state_id => ?,"); // COMPENSATED_STATE_ID
		s.append("    a_domain_id => ?"); // DOMAIN_ID
		s.append(");");
		// Reuses the order and history ids through two fresh placeholders, because positional
		// binds cannot refer back to earlier ones.
		s.append("  OM_WF_API.IS_COMP_IN_SQUENTIAL_CONTEXT(");
		s.append("    a_order_seq_id => ?,"); // SEQUENTIAL_CONTEXT_ORDER_ID
		s.append("    a_hist_seq_id => ?,"); // SEQUENTIAL_CONTEXT_ORDER_HIST_ID
		s.append("    a_is_in_squential_context => ?"); // IS_COMPENSATION_TASK_IN_SEQUENTIAL_CONTEXT
		s.append(");");
		// Closing x only when it is open avoids raising a second error inside the handler, and the
		// bare raise passes the original error to the JDBC caller.
		s.append("exception");
		s.append("  when others then");
		s.append("    if x%isopen then");
		s.append("      close x;");
		s.append("    end if;");
		s.append("    raise;");
		s.append("end;");
		SQL = s.toString();

		// second call
		s.setLength(0);
		// Same text as SQL without the compensation and data cursor arguments, so
		// COMPENSATION_HIST_CUR sits at 29 instead of 31.
		s.append("declare");
		s.append("  x om_const_pkg.genericcur;");
		s.append("begin");
		s.append("  OM_HANDLER_PKG.get_process_status(");
		s.append("    a_order_seq_id => ?,"); // ORDER_SEQ_ID
		s.append("    a_process_status => ?"); // PROCESS_STATUS
		s.append(");");
		s.append("  OM_HANDLER_PKG.GET_ORDER_HEADER_DATA(?, x);"); // ORDER_ID_HEADER
		s.append("  ? := x;"); // HEADER_CURSOR
		s.append("  OM_HANDLER_PKG.CORDER_VIEW_AND_DATA_BY_HISTID(");
		s.append("    a_order_seq_id => ?,"); // ORDER_ID
		s.append("    a_hist_seq_id => ?,"); // ORDER_HIST_ID
		s.append("    a_username => ?,"); // USER_NAME
		s.append("    a_writable => ?,"); // ACCEPT
		s.append("    a_active_thread_only => ?,"); // ACTIVE_THREAD_ONLY
		s.append("    a_order_source_id => ?,"); // SOURCE_ID
		s.append("    a_order_type_id => ?,"); // TYPE_ID
		s.append("    a_state_id => ?,"); // STATE_ID
		s.append("    a_old_state_id => ?,"); // OLD_STATE_ID
		s.append("    a_task_id => ?,"); // OLD_TASK_ID
		s.append("    a_process_id => ?,"); // PROCESS_ID
		s.append("    a_process_position_id => ?,"); // PROCESS_POSITION_ID
		s.append("    a_new_hist_seq_id => ?,"); // NEW_HIST_ID
		s.append("    a_reference_number => ?,"); // REFERENCE
		s.append("    a_num_remarks => ?,"); // NUM_REMARKS
		s.append("    a_priority => ?,"); // PRIORITY
		s.append("    a_ord_state_id => ?,"); // ORD_STATE_ID
		s.append("    a_ord_target_state_id => ?,"); // ORD_TARGET_STATE_ID
		s.append("    a_order_view_seq_id => ?,"); // OUT_VIEW_ID
		s.append("    a_pivot_node_id => ?,"); // PIVOT_NODE_ID
		s.append("    a_pivot_node_index => ?,"); // PIVOT_NODE_INDEX
		s.append("    a_execution_mode => ?,"); // EXECUTION_MODE
		s.append("    a_compensated_hist_id => ?,"); // COMPENSATED_HIST_ID
		s.append("    a_base_hist_id => ?,"); // BASE_HIST_ID
		s.append("    a_compensation_hist_cur => ?,"); // COMPENSATION_HIST_CUR
		s.append("    a_order_state_hist_cur => ?,"); // ORDER_STATE_HIST_CUR
		s.append("    a_context_id => ?,"); // CURRENT_CONTEXT_ID
		s.append("    a_transition_reason => ?,"); // TRANSITION_REASON
		s.append("    a_compensated_state_id => ?,"); // COMPENSATED_STATE_ID
		s.append("    a_domain_id => ?"); // DOMAIN_ID
		s.append(");");
		s.append("  OM_WF_API.IS_COMP_IN_SQUENTIAL_CONTEXT(");
		s.append("    a_order_seq_id => ?,"); // SEQUENTIAL_CONTEXT_ORDER_ID
		s.append("    a_hist_seq_id => ?,"); // SEQUENTIAL_CONTEXT_ORDER_HIST_ID
		s.append("    a_is_in_squential_context => ?"); // IS_COMPENSATION_TASK_IN_SEQUENTIAL_CONTEXT
		s.append(");");
		s.append("exception");
		s.append("  when others then");
		s.append("    if x%isopen then");
		s.append("      close x;");
		s.append("    end if;");
		s.append("    raise;");
		s.append("end;");
		SQL_NO_DATA = s.toString();

		// third call
		s.setLength(0);
		s.append("declare");
		s.append("  x om_const_pkg.genericcur;");
		s.append("begin");
		s.append("  OM_HANDLER_PKG.get_process_status(");
		s.append("    a_order_seq_id => ?,"); // ORDER_SEQ_ID
		s.append("    a_process_status => ?"); // PROCESS_STATUS
		s.append(");");
		s.append("  OM_HANDLER_PKG.GET_ORDER_HEADER_DATA(?, x);"); // ORDER_ID_HEADER
		s.append("  ? := x;"); // HEADER_CURSOR
		s.append("  OM_HANDLER_PKG.CORDER_VIEW_AND_DATA_BY_HISTID(");
		s.append("    a_order_seq_id => ?,"); // ORDER_ID
		s.append("    a_hist_seq_id => ?,"); // ORDER_HIST_ID
		s.append("    a_username => ?,"); // USER_NAME
		s.append("    a_writable => ?,"); // ACCEPT
		s.append("    a_active_thread_only => ?,"); // ACTIVE_THREAD_ONLY
		s.append("    a_order_source_id => ?,"); // SOURCE_ID
		s.append("    a_order_type_id => ?,"); // TYPE_ID
		s.append("    a_state_id => ?,"); // STATE_ID
		s.append("    a_old_state_id => ?,"); // OLD_STATE_ID
		s.append("    a_task_id => ?,"); // OLD_TASK_ID
		s.append("    a_process_id => ?,"); // PROCESS_ID
		s.append("    a_process_position_id => ?,"); // PROCESS_POSITION_ID
		s.append("    a_new_hist_seq_id => ?,"); // NEW_HIST_ID
		s.append("    a_reference_number => ?,"); // REFERENCE
		s.append("    a_num_remarks => ?,"); // NUM_REMARKS
		s.append("    a_priority => ?,"); // PRIORITY
		s.append("    a_ord_state_id => ?,"); // ORD_STATE_ID
		s.append("    a_ord_target_state_id => ?,"); // ORD_TARGET_STATE_ID
		s.append("    a_order_view_seq_id => ?,"); // OUT_VIEW_ID
		s.append("    a_pivot_node_id => ?,"); // PIVOT_NODE_ID
		s.append("    a_pivot_node_index => ?,"); // PIVOT_NODE_INDEX
		s.append("    a_execution_mode => ?,"); // EXECUTION_MODE
		s.append("    a_compensated_hist_id => ?,"); // COMPENSATED_HIST_ID
		s.append("    a_base_hist_id => ?,"); // BASE_HIST_ID
		s.append("    a_compensation => ?,"); // COMPENSATION_DATA
		s.append("    a_data_cursor => ?,"); // DATA_CURSOR
		s.append("    a_compensation_hist_cur => ?,"); // COMPENSATION_HIST_CUR
		s.append("    a_order_state_hist_cur => ?,"); // ORDER_STATE_HIST_CUR
		s.append("    a_context_id => ?,"); // CURRENT_CONTEXT_ID
		s.append("    a_transition_reason => ?,"); // TRANSITION_REASON
		s.append("    a_compensated_state_id => ?,"); // COMPENSATED_STATE_ID
		s.append("    a_domain_id => ?"); // DOMAIN_ID
		s.append(");");
		s.append("  OM_WF_API.IS_COMP_IN_SQUENTIAL_CONTEXT(");
		s.append("    a_order_seq_id => ?,"); // SEQUENTIAL_CONTEXT_ORDER_ID
		s.append("    a_hist_seq_id => ?,"); // SEQUENTIAL_CONTEXT_ORDER_HIST_ID
		s.append("    a_is_in_squential_context => ?"); // IS_COMPENSATION_TASK_IN_SEQUENTIAL_CONTEXT
		s.append(");");
		// The two function results take the last two placeholders, 40 and 41 here, matching
		// JMS_EVENTS and JMS_THREADS.
		s.append("  ? := OM_EVENT_PKG.GET_EVENTS;");
		s.append("  ? := OM_WF_API.GET_JMS_THREADS;");
		s.append("exception");
		s.append("  when others then");
		s.append("    if x%isopen then");
		s.append("      close x;");
		s.append("    end if;");
		s.append("    raise;");
		s.append("end;");
		SQL1 = s.toString();

		// fourth call
		s.setLength(0);
		// SQL1 without the data arguments, so the event and thread collections land at 38 and 39,
		// their enum positions minus two.
		s.append("declare");
		s.append("  x om_const_pkg.genericcur;");
		s.append("begin");
		s.append("  OM_HANDLER_PKG.get_process_status(");
		s.append("    a_order_seq_id => ?,"); // ORDER_SEQ_ID
		s.append("    a_process_status => ?"); // PROCESS_STATUS
		s.append(");");
		s.append("  OM_HANDLER_PKG.GET_ORDER_HEADER_DATA(?, x);"); // ORDER_ID_HEADER
		s.append("  ? := x;"); // HEADER_CURSOR
		s.append("  OM_HANDLER_PKG.CORDER_VIEW_AND_DATA_BY_HISTID(");
		s.append("    a_order_seq_id => ?,"); // ORDER_ID
		s.append("    a_hist_seq_id => ?,"); // ORDER_HIST_ID
		s.append("    a_username => ?,"); // USER_NAME
		s.append("    a_writable => ?,"); // ACCEPT
		s.append("    a_active_thread_only => ?,"); // ACTIVE_THREAD_ONLY
		s.append("    a_order_source_id => ?,"); // SOURCE_ID
		s.append("    a_order_type_id => ?,"); // TYPE_ID
		s.append("    a_state_id => ?,"); // STATE_ID
		s.append("    a_old_state_id => ?,"); // OLD_STATE_ID
		s.append("    a_task_id => ?,"); // OLD_TASK_ID
		s.append("    a_process_id => ?,"); // PROCESS_ID
		s.append("    a_process_position_id => ?,"); // PROCESS_POSITION_ID
		s.append("    a_new_hist_seq_id => ?,"); // NEW_HIST_ID
		s.append("    a_reference_number => ?,"); // REFERENCE
		s.append("    a_num_remarks => ?,"); // NUM_REMARKS
		s.append("    a_priority => ?,"); // PRIORITY
		s.append("    a_ord_state_id => ?,"); // ORD_STATE_ID
		s.append("    a_ord_target_state_id => ?,"); // ORD_TARGET_STATE_ID
		s.append("    a_order_view_seq_id => ?,"); // OUT_VIEW_ID
		s.append("    a_pivot_node_id => ?,"); // PIVOT_NODE_ID
		s.append("    a_pivot_node_index => ?,"); // PIVOT_NODE_INDEX
		s.append("    a_execution_mode => ?,"); // EXECUTION_MODE
		s.append("    a_compensated_hist_id => ?,"); // COMPENSATED_HIST_ID
		s.append("    a_base_hist_id => ?,"); // BASE_HIST_ID
		s.append("    a_compensation_hist_cur => ?,"); // COMPENSATION_HIST_CUR
		s.append("    a_order_state_hist_cur => ?,"); // ORDER_STATE_HIST_CUR
		s.append("    a_context_id => ?,"); // CURRENT_CONTEXT_ID
		s.append("    a_transition_reason => ?,"); // TRANSITION_REASON
		s.append("    a_compensated_state_id => ?,"); // COMPENSATED_STATE_ID
		s.append("    a_domain_id => ?"); // DOMAIN_ID
		s.append(");");
		s.append("  OM_WF_API.IS_COMP_IN_SQUENTIAL_CONTEXT(");
		s.append("    a_order_seq_id => ?,"); // SEQUENTIAL_CONTEXT_ORDER_ID
		s.append("    a_hist_seq_id => ?,"); // SEQUENTIAL_CONTEXT_ORDER_HIST_ID
		s.append("    a_is_in_squential_context => ?"); // IS_COMPENSATION_TASK_IN_SEQUENTIAL_CONTEXT
		s.append(");");
		s.append("  ? := OM_EVENT_PKG.GET_EVENTS;");
		s.append("  ? := OM_WF_API.GET_JMS_THREADS;");
		s.append("exception");
		s.append("  when others then");
		s.append("    if x%isopen then");
		s.append("      close x;");
		s.append("    end if;");
		s.append("    raise;");
		s.append("end;");
		SQL1_NO_DATA = s.toString();
	}

	/**
	 * getData and activeThreadOnly are set before any hook runs, because formSQL and
	 * prepareStatement branch on them.
	 */
	public OrderViewAndDataByHistIdProxyCached(long orderID, long orderHistID,
			boolean accept, boolean activeThreadOnly, String userName,
			boolean getData) {
		super(orderID, orderHistID, accept, userName);
		setGetData(getData);
		setActiveThreadOnly(activeThreadOnly);
	}

	/**
	 * Four cases: data and accept gives SQL1, data only gives SQL, accept only gives SQL1_NO_DATA,
	 * and neither gives SQL_NO_DATA.
	 */
	@Override
	protected String formSQL() {

		if (isGetData()) {
			if (this.getAccept()) {
				return SQL1;
			} else {
				return SQL;
			}
		} else {
			if (this.getAccept()) {
				return SQL1_NO_DATA;
			} else {
				return SQL_NO_DATA;
			}

		}
	}

	@Override
	protected void prepareStatement(final CallableStatement statement)
			throws SQLException {
		// The order id is bound three separate times because get_process_status,
		// GET_ORDER_HEADER_DATA and CORDER_VIEW_AND_DATA_BY_HISTID each have their own
		// placeholder.
		statement.setLong(Params.ORDER_SEQ_ID.bindPosition(), this.getOrderID());
		statement.registerOutParameter(Params.PROCESS_STATUS.bindPosition(), OracleTypes.VARCHAR);
		statement.setLong(Params.ORDER_ID_HEADER.bindPosition(), this.getOrderID());
		statement.registerOutParameter(Params.HEADER_CURSOR.bindPosition(), OracleTypes.CURSOR);
		statement.setLong(Params.ORDER_ID.bindPosition(), this.getOrderID());
		statement.setLong(Params.ORDER_HIST_ID.bindPosition(), this.getOrderHistID());
		statement.setString(Params.USER_NAME.bindPosition(), this.getUserName());
		// Flags travel as the strings Y or N, not as booleans.
		statement.setString(Params.ACCEPT.bindPosition(), this.getAccept() ? "Y" : "N");
		statement.setString(Params.ACTIVE_THREAD_ONLY.bindPosition(), this.isActiveThreadOnly() ? "Y" : "N");
		// Registering USER_NAME and ACCEPT as outputs after setting them makes them IN OUT, and
		// retrieveOutputValues reads the values the procedure returns.
		statement.registerOutParameter(Params.USER_NAME.bindPosition(), OracleTypes.VARCHAR);
		statement.registerOutParameter(Params.ACCEPT.bindPosition(), OracleTypes.VARCHAR);
		statement.registerOutParameter(Params.SOURCE_ID.bindPosition(), OracleTypes.INTEGER);
		statement.registerOutParameter(Params.TYPE_ID.bindPosition(), OracleTypes.INTEGER);
		statement.registerOutParameter(Params.STATE_ID.bindPosition(), OracleTypes.INTEGER);
		statement.registerOutParameter(Params.OLD_STATE_ID.bindPosition(), OracleTypes.INTEGER);
		statement.registerOutParameter(Params.OLD_TASK_ID.bindPosition(), OracleTypes.INTEGER);
		statement.registerOutParameter(Params.PROCESS_ID.bindPosition(), OracleTypes.INTEGER);
		statement.registerOutParameter(Params.PROCESS_POSITION_ID.bindPosition(), OracleTypes.INTEGER);
		statement.registerOutParameter(Params.NEW_HIST_ID.bindPosition(), OracleTypes.INTEGER);
		statement.registerOutParameter(Params.REFERENCE.bindPosition(), OracleTypes.VARCHAR);
		statement.registerOutParameter(Params.NUM_REMARKS.bindPosition(), OracleTypes.INTEGER);
		statement.registerOutParameter(Params.PRIORITY.bindPosition(), OracleTypes.INTEGER);
		statement.registerOutParameter(Params.ORD_STATE_ID.bindPosition(), OracleTypes.INTEGER);
		statement.registerOutParameter(Params.ORD_TARGET_STATE_ID.bindPosition(), OracleTypes.INTEGER);
		statement.registerOutParameter(Params.OUT_VIEW_ID.bindPosition(), OracleTypes.INTEGER);
		// Both pivot outputs come back as OM_T_NUMBERS collections, which retrieveOutputValues
		// reads as arrays.
		statement.registerOutParameter(Params.PIVOT_NODE_ID.bindPosition(), OracleTypes.ARRAY, "OM_T_NUMBERS");
		statement.registerOutParameter(Params.PIVOT_NODE_INDEX.bindPosition(), OracleTypes.ARRAY, "OM_T_NUMBERS");
		statement.registerOutParameter(Params.EXECUTION_MODE.bindPosition(), OracleTypes.VARCHAR);
		statement.registerOutParameter(Params.COMPENSATED_HIST_ID.bindPosition(), OracleTypes.INTEGER);
		statement.registerOutParameter(Params.BASE_HIST_ID.bindPosition(), OracleTypes.INTEGER);
		// Only the data variants contain these two placeholders, so registering them otherwise
		// would target positions that hold other parameters.
		if (isGetData()) {
			cleanTypeMapIfNeeded(statement);
			// cleanTypeMapIfNeeded is called before the STRUCT is registered, using the SQL type
			// name that CompensationContext supplies.
			statement.registerOutParameter(Params.COMPENSATION_DATA.bindPosition(), OracleTypes.STRUCT, CompensationContext.getSQLType());
			statement.registerOutParameter(Params.DATA_CURSOR.bindPosition(), OracleTypes.CURSOR);
		}
		// Example: COMPENSATION_HIST_CUR has ordinal 30, so position 31 with data and 31 - 2 = 29
		// without, which is where it appears in the NO_DATA texts.
		final int bindOffset = isGetData() ? 0 : -2;
		statement.registerOutParameter(Params.COMPENSATION_HIST_CUR.bindPosition() + bindOffset, OracleTypes.CURSOR);
		statement.registerOutParameter(Params.ORDER_STATE_HIST_CUR.bindPosition() + bindOffset, OracleTypes.CURSOR);
		statement.registerOutParameter(Params.CURRENT_CONTEXT_ID.bindPosition() + bindOffset, OracleTypes.INTEGER);
		statement.registerOutParameter(Params.TRANSITION_REASON.bindPosition() + bindOffset, OracleTypes.VARCHAR);
		statement.registerOutParameter(Params.COMPENSATED_STATE_ID.bindPosition() + bindOffset, OracleTypes.INTEGER);
		// The sequential-context check gets the order and history ids again as plain inputs.
		statement.setLong(Params.SEQUENTIAL_CONTEXT_ORDER_ID.bindPosition() + bindOffset, this.getOrderID());
		statement.setLong(Params.SEQUENTIAL_CONTEXT_ORDER_HIST_ID.bindPosition() + bindOffset, this.getOrderHistID());
		statement.registerOutParameter(Params.IS_COMPENSATION_TASK_IN_SEQUENTIAL_CONTEXT.bindPosition() + bindOffset, OracleTypes.CHAR);
		// The JMS placeholders exist only in the SQL1 variants, chosen when accept is set.
		if (this.getAccept()) {
			statement.registerOutParameter(Params.JMS_EVENTS.bindPosition() + bindOffset, OracleTypes.ARRAY, JMS_EVENTS_SQLTYPE);
			statement.registerOutParameter(Params.JMS_THREADS.bindPosition() + bindOffset, OracleTypes.ARRAY, JMS_THREADS_SQLTYPE);
		}
		// DOMAIN_ID is registered last but bound by explicit index, so registration order does not
		// matter: position 36 with data, 34 without.
		statement.registerOutParameter(Params.DOMAIN_ID.bindPosition() + bindOffset, OracleTypes.INTEGER);
	}

	@Override
	protected ResultSet retrieveOutputValues(CallableStatement statement)
			throws SQLException {
		// Reads back the IN OUT values; wasAccepted reflects the Y that the procedure returned,
		// not the accept value that was requested.
		this.setUserName(statement.getString(Params.USER_NAME.bindPosition()));
		this.setWasAccepted(statement.getString(Params.ACCEPT.bindPosition()).equals("Y"));
		this.setOrderSourceID(statement.getLong(Params.SOURCE_ID.bindPosition()));
		this.setOrderTypeID(statement.getLong(Params.TYPE_ID.bindPosition()));
		this.setStateID(statement.getLong(Params.STATE_ID.bindPosition()));
		// getLong yields 0 for SQL NULL, so a missing old state or task shows up as 0, not null.
		this.setOldTaskStateId(statement.getLong(Params.OLD_STATE_ID.bindPosition()));
		this.setOldTaskID(statement.getLong(Params.OLD_TASK_ID.bindPosition()));
		this.setProcessID(statement.getLong(Params.PROCESS_ID.bindPosition()));
		this.setProcessPositionID(statement.getLong(Params.PROCESS_POSITION_ID.bindPosition()));
		this.setNewOrderHistID(statement.getLong(Params.NEW_HIST_ID.bindPosition()));
		this.setReference(statement.getString(Params.REFERENCE.bindPosition()));
		this.setNumRemarks(statement.getLong(Params.NUM_REMARKS.bindPosition()));
		this.setOutputViewID(statement.getLong(Params.OUT_VIEW_ID.bindPosition()));
		// Priority and the two order states are read as shorts although they were registered as
		// INTEGER.
		this.setPriority(statement.getShort(Params.PRIORITY.bindPosition()));
		this.setOrderState(statement.getShort(Params.ORD_STATE_ID.bindPosition()));
		this.setOrderTargetState(statement.getShort(Params.ORD_TARGET_STATE_ID.bindPosition()));
		this.setProcessStatus(statement.getString(Params.PROCESS_STATUS.bindPosition()));

		// The casts assume the OM_T_NUMBERS elements arrive as BigDecimal objects.
		BigDecimal[] nodeIds = (BigDecimal[]) statement.getArray(Params.PIVOT_NODE_ID.bindPosition()).getArray();
		BigDecimal[] nodeIndexes = (BigDecimal[]) statement.getArray(Params.PIVOT_NODE_INDEX.bindPosition()).getArray();
		// Replaces pivotNodes entirely on every call; getPivotNodes returns this map.
		this.pivotNodes = pivotNodeArraysToMap(nodeIds, nodeIndexes);

		this.setExecutionMode(statement.getString(Params.EXECUTION_MODE.bindPosition()));
		this.setCompensatedHistID(statement.getLong(Params.COMPENSATED_HIST_ID.bindPosition()));
		this.setBaseHistID(statement.getLong(Params.BASE_HIST_ID.bindPosition()));

		// get order header data
		ResultSet orderHeader = null;

		// The header cursor is the only cursor closed here, in finally, so it is released even if
		// a date conversion throws.
		try {
			orderHeader = (ResultSet) statement.getObject(Params.HEADER_CURSOR.bindPosition());

			// Only the first header row is read; with no rows the header dates and duration are
			// left unset.
			if (orderHeader.next()) {
				this.setCreationDate(DataBaseFormatFactory.instance().shiftTimestamp(orderHeader.getString(1)));
				this.setExpectedOrderCompletionDate(DataBaseFormatFactory.instance().shiftTimestamp(orderHeader.getString(2)));
				this.setRequestedDeliveryDate(DataBaseFormatFactory.instance().shiftTimestamp(orderHeader.getString(3)));
				this.setExpectedStartDate(DataBaseFormatFactory.instance().shiftTimestamp(orderHeader.getString(4)));
				// The wasNull check has to follow getLong(5) directly, because wasNull reports on
				// the last column read and the read of column 6 comes next.
				final Long expectedDuration = orderHeader.getLong(5);
				final boolean expectedDurationNull = orderHeader.wasNull();
				this.setStartDate(DataBaseFormatFactory.instance().shiftTimestamp(orderHeader.getString(6)));
				// A NULL duration leaves the expected duration unset instead of converting
				// getLong's 0 into a zero-second duration.
				if (!expectedDurationNull) {
					this.setExpectedDuration(DateUtil.durationFromSeconds(expectedDuration));
				}
			}
		} finally {
			// orderHeader is still null if getObject threw, so the close is guarded.
			if (orderHeader != null) {
				orderHeader.close();
			}
		}

		// The data cursor is passed to a setter and not closed here, unlike the header cursor.
		if (isGetData()) {
			setCompensationContext(statement, Params.COMPENSATION_DATA.bindPosition());
			setDataResultSet((ResultSet) statement.getObject(Params.DATA_CURSOR.bindPosition()));
		}
		// Must match the offset used in prepareStatement, or the reads would hit the wrong
		// positions.
		final int bindOffset = isGetData() ? 0 : -2;
		setTaskExceutionHistoriesResultSet((ResultSet) statement.getObject(Params.COMPENSATION_HIST_CUR.bindPosition() + bindOffset)); // COMPENSATION_HIST_CUR
		setOrderStateHistoryResultSet((ResultSet) statement.getObject(Params.ORDER_STATE_HIST_CUR.bindPosition() + bindOffset)); // ORDER_STATE_HIST_CUR
		setCurrentContextId(statement.getLong(Params.CURRENT_CONTEXT_ID.bindPosition() + bindOffset)); // CURRENT_CONTEXT_ID
		setTransitionReason(statement.getString(Params.TRANSITION_REASON.bindPosition() + bindOffset)); // TRANSITION_REASON
		setCompensatedStateID(statement.getLong(Params.COMPENSATED_STATE_ID.bindPosition() + bindOffset)); // COMPENSATED_STATE_ID

		// Without accept these positions hold nothing, so events and threads keep their previous
		// values, which are null on first use.
		if (this.getAccept()) {
			events = statement.getArray(Params.JMS_EVENTS.bindPosition() + bindOffset); // EVENT COLLECTION
			threads = statement.getArray(Params.JMS_THREADS.bindPosition() + bindOffset); // THREAD COLLECTION
		}

		// The flag is compared ignoring case, so Y or y both count as true.
		final String isInSequentialContext = statement
				.getString(Params.IS_COMPENSATION_TASK_IN_SEQUENTIAL_CONTEXT.bindPosition() + bindOffset); // IS_COMPENSATION_TASK_IN_SEQUENTIAL_CONTEXT
		this.setCompensationTaskInSequentialContext(isInSequentialContext
				.equalsIgnoreCase("Y"));

		this.setDomainID(statement.getInt(Params.DOMAIN_ID.bindPosition() + bindOffset)); // DOMAIN_ID

		// Returns whatever result set the statement reports; the order data itself is delivered
		// through setDataResultSet.
		return statement.getResultSet();
	}

	/**
	 * Null until retrieveOutputValues has run.
	 */
	@Override
	public Map<Long, Collection<Long>> getPivotNodes() {
		return this.pivotNodes;
	}

	/**
	 * Public, so it can be changed after construction; doing so between formSQL and
	 * retrieveOutputValues would misalign the bind positions.
	 */
	@Override
	public void setGetData(final boolean getData) {
		this.getData = getData;
	}

	@Override
	public boolean isGetData() {
		return getData;
	}

	@Override
	public Array getJMSEvents() {
		return this.events;
	}

	@Override
	public Array getJMSThreads() {
		return this.threads;
	}

	private void setActiveThreadOnly(final boolean activeThreadsOnly) {
		this.activeThreadOnly = activeThreadsOnly;
	}

	private boolean isActiveThreadOnly() {
		return this.activeThreadOnly;
	}

	/**
	 * Returns 0 until retrieveOutputValues has read the context id.
	 */
	public long getCurrentContextId() {
		return this.currentContextId;
	}

	private void setCurrentContextId(final long currentContextId) {
		this.currentContextId = currentContextId;
	}

	@Override
	public Long getOldTaskStateID() {
		return this.oldTaskStateID;
	}

	private void setOldTaskStateId(final Long oldTaskStateId) {
		this.oldTaskStateID = oldTaskStateId;
	}

	@Override
	public Long getOldTaskID() {
		return oldTaskID;
	}

	private void setOldTaskID(final Long oldTaskID) {
		this.oldTaskID = oldTaskID;
	}

	/**
	 * Delegates unchanged to the superclass implementation.
	 */
	@Override
	public long getOrderID() {
		return super.getOrderID();
	}

	@Override
	public long getStateID() {
		return super.getStateID();
	}
}
