/*
 * Wraps a Long array so that, when bound, it becomes an Oracle ARRAY of the SQL collection type
 * OM_T_OM_LONGS.
 */
package com.brivanex.oms.handler.util;

import java.sql.SQLException;

import oracle.jdbc.driver.OracleConnection;
import oracle.sql.CustomDatum;
import oracle.sql.Datum;

public class LongArrayCustomDatum implements CustomDatum {

	public static final String SQLTYPE = "OM_T_OM_LONGS";
	
	private Long[] longValues = null;

	public LongArrayCustomDatum(Long[] integerValues) {
		super();
		this.longValues = integerValues;
	}

	protected String getSQLType() {
		return SQLTYPE;
	}

	public Datum toDatum(OracleConnection conn) throws SQLException {
		// The array given to the constructor is passed as is to createARRAY.
		return conn.createARRAY(getSQLType(), longValues);
	}
}
