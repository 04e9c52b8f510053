/*
 * Runs one PL/SQL block that moves an order to a given status through the handler package, then
 * collects the pending JMS events and the JMS thread list. formSQL supplies the block.
 * prepareStatement binds the order, status and user and registers the three out values.
 * retrieveOutputValues copies those out values into fields that the getters expose once the call
 * has run.
 */
package com.brivanex.oms.handler.cancelorder;

import com.brivanex.oms.dataaccesslayer.CallableProxy;
import com.brivanex.oms.handler.transition.JMSEventsProxy;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CancelOrderProxy extends CallableProxy implements JMSEventsProxy {
	
	/**
	 * Placeholders are numbered by position: 1 order ID, 2 order history ID (out), 3 status ID, 4
	 * user name, 5 event array (out), 6 thread array (out). The fifth procedure argument is a
	 * package constant, not a bind.
	 */
	private static   String SQL=
		"begin "+
		"OM_HANDLER_PKG.JUMP_ORDER_OLD(?, ?, ?, ?, om_wf_api.v8); "+
		" ? := OM_EVENT_PKG.GET_EVENTS; "+ 
		" ? := OM_WF_API.GET_JMS_THREADS;"+
		" end;" ;

	private static   String JMS_EVENTS_SQLTYPE = "OM_T_JMS_EVENTS";
	private static   String JMS_THREADS_SQLTYPE = "OM_T_JMS_THREADS";

	private static final int _ORDER_ID = 1;
	private static final int _ORDER_HIST_ID = 2;
	private static final int _STATUS_ID = 3;
	private static final int _USER = 4;
	private static final int _JMS_EVENTS = 5;
	private static final int _JMS_THREADS = 6;
    private long orderID, orderHistID, statusID;
    private String userName;	
    private Array events = null;
    private Array threads = null;

    public CancelOrderProxy(long orderID, long statusID, String userName){
    	this.orderID = orderID;
    	this.statusID = statusID;
    	this.userName = userName;
    }
    
	protected String formSQL() {
		return SQL;
	}	
	
	public void prepareStatement(CallableStatement statement) throws SQLException {
        statement.setLong(_ORDER_ID, orderID );
        statement.setLong(_STATUS_ID, statusID );
        statement.setString(_USER, userName);
        statement.registerOutParameter(_ORDER_HIST_ID, java.sql.Types.INTEGER);	             
        statement.registerOutParameter(_JMS_EVENTS, java.sql.Types.ARRAY, JMS_EVENTS_SQLTYPE );	             
        statement.registerOutParameter(_JMS_THREADS, java.sql.Types.ARRAY, JMS_THREADS_SQLTYPE );	             
	}

	/**
	 * Returns null because the block yields no result set. Until this runs, the history ID stays 0
	 * and the event and thread arrays stay null.
	 */
	protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
		orderHistID = statement.getLong(_ORDER_HIST_ID);
        events = statement.getArray(_JMS_EVENTS);
        threads = statement.getArray(_JMS_THREADS);
        return null;
	}

	
	public void setOrderID(long orderID) {
		this.orderID = orderID;
	}
	public long getOrderID() {
		return orderID;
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

	public long getOrderHistID() {
		return orderHistID;
	}

	public java.sql.Array getJMSEvents() {
		return events;
	}

	public java.sql.Array getJMSThreads() {
		return threads;
	}

}
