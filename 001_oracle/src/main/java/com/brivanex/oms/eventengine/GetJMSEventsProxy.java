/*
 * Builds and binds a SELECT that locks unprocessed rows (status null) of om_jms_event in
 * order_seq_id order. Optional order-ID ranges narrow the rows. With more than one cluster slot,
 * the query also keeps only orders whose hash falls in this member's slot range or that are in the
 * high-activity list. formSQL and prepareStatement must agree on placeholder order: range bounds
 * first, then slot count, minimum slot, maximum slot and the array.
 */
package com.brivanex.oms.eventengine;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;
import com.brivanex.oms.handler.cluster.ClusterMemberSlotRange;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.ARRAY;

import org.apache.commons.lang3.Range;

public class GetJMSEventsProxy extends PreparedProxy{
	private static final String SQL_TYPE_ORDER_IDS = "OM_T_ORDER_IDS";
	
	private final ClusterMemberSlotRange slotRange;
	private final Long[] highActivityOrders;
	private final List<Range<Long>> orderIdRanges;
	
	public GetJMSEventsProxy(ClusterMemberSlotRange slotRange, Long[] highActivityOrders,
			List<Range<Long>> orderIdRanges) {
		super();
		this.slotRange = slotRange;
		this.highActivityOrders = highActivityOrders;
		// A null list becomes empty, so formSQL and prepareStatement can test isEmpty without null
		// checks.
		if (orderIdRanges == null) {
			this.orderIdRanges = new ArrayList<Range<Long>>();
		}
		else {
			this.orderIdRanges = orderIdRanges;
		}
	}

	@Override
	public String formSQL() throws Exception {
		StringBuilder result = new StringBuilder("select ");
		// Range filtering takes precedence: when ranges are present, the range-scan hint is used
		// even in a multi-slot cluster.
		if (!orderIdRanges.isEmpty()) {
			result.append("/*+ index_rs(om_jms_event XPKOM_JMS_EVENT) */ ");
		}
		else if (slotRange.getTotalClusterSlots() > 1) {
			result.append("/*+ index(om_jms_event XPKOM_JMS_EVENT) */ ");
		}
		result.append("* from om_jms_event where ");
		if (!orderIdRanges.isEmpty()) {
			result.append("(");
			// Two ranges yield: (order_seq_id between ? and ? or order_seq_id between ? and ? )
			// and
			for (int i = 0; i < orderIdRanges.size(); i++) {
				result.append("order_seq_id between ? and ? ");
				if (i < orderIdRanges.size() - 1) {
					result.append("or ");
				}
			}
			
			result.append(") and ");
		}
		result.append("status is null ");
		if (slotRange.getTotalClusterSlots() > 1) {
			result.append("and ((om_handler_pkg.order_id_hash(order_seq_id, ?) between ? and ?) or (order_seq_id member of ? )) ");
			// Multi-slot members wait up to 30 seconds for locks, while a single-slot setup fails
			// at once with nowait.
			result.append("order by order_seq_id for update wait 30");
		} else {
			result.append("order by order_seq_id for update nowait");
		}
		return result.toString();
	}

	@Override
	public void prepareStatement(PreparedStatement statement)
			throws SQLException {
		int argPos = 1;
		for (Range<Long> range : orderIdRanges) {
			statement.setLong(argPos++, range.getMinimum());
			statement.setLong(argPos++, range.getMaximum());
		}
		
		if(slotRange.getTotalClusterSlots() > 1) {
			statement.setInt(argPos++, slotRange.getTotalClusterSlots());
			statement.setInt(argPos++, slotRange.getMinimumSlot());
			statement.setInt(argPos++, slotRange.getMaximumSlot());		
			
			OracleConnection oconn = connection.unwrap(OracleConnection.class);
			ARRAY array = oconn.createARRAY(SQL_TYPE_ORDER_IDS,
					highActivityOrders);
			((OraclePreparedStatement) statement).setArray(argPos++, array);

		}
		
	}

}
