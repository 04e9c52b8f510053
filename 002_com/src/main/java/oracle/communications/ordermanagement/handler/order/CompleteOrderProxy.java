/*
 * Runs the database order-completion call for one order and keeps its results. The constructor
 * fixes the order id and author. The base class takes the SQL from formSQL, and prepareStatement
 * binds the inputs and registers the outputs. After execution, retrieveOutputValues copies the
 * completion flag, the JMS event and thread arrays and the jeopardy timers onto this object. Those
 * results read as null until retrieveOutputValues has run.
 */
package oracle.communications.ordermanagement.handler.order;

import com.brivanex.oms.handler.transition.JMSEventsProxy;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import oracle.communications.ordermanagement.orderjeopardy.AbstractOrderJeopardyCheckProxy;

public class CompleteOrderProxy extends AbstractOrderJeopardyCheckProxy implements JMSEventsProxy {
	/**
	 * One anonymous block with seven placeholders: the first five are the complete_order
	 * arguments, the sixth receives the event list and the seventh the JMS thread list, so the
	 * index constants below must match these positions.
	 */
	private static final String SQL = "begin " +
									  " OM_HANDLER_PKG.complete_order(?, ?, ?, ?, ?); " + 
									  " ? := OM_EVENT_PKG.GET_EVENTS; " +
									  " ? := OM_WF_API.GET_JMS_THREADS; end;";
	private static final String JMS_EVENTS_SQLTYPE = "OM_T_JMS_EVENTS";
	private static final String JMS_THREADS_SQLTYPE = "OM_T_JMS_THREADS";
	// Contants used in this class
	private static final int ORDER_ID = 1;
	private static final int AUTHOR = 2;
	private static final int IS_ORDER_COMPLETE = 3;
	private static final int ORDER_JEOPARDY_TIMERS = 4;
	private static final int ORDER_JEOPARDY_TIMER_CHECKS = 5;
	private static final int JMS_EVENTS = 6;
	private static final int JMS_THREADS = 7;
	
	private long orderID;
	private String author;
	private String isOrderComplete;
	
	private Array events = null;
	private Array threads = null;
	
	public CompleteOrderProxy(long orderID, String author) {
		setOrderID(orderID);
		setAuthor(author);
	}

	@Override
	protected String formSQL() {
		return SQL;
	}

	@Override
	public void prepareStatement(CallableStatement statement)
			throws SQLException {
		statement.setLong(ORDER_ID, getOrderID());
		statement.setString(AUTHOR, getAuthor());
		statement.registerOutParameter(IS_ORDER_COMPLETE, Types.VARCHAR);
		statement.registerOutParameter(JMS_EVENTS, Types.ARRAY, JMS_EVENTS_SQLTYPE);
		statement.registerOutParameter(JMS_THREADS, Types.ARRAY, JMS_THREADS_SQLTYPE);
		statement.registerOutParameter(ORDER_JEOPARDY_TIMERS, Types.ARRAY, "OM_T_ORDER_JEOPARDY_TIMERS");
		// Position 5 is always bound as input, from getDummyOrderJeopardyTimerChecksSQLData when
		// no timer check data is set, so the placeholder is never left unbound.
		if (getOrderJeopardyTimerChecksSQLData() == null)
			statement.setObject(ORDER_JEOPARDY_TIMER_CHECKS, getDummyOrderJeopardyTimerChecksSQLData());
		else
			statement.setObject(ORDER_JEOPARDY_TIMER_CHECKS, getOrderJeopardyTimerChecksSQLData());
	}

	@Override
	protected ResultSet retrieveOutputValues(CallableStatement statement)
			throws SQLException {		
		setOrderComplete(statement.getString(IS_ORDER_COMPLETE));
		events = statement.getArray(JMS_EVENTS);		
		threads = statement.getArray(JMS_THREADS);
		setOrderJeopardyTimersSQLData(statement.getArray(ORDER_JEOPARDY_TIMERS));
		// No result set is produced; every output is kept on this object instead.
		return null;
	}

	private void setOrderID(long orderID) {
		this.orderID = orderID;
	}

	public long getOrderID() {
		return orderID;
	}

	public String getAuthor() {
		return author;
	}

	private void setAuthor(String author) {
		this.author = author;
	}

	public void setOrderComplete(String isOrderComplete) {
		this.isOrderComplete = isOrderComplete;
	}

	public boolean isOrderComplete() {
		// Only the exact string Y counts as complete; any other value returned by the call gives
		// false.
		return isOrderComplete.equals("Y");
	}

	@Override
	public Array getJMSEvents() {
		return this.events;
	}

	@Override
	public Array getJMSThreads() {
		return this.threads;
	}

}
