/*
 * Calls OM_WF_API.CREATE_COMPENSATING_TASK to create a compensating task from twelve input values
 * fixed in the constructor. The same anonymous block then fetches pending JMS events and JMS
 * threads as Oracle arrays. prepareStatement binds the inputs and registers three OUT parameters.
 * retrieveOutputValues stores the new history sequence ID and both arrays. The JMSEventsProxy
 * getters then hand the arrays on.
 */
package com.brivanex.oms.amendorder;

import com.brivanex.oms.dataaccesslayer.CallableProxy;
import com.brivanex.oms.handler.transition.JMSEventsProxy;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.jdbc.OracleTypes;

public class CreateCompensatingTaskProxy extends CallableProxy implements JMSEventsProxy   {

    /**
     * Constant value for autoCompleteStatusID, passed unchanged as the AUTO_COMPLETE_STATUS_ID
     * parameter.
     */
    public static final long NO_AUTO_COMPLETE_STATUS_ID = -1;
    
    /**
     * Fifteen placeholders in total: positions 1 to 12 are the procedure inputs, 13 is its OUT
     * hist sequence ID, and 14 and 15 take the two function results. Their order must stay in step
     * with Params.
     */
    private static String SQL = "begin OM_WF_API.CREATE_COMPENSATING_TASK(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?); ? := OM_EVENT_PKG.GET_EVENTS;  ? := OM_WF_API.GET_JMS_THREADS; end;";
    /**
     * Oracle collection type names that the JMS events and threads OUT parameters must be
     * registered with.
     */
    private static String JMS_EVENTS_SQLTYPE = "OM_T_JMS_EVENTS";
    private static String JMS_THREADS_SQLTYPE = "OM_T_JMS_THREADS";
    
    /**
     * Each ordinal is a placeholder position, with _dummy taking 0. Inserting a constant in the
     * middle shifts every later position, so this list and the SQL string change together.
     */
    private enum Params {
        _dummy,
        AFFECTED_TASK_SEQ_ID,
        ORDER_SEQ_ID,
        PROCESS_ID,
        PROCESS_POSITION_ID,
        TASK_ID,
        TASK_TYPE,
        AUTHOR,
        PARENT_HIST_SEQ_ID,
        COORD_SET_ID,
        CARTRIDGE_ID,
        EXECUTION_MODE,
        AUTO_COMPLETE_STATUS_ID,
        NEW_HIST_SEQ_ID,
        JMS_EVENTS, 
        JMS_THREADS
    };
    
    /**
     * Both arrays stay null until retrieveOutputValues has run after execution.
     */
    private Array events = null;
    private Array threads = null;
    
    private long    affectedTaskSeqID;        
    private long    orderID;        
    private long    processID;        
    private long    processPositionID;        
    private long    taskID;        
    private String  taskType;        
    private String  author;        
    private long    parentHistSeqID;        
    private long    coordSetID;        
    private long    cartridgeID;        
    private TaskExecutionMode.Type executionMode;        
    private long    newHistSeqID;
    private long    autoCompleteStatusID;
    
    public CreateCompensatingTaskProxy(long  affectedTaskSeqID,
                                       long  orderID,
                                       long  processID,
                                       long  processPositionID,
                                       long  taskID,
                                       String taskType,
                                       String author,
                                       long    parentHistSeqID,
                                       long    coordSetID,
                                       long    cartridgeID,
                                       TaskExecutionMode.Type executionMode,
                                       long    autoCompleteStatusID) {
        
        setAffectedTaskSeqID(affectedTaskSeqID);
        setOrderID(orderID);
        setProcessID(processID);
        setProcessPositionID(processPositionID);
        setTaskID(taskID);
        setTaskType(taskType);
        setAuthor(author);
        setParentHistSeqID(parentHistSeqID);
        setCoordSetID(coordSetID);
        setCartridgeID(cartridgeID);
        setExecutionMode(executionMode);
        setAutoCompleteStatusID(autoCompleteStatusID);
    }
    
