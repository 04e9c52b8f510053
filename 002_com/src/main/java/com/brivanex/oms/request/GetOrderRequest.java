package com.brivanex.oms.request;

import com.metasolv.provisioning.ws.xmlbean.AmendmentFilterLevelOfDetailType;

import java.util.Collection;
import java.util.Map;

/**
 * Request to read an order. Some options are parameters, while the fields below are plain members
 * and not part of the parameter set.
 */
public class GetOrderRequest extends BaseRequest {
    private static final long serialVersionUID = 3258128059499819833L;

    private boolean byPassPriviledge = false; // indicates that no privileges are going to be evaluated
    private boolean activeThreadOnly = true;  // By default active thread only is returned
    private AmendmentFilterLevelOfDetailType.Enum amendmentFilterLevelOfDetail = null;
    private boolean noDataRequired = false;
    /**
     * Starts as an empty array rather than null, so callers that never set conditions can still
     * iterate it.
     */
    private String[] orderDataFilterConditions = new String[0];    
    /**
     * Stays null unless set, so callers must check for null.
     */
    private Map<Long,Collection<Long>> filterNodes;
    
    public GetOrderRequest(int clientType, String userID) {
        // A requested domain ID of 0 is passed when none is given.
        this(clientType, userID, 0);
    }

    public GetOrderRequest(int clientType, String userID, long reqDomainId) {
        super(RequestNameKeys.GET_ORDER_REQUEST, userID, clientType);
        // ACCEPT defaults to false, so a plain read does not accept the order.
        setAccept(false);
        setRequestedDomainId(reqDomainId);
    }

    public void setOrderID(long id) {
        setParameter("ORDER_ID", Long.valueOf(id));
    }

    public void setOrderChangeId(long id) {
        setParameter("ORDER_CHANGE_ID", Long.valueOf(id));
    }

    public long getOrderID() throws BadParameterException {
        return (getParameterAsLong("ORDER_ID"));
    }

    public long getOrderChangeId() throws BadParameterException {
        return (getParameterAsLong("ORDER_CHANGE_ID"));
    }

    public void setOrderHistID(long id) {
        setParameter("ORDER_HIST_ID", Long.valueOf(id));
    }

    public long getOrderHistID() throws BadParameterException {
        return (getParameterAsLong("ORDER_HIST_ID"));
    }
    
    public boolean hasOrderHistID() {
    	return hasParameter("ORDER_HIST_ID");
    }
    
    public boolean hasOrderChangeId() {
    	return hasParameter("ORDER_CHANGE_ID");
    }

    public void setViewID(long id) {
        setParameter("ORDER_VIEW_ID", Long.valueOf(id));
    }

    public long getViewID() throws BadParameterException {
        return (getParameterAsLong("ORDER_VIEW_ID"));
    }

    public boolean hasViewID() {
        return hasParameter("ORDER_VIEW_ID");
    }

    public void setAccept(boolean accept) {
        setParameter("ACCEPT", Boolean.valueOf(accept));
    }

    public boolean getAccept() throws BadParameterException {
        return getParameterAsBoolean("ACCEPT");
    }

    public void setViewMnemonic(String mnemonic) {
        setParameter("ORDER_VIEW_MNEMONIC", mnemonic);
    }

    public String getViewMnemonic() throws BadParameterException {
        return (getParameterAsString("ORDER_VIEW_MNEMONIC"));
    }

    public boolean hasViewMnemonic() {
        return (hasParameter("ORDER_VIEW_MNEMONIC"));
    }

    /**
     * Check if user privileges are to be ignored for this request
     */
    public boolean getByPassPriviledge() {
        return byPassPriviledge;
    }

    /**
     * Ignore user privileges for this request
     */
    public void setByPassPriviledge() {
        // One-way: once set, nothing here clears it.
        byPassPriviledge = true;
    }

    /**
     * Set whether only the active thread is obtained
     * @param allowCompletedHistID
     */
    public void setActiveThreadOnly(boolean allowCompletedHistID) {
        // The parameter name differs from its use. The value directly becomes the
        // active-thread-only flag.
        this.activeThreadOnly = allowCompletedHistID;
    }

    /**
     * Check if obtain active thread only or to ignore order state
     * @return activeThreadOnly
     */
    public boolean isActiveThreadOnly() {
        return activeThreadOnly;
    }

    /**
     * @param levelOfDetail
     */
    public void setAmendmentFilterLevelOfDetail(AmendmentFilterLevelOfDetailType.Enum levelOfDetail){
        amendmentFilterLevelOfDetail = levelOfDetail;
    }
    
    /**
     * @return amendmentFilterLevelOfDetail
     */
    public AmendmentFilterLevelOfDetailType.Enum getAmendmentFilterLevelOfDetail() {
        return amendmentFilterLevelOfDetail;
    }

    /**
     * indicates this @getOrder request does not require any data (order data or process data)
     * @param noDataRequired
     */
    public void setNoDataRequired(boolean noDataRequired) {
        this.noDataRequired = noDataRequired;
    }
    
    /**
     * @return noDataRequired
     */
    public boolean isNoDataRequired() {
		return noDataRequired;
	}
    
    /**
     * set filter conditions for order data retrieval
     * @param pFilterExpressions
     */
    public void setOrderDataFilterConditions(final String[] pFilterExpressions)  {
    	// Stores the array as given, and a null argument replaces the empty default.
    	orderDataFilterConditions = pFilterExpressions;
    }
    
    /**
     * @return filterExpressions
     */
    public String[] getOrderDataFilterConditions () {
    	return orderDataFilterConditions;
    }
    
    /**
     * @return Map<Long,Collection<Long>> processId to Collection<nodeId>
     */
    public Map<Long,Collection<Long>> getFilterNodes() {
		return filterNodes;
	}
  
    /**
     * @param pFilterNodes processId to Collection<nodeId>
     */
    public void setFilterNodes(final Map<Long,Collection<Long>> pFilterNodes) {
		this.filterNodes = pFilterNodes;
	}

	/**
	 * Any view mnemonic or view ID makes the request read-only. Otherwise only a history ID
	 * together with ACCEPT set to false does. Every other case counts as a write.
	 */
	@Override
	public boolean isReadOnly() {
        if (!hasViewMnemonic() && !hasViewID()) {

            if (hasOrderHistID() && hasParameter("ACCEPT")) {
                // Without accepting, the request only reads the order
                try {
                    // An unreadable ACCEPT falls through to return false.
                    return getAccept() ? false : true;
                } catch (BadParameterException ignored) {
                }

            }

            return false;

        } else {
            return true;
        }
    }
}
