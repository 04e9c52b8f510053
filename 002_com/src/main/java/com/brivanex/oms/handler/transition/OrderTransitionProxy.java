/*
 * Runs one order-transition PL/SQL block through a JDBC callable statement and keeps its inputs
 * and outputs as fields. The constructor fixes a usage (Generic, Assign or Receive), and formSQL
 * returns the matching block, which is built once in the static initializer. Each block calls a
 * handler procedure and then four functions that return events, threads, pending orchestration
 * processes and completed tasks. prepareStatement binds inputs and registers outputs at that
 * block's positions, and retrieveOutputValues reads them back into fields after the statement has
 * run. The call order is: construct, call optional setters, prepareStatement, execute,
 * retrieveOutputValues, then the getters, some of which turn SQL arrays into Java collections
 * using the connection's type map.
 */
package com.brivanex.oms.handler.transition;

import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.util.LongArrayCustomDatum;
import com.brivanex.oms.model.order.Status;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;

import oracle.communications.ordermanagement.handler.transition.TaskInstanceTransitionProxy;
import oracle.communications.ordermanagement.model.order.CompensationType;
import oracle.communications.ordermanagement.monitoring.db.types.TaskTransitionMetricsOracleData;
import oracle.communications.ordermanagement.orderjeopardy.AbstractOrderJeopardyCheckProxy;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyTimerCheckSQLData;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyTimerChecksSQLData;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyTimerSQLData;
import oracle.jdbc.OracleCallableStatement;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Extends the jeopardy check proxy, so the jeopardy timer helpers used below
 * (getOrderJeopardyTimerChecksSQLData, getDummyOrderJeopardyTimerChecksSQLData,
 * setOrderJeopardyTimersSQLData, getOrderJeopardyTimers, getConnection) are inherited rather than
 * defined here.
 */
public class OrderTransitionProxy extends AbstractOrderJeopardyCheckProxy implements JMSEventsProxy,TaskInstanceTransitionProxy {

	private static final Log log = LogFactory.getLog(OrderTransitionProxy.class);
	private static final String SQL_GENERIC;            
	private static final String SQL_ASSIGN;
	private static final String SQL_RECEIVE;
	/**
	 * Positions 1 to 39 follow the placeholders of SQL_GENERIC in order. Positions 1 to 35 are the
	 * procedure's named arguments and 36 to 39 are the four function results after it. SQL_RECEIVE
	 * has the same arguments at positions 1 to 19.
	 */
	private static final int _ORDER_ID = 1;
	private static final int _ORDER_HIST_ID = 2;
	private static final int _NEW_ORDER_HIST_ID = 3;
	private static final int _NEW_PARENT_ORDER_HIST_ID = 4;
	private static final int _NEW_ORDER_STATE_ID = 5;
	private static final int _STATUS_ID = 6;
	private static final int _NEW_STATE_ID = 7;
	private static final int _OLD_STATE_ID = 8;
	private static final int _OLD_TASK_ID = 9;
	private static final int _USER = 10;
	private static final int _PRIVILEDGE = 11;
	private static final int _AUTHOR = 12;
	private static final int _PROCESS_ID = 13;
	private static final int _PROCESS_POSITION_ID = 14;
	private static final int _COORD_SET_ID = 15;
	private static final int _PARENT_HIST_ID = 16;
	private static final int _NEW_PROCESS_ID = 17;
	private static final int _NEW_PROCESS_POSITION_ID = 18;  

	private static final int _IS_REQUEST_IN_WORKSTREAM = 19;
	private static final int _BYPASS_SECURITY = 20;

	private static final int _AMENDMENT = 21;
	private static final int _REASON = 22;
	private static final int _IS_ORDER_COMPLETE = 23;
	private static final int _IS_ORDER_TO_TRANSITION = 24;
	private static final int _IS_ANY_DATA_CHANGE = 25;

	private static final int _TRANSITION_MODE = 26;
	private static final int _TRANSITION_REASON = 27;
	private static final int _TRANSITION_MESSAGE = 28;
	
	/**
	 * Positions 29 to 33 exist only in SQL_GENERIC, so prepareStatement binds them only when
	 * checkTaskAssignment is 0.
	 */
	private static final int AMENDED_ORDER_JEOPARDY_TIMERS = 29;
    private static final int AMENDED_ORDER_JEOPARDY_TIMER_CHECKS = 30;
    private static final int ORDER_JEOPARDY_TIMERS = 31;
    private static final int ORDER_JEOPARDY_TIMER_CHECKS = 32;
    private static final int TASKS_EXCLUDED_FROM_GRACE_PERIOD = 33;
    
    private static final int _PROCESS_STATUS = 34;
	private static final int _TASK_TRANS_METRICS = 35;
	
	private static final int _JMS_EVENTS = 36;
	private static final int _JMS_THREADS = 37;
	private static final int _PENDING_ORCH_PROCESSES = 38;
	private static final int _COMPLETED_SI_TASKS = 39;


	/**
	 * The _SQL2 positions follow SQL_ASSIGN, which has no parent-hist, source-process, workstream,
	 * amendment or transition arguments. Positions 1 to 3 match the other blocks and everything
	 * after them shifts. For example, a_new_ord_state_id is 4 here and 5 in SQL_GENERIC, and
	 * a_bypass_security is 12 here and 20 there.
	 */
	private static final int _NEW_ORDER_STATE_ID_SQL2 = 4;
	private static final int _STATUS_ID_SQL2 = 5;
	private static final int _NEW_STATE_ID_SQL2 = 6;
	private static final int _OLD_STATE_ID_SQL2 = 7;
	private static final int _OLD_TASK_ID_SQL2 = 8;
	private static final int _USER_SQL2 = 9;
	private static final int _PRIVILEDGE_SQL2 = 10;
	private static final int _AUTHOR_SQL2 = 11;
	private static final int _BYPASS_SECURITY_SQL2 = 12;
	private static final int _IS_ORDER_COMPLETE_SQL2 = 13;
	private static final int _IS_ANY_DATA_CHANGE_SQL2 = 14;
	private static final int _PROCESS_STATUS_SQL2 = 15;
	private static final int _TASK_TRANS_METRICS_SQL2 = 16;

