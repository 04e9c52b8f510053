/*
 * Response carrying one report table under the REPORT parameter.
 */
package com.brivanex.oms.response;

import com.brivanex.oms.model.lists.OMSBaseTable;
import com.brivanex.oms.request.BadParameterException;

public class ReportResponse extends BaseResponse
{
    public ReportResponse()
    {
        super(ResponseNameKeys.REPORT_RESPONSE);
    }

    public void setTable(OMSBaseTable table)
    {
        setParameter("REPORT", table);
    }

    public OMSBaseTable getTable() throws BadParameterException
    {
        // Casts whatever is stored under REPORT. A value of another type there would throw
        // ClassCastException.
        return (OMSBaseTable)getParameter("REPORT");
    }
}   //end class
