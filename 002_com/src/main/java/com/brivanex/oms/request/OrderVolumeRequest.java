/*
 * Order-volume report request that adds a time unit and a from/to Timestamp window to the filters
 * inherited from OrderReportRequest.
 */
package com.brivanex.oms.request;

import java.sql.Timestamp;

public class OrderVolumeRequest extends OrderReportRequest {

	public OrderVolumeRequest(int clientType, String userID) {
		super(ORDER_VOLUME_REQUEST, clientType, userID);
	}

	public void setUnit(int level) {
		setParameter(UNIT, new Integer(level));
	}

	public int getUnit() throws BadParameterException {
		return getParameterAsInt(UNIT);
	}

	public void setFrom(Timestamp time) {
		setParameter(FROM_TIME, time);
	}

	public Timestamp getFrom() throws BadParameterException {
		// The stored value is cast, so anything other than a Timestamp under FROM_TIME throws
		// ClassCastException here, while null passes through.
		return (Timestamp) getParameter(FROM_TIME);
	}

	public void setTo(Timestamp time) {
		setParameter(TO_TIME, time);
	}

	public Timestamp getTo() throws BadParameterException {
		return (Timestamp) getParameter(TO_TIME);
	}

}
