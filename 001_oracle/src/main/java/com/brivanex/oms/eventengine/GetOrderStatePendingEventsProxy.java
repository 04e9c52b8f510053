/*
 * Calls the OM_WF_API.get_order_state_pending_events procedure for this cluster member's slot
 * range, high-activity orders and order-ID ranges, and turns each row of the returned cursor into
 * an OrderStateChangeEvent. The constructor is private, so the static getPendingEvents is the only
 * way in. It creates a proxy, calls execute, and expects retrieveOutputValues to have stored the
 * cursor in pendingEventsCursor. It then reads that cursor row by row and closes both cursor and
 * proxy. Placeholder positions come from enum ordinals and fixed numbers that must match the six
 * question marks in SQL.
 */
package com.brivanex.oms.eventengine;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.CallableProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.cluster.ClusterMemberSlotRange;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.order.statePolicy.OrderState.Type;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.communications.ordermanagement.datadictionary.DataBaseFormatFactory;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleTypes;
import oracle.sql.ARRAY;

import org.apache.commons.lang3.Range;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class GetOrderStatePendingEventsProxy extends CallableProxy {
	
	private static final Log log = LogFactory.getLog(GetOrderStatePendingEventsProxy.class);
	private static final String SQL_TYPE_ORDER_IDS = "OM_T_ORDER_IDS";
	
	/**
	 * The leading _dummy takes ordinal 0, so each real column's ordinal equals its 1-based JDBC
	 * index: ORDER_SEQ_ID is column 1 and TXN_COMPLETE_DATE is column 7.
	 */
	public static enum StateEventColumns {
		_dummy,
		ORDER_SEQ_ID,
		HIST_STATE_SEQ_ID,
		OLD_STATE_ID,
		NEW_STATE_ID,
		AUTHOR, 
		TXN_START_DATE,
		TXN_COMPLETE_DATE;
	}

	/**
	 * _dummy shifts PENDING_EVENTS_CURSOR to ordinal 1, the first placeholder, where the procedure
	 * returns its cursor.
	 */
	public static enum Params {
		_dummy,
		PENDING_EVENTS_CURSOR
	}
	
	
	private static final String SQL = " begin OM_WF_API.get_order_state_pending_events(?, ?, ?, ?, ?, ?); end;";

	/**
	 * Set only by retrieveOutputValues; it stays null if execute fails before that point, which
	 * the cleanup in getPendingEvents allows for.
	 */
	private ResultSet pendingEventsCursor;

	private final ClusterMemberSlotRange slotRange;
	private final Long[] highActivityOrders;
	private final List<Range<Long>> orderIdRanges;
	
	private GetOrderStatePendingEventsProxy(ClusterMemberSlotRange slotRange, Long[] highActivityOrders,
			List<Range<Long>> orderIdRanges) {
		super();
		this.slotRange = slotRange;
		this.highActivityOrders = highActivityOrders;
		this.orderIdRanges = orderIdRanges;
	}

	protected void prepareStatement(java.sql.CallableStatement statement) throws SQLException {
		// Parameter 1 is the output cursor; parameters 2 to 4 are minimum slot, maximum slot and
		// total slots, in that order, unlike the query proxies, which bind the total first.
		statement.registerOutParameter(Params.PENDING_EVENTS_CURSOR.ordinal(), OracleTypes.CURSOR);
		statement.setInt(2, slotRange.getMinimumSlot());
		statement.setInt(3, slotRange.getMaximumSlot());
		statement.setInt(4, slotRange.getTotalClusterSlots());
		
		OracleConnection oconn = connection.unwrap(OracleConnection.class);
		ARRAY array = oconn.createARRAY(SQL_TYPE_ORDER_IDS, highActivityOrders);
		((OracleCallableStatement)statement).setArray(5, array);
		
		// Ranges are flattened into one array of bounds: ranges 100 to 200 and 500 to 600 become
		// {100, 200, 500, 600}. This array is bound as parameter 6 with the same SQL collection
		// type as the high-activity orders, and an empty list gives an empty array.
		int rangeIdCount = orderIdRanges.size() * 2; //from and to
		Long[] orderIdRangeArray = new Long[rangeIdCount];
		int cnt = 0;
		for (Range<Long> range : orderIdRanges) {
			orderIdRangeArray[cnt++] = range.getMinimum();
			orderIdRangeArray[cnt++] = range.getMaximum();
		}
		ARRAY rangeArray = oconn.createARRAY(SQL_TYPE_ORDER_IDS, orderIdRangeArray);
		((OracleCallableStatement)statement).setArray(6, rangeArray);
	}

	protected String formSQL() throws Exception {
		return SQL;
	}

	protected ResultSet retrieveOutputValues(java.sql.CallableStatement statement) throws SQLException {
		//get cursor with pending events
		setPendingEventsCursor((ResultSet) statement.getObject(Params.PENDING_EVENTS_CURSOR.ordinal()));
		return getPendingEventsCursor(); 
	}


	public static Set<OrderStateChangeEvent> getPendingEvents(ClusterMemberSlotRange slotRange,
			Long[] highActivityOrders, List<Range<Long>> orderIdRanges) throws ProxyException, SQLException, OMSException {
		
		DataBaseFormatFactory dbFormatFactory = DataBaseFormatFactory.instance();
		
		
		Set<OrderStateChangeEvent> orderStatePendingEvents = new HashSet<OrderStateChangeEvent>();
		
		GetOrderStatePendingEventsProxy proxy = new GetOrderStatePendingEventsProxy(slotRange, highActivityOrders, orderIdRanges);

		try {
			// execute proc i.e. get cursor of pending events
			proxy.execute();
			
			// goes data from the cursor
			while (proxy.getPendingEventsCursor().next()) {
				// Each row becomes one event. State IDs are read as shorts and mapped with
				// OrderState.Type.valueOf, and the two date columns are strings converted by
				// DataBaseFormatFactory.shiftTimestamp. A SQL NULL in a numeric column reads as 0
				// under JDBC getLong and getShort rules.
				orderStatePendingEvents.add(new OrderStateChangeEvent(
						proxy.getPendingEventsCursor().getLong(StateEventColumns.ORDER_SEQ_ID.ordinal()),
						OrderState.Type.valueOf(proxy.getPendingEventsCursor().getShort(StateEventColumns.OLD_STATE_ID.ordinal())),
						OrderState.Type.valueOf(proxy.getPendingEventsCursor().getShort(StateEventColumns.NEW_STATE_ID.ordinal())),
						proxy.getPendingEventsCursor().getString(StateEventColumns.AUTHOR.ordinal()),
						dbFormatFactory.shiftTimestamp(proxy.getPendingEventsCursor().getString(StateEventColumns.TXN_START_DATE.ordinal())),
						dbFormatFactory.shiftTimestamp(proxy.getPendingEventsCursor().getString(StateEventColumns.TXN_COMPLETE_DATE.ordinal())),
						proxy.getPendingEventsCursor().getLong(StateEventColumns.HIST_STATE_SEQ_ID.ordinal()))
				);
			}
		}
		finally {
			// closing failures are only logged
			try {
				// The cursor is closed before the proxy, and a failure closing the cursor is
				// logged while the proxy is still closed. Any exception from either step is logged
				// rather than thrown, so an error from execute or the read loop is not replaced.
				ResultSet rs = proxy.getPendingEventsCursor();
				if (rs != null) {
					try {
						rs.close();
					}
					catch (SQLException x) {
						log.warn("Error closing Order State Pending events cursor.");
					}
				}

				// close the proxy 
				proxy.close();
			}catch(Exception x){
				log.warn("Cannot close " + GetOrderStatePendingEventsProxy.class.getName(), x);
			}
		}

		return orderStatePendingEvents;
	}
	
	private void setPendingEventsCursor(ResultSet pendingEventsCursor) {
		this.pendingEventsCursor = pendingEventsCursor;
	}

	private ResultSet getPendingEventsCursor() {
		return pendingEventsCursor;
	}

	/**
	 * Immutable value built from one cursor row; the package-private constructor limits creation
	 * to this package.
	 */
	public static class OrderStateChangeEvent {
		private final Long orderId;
		private final Long stateChangeHistId;
		private final Type newState;
		private final Type oldState;
		private final String author;
		private final Date txnStartDate;
		private final Date txnCompleteDate;

		/**
		 * @param orderId
		 * @param oldState
		 * @param newState
		 * @param author
		 * @param txnStartDate
		 * @param txnCompleteDate
		 * @param stateChangeHistId
		 */
		OrderStateChangeEvent(Long orderId, Type oldState,
				Type newState, String author, Date txnStartDate,
				Date txnCompleteDate, Long stateChangeHistId) {
			super();
			this.orderId = orderId;
			this.oldState = oldState;
			this.newState = newState;
			this.author = author;
			this.txnStartDate = txnStartDate;
			this.txnCompleteDate = txnCompleteDate;
			this.stateChangeHistId = stateChangeHistId;
		}

		/**
		 * @return the orderId
		 */
		public Long getOrderId() {
			return orderId;
		}

		/**
		 * @return the newState
		 */
		public Type getNewState() {
			return newState;
		}

		/**
		 * @return the oldState
		 */
		public Type getOldState() {
			return oldState;
		}

		/**
		 * @return the author
		 */
		public String getAuthor() {
			return author;
		}

		/**
		 * @return the txnStartDate
		 */
		public Date getTxnStartDate() {
			return txnStartDate;
		}

		/**
		 * @return the txnCompleteDate
		 */
		public Date getTxnCompleteDate() {
			return txnCompleteDate;
		}

		/**
		 * @return the stateChangeHistId
		 */
		public Long getStateChangeHistId() {
			return stateChangeHistId;
		}
		
		
	}
	
}
