/*
 * Read-only request that names itself as the query request and holds a Query object in a plain
 * field rather than in the parameter map, so it does not appear in getParameters or toString.
 * Preferences and the sorted header are stored as parameters, and the domain id goes to the
 * requested-domain field.
 */
package com.brivanex.oms.request;

import com.brivanex.oms.model.datadictionary.SortedHeader;
import com.brivanex.oms.model.filter.Query;
import com.brivanex.oms.model.userinfo.Preferences;

import oracle.communications.ordermanagement.request.NonOrderCacheRequest;

public class QueryRequest extends BaseRequest implements NonOrderCacheRequest {

    private static final long serialVersionUID = -4995249075432236985L;
    private Query query;

    /**
     * Use this Request to query the order repository for orders.
     *
     * @param userName
     * @param clientType
     * @param query
     */
    public QueryRequest(final String userName, final int clientType, final Query query) {
        // Delegates with domain id 0, the same value the base request's domain field starts with.
        this(userName, clientType, query, 0);
    }

    /**
     * domainId is stored as the requested domain.
     */
    public QueryRequest(final String userName, final int clientType, final Query query, final long domainId) {
        super(RequestNameKeys.QUERY_REQUEST, userName, clientType);
        setQuery(query);
        setRequestedDomainId(domainId);
    }

    public void setQuery(final Query query) {
        this.query = query;
    }

    public Query getQuery() {
        return query;
    }

    public void setPreferences(final Preferences pref) {
        setParameter("PREFERENCES", pref);
    }

    /**
     * Throws BadParameterException if preferences were never set, because the base lookup rejects
     * a missing entry.
     */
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
