/*
 * Deletes the om_jms_thread row keyed by an order id, a history id and a thread id. The three
 * setters fill fields that prepareStatement binds, in that order, to the three placeholders of the
 * statement formSQL returns, so the setters must run before binding.
 */
package com.brivanex.oms.eventengine;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DeleteTaskAssignmentEventProxy  extends PreparedProxy {

    private static final String SQL = "delete om_jms_thread where order_seq_id = ? and hist_seq_id = ? and thread_id = ?";
    private long orderId = 0;
    private long orderHistId = 0;
    /**
     * Any id whose setter is not called stays 0, and 0 is then bound as that key value.
     */
    private long threadId = 0;

    public DeleteTaskAssignmentEventProxy() {
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public void setOrderHistId(long histid) {
        this.orderHistId = histid;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    protected String formSQL()
        throws Exception
    {
        return "delete om_jms_thread where order_seq_id = ? and hist_seq_id = ? and thread_id = ?";
    }

    public void prepareStatement(PreparedStatement statement)
        throws SQLException
    {
        statement.setLong(1, orderId);
        statement.setLong(2, orderHistId);
        statement.setLong(3, threadId);
    }
}
