package com.brivanex.oms.response;

import com.brivanex.oms.request.BadParameterException;

import java.util.Set;

/**
 * Carries the order types and sources in one Set, stored under a single key.
 */
public class OrderTypesNSourcesResponse extends BaseResponse {

    /**
     * The response name is fixed, so callers cannot create this type under another name.
     */
    public OrderTypesNSourcesResponse() {
        super("ORDER_TYPES_N_SOURCES_RESPONSE");
    }

    /**
     * Returns the set of order type and source entries.
     * 
     * @return the set of order type and source entries.
     * @throws BadParameterException if the set is missing or not a Set
     */
    public Set getOrderTypeNSources() throws BadParameterException {
        return getParameterAsSet("ORDER_TYPE_N_SOURCES_SET");
    }

    /**
     * Sets the set of order type and source entries on the response.
     * 
     * @param orderTypeNSources -
     *            the set of order type and source entries.
     */
    public void setOrderTypeNSources(Set orderTypeNSources) {
        setParameter("ORDER_TYPE_N_SOURCES_SET", orderTypeNSources);
    }
}
