package com.brivanex.oms.handler.liststatesnstatuses;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import oracle.communications.ordermanagement.model.order.TaskExecutionMode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Takes care of low-level part of getting the result of the JDBC call.
 * <ul>
 * <li> State ID</li>
 * <li> User Name</li>
 * <li> Task ID</li>
 * <li> Task Type</li>
 * <li> Process ID</li>
 * <li> Reference Number</li>
 * </ul>
 */
public class ListStatesNStatusesProxy extends CallableProxy {

    /**
     * Placeholders 1 and 2 are IN values; 3 to 9 are OUT values, in the order of the constants
     * below.
     */
    private static String SQL = "BEGIN " + "OM_HANDLER_PKG.GET_LIST_STATES_N_STATUSES(?, ?, ?, ?, ?, ?, ?, ?, ?); " + "END;";

    private static final int _ORDER_SEQ_ID = 1;
    private static final int _ORDER_HIST_ID = 2;
    private static final int _REFERENCE_NUMBER = 3;
    private static final int _PROCESS_ID = 4;
    private static final int _TASK_ID = 5;
    private static final int _TASK_TYPE = 6;
    private static final int _STATE_ID = 7;
    private static final int _USER_NAME = 8;
    private static final int _EXECUTION_MODE = 9;

    private long orderID;
    private long orderHistID;

    /**
     * Empty-string defaults hold only until retrieveOutputValues runs; after that the values may
     * be null when the database returns NULL.
     */
    private String reference = "";
    private long processID;
    private long taskID;
    private String taskType = "";

    private long stateID;
    private String userName = "";

    private TaskExecutionMode.Type executionMode;

    private static final Log log = LogFactory.getLog(ListStatesNStatusesProxy.class);

    public ListStatesNStatusesProxy(long orderID, long orderHistID) {

        this.orderID = orderID;
        this.orderHistID = orderHistID;

    }

    protected String formSQL() {

        return SQL;
    }

    /**
     * 'Template' method.Sets the IN parameter values(fields 'orderID' and 'orderHistID').Registers OUT parameters so that we can get information from that out params later.
     */
    public void prepareStatement(CallableStatement statement) throws SQLException {

        // IN parameters
        statement.setLong(_ORDER_SEQ_ID, orderID);
        statement.setLong(_ORDER_HIST_ID, orderHistID);

        // OUT Parameters
        statement.registerOutParameter(_REFERENCE_NUMBER, Types.VARCHAR);
        // The numeric ids are registered as INTEGER but read with getLong.
        statement.registerOutParameter(_PROCESS_ID, Types.INTEGER);
        statement.registerOutParameter(_TASK_ID, Types.INTEGER);
        statement.registerOutParameter(_TASK_TYPE, Types.VARCHAR);
        statement.registerOutParameter(_STATE_ID, Types.INTEGER);
        statement.registerOutParameter(_USER_NAME, Types.VARCHAR);
        statement.registerOutParameter(_EXECUTION_MODE, Types.VARCHAR);
    }

    /**
     * 'Template' method of the o.m. class. Extracts data from result set(in our case it's statement's OUT parameters) and stores it into the appropriate fields.
     */
    protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
        reference = statement.getString(_REFERENCE_NUMBER);
        processID = statement.getLong(_PROCESS_ID);
        taskID = statement.getLong(_TASK_ID);
        taskType = statement.getString(_TASK_TYPE);
        stateID = statement.getLong(_STATE_ID);
        userName = statement.getString(_USER_NAME);

        // Kept outside the try so the error log can show the raw value that failed to parse.
        String eMode = "";
        try {
            eMode = statement.getString(_EXECUTION_MODE);
            // When parsing fails, executionMode stays as it was, null on first use, and no
            // exception reaches the caller.
            executionMode = new com.brivanex.oms.model.order.TaskExecutionMode(eMode).getEnumValue();

        } catch (OMSException omse) {
            log.error("Failed to parse execution mode ["
                + eMode);
        }

        // All output comes from OUT parameters, so there is no result set to return.
        return null;
    }

    /**
     * order id. Type: long
     */
    public void setOrderID(long orderID) {

        this.orderID = orderID;
    }

    public long getOrderID() {

        return orderID;
    }

    public void setOrderHistID(long orderHistID) {

        this.orderHistID = orderHistID;
    }

    public long getOrderHistID() {

        return orderHistID;
    }

    /**
     * process id. Type: long. May be 0 if there is no process id in the value.
     */
    public long getProcessID() {

        return processID;
    }

    /**
     * task id. Type: long. May be 0 if there is no task id in the value.
     */
    public long getTaskID() {

        return taskID;
    }

    public String getTaskType() {

        return taskType;
    }

    public String getReference() {

        return reference;
    }

    /**
     * state id. Type: long.
     */
    public long getStateID() {

        return stateID;
    }

    /**
     * user name. Type: String. May be NULL if there is no user name in the value.
     */
    public String getUserName() {

        return userName;
    }

    /**
     * Execution mode for the task.
     */
    public TaskExecutionMode.Type getExecutionMode() {

        return executionMode;
    }
}
