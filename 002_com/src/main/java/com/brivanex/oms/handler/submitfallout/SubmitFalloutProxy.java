/*
 * Runs one database call that submits a fallout for an order and then collects pending events,
 * binding positions 1 to 12 of the procedure and reading position 13 as the event list. The
 * constructor stores every input, and the node-index collection is wrapped at once into a datum
 * that can be bound as a single object. The overrides give the inherited execution flow its SQL,
 * its bindings and the reading of its outputs. The compensation ID, the immediate-fallout flag,
 * the jeopardy timers and the events are stored only by retrieveOutputValues, so their getters are
 * meaningful only after execution.
 */
package com.brivanex.oms.handler.submitfallout;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;

import oracle.communications.ordermanagement.orderjeopardy.AbstractOrderJeopardyCheckProxy;

public class SubmitFalloutProxy extends AbstractOrderJeopardyCheckProxy {
	
	/**
	 * Compensation ID that isFailedOrder treats as a failed order.
	 */
	private static final int FAILED_ORDER_STATE = -1;
	
	/**
	 * Bind positions must follow the order of the placeholders in SQL: 1 to 12 are procedure
	 * arguments and 13 receives the GET_EVENTS result.
	 */
	private static final int _ORDER_ID = 1;
	private static final int _ORDER_HIST_ID = 2;
	private static final int _FALLOUT_ID = 3;
	private static final int _USER_NAME = 4;
	private static final int _REASON = 5;
	private static final int _TIMEOUT = 6;
	private static final int _INTERVAL = 7;
	private static final int _FALLOUT_NODE_INDEXES = 8;	
	private static final int _COMPENSATION_ID = 9;	
	private static final int _IMMEDIATE_FALLOUT= 10;
	private static final int ORDER_JEOPARDY_TIMERS = 11;
	private static final int ORDER_JEOPARDY_TIMER_CHECKS = 12;
	private static final int JMS_EVENTS = 13;

	private long orderID;
	private long orderHistID;	
	private long falloutID;
	private String author;
	private String reason;
	private long eventInterval;
	private long graceTimeout;	
	private long compensationID;	
	private String immediateFallout;
	private Collection< Long > falloutNodeIndexes;
	private NodeIndexesCustomDatum falloutNodeIndexesDatum;

	
	/**
	 * Twelve placeholders go to submit_fallout and the thirteenth is assigned the function's
	 * return value, so one round trip both submits and fetches events.
	 */
	private static String SQL =
		  " begin om_compensation_api_pkg.submit_fallout(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?); "
		+ "? := OM_EVENT_PKG.GET_EVENTS; "
		+ "end;";
	

	/**
	 * falloutNodeIndexes must be non-null, because setFalloutNodeIndexes calls toArray on it right
	 * away.
	 */
	public SubmitFalloutProxy(long orderID,
							  long orderHistID,				
							  long falloutID,  			
							  String author,					
							  String reason,
							  long timeout,
							  long eventInterval,
							  Collection< Long > falloutNodeIndexes) {
		setOrderID(orderID);
		setAuthor(author);
		setOrderHistID(orderHistID);
		setFalloutID(falloutID);		
		setReason(reason);
		setGraceTimeout(timeout);  
		setEventInterval(eventInterval);
		setFalloutNodeIndexes(falloutNodeIndexes);
	}

