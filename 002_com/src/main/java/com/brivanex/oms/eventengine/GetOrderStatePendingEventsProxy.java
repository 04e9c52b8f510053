/*
 * Fetches pending order-state change events from OM_WF_API.get_order_state_pending_events for one
 * cluster member and turns each row into an OrderStateChangeEvent. Callers use the static
 * getPendingEvents, which creates the proxy, executes it, walks the ref cursor that
 * retrieveOutputValues stored, and closes cursor and proxy in a finally block. prepareStatement
 * binds the slot bounds, the total slot count, the high-activity order ids and the order-id ranges
 * flattened into one array. The result is a TreeSet ordered by order id, then state history id.
 */
package com.brivanex.oms.eventengine;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.CallableProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.cluster.ClusterMemberSlotRange;
import com.brivanex.oms.model.order.statePolicy.OrderState;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import oracle.communications.ordermanagement.datadictionary.DataBaseFormatFactory;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleTypes;
import oracle.sql.ARRAY;

import org.apache.commons.lang3.Range;
import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class GetOrderStatePendingEventsProxy extends CallableProxy {
    private static final Log log = LogFactory.getLog(GetOrderStatePendingEventsProxy.class);
    private static final String SQL_TYPE_ORDER_IDS = "OM_T_ORDER_IDS";
    private static final String SQL = " begin OM_WF_API.get_order_state_pending_events(?, ?, ?, ?, ?, ?); end;";
    /**
     * Stays null until retrieveOutputValues runs during execute, which is why the cleanup in
     * getPendingEvents checks for null before closing it.
     */
    private ResultSet pendingEventsCursor;
    private final ClusterMemberSlotRange slotRange;
    private final Long[] highActivityOrders;
    private final List<Range<Long>> orderIdRanges;
    
    /**
     * Ordinals map to 1-based cursor columns, from ORDER_SEQ_ID at 1 to TXN_COMPLETE_DATE at 7.
     */
    public static enum StateEventColumns {
        _dummy,
        ORDER_SEQ_ID,
        HIST_STATE_SEQ_ID,
        OLD_STATE_ID,
        NEW_STATE_ID,
        AUTHOR,
        TXN_START_DATE,
        TXN_COMPLETE_DATE
    }
    
    public static enum Params {
        _dummy,
        PENDING_EVENTS_CURSOR
    }
    
    /**
     * Private, so instances come only from getPendingEvents; a null range list is not replaced
     * here, and prepareStatement reads its size, so callers must pass a list, possibly empty.
     */
    private GetOrderStatePendingEventsProxy(ClusterMemberSlotRange slotRange, Long[] highActivityOrders, List<Range<Long>> orderIdRanges) {
        this.slotRange = slotRange;
        this.highActivityOrders = highActivityOrders;
        this.orderIdRanges = orderIdRanges;
    }
    
    @Override
    protected void prepareStatement(CallableStatement statement)
        throws SQLException
    {
        // Parameter 1 is the cursor, 2 and 3 the slot bounds, 4 the total slots, 5 the
        // high-activity ids, 6 the ranges; here the bounds come before the slot count, unlike in
        // GetJMSEventsProxy.
        statement.registerOutParameter(Params.PENDING_EVENTS_CURSOR.ordinal(), OracleTypes.CURSOR);
        statement.setInt(2, slotRange.getMinimumSlot());
        statement.setInt(3, slotRange.getMaximumSlot());
        statement.setInt(4, slotRange.getTotalClusterSlots());

        OracleConnection oconn = connection.unwrap(OracleConnection.class);
        ARRAY array = oconn.createARRAY(SQL_TYPE_ORDER_IDS, highActivityOrders);
        ((OracleCallableStatement)statement).setArray(5, array);
        
        // Each range contributes its minimum then its maximum, so [100,199] and [500,599] become
        // [100, 199, 500, 599]; an empty list gives an empty array.
        int rangeIdCount = orderIdRanges.size() * 2;
        Long[] orderIdRangeArray = new Long[rangeIdCount];
        int cnt = 0;
        for (Range<Long> range : orderIdRanges) {
            orderIdRangeArray[cnt++] = range.getMinimum();
            orderIdRangeArray[cnt++] = range.getMaximum();
        }
        
        // Both arrays use the same OM_T_ORDER_IDS collection type.
        ARRAY rangeArray = oconn.createARRAY(SQL_TYPE_ORDER_IDS, orderIdRangeArray);
        ((OracleCallableStatement)statement).setArray(6, rangeArray);
    }

    @Override
    protected String formSQL()
        throws Exception
    {
        // the SQL to execute the PL/SQL procedure
        return SQL;
    }
    
    @Override
    protected ResultSet retrieveOutputValues(CallableStatement statement)
        throws SQLException
    {
        // Kept in the field so getPendingEvents can iterate the cursor after execute returns.
        setPendingEventsCursor((ResultSet) statement.getObject(Params.PENDING_EVENTS_CURSOR.ordinal()));
        return getPendingEventsCursor();
    }
    
    public static Set<OrderStateChangeEvent> getPendingEvents(ClusterMemberSlotRange slotRange, Long[] highActivityOrders, List<Range<Long>> orderIdRanges)
        throws ProxyException, SQLException, OMSException
    {
        DataBaseFormatFactory dbFormatFactory = DataBaseFormatFactory.instance();
        // The TreeSet orders and de-duplicates through compareTo, so two rows with the same order
        // id and history id collapse into one event.
        Set<OrderStateChangeEvent> orderStatePendingEvents = new TreeSet<>();
        GetOrderStatePendingEventsProxy proxy = new GetOrderStatePendingEventsProxy(slotRange, highActivityOrders, orderIdRanges);

        try {
            proxy.execute();
            while (proxy.getPendingEventsCursor().next()) {
                // Argument order follows the constructor (order id, old state, new state, author,
                // start, complete, history id), not column order; state ids are read as short and
                // mapped with OrderState.Type.valueOf, and timestamp strings go through
                // shiftTimestamp.
                orderStatePendingEvents.add(new OrderStateChangeEvent(proxy.getPendingEventsCursor().getLong(StateEventColumns.ORDER_SEQ_ID.ordinal()),
                                                                      OrderState.Type.valueOf(proxy.getPendingEventsCursor().getShort(StateEventColumns.OLD_STATE_ID.ordinal())),
                                                                      OrderState.Type.valueOf(proxy.getPendingEventsCursor().getShort(StateEventColumns.NEW_STATE_ID.ordinal())),
                                                                      proxy.getPendingEventsCursor().getString(StateEventColumns.AUTHOR.ordinal()),
                                                                      dbFormatFactory.shiftTimestamp(proxy.getPendingEventsCursor().getString(StateEventColumns.TXN_START_DATE.ordinal())),
                                                                      dbFormatFactory.shiftTimestamp(proxy.getPendingEventsCursor().getString(StateEventColumns.TXN_COMPLETE_DATE.ordinal())),
                                                                      proxy.getPendingEventsCursor().getLong(StateEventColumns.HIST_STATE_SEQ_ID.ordinal())));
            }
        } finally {
            // The cursor is closed before the proxy; a failed cursor close is only logged, and any
            // exception here is logged rather than thrown so it cannot replace an exception from
            // the try block.
            try {
                ResultSet rs = proxy.getPendingEventsCursor();
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (SQLException x) {
                        // Ignore problems closing cursor
                        log.warn("Error closing Order State Pending events cursor.");
                    }
                }
                proxy.close();
            } catch (Exception x) {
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
     * Immutable record of one state change; its ordering and equality within the TreeSet come only
     * from compareTo on order id, then history id.
     */
    public static class OrderStateChangeEvent implements Comparable<OrderStateChangeEvent> {
        private final Long orderId;
        private final Long stateChangeHistId;
        private final OrderState.Type newState;
        private final OrderState.Type oldState;
        private final String author;
        private final Date txnStartDate;
        private final Date txnCompleteDate;
        
        OrderStateChangeEvent(Long orderId, OrderState.Type oldState, OrderState.Type newState, String author, Date txnStartDate, Date txnCompleteDate, Long stateChangeHistId) {
            this.orderId = orderId;
            this.oldState = oldState;
            this.newState = newState;
            this.author = author;
            this.txnStartDate = txnStartDate;
            this.txnCompleteDate = txnCompleteDate;
            this.stateChangeHistId = stateChangeHistId;
        }

        public Long getOrderId() {
            return orderId;
        }

        public OrderState.Type getNewState() {
            return newState;
        }

        public OrderState.Type getOldState() {
            return oldState;
        }

        public String getAuthor() {
            return author;
        }

        public Date getTxnStartDate() {
            return txnStartDate;
        }

        public Date getTxnCompleteDate() {
            return txnCompleteDate;
        }

        public Long getStateChangeHistId() {
            return stateChangeHistId;
        }

        @Override
        public int compareTo(OrderStateChangeEvent rhs) {
            // Example: (order 5, hist 12) sorts before (5, 30), which sorts before (6, 1).
            return new CompareToBuilder().append(getOrderId(), rhs.getOrderId()).append(getStateChangeHistId(), rhs.getStateChangeHistId()).toComparison();
        }
    }
}
