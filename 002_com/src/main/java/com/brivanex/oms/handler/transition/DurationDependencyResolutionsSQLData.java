/*
 * Turns a collection of duration-dependency entries into one Oracle array value of the type named
 * by SQLTYPE, so the whole set can be bound as a single database parameter. The collection is kept
 * as passed and is converted only when the driver calls toDatum.
 */
package com.brivanex.oms.handler.transition;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;

import oracle.jdbc.OracleConnection;
import oracle.sql.Datum;
import oracle.sql.ORAData;

/**
 * Wrapper class of the array of DurationDependencyResolutionSQLData type.
 */
public class DurationDependencyResolutionsSQLData implements ORAData {
	
	public static final String SQLTYPE="OM_T_ORCH_DEPEND_DURATIONS";
	
	private Collection<DurationDependencyResolutionSQLData> durationDependencyResolutions=null;
	
	public DurationDependencyResolutionsSQLData(Collection<DurationDependencyResolutionSQLData> durationDependencyResolutions) {
		this.durationDependencyResolutions=durationDependencyResolutions;
	}

	@Override
	public Datum toDatum(Connection conn) throws SQLException {
		OracleConnection oconn = conn.unwrap(OracleConnection.class);
		// Each element of the Object array must itself map to the array's element type. A null
		// collection fails here on toArray.
		return oconn.createARRAY(SQLTYPE,durationDependencyResolutions.toArray());
		
	}
}
