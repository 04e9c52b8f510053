/*
 * Runs one PL/SQL block that jumps an order to an exception status and then fetches the pending
 * JMS events and threads. The constructor fills the input fields, and prepareStatement binds them
 * and registers the out parameters. After execution, retrieveOutputValues stores the exception
 * status, the new order state, the jeopardy timers, the events and the threads for the getters, so
 * those getters hold results only after execute.
 */
package com.brivanex.oms.handler.setexception;

import com.brivanex.oms.handler.transition.JMSEventsProxy;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import oracle.communications.ordermanagement.orderjeopardy.AbstractOrderJeopardyCheckProxy;

public class SetExceptionProxy
	extends AbstractOrderJeopardyCheckProxy
	implements JMSEventsProxy
{

	/**
	 * Ten bind markers in textual order: eight JUMP_ORDER arguments, then the event and thread
	 * results; the index constants below must follow this order.
	 */
	private static String SQL = "begin " +
    "OM_HANDLER_PKG.JUMP_ORDER(?, ?, ?, ?, ?, ?, ?, ?, om_wf_api.v8); " +
    " ? := OM_EVENT_PKG.GET_EVENTS; " +
	" ? := OM_WF_API.GET_JMS_THREADS; " +
    "end;";

    private static String JMS_EVENTS_SQLTYPE  = "OM_T_JMS_EVENTS";    
    private static String JMS_THREADS_SQLTYPE = "OM_T_JMS_THREADS";

    /**
     * Inputs and outputs are mixed: indexes 1, 2, 5, 6 and 8 are bound as inputs, and the rest are
     * registered as outputs.
     */
    private static final int _ORDER_ID           = 1;
	private static final int _ORDER_HIST_ID      = 2;
	private static final int _EXCEPTION_STATUS   = 3;
	private static final int _ORDER_STATE_ID     = 4;
	private static final int _STATUS_ID          = 5;
	private static final int _USER               = 6;
	private static final int ORDER_JEOPARDY_TIMERS = 7;
	private static final int ORDER_JEOPARDY_TIMER_CHECKS = 8;
	private static final int _JMS_EVENTS         = 9;
	private static final int _JMS_THREADS        = 10;
    
    private long orderID;
    private long orderHistID;
    private short orderStateID;
    private long exceptionStatus;
    private long statusID;
    private String userName;
    
    private Array events  = null;
    private Array threads = null;

	public SetExceptionProxy(long orderID, long orderHistID, long statusID, String userName) {
		this.orderID     = orderID;
		this.orderHistID = orderHistID;
		this.statusID    = statusID;
		this.userName    = userName;
	}
    	
    @Override
	protected String formSQL() {
		return SQL;
	}
    
    @Override
	public void prepareStatement(CallableStatement statement)
    	throws SQLException
    {
    	statement.setLong(_ORDER_ID, orderID);
        statement.setLong(_ORDER_HIST_ID, orderHistID);
        statement.setLong(_STATUS_ID, statusID);
        statement.setString(_USER, userName);

        statement.registerOutParameter(ORDER_JEOPARDY_TIMERS, Types.ARRAY, "OM_T_ORDER_JEOPARDY_TIMERS");
        // Index 8 is always bound, with placeholder data when no timer checks were supplied, so
        // the statement never runs with this parameter unset.
        if (null == getOrderJeopardyTimerChecksSQLData())
            statement.setObject(ORDER_JEOPARDY_TIMER_CHECKS, getDummyOrderJeopardyTimerChecksSQLData());
        else
            statement.setObject(ORDER_JEOPARDY_TIMER_CHECKS, getOrderJeopardyTimerChecksSQLData());

        statement.registerOutParameter(_EXCEPTION_STATUS, Types.INTEGER);    	
        statement.registerOutParameter(_ORDER_STATE_ID, Types.INTEGER);

        statement.registerOutParameter(_JMS_EVENTS, Types.ARRAY, JMS_EVENTS_SQLTYPE);
        statement.registerOutParameter(_JMS_THREADS, Types.ARRAY, JMS_THREADS_SQLTYPE);
    }
    
    @Override
	protected ResultSet retrieveOutputValues(CallableStatement statement) 
    	throws SQLException
    {
        // Reads the outputs registered in prepareStatement; the order state is registered as
        // INTEGER but is narrowed here with getShort.
        this.exceptionStatus = statement.getLong(_EXCEPTION_STATUS);
        this.orderStateID    = statement.getShort(_ORDER_STATE_ID);
        this.setOrderJeopardyTimersSQLData(statement.getArray(ORDER_JEOPARDY_TIMERS));  

        this.events          = statement.getArray(_JMS_EVENTS);
        this.threads         = statement.getArray(_JMS_THREADS);
		// The block produces no result set, so there is nothing for the caller to iterate.
		return null;
    }

	public void setOrderID(long orderID) {
		this.orderID = orderID;
	}

	public long getOrderID() {
		return orderID;
	}

	public void setOrderHistID(long orderHistID) {
		this.orderHistID = orderHistID;
	}

	/**
	 * Returns the ID passed in, not a value read back from the database.
	 */
	public long getOrderHistID() {
		return orderHistID;
	}

	public void setStatusID(long statusID) {
		this.statusID = statusID;
	}

	public long getStatusID() {
		return statusID;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public long getExceptionStatus() {
		return exceptionStatus;
	}

	@Override
	public Array getJMSEvents() {
		return events;
	}

	@Override
	public Array getJMSThreads() {
		return threads;
	}

	public short getOrderStateID() {
		return orderStateID;
	}
}
