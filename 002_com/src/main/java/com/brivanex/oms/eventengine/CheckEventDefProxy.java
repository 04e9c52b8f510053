/*
 * Builds the query that reads one event definition's order type, order source, dispatch type and
 * order view sequence from om_event_def, keyed by the id given to setEventDefId; a null view
 * sequence comes back as -1.
 */
package com.brivanex.oms.eventengine;

import com.brivanex.oms.dataaccesslayer.QueryProxy;

public class CheckEventDefProxy
     extends QueryProxy 
{
private long eventDefId;

    /**
     * Column positions in the select list, 1-based in the order the columns are selected.
     */
    public static final int TYPE_POS = 1;
    public static final int SOURCE_POS = 2;
    public static final int DISPATCH_TYPE = 3;
    public static final int ORDER_VIEW_SEQ_ID = 4;


    public CheckEventDefProxy()
    {
    }

    public void setEventDefId(long eventDefId)
    {
        this.eventDefId = eventDefId;
    }

    @Override
    public String formSQL() throws java.lang.Exception
    {
        return "select ORDER_TYPE_ID, ORDER_SOURCE_ID, DISPATCH_TYPE, NVL(ORDER_VIEW_SEQ_ID, -1) ORDER_VIEW_SEQ_ID from om_event_def " +
        		"where event_def_id =" + String.valueOf(eventDefId);
    }

}
