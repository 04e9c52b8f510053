/*
 * Extends the update-order response with a field holding an UpdateOrderResponseType object and
 * fixes the response name to UPDATE_ORDER_PROXY_RESPONSE through the parent's name-taking
 * constructor, so it inherits all the parent's parameter accessors.
 */
package com.brivanex.oms.response;

import com.metasolv.provisioning.ws.xmlbean.UpdateOrderResponseType;

public class UpdateOrderProxyResponse extends UpdateOrderResponse {
    private static final long serialVersionUID = -2602979327034789937L;
    /**
     * Kept in a field rather than the parameter store, so only these accessors see it; it stays
     * null until set.
     */
    private UpdateOrderResponseType updateOrderResponseType;

    public UpdateOrderProxyResponse() {
        super("UPDATE_ORDER_PROXY_RESPONSE");
    }

    public UpdateOrderResponseType getUpdateOrderResponseType() {
        return updateOrderResponseType;
    }

    public void setUpdateOrderResponseType(UpdateOrderResponseType updateOrderResponseType) {
        this.updateOrderResponseType = updateOrderResponseType;
    }
}
