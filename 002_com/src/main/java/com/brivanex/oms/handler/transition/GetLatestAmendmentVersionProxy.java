/*
 * Supplies a prepared query that returns the highest version among an order and every order
 * recorded as its amendment. The same order id fills both placeholders: the first for the
 * amendment join and the second for the order's own header row.
 */
package com.brivanex.oms.handler.transition;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetLatestAmendmentVersionProxy extends PreparedProxy {
	
	private static final Log log=LogFactory.getLog(GetLatestAmendmentVersionProxy.class);

	/**
	 * The union adds the order's own version, so the result is that version even when there are no
	 * amendment rows. For example, amendments at versions 3 and 5 over an order at version 2 give
	 * 5.
	 */
	private static String SQL = "select max(maxversion) from " +
									"(" +
										"select max(version) as maxversion from om_order_amendment amendment, om_order_header header " +
										"where amendment.order_seq_id=? " +
										"and amendment.amendment_order_id = header.order_seq_id " +
										"union " +
										"select version as maxversion from om_order_header where order_seq_id=?" +
									")";
	
	private static final int _ORIGINAL_ORDER_SEQ_ID = 1;
	private static final int _ORIGINAL_ORDER_SEQ_ID_2 = 2;
	
	private final long orderID;

	public GetLatestAmendmentVersionProxy(long orderID) {
		this.orderID = orderID;
	}

	@Override
	protected String formSQL() {
		return SQL;
	}

	@Override
	public void prepareStatement(PreparedStatement statement) throws SQLException {
		statement.setLong(_ORIGINAL_ORDER_SEQ_ID, orderID);
		statement.setLong(_ORIGINAL_ORDER_SEQ_ID_2, orderID);
		
		if(log.isDebugEnabled())
			log.debug("sql:" + SQL + " order id:" + orderID);
	}
}
