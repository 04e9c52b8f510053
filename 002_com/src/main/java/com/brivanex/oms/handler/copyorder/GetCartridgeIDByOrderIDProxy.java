/*
 * Looks up the cartridge ID of one order header row by its order sequence ID, binding the order ID
 * given to the constructor as the query's only parameter.
 */
package com.brivanex.oms.handler.copyorder;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class GetCartridgeIDByOrderIDProxy extends PreparedProxy
{
    private static final String SQL = "SELECT cartridge_id FROM om_order_header WHERE order_seq_id=?";

    private final long orderID;

    /**
     * Constructor.
     * @param orderID
     */
    public GetCartridgeIDByOrderIDProxy(long orderID)
    {
        super();
        this.orderID = orderID;
    }

    @Override
    public void prepareStatement(PreparedStatement statement)
                                                                   throws SQLException
    {
        // SQL has a single placeholder, so the order ID always goes to index 1.
        statement.setLong(1, orderID);
    }

    @Override
    protected String formSQL() throws Exception
    {
        return SQL;
    }

}
