/*
 * Builds and binds a locking SELECT over om_jms_thread rows in order_seq_id order. In a multi-slot
 * cluster, it is narrowed to orders hashed into this member's slot range or listed as
 * high-activity.
 */
package com.brivanex.oms.eventengine;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;
import com.brivanex.oms.handler.cluster.ClusterMemberSlotRange;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.ARRAY;

public class GetTaskAssignmentEventProxy extends PreparedProxy {
	private static final String SQL_TYPE_ORDER_IDS = "OM_T_ORDER_IDS";
	
	private final ClusterMemberSlotRange slotRange;
	private final Long[] highActivityOrders;

	public GetTaskAssignmentEventProxy(ClusterMemberSlotRange slotRange,
			Long[] highActivityOrders) {
		super();
		this.slotRange = slotRange;
		this.highActivityOrders = highActivityOrders;
	}

	@Override
	protected String formSQL() throws Exception {
		// With one slot every row is selected, and nowait makes a held lock fail at once; with
		// more slots, locks are waited on for up to 30 seconds.
		if(slotRange.getTotalClusterSlots() > 1) {
			return "select * from om_jms_thread where (om_handler_pkg.order_id_hash(order_seq_id, ?) between ? and ?) "
					+ "or (order_seq_id member of ?) order by order_seq_id for update wait 30";
		} else {
			return "select * from om_jms_thread order by order_seq_id for update nowait";
		}
	}

	@Override
	public void prepareStatement(PreparedStatement statement)
			throws SQLException {
		// Binds nothing for a single slot, matching the placeholder-free query; otherwise bind
		// order follows the text: total slots, minimum, maximum, array.
		if(slotRange.getTotalClusterSlots() > 1) {
			statement.setInt(1, slotRange.getTotalClusterSlots());
			statement.setInt(2, slotRange.getMinimumSlot());
			statement.setInt(3, slotRange.getMaximumSlot());			
			OracleConnection oconn = connection.unwrap(OracleConnection.class);
			ARRAY array = oconn.createARRAY(SQL_TYPE_ORDER_IDS,
					highActivityOrders);
			((OraclePreparedStatement) statement).setArray(4, array);
		}
		
	}

}
