/*
 * Builds and binds a row-locking query that picks unprocessed JMS events (null status) whose
 * notification is enabled or has a negative id, together with the order's priority and the history
 * row's task id. formSQL and prepareStatement must agree on placeholder order: first a min/max
 * pair per order-id range, then, only when the cluster has more than one slot, the slot count,
 * slot bounds and the high-activity order array. Rows are ordered by order id and locked with skip
 * locked, so rows another session already holds are passed over rather than waited for.
 */
package com.brivanex.oms.eventengine;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;
import com.brivanex.oms.handler.cluster.ClusterMemberSlotRange;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.ARRAY;

import org.apache.commons.lang3.Range;

public class GetJMSEventsProxy extends PreparedProxy
{
    private static final String SQL_TYPE_ORDER_IDS = "OM_T_ORDER_IDS";
    private final ClusterMemberSlotRange slotRange;
    private final Long[] highActivityOrders;
    private final List<Range<Long>> orderIdRanges;

    public GetJMSEventsProxy(ClusterMemberSlotRange slotRange, Long[] highActivityOrders, List<Range<Long>> orderIdRanges) {
        this.slotRange = slotRange;
        this.highActivityOrders = highActivityOrders;
        // A null range list becomes an empty one, so formSQL and prepareStatement can test isEmpty
        // and loop without null checks.
        if (null == orderIdRanges) {
            this.orderIdRanges = new ArrayList<Range<Long>>();
        } else {
            this.orderIdRanges = orderIdRanges;
        }
    }

    public String formSQL()
        throws Exception
    {
        StringBuilder result = new StringBuilder("select ");

        // Oracle optimizer hints pick the index access path: a range scan when id ranges are
        // given, a plain index when slots are hashed; with one slot and no ranges no hint is
        // added.
        if (!orderIdRanges.isEmpty()) {
            // With orderIdRanges, range scan on the XPKOM_JMS_EVENT index
            result.append("/*+ leading(j) index_rs(j XPKOM_JMS_EVENT) index(hh XPKOM_HIST$ORDER_HEADER) */ ");
        } else if (slotRange.getTotalClusterSlots() > 1) {
            result.append("/*+ leading(j) index(j XPKOM_JMS_EVENT) index(hh XPKOM_HIST$ORDER_HEADER) */ ");
        }

        result.append("j.*, h.priority, hh.task_id  " +
                "from om_jms_event j, om_order_header h, om_hist$order_header hh, om_notification_def d " +
                "where ");

        // Example: ranges [100,199] and [500,599] produce "(j.order_seq_id between ? and ? or
        // j.order_seq_id between ? and ? ) and ", taking placeholders 1 to 4.
        if ( !orderIdRanges.isEmpty() ) {
            result.append("(");
            // constrain on order_seq_id to narrow the results/locking
            for (int i = 0; i < orderIdRanges.size(); i++) {
                result.append("j.order_seq_id between ? and ? ");
                if (i < orderIdRanges.size() - 1) {
                    result.append("or ");
                }
            }
            result.append(") and ");
        }

        result.append(
                " j.order_seq_id = h.order_seq_id " +
                "and j.order_seq_id = hh.order_seq_id " +
                "and j.order_hist_id = hh.hist_seq_id " +
                "and j.status is null " +
                "and j.notification_id = d.notification_id " +
                "and (d.status = 'ENABLED' or d.notification_id < 0) ");

        // restrict to orders hashed into this member's slot range, or to the given high activity orders
        if(slotRange.getTotalClusterSlots() > 1) {
            // These four placeholders follow any range placeholders; with the two-range example
            // above they are positions 5 to 8.
            result.append("and ((om_handler_pkg.order_id_hash(j.order_seq_id, ?) between ? and ?) " +
                          "or (j.order_seq_id member of ? )) ");
        }

       result.append("order by j.order_seq_id " +
                      "for update of j.order_seq_id skip locked");
       return result.toString();
    }

    public void prepareStatement(PreparedStatement statement)
        throws SQLException
    {
        // argPos advances with every bind so the cluster values land after the range values; with
        // no ranges the slot count is 1, the bounds 2 and 3, and the array 4.
        int argPos = 1;
        for (Range<Long> range : orderIdRanges) {
            statement.setLong(argPos++, range.getMinimum());
            statement.setLong(argPos++, range.getMaximum());
        }
        if (slotRange.getTotalClusterSlots() > 1) {
            statement.setInt(argPos++, slotRange.getTotalClusterSlots());
            statement.setInt(argPos++, slotRange.getMinimumSlot());
            statement.setInt(argPos++, slotRange.getMaximumSlot());
            // createARRAY is an Oracle extension, so the connection is unwrapped to build the
            // OM_T_ORDER_IDS collection that the "member of" test compares against.
            OracleConnection oconn = connection.unwrap(OracleConnection.class);
            ARRAY array = oconn.createARRAY(SQL_TYPE_ORDER_IDS, highActivityOrders);
            ((OraclePreparedStatement)statement).setArray(argPos++, array);
        }
    }

}