    protected void prepareStatement(CallableStatement statement) throws SQLException {
 
        statement.setLong(Params.AFFECTED_TASK_SEQ_ID.ordinal(), getAffectedTaskSeqID());
        statement.setLong(Params.ORDER_SEQ_ID.ordinal(), getOrderID());
        statement.setLong(Params.PROCESS_ID.ordinal(), getProcessID());
        statement.setLong(Params.PROCESS_POSITION_ID.ordinal(), getProcessPositionID());
        statement.setLong(Params.TASK_ID.ordinal(), getTaskID());
        statement.setString(Params.TASK_TYPE.ordinal(), getTaskType());
        statement.setString(Params.AUTHOR.ordinal(), getAuthor());
        statement.setLong(Params.PARENT_HIST_SEQ_ID.ordinal(), getParentHistSeqID());
        statement.setLong(Params.COORD_SET_ID.ordinal(), getCoordSetID());
        statement.setLong(Params.CARTRIDGE_ID.ordinal(), getCartridgeID());
        // The execution mode goes to the database as its dbValue string; a null executionMode
        // throws NullPointerException here, before the call runs.
        statement.setString(Params.EXECUTION_MODE.ordinal(), getExecutionMode().dbValue());
        statement.setLong(Params.AUTO_COMPLETE_STATUS_ID.ordinal(), getAutoCompleteStatusID());
        
        // OUT parameters are registered after all inputs are bound; the two arrays use the Oracle
        // ARRAY type with the named collection types.
        statement.registerOutParameter(Params.NEW_HIST_SEQ_ID.ordinal(), Types.INTEGER);
        statement.registerOutParameter(Params.JMS_EVENTS.ordinal(), OracleTypes.ARRAY, JMS_EVENTS_SQLTYPE);
        statement.registerOutParameter(Params.JMS_THREADS.ordinal(), OracleTypes.ARRAY, JMS_THREADS_SQLTYPE);
                
    }

    /**
     * Reads the three OUT values by the same ordinals used to register them and returns null,
     * since this block yields no cursor.
     */
    protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
        setNewHistSeqID(statement.getLong(Params.NEW_HIST_SEQ_ID.ordinal()));
        events = statement.getArray(Params.JMS_EVENTS.ordinal());
        threads = statement.getArray(Params.JMS_THREADS.ordinal());
        return null;
    }
    
    protected String formSQL() throws Exception {
        return SQL;

    }        
    
    protected void setOrderID(long orderID) {
        this.orderID = orderID;
    }

    public long getOrderID() {
        return orderID;
    }

    protected void setProcessID(long processID) {
        this.processID = processID;
    }

    public long getProcessID() {
        return processID;
    }

    protected void setProcessPositionID(long processPositionID) {
        this.processPositionID = processPositionID;
    }

    public long getProcessPositionID() {
        return processPositionID;
    }

    protected void setTaskID(long taskID) {
        this.taskID = taskID;
    }

    public long getTaskID() {
        return taskID;
    }

    protected void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public String getTaskType() {
        return taskType;
    }

    protected void setAuthor(String author) {
        this.author = author;
    }

    public String getAuthor() {
        return author;
    }

    protected void setParentHistSeqID(long parentHistSeqID) {
        this.parentHistSeqID = parentHistSeqID;
    }

    public long getParentHistSeqID() {
        return parentHistSeqID;
    }

    protected void setCoordSetID(long coordSetID) {
        this.coordSetID = coordSetID;
    }

    public long getCoordSetID() {
        return coordSetID;
    }

    protected void setCartridgeID(long cartridgeID) {
        this.cartridgeID = cartridgeID;
    }

    public long getCartridgeID() {
        return cartridgeID;
    }

    protected void setExecutionMode(TaskExecutionMode.Type executionMode) {
        this.executionMode = executionMode;
    }

    public TaskExecutionMode.Type getExecutionMode() {
        return executionMode;
    }

    protected void setNewHistSeqID(long newHistSeqID) {
        this.newHistSeqID = newHistSeqID;
    }

    public long getNewHistSeqID() {
        return newHistSeqID;
    }

    protected void setAffectedTaskSeqID(long affectedTaskSeqID) {
        this.affectedTaskSeqID = affectedTaskSeqID;
    }

    public long getAffectedTaskSeqID() {
        return affectedTaskSeqID;
    }

    public void setAutoCompleteStatusID(long autoCompleteStatusID) {
        this.autoCompleteStatusID = autoCompleteStatusID;
    }

    public long getAutoCompleteStatusID() {
        return autoCompleteStatusID;
    }

    /**
     * Returns null if called before the statement has executed and its outputs were read.
     */
    @Override
    public Array getJMSEvents() {
        return events;
    }
    
    @Override
    public Array getJMSThreads() {
        return threads;
    }

}
