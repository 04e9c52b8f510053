/*
 * A response with no fields or parameters of its own, created only with the fixed name
 * UPDATE_CACHE_RESPONSE.
 */
package com.brivanex.oms.response;

public class UpdateCacheResponse extends BaseResponse {
    public UpdateCacheResponse() {
        super("UPDATE_CACHE_RESPONSE");
    }
}
