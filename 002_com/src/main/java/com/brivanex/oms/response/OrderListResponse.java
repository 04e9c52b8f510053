/*
 * Base for list responses: the list name goes to the inherited response, and each subclass
 * supplies its rows through getTable.
 */
package com.brivanex.oms.response;

import com.brivanex.oms.model.lists.OMSTable;
import com.brivanex.oms.request.BadParameterException;

/**
 * A list of orders response.
 */
public abstract class OrderListResponse extends BaseResponse {
    
    public OrderListResponse(String listName) {
        super(listName);
    }

    public abstract OMSTable getTable() throws BadParameterException;
    
}
