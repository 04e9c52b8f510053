/*
 * Supplies the four-parameter om_wf_api.get_flow_latest_HOP call text and inherits every other
 * query step from FlowPerspectiveProxy.
 */
package com.brivanex.oms.handler.order.cache.compensation;

public class FlowLatestHOPProxy extends FlowPerspectiveProxy {

	private static final String SQL = "begin om_wf_api.get_flow_latest_HOP(?,?,?,?); end;";

	public FlowLatestHOPProxy(long orderId, long amendmentId) {
		super(orderId, amendmentId);
	}

	@Override
	protected String formSQL() throws Exception {
		return SQL;
	}

}
