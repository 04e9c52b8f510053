/*
 * Base for callable proxies that pass order jeopardy timer checks to a database call and read back
 * timers and JMS events. Subclasses fill the check input through one of three setters: a caller's
 * collection, one check tagged with the closed/completed mnemonic, or one default check. Each
 * setter wraps the list in an OrderJeopardyTimerChecksSQLData bound to the current connection,
 * replacing any earlier input. Returned timers arrive as a SQL Array through
 * setOrderJeopardyTimersSQLData, and getOrderJeopardyTimers turns that array into a list. The
 * checked order state and the events array are held per instance for the caller to read after the
 * call.
 */
package oracle.communications.ordermanagement.orderjeopardy;

import com.brivanex.oms.dataaccesslayer.CallableProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.transition.JMSEventsProxy;
import com.brivanex.oms.model.order.statePolicy.OrderState;

import java.sql.Array;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The abstract class supports all the <code>Proxies</code> that deal with
 * Order Jeopardy Timer Checks. 
 */
public abstract class AbstractOrderJeopardyCheckProxy extends CallableProxy implements JMSEventsProxy {
	
	public static final int PENDING_TXN_STATE_TO_CHECK = -1;
	/**
	 * Negated id of the COMPLETED state, in text form; it is used as the definition mnemonic that
	 * marks the closed/completed check.
	 */
	public static final String COMPLETED_AS_CLOSED_STATE = String.valueOf(- OrderState.Type.COMPLETED.getId());

	public static final String JMS_EVENTS_SQLTYPE = "OM_T_JMS_EVENTS";
	private Array orderJeopardyTimersSQLData = null;
	private OrderJeopardyTimerChecksSQLData orderJeopardyTimerChecksSQLData;
	/**
	 * Stays NO_STATE until setOrderStateCheckedByJeopardyTimer is called.
	 */
	private long orderStateChecked = OrderState.Type.NO_STATE.value();
	private Array events = null;
	
	protected OrderJeopardyTimerChecksSQLData getOrderJeopardyTimerChecksSQLData() {
		return orderJeopardyTimerChecksSQLData;
	}

	protected long getOrderStateCheckedByJeopardyTimer() {
		return orderStateChecked;
	}
	
	protected void setOrderJeopardyTimersSQLData(Array orderJeopardyTimersSQLData) {
		this.orderJeopardyTimersSQLData = orderJeopardyTimersSQLData;
	}
	
	/**
	 * Builds a single default check so the call gets a one-element input, and stores it as the
	 * current input as well as returning it.
	 */
	protected OrderJeopardyTimerChecksSQLData getDummyOrderJeopardyTimerChecksSQLData() throws SQLException{
		Collection<OrderJeopardyTimerCheckSQLData> checkSQLDataList = new ArrayList<OrderJeopardyTimerCheckSQLData>();
		checkSQLDataList.add(new OrderJeopardyTimerCheckSQLData());
		this.orderJeopardyTimerChecksSQLData = new OrderJeopardyTimerChecksSQLData(checkSQLDataList, getConnection());
		return this.orderJeopardyTimerChecksSQLData;
	}
	
	public void setOrderJeopardyTimerChecksDataForClosedCompletedState() throws SQLException{
		Collection<OrderJeopardyTimerCheckSQLData> checkSQLDataList = new ArrayList<OrderJeopardyTimerCheckSQLData>();
		OrderJeopardyTimerCheckSQLData checkForClosedCompleted = new OrderJeopardyTimerCheckSQLData();
		checkForClosedCompleted.setDefinitionMnemonic(COMPLETED_AS_CLOSED_STATE);
		checkSQLDataList.add(checkForClosedCompleted);
		this.orderJeopardyTimerChecksSQLData = new OrderJeopardyTimerChecksSQLData(checkSQLDataList, getConnection());
	}
	
	public OrderState.Type getOrderStateCheckedByJeopardyTimerAsType() {
		// The long is narrowed to short before lookup, so values outside the short range wrap
		// before being matched.
		return OrderState.Type.valueOf((short) orderStateChecked);
	}

	public void setOrderStateCheckedByJeopardyTimer(long orderStateChecked){
		this.orderStateChecked = orderStateChecked;
	}

	public void setOrderJeopardyTimerChecksData(Collection<OrderJeopardyTimerCheckSQLData> checkSQLDataList) throws ProxyException {
		// A null collection leaves the previously stored check data unchanged, and no exception is
		// raised.
		if (checkSQLDataList != null) {
			try {
				this.orderJeopardyTimerChecksSQLData = new OrderJeopardyTimerChecksSQLData(checkSQLDataList, getConnection());
			} catch (SQLException x) {
				throw new ProxyException("Fail to set order jeopardy timer check input data due to ", x);
			}
		}
	}
	
	public List<OrderJeopardyTimerSQLData> getOrderJeopardyTimers() throws ProxyException{
		return getOrderJeopardyTimers(orderJeopardyTimersSQLData);
	}
	
	public List<OrderJeopardyTimerSQLData> getOrderJeopardyTimers(Array orderJeopardyTimersSQLData) throws ProxyException{
		try {
			if (orderJeopardyTimersSQLData != null) {
				Connection conn = getConnection();
				Map<String, Class<?>> map = conn.getTypeMap();
				// Registers the mapping only when it is absent or points elsewhere, so that
				// getArray(map) builds OrderJeopardyTimerSQLData elements for the cast below.
				if (!OrderJeopardyTimerSQLData.class.equals(map
						.get("OM_T_ORDER_JEOPARDY_TIMER"))) {
					map.put("OM_T_ORDER_JEOPARDY_TIMER", OrderJeopardyTimerSQLData.class);
					conn.setTypeMap(map);
				}
				List<OrderJeopardyTimerSQLData> ojTimers = new LinkedList<OrderJeopardyTimerSQLData>();
				for (Object element : (Object[]) orderJeopardyTimersSQLData.getArray(map)) {
					ojTimers.add((OrderJeopardyTimerSQLData) element);
				}
				return ojTimers;
			}
			// With no returned array the result is an empty list, never null.
			return new LinkedList<OrderJeopardyTimerSQLData>();
		}
		catch (SQLException x){
			throw new ProxyException("Fail to get returned order jeopardy timers due to ", x);
		}
	}


	/** {@inheritDoc} */
	@Override
	public Array getJMSEvents(){
		return events;
	}
	
	/** {@inheritDoc} */
	@Override
	public Array getJMSThreads(){
		// Always null; these proxies report events only.
		return null;
	}
	
	protected void setJMSEvents(Array eventSQLArray){
		events  = eventSQLArray;;
	}
}
