/*
 * Starts the cancelling phase of an order in one PL/SQL block and carries order-jeopardy timer
 * data through the same call. The constructor fixes the order, author, reason and grace-period
 * settings. prepareStatement binds them together with the current order state and the timer checks
 * held by the jeopardy base class. retrieveOutputValues then reads back the immediate-cancel flag,
 * the compensation ID, the resulting state, the JMS events and the jeopardy timers. The getters
 * for those results are meaningful only after the call has run.
 */
package com.brivanex.oms.handler.cancelorder;

import com.brivanex.oms.handler.transition.JMSEventsProxy;
import com.brivanex.oms.model.order.statePolicy.OrderState;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.communications.ordermanagement.orderjeopardy.AbstractOrderJeopardyCheckProxy;

public class CancellingOrderProxy extends AbstractOrderJeopardyCheckProxy implements JMSEventsProxy {
	
	/**
	 * Index constants follow the placeholder order of the block: 1 to 14 are the fourteen
	 * arguments of cancelling_order, and 15 receives the event array from the separate GET_EVENTS
	 * assignment.
	 */
	private static final int _ORDER_ID = 1;
	private static final int _USER_NAME = 2;
	private static final int _REASON = 3;
	private static final int _GRACE_PERIOD_EXPIRY = 4;
	private static final int _MIN_GRACE_PERIOD = 5;
	private static final int _MAX_GRACE_PERIOD = 6;
	private static final int _IMMEDIATE = 7;
	private static final int _INFINITE = 8;
	private static final int _EVENT_INTERVAL = 9;
	private static final int _IMMEDIATE_CANCEL = 10;	
	private static final int _COMPENSATION_ID = 11;	
	private static final int _CURRENT_ORDER_STATE_ID = 12;	
	
	private static final int	ORDER_JEOPARDY_TIMERS      =13;
	private static final int	ORDER_JEOPARDY_TIMER_CHECKS=14;

	private static final int _JMS_EVENTS = 15;
    private final String JMS_EVENTS_SQLTYPE = "OM_T_JMS_EVENTS"; 
	
	private long orderID;
	private String author;
	private String reason;
	private String gracePeriodExpiry;
	private long minGraceTimeout; 
	private long maxGraceTimeout;
	private long eventInterval;
	private String immediateCancel;
	private boolean immediate;
	private boolean infinite;
	private long compensationID;
	private OrderState.Type currentState;
	
    private Array events = null;

	
	private static   String SQL=
		" begin "+
		"OM_HANDLER_PKG.cancelling_order(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?); "+		
		"    ? := OM_EVENT_PKG.GET_EVENTS; end;" ;
	
    /**
     * The compensation ID and the immediate-cancel flag are not set here; they are filled only
     * from the procedure's out values.
     */
    public CancellingOrderProxy(long orderID, String author,
		                        String reason, String gracePeriodExpiry,
		                        long eventInterval, long minGraceTimeout, long maxGraceTimeout, 
		                        boolean immediate, boolean infinite, OrderState.Type currentStateID){
    	setOrderID(orderID);
    	setAuthor(author);
    	setReason(reason);
    	setGracePeriodExpiry(gracePeriodExpiry);
    	setMinGraceTimeout(minGraceTimeout);
    	setMaxGraceTimeout(maxGraceTimeout);
    	setEventInterval(eventInterval);
    	setImmediate(immediate);
    	setInfinite(infinite);    	
    	setCurrentOrderStateID(currentStateID);
    }
	
