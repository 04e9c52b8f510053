/*
 * Packs a collection of UpdateNodeSQLData into one Oracle ARRAY of type OM_T_UPDATE_NODES, so that
 * it can be bound as a single statement parameter; the elements keep the collection's iteration
 * order.
 */
package com.brivanex.oms.handler.order;

import java.sql.SQLException;
import java.util.Collection;

import oracle.jdbc.driver.OracleConnection;
import oracle.sql.CustomDatum;
import oracle.sql.Datum;

public class UpdateNodesSQLData implements CustomDatum {

    public static final String SQLTYPE = "OM_T_UPDATE_NODES";

    private final Collection<UpdateNodeSQLData> updateNodesList;

    public UpdateNodesSQLData(
            final Collection<UpdateNodeSQLData> updateNodesList ) {
        this.updateNodesList = updateNodesList;
    }

    public Datum toDatum( final OracleConnection conn ) throws SQLException {
        return conn.createARRAY( SQLTYPE, updateNodesList.toArray() );
    }
}