	private static final int _JMS_EVENTS_SQL2 = 17;
	private static final int _JMS_THREADS_SQL2 = 18;
	private static final int _PENDING_ORCH_PROCESSES_SQL2 = 19;
	private static final int _COMPLETED_SI_TASKS_SQL2 = 20;
	/**
	 * Position 20 of SQL_RECEIVE is a_check_task_assignment. It has the same number as
	 * _COMPLETED_SI_TASKS_SQL2, but the two belong to different blocks. An Assign proxy always
	 * keeps checkTaskAssignment at 0, so the two are never used in one call.
	 */
	private static final int _CHECK_TASK_ASSIGNMENT = 20;
	
	/**
	 * The _SQL3 positions follow SQL_RECEIVE. Positions 1 to 19 match SQL_GENERIC, 20 is the
	 * assignment check, and the status, metrics and function outputs therefore sit at 21 to 28.
	 */
	private static final int _IS_ORDER_COMPLETE_SQL3 = 21;
	private static final int _IS_ANY_DATA_CHANGE_SQL3 = 22;
	private static final int _PROCESS_STATUS_SQL3 = 23;
	private static final int _TASK_TRANS_METRICS_SQL3 = 24;

	private static final int _JMS_EVENTS_SQL3 = 25;
	private static final int _JMS_THREADS_SQL3 = 26;
	private static final int _PENDING_ORCH_PROCESSES_SQL3 = 27;
	private static final int _COMPLETED_SI_TASKS_SQL3 = 28;

	/**
	 * Set only by the constructor. It selects both the SQL block and the set of positions, and it
	 * must not change between prepareStatement and retrieveOutputValues, because both methods
	 * branch on it in the same way.
	 */
	TransitionUsage usage;
	private long orderID;
	private long orderHistID;
	private long newOrderHistID;
	private long newParentOrderHistID;
	private short newOrderStateID;
	private long stateID;
	private long statusID;
	/**
	 * Boxed, but filled from getLong, which returns 0 for SQL NULL. These fields are therefore
	 * null only before retrieveOutputValues has run.
	 */
	private Long oldTaskStateID;
	private Long oldTaskID;
	private String userName;
	private long priviledge;
	private String author;
	private long processID;
	private long processPositionID;
	private long coordSetID;
	private long parentHistID;
	private long newProcessID;
	private long newProcessPositionID;
	/**
	 * Raw SQL arrays returned by the four trailing functions. They stay null until
	 * retrieveOutputValues runs, and the collection getters treat null as empty.
	 */
	private Array events = null;
	private Array threads = null;
	private Array pendingOrchProcesses = null;
	private Array completedOrderComponentsSQLData = null;
	/**
	 * Generic constructors store "Y" or "N". The Assign constructor stores the caller's string
	 * unchanged. Receive leaves it null, which is harmless because SQL_RECEIVE has no bypass
	 * argument.
	 */
	private String bypassSecurity;
	private boolean isWorkstream = false;
	/**
	 * Holds a "Y" or "N" flag from the block. It is null until retrieveOutputValues or
	 * setOrderComplete has stored a value.
	 */
	private String isOrderComplete;
	/**
	 * A nonzero input selects the SQL_RECEIVE layout in prepareStatement and retrieveOutputValues.
	 * checkTaskAssignmentOut holds the value the block returns at position 20.
	 */
	private long checkTaskAssignment = 0L;
	private long checkTaskAssignmentOut = 0L;
	/**
	 * A caller-supplied amendment struct. When none is supplied, prepareStatement replaces it with
	 * a dummy whose order id is -1. After the call it is replaced by the output struct, but only
	 * when needRetreiveAmendmentSQLData allows it.
	 */
	private AmendmentSQLData amendmentSQLData;
	private String reason;
	private boolean isOrderToTransition = false;
	private String dataChanged;
	private TaskTransitionMetricsOracleData taskTransitionMetrics;
	private TransitionMode transitionMode;
	private String transitionReason;
	private String transitionMessage;

    private Array amendedOrderJeopardyTimersSQLData = null;
    private OrderJeopardyTimerChecksSQLData amendedOrderJeopardyTimerChecksSQLData;
    /**
     * Starts as an empty array so that position 33 always receives a value, even when
     * setTasksExcludedFromGracePeriod is never called.
     */
    private LongArrayCustomDatum tasksExcludedFromGracePeriod = new LongArrayCustomDatum(new Long[0]);
    
    private String processStatus;
    private long domainId = 0;

	/**
	 * Database collection type names used when registering the four trailing array outputs. Each
	 * must match the return type of its function in the block.
	 */
	private static String JMS_EVENTS_SQLTYPE = "OM_T_JMS_EVENTS";
	private static String JMS_THREADS_SQLTYPE = "OM_T_JMS_THREADS";
	private static String PENDING_ORCH_PROCESSES_SQLTYPE = "OM_T_ORCH_PROCESSES";
	private static String COMPLETED_SI_NODE_INDEXES_SQLTYPE = "OM_T_OM_LONGS";

    /**
     * Chooses the block: Assign maps to SQL_ASSIGN, Receive to SQL_RECEIVE, and Generic to
     * SQL_GENERIC.
     */
    private enum TransitionUsage {
	Generic,
	Assign,
	Receive
    }

    /**
     * Sent as its ordinal at position 26, so Regular is 0, NormalToFailed 1, FailedToNormal 2 and
     * ResolveFailure 3. Reordering or inserting constants changes the number the procedure
     * receives.
     */
    public enum TransitionMode {
	Regular,
	NormalToFailed,
	FailedToNormal,
	ResolveFailure
    }

    /**
     * Every other constructor chains here. It sets the mode to Regular and leaves bypassSecurity,
     * reason and the transition fields unset for the callers to fill.
     */
    public OrderTransitionProxy(long orderID,
                                    long orderHistID,
                                    long stateID,
                                    long statusID,
                                    String  userName,
                                    long priviledge,
                                    String author,
                                    TransitionUsage usage) {
	this.orderID = orderID;
	this.orderHistID = orderHistID;
	this.statusID = statusID;
	this.stateID = stateID;
	this.userName = userName;
	this.priviledge = priviledge;
	this.author = author;
	this.usage = usage;
	this.transitionMode = TransitionMode.Regular;
    }

    /**
     * Generic usage defaults: bypass "N", workstream false (sent as "n"), null reason and message,
     * Regular mode.
     */
    public OrderTransitionProxy(long orderID,
                                    long orderHistID,
                                    long stateID,
                                    long statusID,
                                    String  userName,
                                    long priviledge,
                                    String author) {
	this(orderID, orderHistID, stateID, statusID, userName, priviledge, author, TransitionUsage.Generic);
	this.bypassSecurity = "N";
    }

