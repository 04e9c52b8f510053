/*
 * Wraps a collection of decomposition stages as one Oracle array of type OM_T_ORCH_DECOMP_STAGES,
 * for use as a single statement parameter.
 */
package com.brivanex.oms.handler.transition;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;

import oracle.jdbc.OracleConnection;
import oracle.sql.Datum;
import oracle.sql.ORAData;

public class DecompositionStagesSQLData implements ORAData {
	public static final String SQLTYPE = "OM_T_ORCH_DECOMP_STAGES";

    private Collection<DecompositionStageSQLData> decompositionStages = null;

	public DecompositionStagesSQLData(
        Collection<DecompositionStageSQLData> decompositionStages) {
		this.decompositionStages = decompositionStages;
	}

	/**
	 * The collection must not be null. Each element supplies its attributes through its writeSQL.
	 */
	@Override
	public Datum toDatum(Connection conn) throws SQLException {
		final OracleConnection oconn = conn.unwrap(OracleConnection.class);
		return oconn.createARRAY(SQLTYPE, decompositionStages.toArray());
	}
}
