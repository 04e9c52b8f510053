/*
 * Calls OM_EVENT_PKG.DELETE_JMS_EVENT with an order id, an order history id and an event id, which
 * the setters store before prepareStatement binds them; any id never set is bound as 0.
 */
package com.brivanex.oms.eventengine;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DeleteJMSEventProxy extends CallableProxy
{
    static private String SQL = "BEGIN OM_EVENT_PKG.DELETE_JMS_EVENT(?, ?, ?); END;";

    private long orderId;

    private long orderHistId;

    private long eventId;

    public DeleteJMSEventProxy()
    {
    }

    public void setOrderId(long orderId)
    {
        this.orderId = orderId;
    }

    public void setOrderHistId(long orderHistId)
    {
        this.orderHistId = orderHistId;
    }

    public void setEventId(long eventID)
    {
        this.eventId = eventID;
    }

    @Override
    protected String formSQL()
    {
        return SQL;
    }

    @Override
    public void prepareStatement(CallableStatement statement) throws SQLException
    {
        // Binding positions follow the placeholder order: 1 order, 2 order history, 3 event;
        // swapping them would pass ids to the wrong arguments.
        statement.setLong(1, orderId);
        statement.setLong(2, orderHistId);
        statement.setLong(3, eventId);
    }

    
    /* There are no output parameters. */
    @Override
    protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException
    {
        return null;
    }

}
