/*
 * Carries a list of item names under UPDATE_CACHE_REQUEST and is tagged with
 * ClusterBroadcastRequest. The list is kept by reference, so getItems returns the caller's own
 * list, and later changes to it stay visible.
 */
package com.brivanex.oms.request;

import java.util.List;

import oracle.communications.ordermanagement.request.ClusterBroadcastRequest;

public class UpdateCacheRequest extends BaseRequest implements ClusterBroadcastRequest {
	
	private static final long serialVersionUID = -9195462560424304119L;
	
    private final List<String> items;
    
	public UpdateCacheRequest(int clientType, String userID, List<String> items) {
		super(RequestNameKeys.UPDATE_CACHE_REQUEST, userID, clientType);
		this.items = items;
	}
	
	public List<String> getItems() {
		return items;
	}

}
