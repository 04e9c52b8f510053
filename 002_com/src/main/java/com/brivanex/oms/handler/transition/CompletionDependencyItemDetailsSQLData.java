/*
 * Packages a collection of item-detail objects as a database array of type
 * OM_T_COMPLDEP_ITEM_DETAILS for binding as a single value.
 */
package com.brivanex.oms.handler.transition;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;

import oracle.jdbc.OracleConnection;
import oracle.sql.Datum;
import oracle.sql.ORAData;

public class CompletionDependencyItemDetailsSQLData  implements ORAData  {

	public static final String SQLTYPE = "OM_T_COMPLDEP_ITEM_DETAILS";
	
	private Collection<CompletionDependencyItemDetailSQLData> itemDetails = null;
	
	public CompletionDependencyItemDetailsSQLData(Collection<CompletionDependencyItemDetailSQLData> itemDetails) {
		this.itemDetails = itemDetails;
	}
	
	@Override
	public Datum toDatum(Connection conn) throws SQLException {
		OracleConnection oconn = conn.unwrap(OracleConnection.class);
        // Passes the stored collection to the driver as an Object array, and each element is
        // written through its own writeSQL.
        return oconn.createARRAY(SQLTYPE, itemDetails.toArray());
    }
}
