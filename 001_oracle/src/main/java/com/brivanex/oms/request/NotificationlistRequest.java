/*
 * Read-only notification list request: flex headers and an order id live in plain fields outside
 * the parameter map, so getParameters and toString omit them, while preferences and the sorted
 * header are stored as parameters.
 */
package com.brivanex.oms.request;

import com.brivanex.oms.model.datadictionary.SortedHeader;
import com.brivanex.oms.model.userinfo.Preferences;

import java.util.Collections;
import java.util.List;

public class NotificationlistRequest extends BaseRequest {

    private List flexHeaders;
    private long orderId = -1;

    public NotificationlistRequest(final String userName, final int clientType) {
        this(userName, clientType, null);
    }

    /**
     * Client type defaults to 0, one of the values the base constructor accepts.
     */
    public NotificationlistRequest(final String userName, final List flexHeaders) {
        this(userName, 0, flexHeaders);
    }

    private NotificationlistRequest(final String userName, final int requestType, final List flexHeaders) {
        super(RequestNameKeys.NOTIFICATION_REQUEST, userName, requestType);
        setFlexHeaders(flexHeaders);
    }

    public void setFlexHeaders(final List flexHeaders) {
        this.flexHeaders = flexHeaders;
    }

    /**
     * A null list is swapped for the shared immutable empty list on first read, so callers never
     * get null but cannot add to it.
     */
    public List getFlexHeaders() {
        if (flexHeaders == null) {
            flexHeaders = Collections.EMPTY_LIST;
        }
        return flexHeaders;
    }

    public boolean hasFlexHeaders() {
        return getFlexHeaders().size() > 0;
    }

    public void setOrderID(final long orderId) {
        this.orderId = orderId;
    }

    /**
     * Returns -1 when setOrderID was never called.
     */
    public long getOrderID() {
        return this.orderId;
    }

    public void setPreferences(final Preferences pref) {
        setParameter("PREFERENCES", pref);
    }

    public Preferences getPreferences() throws BadParameterException {
        return (Preferences) getParameter("PREFERENCES");
    }

    public void setSortedHeader(final SortedHeader sortedHeader) {
        setParameter(ParameterKeys.SORTED_HEADER, sortedHeader);
    }

    public SortedHeader getSortedHeader() throws BadParameterException {
        return (SortedHeader) getParameter(ParameterKeys.SORTED_HEADER);
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

}
