/*
 * Read-only query request that keeps a Query object in its own field and puts preferences and a
 * sorted header in the inherited parameter store, along with a requested domain ID set at
 * construction.
 */
package com.brivanex.oms.request;

import com.brivanex.oms.model.filter.Query;

import oracle.communications.ordermanagement.request.NonOrderCacheRequest;
import oracle.communications.ordermanagement.userinfo.preferences.Preferences;
import oracle.communications.ordermanagement.userinfo.preferences.SortedHeader;

@SuppressWarnings("rawtypes")
public class QueryRequest extends BaseRequest implements NonOrderCacheRequest {

	private static final long serialVersionUID = -4995249075432236985L;
	
	private Query query;

	public QueryRequest(String userName, int clientType, Query query) {
		// When no domain ID is given, the requested domain ID defaults to 0.
		this(userName, clientType, query, 0);
	}
	
	public QueryRequest(String userName, int clientType, Query query, long domainId) {
		super(QUERY_REQUEST, userName, clientType);
		setQuery(query);
		setRequestedDomainId(domainId);
	}
		
	public void setQuery(Query query) {
		this.query = query;
	}
	
	/**
	 * Read from the field, not the parameter store, so unlike the other getters it declares no
	 * BadParameterException and returns whatever was last set, including null.
	 */
	public Query getQuery() {
		return this.query;
	}
	
	public void setPreferences (Preferences pref) {
		setParameter("PREFERENCES", pref);
	}
	
	public Preferences getPreferences() throws BadParameterException {
		return (Preferences) getParameter("PREFERENCES");
	}
	
	public void setSortedHeader(SortedHeader sortedHeader) {
		setParameter(SORTED_HEADER, sortedHeader);
	}
	
	public SortedHeader getSortedHeader() throws BadParameterException {
		return (SortedHeader) getParameter(SORTED_HEADER);
	}
	
	@Override
	public boolean isReadOnly() {
		return true;
	}
}
