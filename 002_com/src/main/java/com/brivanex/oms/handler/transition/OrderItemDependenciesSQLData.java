package com.brivanex.oms.handler.transition;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;

import oracle.jdbc.OracleConnection;
import oracle.sql.Datum;
import oracle.sql.ORAData;

/**
 * The class represents the order item dependencies passed to the database
 * mapped to OM_T_ITEM_DEPENDENCIES object type.
 *
 * Properties:
 * <ul>
 * <li>orderItemDependencies</li>
 * </ul>
 *
 * @see com.brivanex.oms.handler.transition.OrderItemDependencySQLData
 */
public class OrderItemDependenciesSQLData implements ORAData {

    /**
     * Database collection type whose elements are OM_T_ITEM_DEPENDENCY objects.
     */
    public final static String SQLTYPE = "OM_T_ITEM_DEPENDENCIES";

    private Collection<OrderItemDependencySQLData> orderItemDependencies = null;

    /**
     * The collection is kept by reference. Every element gets the connection now, because each
     * element's writeSQL needs one to build its index arrays.
     */
    public OrderItemDependenciesSQLData(Collection<OrderItemDependencySQLData> orderItemDependencies, Connection conn) {
        this.orderItemDependencies  = orderItemDependencies;

        // Set the connection on each one....
        for(OrderItemDependencySQLData orderItemDependency : orderItemDependencies) {
            orderItemDependency.setConnection(conn);
        }
    }

    @Override
    public Datum toDatum(Connection conn) throws SQLException {
        OracleConnection oconn = conn.unwrap(OracleConnection.class);
        // The array is built with the connection passed to toDatum, while the elements keep the
        // connection given in the constructor.
        return oconn.createARRAY(SQLTYPE, orderItemDependencies.toArray());
    }
}