	@Override
	protected void prepareStatement(CallableStatement statement) throws SQLException {
		statement.setLong(_ORDER_ID, getOrderID());
		statement.setLong(_ORDER_HIST_ID, getOrderHistID());		
		statement.setLong(_FALLOUT_ID, getFalloutID());		
		statement.setString(_USER_NAME, getAuthor());
		statement.setString(_REASON, getReason());
		statement.setLong(_TIMEOUT, getGraceTimeout());
		statement.setLong(_INTERVAL, getEventInterval());
		// Binds the prebuilt datum rather than the raw collection, so the driver receives the
		// indexes as one structured value.
		statement.setObject(_FALLOUT_NODE_INDEXES, getFalloutNodeIndexesDatum());
		statement.registerOutParameter(_COMPENSATION_ID, Types.INTEGER);
		statement.registerOutParameter(_IMMEDIATE_FALLOUT, Types.VARCHAR);
		statement.registerOutParameter(ORDER_JEOPARDY_TIMERS, Types.ARRAY, "OM_T_ORDER_JEOPARDY_TIMERS");
		// If no jeopardy checks were supplied, a dummy value is bound so that position 12 is never
		// left unbound.
		if (getOrderJeopardyTimerChecksSQLData() == null) {
			statement.setObject(ORDER_JEOPARDY_TIMER_CHECKS, getDummyOrderJeopardyTimerChecksSQLData());
		}
		else {
			statement.setObject(ORDER_JEOPARDY_TIMER_CHECKS, getOrderJeopardyTimerChecksSQLData());					
		}
		statement.registerOutParameter(JMS_EVENTS, Types.ARRAY, "OM_T_JMS_EVENTS");
	}
	
	@Override
	protected String formSQL() throws Exception {
		return SQL;
	}

	@Override
	protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
		// Reads the outputs registered in prepareStatement; the timers and events are handed to
		// inherited setters for later retrieval.
		immediateFallout = statement.getString(_IMMEDIATE_FALLOUT);
		compensationID = statement.getLong(_COMPENSATION_ID);
		setOrderJeopardyTimersSQLData(statement.getArray(ORDER_JEOPARDY_TIMERS));
		setJMSEvents(statement.getArray(JMS_EVENTS));
		// The block produces no result set, so callers get null here.
		return null;
	}

	protected void setOrderID(long targetOrderID) {
		orderID = targetOrderID;
	}
	
	public long getOrderID() {
		return orderID;
	}
	
	public void setAuthor(String userName) {
		author = userName;
	}
	
	public String getAuthor() {
		return author;
	}

	
	

	public long getOrderHistID() {
		return orderHistID;
	}

	public void setOrderHistID(long orderHistID) {
		this.orderHistID = orderHistID;
	}

	public long getFalloutID() {
		return falloutID;
	}

	public void setFalloutID(long falloutID) {
		this.falloutID = falloutID;
	}

	/**
	 * Only an exact "Y" counts as immediate, so any other value means false; it relies on the
	 * field having been set by execution or by setImmediateFallout.
	 */
	public boolean isImmediateFallout() {
		return (immediateFallout.equals("Y"));
	}

	public void setImmediateFallout(String immediateFallout) {
		this.immediateFallout = immediateFallout;
	}


	public long getEventInterval() {
		return eventInterval;
	}

	public void setEventInterval(long eventInterval) {
		this.eventInterval = eventInterval;
	}

	public long getGraceTimeout() {
		return graceTimeout;
	}
	
	public void setGraceTimeout(long graceTimeout) {
		this.graceTimeout = graceTimeout;
	}
	
	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public long getCompensationID() {
		return compensationID;
	}

	public void setCompensationID(long compensationID) {
		this.compensationID = compensationID;
	}




	public Collection< Long > getFalloutNodeIndexes() {
		return falloutNodeIndexes;
	}




	/**
	 * Keeps the collection and also a copied array wrapped in a datum. For example, indexes {3, 7}
	 * become a Long[2] of 3 and 7, and changes made to the collection later do not reach the bound
	 * datum.
	 */
	public void setFalloutNodeIndexes(Collection< Long > falloutNodeIndexes) {
		this.falloutNodeIndexes = falloutNodeIndexes;
		setFalloutNodeIndexesDatum(new NodeIndexesCustomDatum(falloutNodeIndexes.toArray(new Long[falloutNodeIndexes.size()])));		
	}




	public NodeIndexesCustomDatum getFalloutNodeIndexesDatum() {
		return falloutNodeIndexesDatum;
	}




	public void setFalloutNodeIndexesDatum(
			NodeIndexesCustomDatum falloutNodeIndexesDatum) {
		this.falloutNodeIndexesDatum = falloutNodeIndexesDatum;
	}
	
	/**
	 * True only when the database returned -1 as the compensation ID.
	 */
	public boolean isFailedOrder() {
		return getCompensationID() == FAILED_ORDER_STATE;
	}



}
