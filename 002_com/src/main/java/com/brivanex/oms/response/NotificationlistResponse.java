/*
 * Base response wrapping one OMSTable, supplied at construction and stored under NOTIFICATION; the
 * setter is private, so only the constructor sets the table.
 */
package com.brivanex.oms.response;

import com.brivanex.oms.model.lists.OMSTable;
import com.brivanex.oms.request.BadParameterException;

public class NotificationlistResponse  extends BaseResponse
{
    public NotificationlistResponse(OMSTable table) 
    { 
        super("NOTIFICATION_RESPONSE"); 
        this.setTable(table);
    }
    
    private void setTable(OMSTable table) {
        this.setParameter("NOTIFICATION", table);
    }
    
    public OMSTable getTable() throws BadParameterException { return (OMSTable)this.getParameter("NOTIFICATION"); }
}
