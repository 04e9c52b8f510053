/*
 * A read-only request for listing states and statuses that goes out under its own request name and
 * adds a cartridge ID to the order and history IDs it inherits.
 */
package com.brivanex.oms.request;

public class ListStatesNStatusesAndTransitionAccessRequest extends ListStatesNStatusesRequest {
	
	public ListStatesNStatusesAndTransitionAccessRequest(String userID, int clientType) {
		super(RequestNameKeys.LIST_STATES_N_STATUSES_AND_TRANSITION_ACCESS_REQUEST, userID, clientType);
	}
	
	/**
	 * Boxes the ID and stores it under CARTRIDGE_ID, the key getCartrdigeID reads back.
	 */
	public void setCartrdigeID(long cartridgeID) throws BadParameterException {
		setParameter("CARTRIDGE_ID", new Long(cartridgeID));
	}
	
	public long getCartrdigeID() throws BadParameterException {
		return getParameterAsLong("CARTRIDGE_ID");
	}
}
