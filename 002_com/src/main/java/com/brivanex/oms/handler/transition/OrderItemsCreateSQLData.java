package com.brivanex.oms.handler.transition;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;

import oracle.jdbc.OracleConnection;
import oracle.sql.Datum;
import oracle.sql.ORAData;

/**
 * The class represents the data passed to create order items in the database
 * mapped to OM_T_ORCH_ITEM_CREATE_INFOS object type.
 *
 * Properties:
 * <ul>
 * <li>orderItemsCreateData</li>
 * </ul>
 *
 * @see com.brivanex.oms.handler.transition.OrderItemCreateSQLData
 */
public class OrderItemsCreateSQLData implements ORAData {

    /**
     * Database collection type whose elements are OM_T_ORCH_ITEM_CREATE_INFO objects.
     */
    public final static String SQLTYPE = "OM_T_ORCH_ITEM_CREATE_INFOS";

    private Collection<OrderItemCreateSQLData> orderItemsCreateData = null;

    /**
     * The conn parameter is ignored here; toDatum sets the connection on each element instead.
     */
    public OrderItemsCreateSQLData(Collection<OrderItemCreateSQLData> orderItemsData, Connection conn) {
        this.orderItemsCreateData = orderItemsData;
    }


    /**
     * The connection is assigned to the elements right before the array is built, because each
     * element's writeSQL needs it.
     */
    @Override
    public Datum toDatum(Connection conn)  throws SQLException {
        // Set the connection on each one....
        for(OrderItemCreateSQLData orderItemCreateSQLData : orderItemsCreateData) {
            orderItemCreateSQLData.setConnection(conn);
        }
        OracleConnection oconn = conn.unwrap(OracleConnection.class);
        return oconn.createARRAY(SQLTYPE, orderItemsCreateData.toArray());
    }
}
