/*
 * Sets the status of one om_jms_event row, identified by order id, order history id and event id.
 * formSQL returns the UPDATE, and prepareStatement binds the status and the three keys in
 * placeholder order.
 */
package com.brivanex.oms.eventengine;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * UpdateJMSEventStatusProxy
 */
public class UpdateJMSEventStatusProxy extends PreparedProxy {
    
    private static final String SQL = "update om_jms_event set status = ? where order_seq_id = ? and order_hist_id = ? and event_id = ?";
    private final String status;
    /**
     * The zero initial values are always replaced by the constructor.
     */
    private long orderId = 0;
    private long orderHistId = 0;
    private long eventId = 0;

    public UpdateJMSEventStatusProxy(String status, long orderId, long orderHistId, long eventId) {
        this.status = status;
        this.orderId = orderId;
        this.orderHistId = orderHistId;
        this.eventId = eventId;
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
        // The key values are bound exactly as given, and zero gets no special handling.
        statement.setLong(4, eventId);
    }
}