    /**
     * Chains through the seven-argument constructor, so the usage stays Generic. The boolean is
     * then stored as "Y" or "N" in place of that constructor's default "N".
     */
    public OrderTransitionProxy(long orderID,
                                long orderHistID,
                                long stateID,
                                long statusID,
                                String  userName,
                                long priviledge,
                                String author,
                                boolean isWorkstream,
                                boolean bypassSecurity,
                                String reason) {
	this(orderID, orderHistID, stateID, statusID, userName, priviledge, author);

	this.isWorkstream = isWorkstream;
	this.bypassSecurity = bypassSecurity ? "Y" : "N";
	this.reason = reason;
    }

    /**
     * The Assign constructor. It selects SQL_ASSIGN and passes the bypass string to position 12
     * exactly as given.
     */
    public OrderTransitionProxy(long orderID,
                                    long orderHistID,
                                    long stateID,
                                    long statusID,
                                    String  userName,
                                    long priviledge,
                                    String author,
                                    String bypassSecurity) {

	this(orderID, orderHistID, stateID, statusID, userName, priviledge, author, TransitionUsage.Assign);
	this.bypassSecurity = bypassSecurity;
	// The process fields logged here are still 0, because only retrieveOutputValues fills them.
	if (log.isDebugEnabled()) {
	    log.debug("XXX OrderTransitionProxy: orderID: " + orderID +
  		      " orderHistID:" + orderHistID +
  		      " stateID:" + stateID +
		      " statusID:" + statusID +
  		      " userName:" + userName +
  		      " priviledge:" + priviledge +
		      " author:" + author +
		      " processID:" + processID +
		      ", processPosID: "+ processPositionID +
		      ", newProcessID: " + newProcessID +
		      ", newProcessPosID: " + newProcessPositionID
);
	}
    }

    /**
     * The Receive constructor. checkTaskAssignment must be nonzero, since prepareStatement and
     * retrieveOutputValues use the SQL_RECEIVE positions only when it is nonzero. With 0 they
     * would use the SQL_GENERIC positions against the SQL_RECEIVE text.
     */
    public OrderTransitionProxy(long orderID,
                                    long orderHistID,
                                    long stateID,
                                    long statusID,
                                    String  userName,
                                    long priviledge,
                                    String author,
                                    long checkTaskAssignment) {
	this(orderID, orderHistID, stateID, statusID, userName, priviledge, author, TransitionUsage.Receive);

	this.checkTaskAssignment = checkTaskAssignment;
    }

    /**
     * A Generic transition with privilege 0 and an explicit mode and reason. It is the path used
     * when a non-Regular TransitionMode must reach position 26.
     */
    public OrderTransitionProxy(long orderID,
                                long orderHistID,
                                long stateID,
                                long statusID,
                                String  userName,
				String  author,
                                String  transitionReason,
                                TransitionMode  transitionMode) {
	this(orderID, orderHistID, stateID, statusID, userName, 0L, author);

	this.transitionMode = transitionMode;
	this.transitionReason = transitionReason;
	if (log.isDebugEnabled()) {
	    log.debug("OrderTransitionProxy: orderID: " + orderID +
  		      " orderHistID:" + orderHistID +
  		      " stateID:" + stateID +
		      " statusID:" + statusID +
  		      " userName:" + userName +
		      " author:" + author +
		      " transitionReason:" + transitionReason +
		      "transitionMode: " + transitionMode.toString());
	}
    }

    /**
     * Any usage other than Assign or Receive falls to the default, which is SQL_GENERIC.
     */
    protected String formSQL() {
	switch (usage ) {
	    case Assign:  return SQL_ASSIGN;
	    case Receive: return SQL_RECEIVE;
	    default:      return SQL_GENERIC;
	}
    }

