/*
 * Subclasses UpdateOrderRequest but carries the proxy key instead, together with an
 * UpdateOrderRequestType. That value is held in a plain field rather than a request parameter, and
 * the setter can replace it after construction.
 */
package com.brivanex.oms.request;

import com.metasolv.provisioning.ws.xmlbean.UpdateOrderRequestType;

public class UpdateOrderProxyRequest extends UpdateOrderRequest {

	private static final long serialVersionUID = 8317225334642726984L;
	
	private UpdateOrderRequestType updateOrderRequestType;

	public UpdateOrderProxyRequest(int clientType, String userID, UpdateOrderRequestType updateOrderRequestType) {
		// The name key goes first, followed by clientType and then userID, matching the
		// UpdateOrderRequest constructor used here.
		super(RequestNameKeys.UPDATE_ORDER_PROXY_REQUEST, clientType, userID);
		setUpdateOrderRequestType(updateOrderRequestType);
	}

	public UpdateOrderRequestType getUpdateOrderRequestType() {
		return updateOrderRequestType;
	}

	public void setUpdateOrderRequestType(UpdateOrderRequestType updateOrderRequestType) {
		this.updateOrderRequestType = updateOrderRequestType;
	}

}
