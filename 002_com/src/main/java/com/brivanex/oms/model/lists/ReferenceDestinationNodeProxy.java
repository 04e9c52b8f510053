/*
 * Calls a PL/SQL function for one order node id to learn whether the node has a reference
 * destination and what the destination node id is. formSQL supplies the block, prepareStatement
 * binds the node id and registers both outputs, and retrieveOutputValues stores them for
 * hasReferenceDest and getDestNodeId.
 */
package com.brivanex.oms.model.lists;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ReferenceDestinationNodeProxy extends CallableProxy
{

	/**
	 * Placeholder 1 receives the function result, 2 is the node id and 3 is the destination node
	 * id; the remaining out arguments go into block-local variables and are discarded.
	 */
	private static final String SQL =
		"declare\n"+
		"  v_dest_node_type     OM_ORDER_INSTANCE.ORDER_NODE_TYPE%TYPE;\n"+
		"  v_ref_node_id  pls_integer;\n"+
		"  v_ref_dest_node_id   pls_integer;\n"+
		"  v_ref_dest_node_type OM_ORDER_INSTANCE.ORDER_NODE_TYPE%TYPE;\n"+
		"begin\n"+
		"  ? := OM_ORDINST_VALUE_PKG.get_reference_destinations(\n"+
		"         ?,?,v_dest_node_type,v_ref_node_id,v_ref_dest_node_id,v_ref_dest_node_type);\n"+
		"end;\n";

	private static final int _IS_REF = 1;
	private static final int _NODE_ID = 2;
	private static final int _DEST_NODE_ID = 3;

	private final long node_id;
	private boolean has_reference_dest;
	private Long dest_node_id;

	public ReferenceDestinationNodeProxy(Connection conn, long node_id)
	{
		super(conn);
		this.node_id = node_id;
	}

	public boolean hasReferenceDest() {
		return has_reference_dest;
	}

	public Long getDestNodeId() {
		return dest_node_id;
	}

	@Override
	protected void prepareStatement(CallableStatement statement)
	throws SQLException {
		statement.registerOutParameter(_IS_REF, oracle.jdbc.OracleTypes.INTEGER);
		statement.registerOutParameter(_DEST_NODE_ID, oracle.jdbc.OracleTypes.INTEGER);
		statement.setLong(_NODE_ID, this.node_id);
	}

	@Override
	protected ResultSet retrieveOutputValues(CallableStatement statement)
	throws SQLException {
		// Only a returned 1 counts as having a reference destination.
		this.has_reference_dest = statement.getLong(_IS_REF) == 1;
		this.dest_node_id = statement.getLong(_DEST_NODE_ID);
		// getLong gives 0 for SQL NULL, so wasNull turns a missing destination into null instead
		// of node 0.
		if (statement.wasNull()) this.dest_node_id = null;
		// The call produces no result set; every result comes back through the out parameters.
		return null;
	}

	@Override
	protected String formSQL() throws Exception {
		return SQL;
	}

}
