/*
 * Runs the database compensation routine for a subprocess task and, in the same PL/SQL block,
 * fetches the pending event and JMS thread arrays. prepareStatement binds the inputs stored by the
 * constructor. retrieveOutputValues reads the two arrays back after execution, and getJMSEvents
 * and getJMSThreads expose them.
 */
package com.brivanex.oms.compensation;

import com.brivanex.oms.dataaccesslayer.CallableProxy;
import com.brivanex.oms.handler.transition.JMSEventsProxy;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class CompensateSubProcessTaskProxy extends CallableProxy implements JMSEventsProxy{
	/**
	 * There are seven placeholders: five inputs to COMPENSATE_SUBPROCESS_TASK, then positions 6
	 * and 7 for the event and thread arrays.
	 */
	private static String SQL = "begin OM_WF_API.COMPENSATE_SUBPROCESS_TASK(?, ?, ?, ?, ?);  ? := OM_EVENT_PKG.GET_EVENTS;  ? := OM_WF_API.GET_JMS_THREADS; end;";

	private static String JMS_EVENTS_SQLTYPE = "OM_T_JMS_EVENTS";

	private static String JMS_THREADS_SQLTYPE = "OM_T_JMS_THREADS";

	private long compensationID;
	private long orderID;
	private long histSeqID;
	private long taskID;
	private String taskType;

	/**
	 * These stay null until retrieveOutputValues has run.
	 */
	private Array events = null;
	private Array threads = null;

	/**
	 * Ordinals give placeholder positions, from 1 for COMPENSATION_ID to 7 for JMS_THREADS, so the
	 * constant order must match SQL.
	 */
	private enum Params {
		_dummy, // to indicate numeration starts from 1
		COMPENSATION_ID,
		ORDER_SEQ_ID,
		HIST_SEQ_ID,
		TASK_ID,
		TASK_TYPE,
		JMS_EVENTS,
		JMS_THREADS

	};


	CompensateSubProcessTaskProxy(long compensationID,
		                 long orderID,
		                 long histSeqID,
		                 long taskID,
		                 String taskType) {
		
		setCompensationID(compensationID);
		setOrderID(orderID);
		setHistSeqID(histSeqID);
		setTaskID(taskID);
		setTaskType(taskType);		
	}

	@Override
	protected void prepareStatement(CallableStatement statement) throws SQLException {
		statement.setLong(Params.COMPENSATION_ID.ordinal(), getCompensationID());
		statement.setLong(Params.ORDER_SEQ_ID.ordinal(), getOrderID());
		statement.setLong(Params.HIST_SEQ_ID.ordinal(), getHistSeqID());
		statement.setLong(Params.TASK_ID.ordinal(), getTaskID());
		statement.setString(Params.TASK_TYPE.ordinal(), getTaskType());
		// Out parameters must be registered before execution for their values to be read
		// afterwards.
		statement.registerOutParameter(Params.JMS_EVENTS.ordinal(), Types.ARRAY, JMS_EVENTS_SQLTYPE);
		statement.registerOutParameter(Params.JMS_THREADS.ordinal(), Types.ARRAY, JMS_THREADS_SQLTYPE);
	}

	@Override
	protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {		
		events = statement.getArray(Params.JMS_EVENTS.ordinal());	
		threads = statement.getArray(Params.JMS_THREADS.ordinal());
		// The block yields no result set, so null is returned.
		return null;
	}

	@Override
	protected String formSQL() throws Exception {
		return SQL;
	}

	protected void setOrderID(long orderID)	{ this.orderID = orderID; }
	public long getOrderID()	            { return orderID; }
	protected void setTaskID(long taskID)	{ this.taskID = taskID; }
	public long getTaskID()	                { return taskID; }
	protected void setTaskType(String taskType) { this.taskType = taskType; }
	public String getTaskType()                 { return taskType; }
	
	private void setHistSeqID(long histSeqID) { this.histSeqID = histSeqID; }
	private long getHistSeqID()               { return histSeqID; }
	
	/**
	 * The compensation ID is set only through the constructor, since this setter is private.
	 */
	private void setCompensationID(long orderAmendmentID) { compensationID = orderAmendmentID; }
	private long getCompensationID()                      { return compensationID; }
	@Override
	public Array getJMSEvents() {
	  return events;
	}
	
	
	@Override
	public Array getJMSThreads() {
	  return threads;
	}
	
}
