/*
 * Calls the database compensation routine for one rule task and, in the same PL/SQL block, fetches
 * the pending event list and the JMS thread list as out values. The constructor stores the eleven
 * input values. prepareStatement binds them and registers the three out parameters by position.
 * retrieveOutputValues reads the new history sequence ID and both arrays back once the statement
 * has run, and getJMSEvents and getJMSThreads hand the arrays to callers. Positions come from the
 * ordinals of the nested Params enum, so that enum must stay in step with the placeholders of SQL.
 */
package com.brivanex.oms.compensation;

import com.brivanex.oms.dataaccesslayer.CallableProxy;
import com.brivanex.oms.handler.transition.JMSEventsProxy;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import oracle.communications.ordermanagement.model.order.TaskExecutionMode;

public class CompensateRuleTaskProxy extends CallableProxy implements JMSEventsProxy {
	/**
	 * There are fourteen placeholders. The first twelve are the arguments of COMPENSATE_RULE_TASK:
	 * eleven inputs, then the new history sequence ID as an output. The thirteenth and fourteenth
	 * receive the event and thread arrays, which are fetched in the same block and therefore in
	 * the same statement execution.
	 */
	private static String SQL = "begin OM_WF_API.COMPENSATE_RULE_TASK(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?); "
			+ "? := OM_EVENT_PKG.GET_EVENTS; "
			+ " ? := OM_WF_API.GET_JMS_THREADS; end;";

	/**
	 * SQL type name passed to registerOutParameter so the driver can build the array out value; it
	 * must match the database collection type.
	 */
	private static String JMS_EVENTS_SQLTYPE = "OM_T_JMS_EVENTS";

	private static String JMS_THREADS_SQLTYPE = "OM_T_JMS_THREADS";


	/**
	 * Both arrays are null until retrieveOutputValues runs, so getJMSEvents and getJMSThreads
	 * return null before the statement has executed.
	 */
	private Array events;
	private Array threads;
	
	private long affectedTaskSeqID;
	private long orderID;
	private long processID;
	private long processPositionID;
	private long taskID;
	private String taskType;
	private String author;
	private long parentHistSeqID;
	private long coordSetID;
	private long cartridgeID;
	private TaskExecutionMode.Type executionMode;
	
	private long newHistSeqID;

	/**
	 * Each ordinal equals a placeholder position. _dummy takes 0, so AFFECTED_TASK_SEQ_ID is 1,
	 * NEW_HIST_SEQ_ID is 12 and JMS_THREADS is 14. Reordering or inserting a constant shifts every
	 * binding.
	 */
	private enum Params {
		_dummy, // to indicate numeration starts from 1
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

		/**
		 * Position 12 is the last argument of COMPENSATE_RULE_TASK and is an output, not an input.
		 */
		NEW_HIST_SEQ_ID,
		
		JMS_EVENTS,
		JMS_THREADS
	};

	CompensateRuleTaskProxy(long affectedTaskSeqID,
		long orderID,
		long processID,
		long processPositionID,
		long taskID,
		String taskType,
		String author,
		long parentHistSeqID,
		long coordSetID,
		long cartridgeID,
		TaskExecutionMode.Type executionMode
		){
		
		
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
		
	}
	
	

	@Override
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
		// executionMode must be non-null here, otherwise dbValue() throws NullPointerException;
		// the enum is sent as its database string.
		statement.setString(Params.EXECUTION_MODE.ordinal(), getExecutionMode().dbValue());		
		// JDBC needs out parameters registered before execution for their values to be readable
		// afterwards; the array ones also need their SQL type name.
		statement.registerOutParameter(Params.NEW_HIST_SEQ_ID.ordinal(), Types.INTEGER);
		statement.registerOutParameter(Params.JMS_EVENTS.ordinal(), Types.ARRAY, JMS_EVENTS_SQLTYPE);
		statement.registerOutParameter(Params.JMS_THREADS.ordinal(), Types.ARRAY, JMS_THREADS_SQLTYPE);
	}

	@Override
	protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
		// These reads are valid only after the statement has executed, so this method depends on
		// prepareStatement having registered all three positions.
		setNewHistSeqID(statement.getLong(Params.NEW_HIST_SEQ_ID.ordinal()));
		events = statement.getArray(Params.JMS_EVENTS.ordinal());	
		threads = statement.getArray(Params.JMS_THREADS.ordinal());
		// The block yields no result set, so null is returned.
		return null;
	}

	@Override
	protected String formSQL() throws Exception  {
		return SQL;
	}

	protected void setOrderID(long orderID) { this.orderID = orderID; }
	public long getOrderID()                { return orderID; }
	protected void setProcessID(long processID) { this.processID = processID; }
	public long getProcessID()                  { return processID; }
	protected void setProcessPositionID(long processPositionID) { this.processPositionID = processPositionID; }
	public long getProcessPositionID()                          { return processPositionID; }
	protected void setTaskID(long taskID) { this.taskID = taskID; }
	public long getTaskID()               { return taskID; }
	protected void setTaskType(String taskType) { this.taskType = taskType; }
	public String getTaskType()                 { return taskType; }
	protected void setAuthor(String author) { this.author = author; }
	public String getAuthor()               { return author; }
	protected void setParentHistSeqID(long parentHistSeqID) { this.parentHistSeqID = parentHistSeqID; }
	public long getParentHistSeqID()                        { return parentHistSeqID; }
	protected void setCoordSetID(long coordSetID) { this.coordSetID = coordSetID; }
	public long getCoordSetID()                   { return coordSetID; }
	protected void setCartridgeID(long cartridgeID) { this.cartridgeID = cartridgeID; }
	public long getCartridgeID()                    { return cartridgeID; }
	protected void setExecutionMode(TaskExecutionMode.Type executionMode) { this.executionMode = executionMode; }
	public TaskExecutionMode.Type getExecutionMode()                       { return executionMode; }
	protected void setNewHistSeqID(long newHistSeqID) { this.newHistSeqID = newHistSeqID; }
	public long getNewHistSeqID()                     { return newHistSeqID; }
	
	protected void setAffectedTaskSeqID(long affectedTaskSeqID) { this.affectedTaskSeqID = affectedTaskSeqID; }
	public long getAffectedTaskSeqID()                          { return affectedTaskSeqID; }



	@Override
	public Array getJMSEvents() {
	  return events;
	}



	@Override
	public Array getJMSThreads() {
	  return threads;
	}
}
