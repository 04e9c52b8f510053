/*
 * Carries an OMSTable handed in at construction and returns it from getTable, keeping it in a
 * field rather than in the parameter store.
 */
package com.brivanex.oms.response;

import com.brivanex.oms.model.lists.OMSTable;
import com.brivanex.oms.request.BadParameterException;

public class RetrieveRowdataResponse extends OrderListResponse {
    private final OMSTable table;

    public RetrieveRowdataResponse(OMSTable table) {
        super("RETRIEVE_ROWDATA_RESPONSE");
        this.table = table;
    }

    @Override
    public OMSTable getTable() throws BadParameterException {
        // Never throws here despite the declaration; returns whatever reached the constructor,
        // null included.
        return table;
    }
}