    /**
     * Binds every input and registers every output of the block that formSQL chose. Each position
     * must match a placeholder in that block's text, and the branches below pick between the three
     * position sets. The cast requires an Oracle driver statement because the metrics struct is
     * registered through the Oracle interface.
     */
    public void prepareStatement(CallableStatement statement) throws SQLException {
	OracleCallableStatement oraStmt = (OracleCallableStatement)statement;
	statement.setLong(_ORDER_ID, orderID);
	statement.setLong(_ORDER_HIST_ID, orderHistID);
	// Generic and Receive share positions 1 to 19, so one set of calls serves both.
	if (TransitionUsage.Assign != usage) {
	    // NO_STATUS_ID is sent as SQL NULL rather than as the number.
	    if (Status.NO_STATUS_ID == statusID) {
		statement.setNull(_STATUS_ID, Types.INTEGER);
	    } else {
		statement.setLong(_STATUS_ID, statusID);
	    }
	    statement.setLong(_NEW_STATE_ID, stateID);
	    statement.setString(_USER, userName);
	    statement.setLong(_PRIVILEDGE, priviledge);
	    statement.setString(_AUTHOR, author);
        // Positions 21, 29, 30 and 33 exist only in SQL_GENERIC, so this runs only when
        // checkTaskAssignment is 0. With no amendment, the procedure gets a dummy struct at 21 and
        // a typed SQL NULL at 30.
        if (checkTaskAssignment == 0L) {
  	    // A supplied amendment also sends its jeopardy checks. When none were set, the superclass
  	    // dummy checks are sent so that position 30 is never unbound.
  	    if (amendmentSQLData != null) {
		statement.setObject(_AMENDMENT, amendmentSQLData);
         if (getAmendedOrderJeopardyTimerChecksSQLData() != null) {
             statement.setObject(AMENDED_ORDER_JEOPARDY_TIMER_CHECKS, getAmendedOrderJeopardyTimerChecksSQLData());
         } else {
             statement.setObject(AMENDED_ORDER_JEOPARDY_TIMER_CHECKS, getDummyOrderJeopardyTimerChecksSQLData());
         }
	    } else {
		// getDummyAmendmentSQLData also stores the dummy in the field. Its order id of -1 later
		// makes needRetreiveAmendmentSQLData false, so the amendment output is not read back.
		statement.setObject(_AMENDMENT, getDummyAmendmentSQLData());
         statement.setNull(AMENDED_ORDER_JEOPARDY_TIMER_CHECKS, Types.ARRAY, "OM_T_ORDER_JEOPARDY_CHECKS");
	    }

  	    // Position 21 is both bound and registered, so the struct goes in and the procedure's
  	    // updated struct comes back.
  	    statement.registerOutParameter(_AMENDMENT, Types.STRUCT, AmendmentSQLData.getSQLType());
            statement.registerOutParameter(AMENDED_ORDER_JEOPARDY_TIMERS, Types.ARRAY, "OM_T_ORDER_JEOPARDY_TIMERS");

            statement.setObject(TASKS_EXCLUDED_FROM_GRACE_PERIOD, tasksExcludedFromGracePeriod);
        }
	} else {
	    if (Status.NO_STATUS_ID == statusID) {
		statement.setNull(_STATUS_ID_SQL2, Types.INTEGER);
	    } else {
		statement.setLong(_STATUS_ID_SQL2, statusID);
	    }
	    statement.setLong(_NEW_STATE_ID_SQL2, stateID);
	    statement.setString(_USER_SQL2, userName);
	    statement.setLong(_PRIVILEDGE_SQL2, priviledge);
	    statement.setString(_AUTHOR_SQL2, author);
	    statement.setString(_BYPASS_SECURITY_SQL2, bypassSecurity);
	    }

	// Positions 20, 22, 24 and 26 to 28 are bypass, reason, transition flag and transition mode,
	// reason and message only in SQL_GENERIC. In SQL_RECEIVE position 20 is the assignment check,
	// so these must not be bound for Receive.
	if (TransitionUsage.Generic == usage) {
	    statement.setString(_BYPASS_SECURITY, bypassSecurity);
	    statement.setString(_REASON, reason);
	    statement.registerOutParameter(_IS_ORDER_TO_TRANSITION, Types.VARCHAR); 
	    statement.setLong(_TRANSITION_MODE, transitionMode.ordinal()); 
	    statement.setString(_TRANSITION_REASON, transitionReason); 
	    statement.setString(_TRANSITION_MESSAGE, transitionMessage); 
	}

	// a_hist_seq_id_new is position 3 in all three blocks, so it is registered unconditionally.
	statement.registerOutParameter(_NEW_ORDER_HIST_ID, Types.INTEGER);
	// The assignment check output exists only in SQL_RECEIVE, and only a Receive proxy can have a
	// nonzero value here.
	if (checkTaskAssignment != 0L) {
	    statement.registerOutParameter(_CHECK_TASK_ASSIGNMENT, Types.INTEGER);
	}

	// Positions 4 to 18 (parent hist, order state, source and new process fields) mean the same in
	// SQL_GENERIC and SQL_RECEIVE.
	if (TransitionUsage.Assign != usage) {
	    statement.registerOutParameter(_NEW_PARENT_ORDER_HIST_ID, Types.INTEGER);
	    statement.registerOutParameter(_NEW_ORDER_STATE_ID, Types.INTEGER);

        statement.registerOutParameter(_OLD_STATE_ID, Types.NUMERIC);
        statement.registerOutParameter(_OLD_TASK_ID, Types.NUMERIC);
	    statement.registerOutParameter(_PROCESS_ID, Types.INTEGER);
	    statement.registerOutParameter(_PROCESS_POSITION_ID, Types.INTEGER);
	    statement.registerOutParameter(_COORD_SET_ID, Types.INTEGER);
	    statement.registerOutParameter(_PARENT_HIST_ID, Types.INTEGER);

            statement.registerOutParameter(_NEW_PROCESS_ID, Types.INTEGER);
	    statement.registerOutParameter(_NEW_PROCESS_POSITION_ID, Types.INTEGER); 

        // The SQL_RECEIVE layout: status and metrics outputs at 21 to 24 and function results at
        // 25 to 28. There are no jeopardy or amendment parameters.
        if (checkTaskAssignment != 0L) {
            statement.registerOutParameter(_JMS_EVENTS_SQL3, Types.ARRAY, JMS_EVENTS_SQLTYPE);
            statement.registerOutParameter(_JMS_THREADS_SQL3, Types.ARRAY, JMS_THREADS_SQLTYPE);
            statement.registerOutParameter(_PENDING_ORCH_PROCESSES_SQL3, Types.ARRAY, PENDING_ORCH_PROCESSES_SQLTYPE);
            statement.registerOutParameter(_COMPLETED_SI_TASKS_SQL3, Types.ARRAY, COMPLETED_SI_NODE_INDEXES_SQLTYPE);

            statement.registerOutParameter(_IS_ORDER_COMPLETE_SQL3, Types.CHAR);
            statement.registerOutParameter(_IS_ANY_DATA_CHANGE_SQL3, Types.CHAR);
            statement.registerOutParameter(_PROCESS_STATUS_SQL3, Types.VARCHAR);
            oraStmt.registerOutParameter(_TASK_TRANS_METRICS_SQL3, Types.STRUCT,
            		"OM_T_METR_TASK_TRANS"
                    );
        } else {
            // The SQL_GENERIC layout: status outputs at 23 and 25, metrics at 35 and function
            // results at 36 to 39, plus jeopardy timers out at 31 and checks in at 32.
            statement.registerOutParameter(_IS_ORDER_COMPLETE, Types.CHAR);

	    statement.registerOutParameter(_IS_ANY_DATA_CHANGE, Types.CHAR);

            oraStmt.registerOutParameter(_TASK_TRANS_METRICS, Types.STRUCT,
                    "OM_T_METR_TASK_TRANS"
                    );

            statement.registerOutParameter(_JMS_EVENTS, Types.ARRAY, JMS_EVENTS_SQLTYPE);
            statement.registerOutParameter(_JMS_THREADS, Types.ARRAY, JMS_THREADS_SQLTYPE);
            statement.registerOutParameter(_PENDING_ORCH_PROCESSES, Types.ARRAY, PENDING_ORCH_PROCESSES_SQLTYPE);
            statement.registerOutParameter(_COMPLETED_SI_TASKS, Types.ARRAY, COMPLETED_SI_NODE_INDEXES_SQLTYPE);
            statement.registerOutParameter(ORDER_JEOPARDY_TIMERS, Types.ARRAY, "OM_T_ORDER_JEOPARDY_TIMERS");

            // Position 32 always gets a value: the superclass's checks when it has any, otherwise
            // its dummy.
            if (getOrderJeopardyTimerChecksSQLData() != null) {
                statement.setObject(ORDER_JEOPARDY_TIMER_CHECKS, getOrderJeopardyTimerChecksSQLData());
            } else {
                statement.setObject(ORDER_JEOPARDY_TIMER_CHECKS, getDummyOrderJeopardyTimerChecksSQLData());
            }
            statement.registerOutParameter(_PROCESS_STATUS, Types.VARCHAR);
        }

	    // The workstream flag is sent in lowercase ("y" or "n"), unlike the uppercase bypass flag.
	    if (isWorkstream) {
		statement.setString(_IS_REQUEST_IN_WORKSTREAM, "y");
	    } else {
		statement.setString(_IS_REQUEST_IN_WORKSTREAM, "n");
	    }
	} else {
	    // The SQL_ASSIGN layout: outputs at 4, 7, 8 and 13 to 20. It has no process, workstream,
	    // amendment or jeopardy parameters.
	    statement.registerOutParameter(_IS_ORDER_COMPLETE_SQL2, Types.CHAR);
	    statement.registerOutParameter(_IS_ANY_DATA_CHANGE_SQL2, Types.CHAR);

	    statement.registerOutParameter(_NEW_ORDER_STATE_ID_SQL2, Types.INTEGER);
	    statement.registerOutParameter(_OLD_STATE_ID_SQL2, Types.NUMERIC);
	    statement.registerOutParameter(_OLD_TASK_ID_SQL2, Types.NUMERIC);
	    statement.registerOutParameter(_PROCESS_STATUS_SQL2, Types.VARCHAR);

            oraStmt.registerOutParameter(_TASK_TRANS_METRICS_SQL2, Types.STRUCT,
                    "OM_T_METR_TASK_TRANS"
                    );

	    statement.registerOutParameter(_JMS_EVENTS_SQL2, Types.ARRAY, JMS_EVENTS_SQLTYPE);
	    statement.registerOutParameter(_JMS_THREADS_SQL2, Types.ARRAY, JMS_THREADS_SQLTYPE);
	    statement.registerOutParameter(_PENDING_ORCH_PROCESSES_SQL2, Types.ARRAY, PENDING_ORCH_PROCESSES_SQLTYPE);
	    statement.registerOutParameter(_COMPLETED_SI_TASKS_SQL2, Types.ARRAY, COMPLETED_SI_NODE_INDEXES_SQLTYPE);
	}
    }

