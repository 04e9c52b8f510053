package com.brivanex.oms.request;

import java.util.Set;

import oracle.communications.ordermanagement.metadata.CartridgeDef;

/**
 * Read-only request for order types and sources, narrowed to a given set of cartridges.
 */
public class OrderTypesNSourcesRequest extends BaseRequest {

	public OrderTypesNSourcesRequest(int clientType, String userID) {
		super(ORDER_TYPES_N_SOURCES_REQUEST, userID, clientType);
	}

	public void setCartridges(Set<CartridgeDef> cartridges) {
		setParameter(CARTRIDGES, cartridges);
	}

	public Set<CartridgeDef> getCartridges() throws BadParameterException {
		// The raw Set yields an unchecked conversion to Set<CartridgeDef>; element types are
		// not checked here.
		return getParameterAsSet(CARTRIDGES);
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

}
