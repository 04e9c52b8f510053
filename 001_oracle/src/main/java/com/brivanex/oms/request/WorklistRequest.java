/*
 * Represents a worklist request for a named user, with an optional list of flex headers and
 * further values kept as named parameters on the base request. Both public constructors pass to
 * one private constructor, which hands a fixed request name key, the user name and a request type
 * to the superclass. The order ID, preferences and sorted header are each stored under their own
 * string key. The request reports itself as read-only.
 */
package com.brivanex.oms.request;

import com.brivanex.oms.model.datadictionary.SortedHeader;
import com.brivanex.oms.model.userinfo.Preferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.communications.ordermanagement.request.NonOrderCacheRequest;

public class WorklistRequest extends BaseRequest implements
        NonOrderCacheRequest {

    private static final long serialVersionUID = 1537052802937121792L;
    
    private List flexHeaders;

    /**
     * The client type becomes the request type passed to the superclass, and no flex headers are
     * set.
     */
    public WorklistRequest(String userName, int clientType) {
        this(userName, clientType, null);
    }
    
    /**
     * Uses request type 0 for requests built from a flex header list.
     */
    public WorklistRequest(String userName, List flexHeaders) {
        this(userName, 0, flexHeaders);
    }
    
    private WorklistRequest(String userName, int requestType, List flexHeaders) {
        super(RequestNameKeys.WORKLIST_REQUEST, userName, requestType);
        
        setFlexHeaders(flexHeaders);
    }
    
    public void setFlexHeaders(List flexHeaders) {
        this.flexHeaders = flexHeaders;
    }

    public List getFlexHeaders() {
        // An unset or null list is replaced by the shared immutable empty list, so callers never
        // get null. After that replacement, adding to the returned list throws
        // UnsupportedOperationException.
        if (flexHeaders == null) flexHeaders = Collections.EMPTY_LIST;
        return flexHeaders;
    }
    
    public boolean hasFlexHeaders() {
        return getFlexHeaders().size() > 0;
    }

    public void setOrderID(long orderID) {
        // Stored as a boxed Long so that getOrderID can read it back with getParameterAsLong.
        setParameter("ORDER_ID", new Long(orderID));
    }

    public long getOrderID() throws BadParameterException {
        return getParameterAsLong("ORDER_ID");
    }
    
    public void setPreferences(Preferences pref) {
        setParameter("preferences",pref);
    }
    
    public Preferences getPreferences() throws BadParameterException {
        return (Preferences)getParameter("preferences");
    }
    
    public void setSortedHeader(SortedHeader sortedHeader)  {
        setParameter("SORTED_HEADER", sortedHeader);
    }
    
    public SortedHeader getSortedHeader() throws BadParameterException {
        return (SortedHeader)getParameter("SORTED_HEADER");
    }
    
    @Override
    public boolean isReadOnly() {
        return true;
    }
    
    /**
     * Prints a request with no headers, one with two headers and one with request type 1, then
     * prints the last request's name.
     */
    public static void main(String args[]) {
        WorklistRequest rq = new WorklistRequest("user", 0);
        System.out.println(rq);
        
        List list = new ArrayList();
        list.add("header 1");
        list.add("header 2");
        rq = new WorklistRequest("user2",list);
        System.out.println(rq);
        rq = new WorklistRequest("user3",1);
        System.out.println(rq);
        try {
            System.out.println(rq.getRequestName());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