    /**
     * Reads back the outputs that prepareStatement registered, using the same branches on usage
     * and checkTaskAssignment. Reading a position that was not registered would fail. It always
     * returns null because the block yields no result set, and all results are left in fields for
     * the getters.
     */
    protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {

        OracleCallableStatement oraStmt = (OracleCallableStatement)statement;
        Map map;

        newOrderHistID = statement.getLong(_NEW_ORDER_HIST_ID);

        if (checkTaskAssignment != 0L) {
            checkTaskAssignmentOut = statement.getLong(_CHECK_TASK_ASSIGNMENT);
        }

        if (TransitionUsage.Assign != usage) {
	    newParentOrderHistID = statement.getLong(_NEW_PARENT_ORDER_HIST_ID);
	    // newOrderStateID is read here so that it is already set when it is passed to
	    // setOrderStateCheckedByJeopardyTimer further down.
	    newOrderStateID = statement.getShort(_NEW_ORDER_STATE_ID);
	    processID = statement.getLong(_PROCESS_ID);
	    processPositionID = statement.getLong(_PROCESS_POSITION_ID);
	    coordSetID = statement.getLong(_COORD_SET_ID);
	    parentHistID = statement.getLong(_PARENT_HIST_ID);
	    newProcessID = statement.getLong(_NEW_PROCESS_ID);
	    newProcessPositionID = statement.getLong(_NEW_PROCESS_POSITION_ID);

	    // getLong returns 0 for SQL NULL, so a transition with no source task gives 0 in both
	    // fields rather than null.
	    oldTaskStateID = statement.getLong(_OLD_STATE_ID);
	    oldTaskID = statement.getLong(_OLD_TASK_ID);

            // The SQL_GENERIC layout, the only one that also returns jeopardy timers and amended
            // timers.
            if (checkTaskAssignment == 0L) {

                taskTransitionMetrics = (TaskTransitionMetricsOracleData)oraStmt.getObject(_TASK_TRANS_METRICS,
                        TaskTransitionMetricsOracleData.getOracleDataFactory());


                events = statement.getArray(_JMS_EVENTS);
		threads = statement.getArray(_JMS_THREADS);
	  	pendingOrchProcesses = statement.getArray(_PENDING_ORCH_PROCESSES);
                completedOrderComponentsSQLData = statement.getArray(_COMPLETED_SI_TASKS);

                setOrderComplete(statement.getString(_IS_ORDER_COMPLETE));
                setDataChanged(statement.getString(_IS_ANY_DATA_CHANGE));

                // Timers from position 31 go to the superclass together with the new order state.
                // The amended timers from 29 are kept here for getAmendedOrderJeopardyTimers.
                setOrderJeopardyTimersSQLData(statement.getArray(ORDER_JEOPARDY_TIMERS));
                setOrderStateCheckedByJeopardyTimer(newOrderStateID);
                setAmendedOrderJeopardyTimersSQLData(statement.getArray(AMENDED_ORDER_JEOPARDY_TIMERS));

                setProcessStatus(statement.getString(_PROCESS_STATUS));

            } else {

                // The SQL_RECEIVE layout, which reads only metrics, the four arrays and the status
                // flags.
                taskTransitionMetrics = (TaskTransitionMetricsOracleData)oraStmt.getObject(_TASK_TRANS_METRICS_SQL3,
                        TaskTransitionMetricsOracleData.getOracleDataFactory());

                events = statement.getArray(_JMS_EVENTS_SQL3);
                threads = statement.getArray(_JMS_THREADS_SQL3);
                pendingOrchProcesses = statement.getArray(_PENDING_ORCH_PROCESSES_SQL3);
                completedOrderComponentsSQLData = statement.getArray(_COMPLETED_SI_TASKS_SQL3);

                setOrderComplete(statement.getString(_IS_ORDER_COMPLETE_SQL3));
                setDataChanged(statement.getString(_IS_ANY_DATA_CHANGE_SQL3));

                setProcessStatus(statement.getString(_PROCESS_STATUS_SQL3));

            }

	} else {
	    // The SQL_ASSIGN layout. No parent hist or process ids are returned, so those getters keep
	    // their defaults of 0.
	    setOrderComplete(statement.getString(_IS_ORDER_COMPLETE_SQL2));
	    setDataChanged(statement.getString(_IS_ANY_DATA_CHANGE_SQL2));

	    newOrderStateID = statement.getShort(_NEW_ORDER_STATE_ID_SQL2);

	    events = statement.getArray(_JMS_EVENTS_SQL2);
	    threads = statement.getArray(_JMS_THREADS_SQL2);
	    pendingOrchProcesses = statement.getArray(_PENDING_ORCH_PROCESSES_SQL2);
	    completedOrderComponentsSQLData = statement.getArray(_COMPLETED_SI_TASKS_SQL2);

	    setProcessStatus(statement.getString(_PROCESS_STATUS_SQL2));

	    oldTaskStateID = statement.getLong(_OLD_STATE_ID_SQL2);
	    oldTaskID = statement.getLong(_OLD_TASK_ID_SQL2);

            taskTransitionMetrics = (TaskTransitionMetricsOracleData)oraStmt.getObject(_TASK_TRANS_METRICS_SQL2,
                    TaskTransitionMetricsOracleData.getOracleDataFactory());
	}

	// Runs only when a real amendment (order id other than -1) was supplied before the call. It
	// makes sure the connection's type map maps the amendment SQL type to AmendmentSQLData, and
	// writes the updated map back to the connection.
	if (needRetreiveAmendmentSQLData()) {
	    map = statement.getConnection().getTypeMap();
	    if (!AmendmentSQLData.class.equals(map.get(AmendmentSQLData.getSQLType()))) {
		map.put(AmendmentSQLData.getSQLType(), AmendmentSQLData.class);
		statement.getConnection().setTypeMap(map);
	    }

	    // With that mapping, getObject materialises the struct as AmendmentSQLData. Any other
	    // result leaves the supplied struct in place.
	    Object test = statement.getObject(_AMENDMENT);
	    if (test instanceof AmendmentSQLData) {
		amendmentSQLData = (AmendmentSQLData)test;
	    }
	}

	// Only SQL_GENERIC has the transition flag at position 24. A "y" or "Y" sets the field and any
	// other non-null value leaves it false, but the flag must not be null.
	if (TransitionUsage.Generic == usage) {
	    String isOrderToTransition = statement.getString(_IS_ORDER_TO_TRANSITION);
	    if (isOrderToTransition.equalsIgnoreCase("Y")) { 
		this.setOrderToTransition(true);
	    }
	}

	return null;
    }

