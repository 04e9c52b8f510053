package com.brivanex.oms.response;

import com.brivanex.oms.model.lists.OMSTable;
import com.brivanex.oms.request.BadParameterException;

/**
* Represents the Query Response. It holds the result
* table requested by the client program.
*/
public class QueryResponse extends OrderListResponse
{

    /**
     * The table is stored under "WORKLIST", the same key PingResponse uses for its worklist. Only
     * the constructor sets it, since setTable is private.
     */
    public QueryResponse(OMSTable table)
    {
        super(ResponseNameKeys.QUERY_RESPONSE);
        setTable(table);
    }

    private void setTable(OMSTable table)
    {
        setParameter("WORKLIST", table);
    }

    @Override
    public OMSTable getTable() throws BadParameterException
    {
        return (OMSTable)getParameter("WORKLIST");
    }
}//end class