	protected void prepareStatement(CallableStatement statement) throws SQLException {
        statement.setLong(_ORDER_ID, getTargetOrderID() );
        statement.setString(_USER_NAME, getAuthor());
        // A null reason or expiry is bound with setNull typed as VARCHAR, so a missing value
        // reaches the procedure as SQL NULL.
        if(reason == null){
        	statement.setNull(_REASON, java.sql.Types.VARCHAR); 
        } else 
        {
        	statement.setString(_REASON, getReason());
        }
        if(getGracePeriodExpiry() == null){
        	statement.setNull(_GRACE_PERIOD_EXPIRY, java.sql.Types.VARCHAR); 
        }else
        {
        	statement.setString(_GRACE_PERIOD_EXPIRY, getGracePeriodExpiry());
        }
        statement.setLong(_MIN_GRACE_PERIOD, getMinGraceTimeout() );
        statement.setLong(_MAX_GRACE_PERIOD, getMaxGraceTimeout() );    	
        statement.setLong(_EVENT_INTERVAL, getEventInterval() );
        statement.setString(_IMMEDIATE, immediate?"Y":"N"); 
        statement.setString(_INFINITE, isInfinite()?"Y":"N"); 
        statement.registerOutParameter(_IMMEDIATE_CANCEL, java.sql.Types.VARCHAR);	             
        statement.registerOutParameter(_COMPENSATION_ID, java.sql.Types.INTEGER);	             		
        // in/out: the current state goes in, the resulting state comes back
        statement.registerOutParameter(_CURRENT_ORDER_STATE_ID, java.sql.Types.INTEGER);	             		
        // currentState must be set before execution; a null state makes value() throw
        // NullPointerException.
        statement.setShort(_CURRENT_ORDER_STATE_ID,currentState.value());       	
        statement.registerOutParameter(_JMS_EVENTS, java.sql.Types.ARRAY, JMS_EVENTS_SQLTYPE );	
        statement.registerOutParameter(ORDER_JEOPARDY_TIMERS, java.sql.Types.ARRAY, "OM_T_ORDER_JEOPARDY_TIMERS");
        // Placeholder 14 is an input that must be bound before execution, so when no timer checks
        // were supplied the base class's dummy data is bound in their place.
        if	(getOrderJeopardyTimerChecksSQLData()==null)
			statement.setObject(ORDER_JEOPARDY_TIMER_CHECKS,getDummyOrderJeopardyTimerChecksSQLData());
		else	
			statement.setObject(ORDER_JEOPARDY_TIMER_CHECKS,getOrderJeopardyTimerChecksSQLData());
	}

	protected String formSQL() throws Exception {
		return SQL;
	}

	protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
		immediateCancel = statement.getString(_IMMEDIATE_CANCEL);
		// A SQL NULL compensation ID is read by getLong as 0.
		setCompensationID(statement.getLong(_COMPENSATION_ID));
		// The returned state arrives as a long and is narrowed to short before lookup. After this,
		// currentState holds the state after the procedure ran, not the one passed in.
		setCurrentOrderStateID(OrderState.Type.valueAsType(new Long(statement.getLong(_CURRENT_ORDER_STATE_ID)).shortValue()));	
        events = statement.getArray(_JMS_EVENTS);
		setOrderJeopardyTimersSQLData(statement.getArray(ORDER_JEOPARDY_TIMERS));
		// The same out value is handed, unconverted, to the jeopardy base class as the state its
		// timers are checked against.
		setOrderStateCheckedByJeopardyTimer(statement.getLong(_CURRENT_ORDER_STATE_ID));
		
		return null;	        
	}

	protected void setOrderID(long targetOrderID) {
		this.orderID = targetOrderID;
	}
	
	public long getTargetOrderID(){
		return orderID;
	}
	
	public void setAuthor(String userName){
		author = userName;
	}
	
	public String getAuthor(){
		return author;
	}
	
	public void setReason(String reason){
		this.reason = reason;
	}
	
	public String getReason(){
		return reason;
	}
	
	private void setGracePeriodExpiry(String gracePeriodExpiry){
		this.gracePeriodExpiry = gracePeriodExpiry;
	}
	
	private void setImmediate(boolean immediate){
		this.immediate = immediate;
	}
	
	private void setInfinite(boolean infinite){
		this.infinite = infinite;
	}
	
	private void setMinGraceTimeout(long minGraceTimeout){
		this.minGraceTimeout = minGraceTimeout;
	}
	
	private void setMaxGraceTimeout(long maxGraceTimeout){
		this.maxGraceTimeout = maxGraceTimeout;
	}
	
	private String getGracePeriodExpiry(){
		return gracePeriodExpiry;
	}

	private long getMinGraceTimeout() {
		return minGraceTimeout;
	}

	private boolean isInfinite(){
		return infinite;
	}

	private long getMaxGraceTimeout() {
		return maxGraceTimeout;
	}	
	
	public void setEventInterval(long eventInterval) {
		this.eventInterval = eventInterval;
	}
	
	public long getEventInterval() {
		return eventInterval;
	}	
	
	/**
	 * Valid only after retrieveOutputValues has run; before then immediateCancel is null and this
	 * call throws NullPointerException. Any value other than "Y", including "N", gives false.
	 */
	public boolean isImmediateCancel(){
		return immediateCancel.equals("Y");
	}

	private void setCompensationID(long compensationID) {
		this.compensationID = compensationID;
	}
	
	public long getCompensationID() {
		return compensationID;
	}	

	public OrderState.Type getCurrentState() {
		return currentState;
	}

	private void setCurrentOrderStateID(OrderState.Type currentState) {
		this.currentState = currentState;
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
