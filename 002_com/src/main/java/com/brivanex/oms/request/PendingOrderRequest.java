/*
 * Pending-order report request that adds a summary level to the inherited report filters.
 */
package com.brivanex.oms.request;

public class PendingOrderRequest extends OrderReportRequest {

	/**
	 * Summary-level codes 0 to 2 for setSummaryLevel, which stores any int as an Integer without
	 * checking the range.
	 */
	public static final int SUMMARY_RESPONSIBILITY = 0;

	public static final int SUMMARY_TASK = 1;

	public static final int SUMMARY_STATE = 2;

	public PendingOrderRequest(int clientType, String userID) {
		super(PENDING_ORDER_REQUEST, clientType, userID);
	}

	public void setSummaryLevel(int level) {
		setParameter(SUMMARY_LEVEL, new Integer(level));
	}

	public int getSummaryLevel() throws BadParameterException {
		return getParameterAsInt(SUMMARY_LEVEL);
	}

}
