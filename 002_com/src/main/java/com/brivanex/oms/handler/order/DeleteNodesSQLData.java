/*
 * Wraps a collection of DeleteNodeSQLData entries so it can be bound as one OM_T_DELETE_NODES
 * collection parameter through the CustomDatum interface, building the ARRAY on the driver
 * connection it receives.
 */
package com.brivanex.oms.handler.order;

import java.sql.SQLException;
import java.util.Collection;

import oracle.jdbc.driver.OracleConnection;
import oracle.sql.CustomDatum;
import oracle.sql.Datum;

/**
 * Array of DeleteNodeSQLData.class
 * 
 */
public class DeleteNodesSQLData implements CustomDatum {

    /**
     * Stated type must match SQL type of above given node table.
     */
    public static final String SQLTYPE = "OM_T_DELETE_NODES";

    private Collection<DeleteNodeSQLData> deleteNodesList = null;

    public DeleteNodesSQLData(Collection<DeleteNodeSQLData> deleteNodesList) {
        this.deleteNodesList = deleteNodesList;
    }

    public Datum toDatum(OracleConnection conn) throws SQLException {
        // An empty list gives an empty ARRAY, while a null list throws NullPointerException at
        // toArray.
        return conn.createARRAY(SQLTYPE, deleteNodesList.toArray());
    }
}
