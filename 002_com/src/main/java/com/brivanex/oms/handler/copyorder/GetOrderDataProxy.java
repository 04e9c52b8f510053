/*
 * Selects the stored nodes of one order instance by order sequence ID: node ID, index, type,
 * numeric and text values, and parent index. The order ID passed to the constructor is bound as
 * the single placeholder in prepareStatement.
 */
package com.brivanex.oms.handler.copyorder;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class GetOrderDataProxy extends PreparedProxy
{
    
    /**
     * The query has no ORDER BY, so rows come back in the order the database returns them.
     * parent_node_index links each node to its parent by index, not by node ID.
     */
    private static final String SQL = "SELECT " +
                                            "order_node_id, " +
                                            "order_node_index, " +
                                            "order_node_type, " +
                                            "node_value_num, " +
                                            "node_value_text, " +
                                            "parent_node_index " +
                                        "FROM om_order_instance " +
                                        "WHERE order_seq_id = ?"; 
    private final long orderID;
                    
    /**
     * Constructor.
     * @param orderID
     */
    public GetOrderDataProxy(long orderID)
    {
        super();
        this.orderID = orderID;
    }
                    
    @Override
    public void prepareStatement(PreparedStatement statement)
                                                                   throws SQLException
    {
        statement.setLong(1, orderID);
    }

    @Override
    protected String formSQL() throws Exception
    {
        return SQL;
    }
}
