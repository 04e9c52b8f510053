/*
 * Carries an OMSTable for a worklist response, storing it in the parameter store under the
 * WORKLIST key at construction and reading it back from there in getTable.
 */
package com.brivanex.oms.response;

import com.brivanex.oms.model.lists.OMSTable;
import com.brivanex.oms.request.BadParameterException;

public class WorklistResponse extends OrderListResponse {

    public WorklistResponse(OMSTable table) {
        super("WORKLIST_RESPONSE");
        setTable(table);
    }

    /**
     * Private, so only this class's constructor stores the table through it.
     */
    private void setTable(OMSTable table) {
        setParameter(ResponseParameterKeys.WORKLIST, table);
    }

    @Override
    public OMSTable getTable() throws BadParameterException {
        // Casts whatever is stored under WORKLIST, so a value of another type placed there would
        // throw ClassCastException; an absent table comes back as whatever getParameter returns.
        return (OMSTable) getParameter(ResponseParameterKeys.WORKLIST);
    }
}
