/*
 * Calls OM_WF_API.del_order_state_pending_event with an order id and a state history change id;
 * both setters should run before prepareStatement, because any field left unset is bound as 0.
 */
package com.brivanex.oms.eventengine;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DelOrderStatePendingEventProxy extends CallableProxy 
{
	private static final Log log = LogFactory.getLog(DelOrderStatePendingEventProxy.class);

	static private String SQL=
					      " begin OM_WF_API.del_order_state_pending_event(?,?); end;";

	/**
	 * _dummy takes ordinal 0, so ORDER_SEQ_ID gets 1 and HIST_STATE_SEQ_ID gets 2, matching the
	 * 1-based JDBC placeholder positions; inserting a new entry shifts the later ones.
	 */
	public enum Params {
        _dummy,
        ORDER_SEQ_ID,	
        HIST_STATE_SEQ_ID
    }
	
	private long orderId;	
	private long histStateChangeId; 

	@Override
	protected void prepareStatement(CallableStatement statement) throws SQLException {
		statement.setLong(Params.ORDER_SEQ_ID.ordinal(),getOrderId());		
		statement.setLong(Params.HIST_STATE_SEQ_ID.ordinal(),getStateHistChangeId());		
	}

	@Override
	protected String formSQL() throws Exception {	
		return SQL;
	}
	
	/**
	 * constructor method
	 */
	public DelOrderStatePendingEventProxy(){
	}
	
	public void setOrderId(long orderId) {
		this.orderId = orderId;
	}

	public void setStateHistChangeId(long histStateChangeId) {
		this.histStateChangeId = histStateChangeId;
	}

	public long getOrderId() {
		return  orderId;
	}

	public long getStateHistChangeId() {
		return  histStateChangeId;
	}

	@Override
	protected ResultSet retrieveOutputValues(CallableStatement statement)
			throws SQLException {
		// Both placeholders are bound as inputs only, so there is nothing to read back.
		return null;
	}
}
