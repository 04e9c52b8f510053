/*
 * Selects pending thread rows (status null) joined to their order header and flow rows, ordered by
 * order id. Each returned row is locked, and rows already locked by another session are skipped.
 * When the slot range spans more than one cluster slot, only orders whose hash falls in this
 * member's slot range, or that appear in the given order id array, are kept; otherwise every
 * pending row qualifies. formSQL and prepareStatement apply the same slot-count test, so the
 * values bound always match the placeholders of the SQL chosen.
 */
package com.brivanex.oms.eventengine;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;
import com.brivanex.oms.handler.cluster.ClusterMemberSlotRange;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.ARRAY;

import org.apache.commons.lang3.SystemUtils;

public class GetTaskAssignmentEventProxy extends PreparedProxy {
    /**
     * Name of the database collection type that the order id array is built as; createARRAY needs
     * this type to exist in the schema.
     */
    private final static String SQL_TYPE_ORDER_IDS = "OM_T_ORDER_IDS";
    private final ClusterMemberSlotRange slotRange;
    private final Long[] highActivityOrders;
    /**
     * The hash range test and the member test are joined by an OR inside one bracketed condition,
     * so an order in the array matches only when its thread row has no status and joins the header
     * and flow rows.
     */
    private final static String SQL_FOR_CLUSTER =
            "select t.*," + SystemUtils.LINE_SEPARATOR +
            " h.priority, " + SystemUtils.LINE_SEPARATOR +
            "f.execution_mode " + SystemUtils.LINE_SEPARATOR +
            "from om_jms_thread t, " + SystemUtils.LINE_SEPARATOR +
            "om_order_header h, " + SystemUtils.LINE_SEPARATOR +
            "om_order_flow f " + SystemUtils.LINE_SEPARATOR +
            "where t.status is null " + SystemUtils.LINE_SEPARATOR +
            "and t.order_seq_id = h.order_seq_id " + SystemUtils.LINE_SEPARATOR +
            "and t.order_seq_id = f.order_seq_id " + SystemUtils.LINE_SEPARATOR +
            "and t.hist_seq_id = f.hist_seq_id " + SystemUtils.LINE_SEPARATOR +
            "and ((om_handler_pkg.order_id_hash(t.order_seq_id, ?) between ? and ?) " + SystemUtils.LINE_SEPARATOR +
            "or (t.order_seq_id member of ?)) " + SystemUtils.LINE_SEPARATOR +
            "order by t.order_seq_id " + SystemUtils.LINE_SEPARATOR +
            "for update of t.order_seq_id skip locked";

       private final static String SQL_FOR_NON_CLUSTER =
            "select t.*, " + SystemUtils.LINE_SEPARATOR +
            "h.priority, " + SystemUtils.LINE_SEPARATOR +
            "f.execution_mode " + SystemUtils.LINE_SEPARATOR +
            "from om_jms_thread t, " + SystemUtils.LINE_SEPARATOR +
            "om_order_header h, " + SystemUtils.LINE_SEPARATOR +
            "om_order_flow f " + SystemUtils.LINE_SEPARATOR +
            "where t.status is null " + SystemUtils.LINE_SEPARATOR +
            "and t.order_seq_id = h.order_seq_id " + SystemUtils.LINE_SEPARATOR +
            "and t.order_seq_id = f.order_seq_id " + SystemUtils.LINE_SEPARATOR +
            "and t.hist_seq_id = f.hist_seq_id " + SystemUtils.LINE_SEPARATOR +
            "order by t.order_seq_id " + SystemUtils.LINE_SEPARATOR +
            "for update of t.order_seq_id skip locked";

    public GetTaskAssignmentEventProxy(ClusterMemberSlotRange slotRange, Long[] highActivityOrders) {
        this.slotRange = slotRange;
        this.highActivityOrders = highActivityOrders;
    }

    protected String formSQL() throws Exception {
        // Example: 4 total slots selects the cluster query; 1 slot selects the non-cluster query,
        // which has no placeholders, so nothing is bound for it.
        if (slotRange.getTotalClusterSlots() > 1) {
            return SQL_FOR_CLUSTER;
        }

        return SQL_FOR_NON_CLUSTER;
    }
    
    public void prepareStatement(PreparedStatement statement)
            throws SQLException
    {
        if (slotRange.getTotalClusterSlots() > 1) {
            // Bind order follows the placeholders: the slot count as the hash's second argument,
            // then the inclusive bounds of between, then the array for member of. Example: 4 slots
            // with range 2..3 keeps rows whose hash with 4 is 2 or 3.
            statement.setInt(1, slotRange.getTotalClusterSlots());
            statement.setInt(2, slotRange.getMinimumSlot());
            statement.setInt(3, slotRange.getMaximumSlot());
            // The array has to be built on the Oracle connection unwrapped from the proxy's
            // connection, and it is bound through the Oracle statement's setArray.
            OracleConnection oconn = connection.unwrap(OracleConnection.class);
            ARRAY array = oconn.createARRAY(SQL_TYPE_ORDER_IDS, highActivityOrders);
            ((OraclePreparedStatement) statement).setArray(4, array);
        }
    }
}
