/*
 * Wraps a collection of CreateNodeSQLData entries so it can be bound as one OM_T_CREATE_NODES1
 * collection parameter. toDatum unwraps the JDBC connection to OracleConnection and builds an
 * ARRAY from the collection's elements, each of which writes itself through writeSQL.
 */
package com.brivanex.oms.handler.order;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;

import oracle.jdbc.OracleConnection;
import oracle.sql.Datum;
import oracle.sql.ORAData;

/**
 * Array of CreateNodeSQLData.class
 * 
 */
public class CreateNodesSQLData implements ORAData {
	public static final String SQLTYPE = "OM_T_CREATE_NODES1";

	private final Collection<CreateNodeSQLData> createNodesList;

    public CreateNodesSQLData(Collection<CreateNodeSQLData> createNodesList) {
		this.createNodesList = createNodesList;
	}

	public Datum toDatum(Connection conn) throws SQLException { 
		OracleConnection oconn = conn.unwrap(OracleConnection.class);
		return oconn.createARRAY(SQLTYPE, createNodesList.toArray());
	}
}
