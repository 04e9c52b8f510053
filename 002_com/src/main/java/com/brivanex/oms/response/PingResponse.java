package com.brivanex.oms.response;

import com.brivanex.oms.model.lists.OMSTable;
import com.brivanex.oms.request.BadParameterException;

/**
 * Defines the 'Ping' Response. It holds the application's worklist
 * table.
 *
 */
public class PingResponse extends BaseResponse
{
    /**
     * The name is the local literal "PingResponse", not ResponseNameKeys.PING_RESPONSE, so a match
     * on that constant will not find this response.
     */
    private static final String NAME = "PingResponse";

    public PingResponse()
    {
        super(NAME);
    }

    public void setWorklist(OMSTable worklist)
    {
        setParameter("WORKLIST", worklist);
    }

    public OMSTable getWorklist() throws BadParameterException
    {
        // A plain cast, so a value under "WORKLIST" that is not an OMSTable throws
        // ClassCastException here.
        return (OMSTable)getParameter("WORKLIST");
    }
}//end class
