/*
 * Wraps an array of STRUCT elements so the Oracle driver can bind it as the collection type
 * OM_T_ORDERS_TO_TRANSITION.
 */
package com.brivanex.oms.handler.util;

import java.sql.SQLException;

import oracle.jdbc.driver.OracleConnection;
import oracle.sql.CustomDatum;
import oracle.sql.Datum;
import oracle.sql.STRUCT;

public class OrdersToTransitionArrayCustomDatum implements CustomDatum
{

    public final static String SQLTYPE = "OM_T_ORDERS_TO_TRANSITION";
    private STRUCT[] orders = null;

    public OrdersToTransitionArrayCustomDatum(STRUCT[] orders)
    {
        // The array reference is stored as given, so changes the caller makes before toDatum are
        // included.
        this.orders = orders;
    }
    
    public static String getSQLType() 
    {
        return SQLTYPE;
    }
    
    public Datum toDatum( OracleConnection conn ) throws SQLException
    {
        // Builds the ARRAY on the supplied connection each time it is called.
        return conn.createARRAY( getSQLType(), orders);
    }

}
