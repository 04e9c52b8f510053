/*
 * Wraps the date dependency resolutions as one Oracle collection of type OM_T_ORCH_DEPEND_DATES,
 * so they can be bound as a single statement parameter.
 */
package com.brivanex.oms.handler.transition;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;

import oracle.jdbc.OracleConnection;
import oracle.sql.Datum;
import oracle.sql.ORAData;

public class DateDependencyResolutionsSQLData implements ORAData {
	public static final String SQLTYPE = "OM_T_ORCH_DEPEND_DATES";

    private Collection<DateDependencyResolutionSQLData>
			dateDependencyResolutions = null;

	public DateDependencyResolutionsSQLData(
        Collection<DateDependencyResolutionSQLData> dateDependencyResolutions) {
		this.dateDependencyResolutions = dateDependencyResolutions;
	}

	/**
	 * The collection must not be null. Each element is written through its own writeSQL when the
	 * array is built.
	 */
	@Override
	public Datum toDatum(Connection conn) throws SQLException {
		final OracleConnection oconn = conn.unwrap(OracleConnection.class);
		return oconn.createARRAY(SQLTYPE, dateDependencyResolutions.toArray());
	}
}
