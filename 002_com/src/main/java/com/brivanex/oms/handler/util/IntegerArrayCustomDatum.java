/*
 * Wraps a long array so that, when bound, it becomes an Oracle ARRAY of the SQL collection type
 * OM_T_OM_INTEGERS.
 */
package com.brivanex.oms.handler.util;

import java.sql.SQLException;

import oracle.jdbc.driver.OracleConnection;
import oracle.sql.CustomDatum;
import oracle.sql.Datum;

public class IntegerArrayCustomDatum implements CustomDatum {

	public static final String SQLTYPE = "OM_T_OM_INTEGERS";
	
	private long[] integerValues = null;

	public IntegerArrayCustomDatum(long[] integerValues) {
		super();
		this.integerValues = integerValues;
	}

	protected String getSQLType() {
		return SQLTYPE;
	}

	public Datum toDatum(OracleConnection conn) throws SQLException {
		// The connection builds the ARRAY from the array reference held since construction.
		return conn.createARRAY(getSQLType(), integerValues);
	}
}
