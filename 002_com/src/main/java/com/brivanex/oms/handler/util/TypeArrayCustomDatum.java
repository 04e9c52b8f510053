/*
 * Adapts a Java string array to an Oracle SQL collection type so it can be bound as a statement
 * parameter.
 */
package com.brivanex.oms.handler.util;

import java.sql.SQLException;
import java.util.Arrays;

import oracle.jdbc.driver.OracleConnection;
import oracle.sql.CustomDatum;
import oracle.sql.Datum;

public class TypeArrayCustomDatum implements CustomDatum {

    public static final String SQLTYPE = "OM_T_OM_TYPES"; 

    private final String[] stringValues;
    
    /**
     * Null input becomes an empty array, and other input is copied, so later changes to the
     * caller's array do not reach the bound value.
     */
    public TypeArrayCustomDatum(String[] stringValues) {
        if (stringValues == null) {
            this.stringValues = new String[]{};
        }
        else {
            this.stringValues = Arrays.copyOf(stringValues, stringValues.length);
        }
    }

    /**
     * Protected so a subclass can bind the same values under another collection type name.
     */
    protected String getSQLType() {
        return SQLTYPE;
    }
    
    @Override
    public Datum toDatum(OracleConnection conn) throws SQLException {        
        return conn.createARRAY(getSQLType(), stringValues);
    }
}
