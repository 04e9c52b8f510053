/*
 * Handles a cache refresh request by turning its item list into a RefreshServer message for
 * MetaDataManager, or refreshing all metadata when the list is null or empty. Any exception,
 * including a request that is not an UpdateCacheRequest, is rethrown as an OMSException.
 */
package com.brivanex.oms.handler.updatecache;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.request.UpdateCacheRequest;
import com.brivanex.oms.response.Response;
import com.brivanex.oms.response.UpdateCacheResponse;

import java.util.List;

public class UpdateCacheHandlerEJB extends AbstractHandlerEJB {

	private static final String UPDATE_CACHE_SIGNAL = "RefreshServer";

	public Response process(Request request) throws OMSException {
		try {
			UpdateCacheRequest updateReq = (UpdateCacheRequest) request;
			StringBuffer messageTextBuf = new StringBuffer();

			List refreshItems = updateReq.getItems();

			if (refreshItems != null && refreshItems.size() != 0) {
				// For items a and b the text becomes
				// <RefreshServer><item>a</item><item>b</item></RefreshServer>; each item is added
				// through string concatenation.
				messageTextBuf.append("<" + UPDATE_CACHE_SIGNAL + ">");
				for (int i = 0; i < refreshItems.size(); i++) {
					messageTextBuf.append("<item>" + refreshItems.get(i) + "</item>");
				}
				messageTextBuf.append("</" + UPDATE_CACHE_SIGNAL + ">");
			}
			String messageText = messageTextBuf.toString();
			// no items requested: refresh the whole metadata cache
			if (messageText != null && messageText.length() != 0) {
				MetaDataManager.refreshItems(messageText);
			} else {
				MetaDataManager.refresh();
			}
			return new UpdateCacheResponse();
		} catch (Exception e) {
			throw new OMSException("Cannot refresh metadata cache", e);
		}
	}
}