    /**
     * Builds a placeholder amendment with order id -1, false flags, -1 ids and an empty reason,
     * and also stores it in the field.
     */
    private AmendmentSQLData getDummyAmendmentSQLData() {
	amendmentSQLData = AmendmentSQLData.createAmendentData(-1L,false,false,false,-1L,-1L,"");
	return amendmentSQLData;
    }

    /**
     * For example, after prepareStatement sent the dummy, the order id is -1 and this returns
     * false. A struct supplied with order id 5001 returns true, and a null field returns false.
     */
    private boolean needRetreiveAmendmentSQLData() {
	return (amendmentSQLData != null &&  amendmentSQLData.getOrderId() != -1L);	
    }

    public void setOrderID(long orderID){
	this.orderID = orderID;
    }

    public long getOrderID(){
	return this.orderID;
    }

    public void setOrderHistID(long orderHistID) {
	this.orderHistID = orderHistID;
    }

    public long getOrderHistID(){
	return this.orderHistID;
    }

    public void setStatusID(long statusID) {
	this.statusID = statusID;
    }

    public long getStatusID(){
	return this.statusID;
    }

    public void setStateID(long stateID) {
	this.stateID = stateID;
    }

    public long getStateID(){
	return this.stateID;
    }


    public void setUserName( String userName){
	this.userName = userName;
    }

    public String getUserName(){
	return this.userName;
    }


    public void setPriviledge(long priviledge){
	this.priviledge = priviledge;
    }

    /**
     * Must be called before prepareStatement, which decides from this field whether a real
     * amendment or a dummy is sent.
     */
    public void setAmendmentData(AmendmentSQLData amendmentSQLData){
	this.amendmentSQLData = amendmentSQLData;
    }

    public long getPriviledge(){
	return this.priviledge;
    }

    public void setAuthor(String author){
	this.author = author;
    }

    public String getAuthor(){
	return this.author;
    }

    public long getNewParentOrderHistID(){
	return this.newParentOrderHistID;
    }

    public long  getProcessID(){
	return processID;
    }

    public long  getProcessPositionID(){
	return processPositionID;
    }

    public long  getCoordSetID(){
	return coordSetID;
    }

    public long  getParentHistID(){
	return parentHistID;
    }

    public long getNewProcessID(){
	return newProcessID;
    }

    public long getNewProcessPositionID(){
	return newProcessPositionID;
    }

    public Array getJMSEvents(){
	return events;
    }

    public Array getJMSThreads(){
	return threads;
    }

    public Array getPendingOrchProcesses(){
	return pendingOrchProcesses;
    }

    public String getBypassSecurity() {
	return bypassSecurity;
    }

    public void setBypassSecurity(String s) {
	bypassSecurity = s;
    }

    public long getNewOrderHistID() {
	return newOrderHistID;
    }

    /**
     * Returns the block's output value, not the constructor input. It stays 0 unless a Receive
     * call with a nonzero input has been read back.
     */
    public long getCheckTaskAssignment() {
	return checkTaskAssignmentOut;
    }

    public void setNewOrderStateID(short newOrderStateID) {
       this.newOrderStateID = newOrderStateID;
    }

    public short getNewOrderStateID() {
	return newOrderStateID;
    }

    /**
     * These accessors use amendmentSQLData directly, so the field must be set, either by
     * setAmendmentData or by prepareStatement's dummy, before any of them is called.
     */
    public boolean isAmendmentQueued() {
	return amendmentSQLData.isAmendmentQueued();
    }

    public boolean isAmendmentInGracePeriod() {
	return amendmentSQLData.isInGracePeriod();
    }

    public boolean abondonAmendment() {
	return amendmentSQLData.skipAmendment();
    }

    public long getSkippedAmendmentOrderID() {
	return amendmentSQLData.getSkippedOrderID();
    }

    public long getCompensationID() {
	return amendmentSQLData.getCompensationId();
    }

    public CompensationType.Type getCompensationType() {
	return amendmentSQLData.getCompensationType();
    }

    /**
     * Both values are 0 rather than null when the block reported no source task, because they were
     * read with getLong.
     */
    public Long getOldTaskStateID() {
	return oldTaskStateID;
    }

    public Long getOldTaskID() {
	return oldTaskID;
    }

