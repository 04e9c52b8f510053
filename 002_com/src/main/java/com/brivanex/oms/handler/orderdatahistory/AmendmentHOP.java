/*
 * Loads one amendment id for an order and compensation id by running AmendmentHOPProxy and copying
 * its output into a new instance.
 */
package com.brivanex.oms.handler.orderdatahistory;

import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.order.cache.compensation.FlowPerpective;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AmendmentHOP {

	private static final Log log = LogFactory.getLog(FlowPerpective.class);

	public static AmendmentHOP getAmendmentHOP(long orderId, long compensationId)  {
		AmendmentHOP hop = new AmendmentHOP();
		AmendmentHOPProxy proxy = new AmendmentHOPProxy(orderId, compensationId);
		// A failed execute becomes an unchecked exception. close runs in every case, and its own
		// failure is only logged, so it does not replace the result or the first error.
		try {
			proxy.execute();
			hop.setAmendmentId(proxy.getAmendmentId());
		} catch (ProxyException x) {
			throw new RuntimeException("Error loading flow history.", x);
		} finally {
			try {
				proxy.close();
			} catch (ProxyException ex) {
				log.error("Error closing flow perspective proxy.",ex);
			}
		}
		return hop;
	}
	
	private long amendmentId;

	private void setAmendmentId(long amendmentId) {
		this.amendmentId = amendmentId;
	}

	public long getAmendmentId() {
		return amendmentId;
	}
}
