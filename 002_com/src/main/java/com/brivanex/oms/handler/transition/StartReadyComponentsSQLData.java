/*
 * Turns a collection of StartReadyComponentSQLData into an OM_T_START_READY_COMPONENTS array when
 * the driver asks for its Datum.
 */
package com.brivanex.oms.handler.transition;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;

import oracle.jdbc.OracleConnection;
import oracle.sql.Datum;
import oracle.sql.ORAData;

/**
 * Represents the collection of components ready to start, mapped to
 * OM_T_START_READY_COMPONENTS object type.
 */
public class StartReadyComponentsSQLData implements ORAData{
    public final static String SQLTYPE = "OM_T_START_READY_COMPONENTS";
    private final transient Collection<StartReadyComponentSQLData> startReadyComponentList;

    /** Constructor */
    public StartReadyComponentsSQLData(Collection<StartReadyComponentSQLData> startReadyComponentList) {
        super();
        this.startReadyComponentList = startReadyComponentList;
    }
    @Override
    public Datum toDatum(Connection conn) throws SQLException {
        OracleConnection oconn = conn.unwrap(OracleConnection.class);
        // The collection is read only here, not in the constructor, so the array holds whatever
        // the collection contains when the driver converts it; an empty collection gives an empty
        // array.
        return oconn.createARRAY(SQLTYPE,startReadyComponentList.toArray());
    }
}