    /**
     * Registers the element type OM_T_ORCH_PROCESS as OrchestrationProcessSQLData, so that
     * getArray with this map builds typed objects. It returns an empty list when
     * retrieveOutputValues has not run or the array output was null.
     */
    public Collection<OrchestrationProcessSQLData> getPendingOrchestrationProcesses() throws SQLException {
	if (pendingOrchProcesses != null) {
	    Connection conn = getConnection();
	    Map<String, Class<?>> map = conn.getTypeMap();
	    if (!OrchestrationProcessSQLData.class.equals(map.get("OM_T_ORCH_PROCESS"))) {
		map.put("OM_T_ORCH_PROCESS", OrchestrationProcessSQLData.class);
		conn.setTypeMap(map);
	    }

	    Collection<OrchestrationProcessSQLData> orchestrationProcesses = new LinkedList<OrchestrationProcessSQLData>();
	    // Elements keep the array's order in the returned LinkedList. Each element is cast, so a
	    // type map without the mapping would fail at this cast.
	    Object [] s = (Object[])pendingOrchProcesses.getArray(map);
	    for (Object element: s) {
		orchestrationProcesses.add((OrchestrationProcessSQLData)element);
	    }
	    return orchestrationProcesses;
	} else {
	    return Collections.emptyList();
	}
    }

    /**
     * Numeric array elements arrive as BigDecimal and are narrowed with longValue, so an element
     * of 42 becomes 42L. A null array gives an empty list.
     */
    public Collection<Long> getCompletedOrderComponentTasks() throws SQLException {
	if (completedOrderComponentsSQLData != null) {
	    Connection conn = getConnection();
	    Map<String, Class<?>> map = conn.getTypeMap();

	    Collection<Long> completedOrderComponents = new LinkedList<Long>();
	    Object [] s = (Object[])completedOrderComponentsSQLData.getArray(map);
	    for (Object element: s) {
		completedOrderComponents.add(new Long(((BigDecimal)element).longValue()));
	   }
	   return completedOrderComponents;
	} else {
	    return Collections.emptyList();
	}
    }

    // flag is Y or N
    public void setOrderComplete(String isOrderComplete) {
	this.isOrderComplete = isOrderComplete;
    }

    /**
     * Valid only once a non-null flag has been stored. "Y" or "y" gives true and any other value
     * gives false.
     */
    public boolean isProvisioningOrderComplete() {
	return isOrderComplete.equalsIgnoreCase("Y")? true: false;
    }

    public boolean isOrderToTransition() {
	return this.isOrderToTransition;
    }

    /**
     * Private and called only from retrieveOutputValues, so the flag only ever changes from false
     * to true and is never reset.
     */
    private void setOrderToTransition(boolean isOrderToTransition) {
	this.isOrderToTransition = isOrderToTransition;
    }

    // flag is Y or N
    public void setDataChanged(String dataChanged) {
	if (log.isDebugEnabled()) {
	    log.debug("dataChanged:" + dataChanged);
	}
	this.dataChanged = dataChanged;
    }

    /**
     * Same contract as isProvisioningOrderComplete: a non-null flag must be present, and only "Y"
     * or "y" counts as true.
     */
    public boolean dataChanged() {
	return dataChanged.equalsIgnoreCase("Y")? true: false;
    }

    /**
     * Always returns null here. The task id read from the block is available through getOldTaskID.
     */
    public Long getTaskID() {
	return null;
    }

    /**
     * Always returns 0. This is separate from getOldTaskStateID, which returns the value read from
     * the block.
     */
    public long getOldTaskStateId() {
	return 0L;
    }

    public TaskTransitionMetricsOracleData getTaskTransitionMetrics()
    {
        return taskTransitionMetrics;
    }

    /**
     * Bound at position 28 only for Generic usage, so it must be set before prepareStatement to
     * reach the procedure.
     */
    public void setTransitionMessage(String transitionMessage) {
	if (log.isDebugEnabled()) {
	    log.debug("transitionMessage:" + transitionMessage);
	}
	this.transitionMessage = transitionMessage;
    }

    protected OrderJeopardyTimerChecksSQLData getAmendedOrderJeopardyTimerChecksSQLData() {
        return amendedOrderJeopardyTimerChecksSQLData;
    }

    /**
     * Converts the checks with the proxy's connection, which must therefore be available. A
     * SQLException is rethrown as ProxyException. The result is sent only when amendment data is
     * also set.
     */
    public void setAmendedOrderJeopardyTimerChecksData(Collection<OrderJeopardyTimerCheckSQLData> checkSQLDataList) throws ProxyException {
        try {
            amendedOrderJeopardyTimerChecksSQLData = new OrderJeopardyTimerChecksSQLData(checkSQLDataList, getConnection());
        } catch (SQLException x) {
            throw new ProxyException("Fail to set order jeopardy timer check input data due to ", x);
        }
    }

    /**
     * Converts the array read from position 29 with the inherited timer conversion. It reflects
     * only a Generic call with checkTaskAssignment 0.
     */
    public Collection<OrderJeopardyTimerSQLData> getAmendedOrderJeopardyTimers() throws ProxyException {
        return getOrderJeopardyTimers(amendedOrderJeopardyTimersSQLData);
    }

    protected void setAmendedOrderJeopardyTimersSQLData(Array timersSQLArray) {
        amendedOrderJeopardyTimersSQLData = timersSQLArray;
    }

    /**
     * Copies the ids into an array in the collection's iteration order. Later changes to the
     * collection do not affect what is sent at position 33.
     */
    public void setTasksExcludedFromGracePeriod(Collection<Long> histIDs) {
        Long[] histIDArray = new Long[histIDs.size()];
        histIDs.toArray(histIDArray);
        tasksExcludedFromGracePeriod = new LongArrayCustomDatum(histIDArray);
    }

    public void setProcessStatus(String processStatus) {
        this.processStatus = processStatus;
    }

    public String getProcessStatus() {
        return processStatus;
    }

