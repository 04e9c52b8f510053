/*
 * Sets the status of the om_order_state_event_pending rows of one order. The WHERE clause filters
 * on order_seq_id alone, so every matching row for that order gets the same status.
 */
package com.brivanex.oms.eventengine;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * UpdateOrderStateEventPendingStatusProxy
 */
public class UpdateOrderStateEventPendingStatusProxy extends PreparedProxy {

    private static final String SQL = "update om_order_state_event_pending set status = ? where order_seq_id = ?";
    private final String status;
    private long orderId = 0;

    public UpdateOrderStateEventPendingStatusProxy(String status, long orderId) {
        this.status = status;
        this.orderId = orderId;
    }

    /* (non-Javadoc)
     * @see com.brivanex.oms.dataaccesslayer.AbstractProxy#formSQL()
     */
    @Override
    protected String formSQL() throws Exception {
        return SQL;
    }

    /* (non-Javadoc)
     * @see com.brivanex.oms.dataaccesslayer.PreparedProxy#prepareStatement(java.sql.PreparedStatement)
     */
    @Override
    public void prepareStatement(PreparedStatement statement) throws SQLException {
        if (status != null) {
            statement.setString(1, status);
        } else {
            // A null status is bound as SQL NULL with an explicit VARCHAR type.
            statement.setNull(1, java.sql.Types.VARCHAR);
        }
        // The order id binds the second and last placeholder.
        statement.setLong(2, orderId);
    }
}
