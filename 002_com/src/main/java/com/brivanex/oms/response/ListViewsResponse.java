/*
 * Base response returning the order views for an order source and order type, the three held as
 * parameters under ORDER_SOURCE, ORDER_TYPE and ORDER_VIEWS_SET, with the views as a raw Set.
 */
package com.brivanex.oms.response;

import com.brivanex.oms.request.BadParameterException;

import java.util.Set;

public class ListViewsResponse extends BaseResponse
{   
    public ListViewsResponse() { super("LIST_VIEWS_RESPONSE"); }
    
    public void setOrderSource(String name) { setParameter("ORDER_SOURCE", name); }
    public String getOrderSource() throws BadParameterException { return getParameterAsString("ORDER_SOURCE"); }
    
    public void setOrderType(String value) { setParameter("ORDER_TYPE", value); }
    public String getOrderType() throws BadParameterException { return getParameterAsString("ORDER_TYPE"); }
    
    public void setViewsSet(Set viewsSet) { setParameter("ORDER_VIEWS_SET",viewsSet); }
    public Set getViewsSet() throws BadParameterException { return getParameterAsSet("ORDER_VIEWS_SET"); }
}