    static{
	// Builds the three blocks once. Each call uses named notation, but JDBC numbers the ?
	// placeholders by their position in the text, which is what the index constants rely on.
	// Adding, removing or moving an argument here shifts every later position.
	StringBuilder sb = new StringBuilder();

	sb.append("BEGIN").append(SystemUtils.LINE_SEPARATOR);

	sb.append("  "+ "om_handler_pkg.sql_order_transition(").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_order_seq_id => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_hist_seq_id => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_hist_seq_id_new => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_parent_hist_seq_id_new => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_new_ord_state_id => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_new_process_status_id => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_new_state_id => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_source_state_id => ?,").append(SystemUtils.LINE_SEPARATOR);

	sb.append("    a_task_id => ?,").append(SystemUtils.LINE_SEPARATOR);

	sb.append("    a_assigned_user => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_privilege => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_author => ?,").append(SystemUtils.LINE_SEPARATOR);

	sb.append("    a_source_process_id => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_source_position_id => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_source_coord_set_id => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_source_parent_hist_id => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_new_process_id => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_new_process_position_id => ?,").append(SystemUtils.LINE_SEPARATOR);

	sb.append("    a_is_request_in_workstream => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_bypass_security => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_amending_order => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_reason => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_is_order_complete => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_is_order_to_transition => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_any_data_update => ?,").append(SystemUtils.LINE_SEPARATOR);

	sb.append("    a_transition_mode => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_transition_reason => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_transition_message => ?,").append(SystemUtils.LINE_SEPARATOR);

        sb.append("    a_jeopardy_timers_4amended => ?,").append(SystemUtils.LINE_SEPARATOR);
        sb.append("    a_jeopardy_checks_4amended => ?,").append(SystemUtils.LINE_SEPARATOR);
        sb.append("    a_jeopardy_timers => ?,").append(SystemUtils.LINE_SEPARATOR);
        sb.append("    a_jeopardy_checks => ?,").append(SystemUtils.LINE_SEPARATOR);
        sb.append("    a_tasks_skip_grace_period => ?,").append(SystemUtils.LINE_SEPARATOR);
        
        sb.append("    a_process_status => ?,").append(SystemUtils.LINE_SEPARATOR);

	sb.append("    a_task_transition_metrics => ?").append(SystemUtils.LINE_SEPARATOR);

        sb.append("  );").append(SystemUtils.LINE_SEPARATOR);

	// These four function results run after the procedure in the same block, so they report what
	// that transition produced, and they take the last four positions.
	sb.append("  ? := om_event_pkg.get_events;").append(SystemUtils.LINE_SEPARATOR);
	sb.append("  ? := om_wf_api.get_jms_threads;").append(SystemUtils.LINE_SEPARATOR);
	sb.append("  ? := om_wf_api.get_pending_orch_processes;").append(SystemUtils.LINE_SEPARATOR);
	sb.append("  ? := om_wf_api.get_completed_orch_comp_tasks;").append(SystemUtils.LINE_SEPARATOR);

	sb.append("END;");

	SQL_GENERIC = sb.toString();

	sb = new StringBuilder();

	sb.append("BEGIN").append(SystemUtils.LINE_SEPARATOR);

	// The Assign block, with sixteen procedure arguments and the four trailing results, 20
	// positions in all.
	sb.append("  "+ "om_handler_pkg.sql_order_transition_2(").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_order_seq_id => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_hist_seq_id => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_hist_seq_id_new => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_new_ord_state_id => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_new_process_status_id => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_new_state_id => ?,").append(SystemUtils.LINE_SEPARATOR);

	sb.append("    a_source_state_id => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_task_id => ?,").append(SystemUtils.LINE_SEPARATOR);

	sb.append("    a_assigned_user => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_privilege => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_author => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_bypass_security => ?,").append(SystemUtils.LINE_SEPARATOR);

	sb.append("    a_is_order_complete => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_any_data_update => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_process_status => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_task_transition_metrics => ?").append(SystemUtils.LINE_SEPARATOR);
        sb.append("  );").append(SystemUtils.LINE_SEPARATOR);

	sb.append("  ? := om_event_pkg.get_events;").append(SystemUtils.LINE_SEPARATOR);
	sb.append("  ? := om_wf_api.get_jms_threads;").append(SystemUtils.LINE_SEPARATOR);
	sb.append("  ? := om_wf_api.get_pending_orch_processes;").append(SystemUtils.LINE_SEPARATOR);
	sb.append("  ? := om_wf_api.get_completed_orch_comp_tasks;").append(SystemUtils.LINE_SEPARATOR);

	sb.append("END;");

	SQL_ASSIGN = sb.toString();

	sb = new StringBuilder();

	sb.append("BEGIN").append(SystemUtils.LINE_SEPARATOR);

	// The Receive block: the first nineteen arguments of the generic block, then the assignment
	// check and four status arguments, then the trailing results, 28 positions in all.
	sb.append("  "+ "om_handler_pkg.sql_order_transition_3(").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_order_seq_id => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_hist_seq_id => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_hist_seq_id_new => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_parent_hist_seq_id_new => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_new_ord_state_id => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_new_process_status_id => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_new_state_id => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_source_state_id => ?,").append(SystemUtils.LINE_SEPARATOR);

	sb.append("    a_task_id => ?,").append(SystemUtils.LINE_SEPARATOR);

	sb.append("    a_assigned_user => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_privilege => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_author => ?,").append(SystemUtils.LINE_SEPARATOR);

	sb.append("    a_source_process_id => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_source_position_id => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_source_coord_set_id => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_source_parent_hist_id => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_new_process_id => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_new_process_position_id => ?,").append(SystemUtils.LINE_SEPARATOR);

	sb.append("    a_is_request_in_workstream => ?,").append(SystemUtils.LINE_SEPARATOR);

	// Position 20, registered as an output when checkTaskAssignment is nonzero.
	sb.append("    a_check_task_assignment => ?,").append(SystemUtils.LINE_SEPARATOR);

	sb.append("    a_is_order_complete => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_any_data_update => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_process_status => ?,").append(SystemUtils.LINE_SEPARATOR);
	sb.append("    a_task_transition_metrics => ?").append(SystemUtils.LINE_SEPARATOR);
        sb.append("  );").append(SystemUtils.LINE_SEPARATOR);

	sb.append("  ? := om_event_pkg.get_events;").append(SystemUtils.LINE_SEPARATOR);
	sb.append("  ? := om_wf_api.get_jms_threads;").append(SystemUtils.LINE_SEPARATOR);
	sb.append("  ? := om_wf_api.get_pending_orch_processes;").append(SystemUtils.LINE_SEPARATOR);
	sb.append("  ? := om_wf_api.get_completed_orch_comp_tasks;").append(SystemUtils.LINE_SEPARATOR);

	sb.append("END;");

	SQL_RECEIVE = sb.toString();

    }

    public long getDomainId(){
	return domainId;
    }
    public void setDomainId(long domainId){
	this.domainId = domainId;
    }

}
