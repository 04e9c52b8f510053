/*
 * Sets the status of one om_jms_thread row, identified by order id, order history id and thread
 * id. formSQL returns the UPDATE, and prepareStatement binds the status and the three keys in
 * placeholder order.
 */
package com.brivanex.oms.eventengine;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * UpdateJMSThreadStatusProxy
 */
public class UpdateJMSThreadStatusProxy extends PreparedProxy {
    
    private static final String SQL = "update om_jms_thread set status = ? where order_seq_id = ? and order_hist_id = ? and thread_id = ?";
    private final String status;
    private long orderId = 0;
    private long orderHistId = 0;
    private long threadId = 0;

    public UpdateJMSThreadStatusProxy(String status, long orderId, long orderHistId, long eventId) {
        this.status = status;
        this.orderId = orderId;
        this.orderHistId = orderHistId;
        // The fourth argument, eventId, becomes threadId and is matched against the thread_id
        // column.
        this.threadId = eventId;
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
            // A null status is bound with setNull and an explicit VARCHAR type, which sets the
            // column to NULL.
            statement.setNull(1, java.sql.Types.VARCHAR);
        }
        statement.setLong(2, orderId);
        statement.setLong(3, orderHistId);
        statement.setLong(4, threadId);
    }
}
