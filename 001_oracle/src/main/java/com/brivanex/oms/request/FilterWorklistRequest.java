/*
 * Worklist request that carries two optional WorklistFilter values, one for order IDs and one for
 * references, in the inherited parameter map under fixed string keys.
 */
package com.brivanex.oms.request;

import com.brivanex.oms.model.workgroup.WorklistFilter;

import java.util.List;

public class FilterWorklistRequest extends WorklistRequest {

    public FilterWorklistRequest(final String userName, final int clientType) {
        super(userName, clientType);
    }

    public FilterWorklistRequest(final String userName, final List flexHeaders) {
        super(userName, flexHeaders);
    }

    public void setOrderIDFilter(final WorklistFilter filter) {
        setParameter("ORDER_ID_FILTER", filter);
    }

    /**
     * Throws BadParameterException when no order-ID filter was set, since the base lookup treats a
     * missing or null entry as an error.
     */
    public WorklistFilter getOrderIDFilter() throws BadParameterException {
        return (WorklistFilter) getParameter("ORDER_ID_FILTER");
    }

    public void setReferenceFilter(final WorklistFilter filter) {
        setParameter("REFERENCE_FILTER", filter);
    }

    public WorklistFilter getReferenceFilter() throws BadParameterException {
        return (WorklistFilter) getParameter("REFERENCE_FILTER");
    }

}
