/*
 * Wraps CompletionDependencySQLData elements as a database array of type
 * OM_T_COMPLETION_DEPENDENCIES. The constructor gives each element the connection that element
 * needs to build its own nested arrays while it is written.
 */
package com.brivanex.oms.handler.transition;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;

import oracle.jdbc.OracleConnection;
import oracle.sql.Datum;
import oracle.sql.ORAData;

public class CompletionDependenciesSQLData implements ORAData {

	public static final String SQLTYPE = "OM_T_COMPLETION_DEPENDENCIES";

	/**
	 * Holds the caller's collection as passed in, without copying it.
	 */
	private Collection<CompletionDependencySQLData> completionDependencies = null;

	public CompletionDependenciesSQLData(Collection<CompletionDependencySQLData> systemInteractionsCreateData, Connection conn) {
		completionDependencies = systemInteractionsCreateData;
		for (CompletionDependencySQLData completionDependency : completionDependencies) {
			// Needed because CompletionDependencySQLData.writeSQL unwraps this connection to
			// create its nested arrays.
			completionDependency.setConnection(conn);
		}
	}

	@Override
	public Datum toDatum(Connection conn) throws SQLException {
		OracleConnection oconn = conn.unwrap(OracleConnection.class);
		// The elements are passed as an Object array. The driver then writes each one through its
		// SQLData writeSQL.
		return oconn.createARRAY(SQLTYPE, completionDependencies.toArray());
	}
}
