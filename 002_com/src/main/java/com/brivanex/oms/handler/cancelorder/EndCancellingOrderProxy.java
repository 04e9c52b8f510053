/*
 * Finishes cancelling an order in one PL/SQL block that reports whether the order ended up
 * cancelled and returns the pending JMS events. The same call exchanges order-jeopardy timer data
 * with the jeopardy base class. The constructor takes only the order, author and reason.
 * prepareStatement binds them with the timer checks, and retrieveOutputValues stores the cancelled
 * flag, events and timers for the getters.
 */
package com.brivanex.oms.handler.cancelorder;

import com.brivanex.oms.handler.transition.JMSEventsProxy;
import com.brivanex.oms.model.order.statePolicy.OrderState;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.communications.ordermanagement.orderjeopardy.AbstractOrderJeopardyCheckProxy;

public class EndCancellingOrderProxy extends AbstractOrderJeopardyCheckProxy implements JMSEventsProxy {
	
	/**
	 * Indexes 1 to 6 are the six arguments of cancel_order in order, with 4 and 5 as outputs and 6
	 * as the timer-check input; 7 takes the GET_EVENTS result.
	 */
	private static final int _ORDER_ID = 1;
	private static final int _USER_NAME = 2;
	private static final int _REASON = 3;
	private static final int _CANCELLED = 4;	
	
	private static final int	ORDER_JEOPARDY_TIMERS      =5;
	private static final int	ORDER_JEOPARDY_TIMER_CHECKS=6;
	
	private static final int _JMS_EVENTS = 7;
	
	private long orderID;
	private String author;
	private String reason;
	private String cancelled;
	
    private Array events = null;
    private final String JMS_EVENTS_SQLTYPE = "OM_T_JMS_EVENTS"; 
	
	private static   String SQL=
		" begin "+
		"OM_HANDLER_PKG.cancel_order(?, ?, ?, ?, ?, ?); "+		
		"   ? := OM_EVENT_PKG.GET_EVENTS; end;" ;

	public EndCancellingOrderProxy(long orderID, String author, String reason){
    	setOrderID(orderID);
    	setAuthor(author);
    	setReason(reason);
    }

	protected void prepareStatement(CallableStatement statement) throws SQLException {
        statement.setLong(_ORDER_ID, getTargetOrderID() );
        statement.setString(_USER_NAME, getAuthor());
        statement.setString(_REASON, getReason());
        statement.registerOutParameter(_CANCELLED, java.sql.Types.VARCHAR);  
        statement.registerOutParameter(_JMS_EVENTS, java.sql.Types.ARRAY, JMS_EVENTS_SQLTYPE );
        statement.registerOutParameter(ORDER_JEOPARDY_TIMERS, java.sql.Types.ARRAY, "OM_T_ORDER_JEOPARDY_TIMERS");
        // When no timer checks were set, dummy check data is bound so that placeholder 6 always
        // has a value.
        if	(getOrderJeopardyTimerChecksSQLData() == null)
			statement.setObject(ORDER_JEOPARDY_TIMER_CHECKS,getDummyOrderJeopardyTimerChecksSQLData());
		else	
			statement.setObject(ORDER_JEOPARDY_TIMER_CHECKS,getOrderJeopardyTimerChecksSQLData());		
	}
	
	protected String formSQL() throws Exception {		
		return SQL;
	}

	protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
		cancelled = statement.getString(_CANCELLED);			
		events = statement.getArray(_JMS_EVENTS);
		setOrderJeopardyTimersSQLData(statement.getArray(ORDER_JEOPARDY_TIMERS));		
		// Unlike the cancelling step, the checked state is not read from the database but fixed to
		// the value of CANCELLED.
		setOrderStateCheckedByJeopardyTimer(OrderState.Type.CANCELLED.value());
		return null;
	}

	protected void setOrderID(long targetOrderID) {
		this.orderID = targetOrderID;
	}
	
	public long getTargetOrderID(){
		return orderID;
	}
	
    
    public void setReason(String reason){
		this.reason = reason;
	}
	
    public void setAuthor(String userName){
		author = userName;
	}
	
	public String getAuthor(){
		return author;
	}
	
	public String getReason(){
		return reason;
	}
	
    /**
     * Meaningful only after retrieveOutputValues has run; cancelled is null before that, and any
     * value other than "Y" gives false.
     */
    public boolean isOrderCancelled(){
		return cancelled.equals("Y");
	}

	public java.sql.Array getJMSEvents() {
		return events;
	}

	/**
	 * The block fetches no thread list, so this always returns null.
	 */
	public java.sql.Array getJMSThreads() {
		return null;
	}
}
