/*
 * Wraps a collection of component-create entries as one Oracle array parameter of the type named
 * by SQLTYPE. The constructor also hands each entry the connection it needs to build its own
 * nested index array when the driver writes it.
 */
package com.brivanex.oms.handler.transition;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;

import oracle.jdbc.OracleConnection;
import oracle.sql.Datum;
import oracle.sql.ORAData;

/**
 * Wrapper class of the array of ExecutableComponentCreateSQLData type.
 */
public class ExecutableComponentsCreateSQLData implements ORAData {
	
	public static final String SQLTYPE="OM_T_ORCH_COMP_CREATE_INFOS";
	
	private Collection<ExecutableComponentCreateSQLData> systemInteractionsCreateData=null;
	
	public ExecutableComponentsCreateSQLData(Collection<ExecutableComponentCreateSQLData> systemInteractionsCreateData, Connection conn) {
		this.systemInteractionsCreateData=systemInteractionsCreateData;
		// This must happen before binding, because each element's writeSQL unwraps this
		// connection. An element added to the collection later has no connection and cannot be
		// written.
		for(ExecutableComponentCreateSQLData systemInteraction : systemInteractionsCreateData){
			systemInteraction.setConnection(conn);
		}
	}

	@Override
	public Datum toDatum(Connection conn) throws SQLException {
		OracleConnection oconn = conn.unwrap(OracleConnection.class);
		return oconn.createARRAY(SQLTYPE,systemInteractionsCreateData.toArray());
		
	}
}
