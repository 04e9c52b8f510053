package com.brivanex.oms.request;

import java.util.Date;

import org.apache.xmlbeans.GDuration;

/**
 * Adds order, view and scheduling parameters, and validates history and view IDs against the
 * client type.
 */
public class BaseOrderRequest extends BaseRequest {

    private static final long serialVersionUID = 3691039889445893177L;

    public BaseOrderRequest(String name, String userID, int clientType) {
        super(name, userID, clientType);
    }

	/**
     * Set Order ID.
     * 
     * @param id ID of Order
     */
    public void setOrderID(long id) {
        setParameter("ORDER_ID", new Long(id));
    }

    public long getOrderID() throws BadParameterException {
        return getParameterAsLong("ORDER_ID");
    }

    public void setOrderHistID(long id) {
        setParameter("ORDER_HIST_ID", new Long(id));
    }

    public long getOrderHistID() throws BadParameterException {
        // Read first, then validated, so a missing value and an invalid one both end in
        // BadParameterException.
        long histID = getParameterAsLong("ORDER_HIST_ID");
        if ( !isValidOrderHistID(getClientType(), histID) ) {
            throw new BadParameterException("HistID ["+Long.toString(histID)+"] is invalid.");
        }

        return histID;
    }

    public boolean hasOrderHistID() {
        return hasParameter("ORDER_HIST_ID");
    }

    /**
     * Positive IDs are always accepted. Client type 2 may also pass values below -1, e.g. -5
     * passes while -1 and 0 fail.
     */
    public static boolean isValidOrderHistID(int clientType, long histID) throws BadParameterException {
        return histID > 0L || (clientType == INTERNAL_CLIENT && histID < -1L);
    }

    /**
     * Set Order View ID.
     * 
     * @param id ID for Order View.
     */
    public void setOrderViewID(long id) {
        // The long overload boxes the value to Long, matching getParameterAsLong.
        setParameter("ORDER_VIEW_ID", id);
    }

    /**
     * Get Order View ID.
     * 
     * @return Order View ID
     * @throws BadParameterException if the ID is missing or invalid
     */
    public long getOrderViewID() throws BadParameterException {
        long viewID = getParameterAsLong("ORDER_VIEW_ID");
        if ( !isValidOrderViewID(getClientType(), viewID) ) {
            throw new BadParameterException("ViewID ["+Long.toString(viewID)+"] is invalid.");
        }
        return viewID;
    }

    /**
     * Checks if Order View ID is set.
     * 
     * @return true if Order View ID has been set
     */
    public boolean hasOrderViewID() {
        return hasParameter("ORDER_VIEW_ID");
    }

    /**
     * Check whether a view ID is valid for the given client type.
     * 
     * @param viewID ID of View.
     */
    public static boolean isValidOrderViewID(int clientType, long viewID) throws BadParameterException {
        // Zero is valid only for client type 2; negative view IDs are never valid.
        return viewID > 0L || (clientType == INTERNAL_CLIENT && viewID == 0L);
    }

    public void setOrderViewMnemonic(String mnemonic) {
        setParameter("ORDER_VIEW_MNEMONIC", mnemonic);
    }

    public String getOrderViewMnemonic() throws BadParameterException {
        return getParameterAsString("ORDER_VIEW_MNEMONIC");
    }

    public boolean hasOrderViewMnemonic() {
        return hasParameter("ORDER_VIEW_MNEMONIC");
    }

    public void setReference(String reference) {
        setParameter("REFERENCE", reference);
    }

    public String getReference() throws BadParameterException {
        return getParameterAsString("REFERENCE");
    }

    public boolean hasReference() {
        return hasParameter("REFERENCE");
    }

    public void setContextType(String contextType) {
        setParameter("CONTEXT_TYPE", contextType);
    }

    public String getContextType() throws BadParameterException {
        return getParameterAsString("CONTEXT_TYPE");
    }

    public boolean hasContextType() {
        return hasParameter("CONTEXT_TYPE");
    }

    /**
     * Check if Expected Order Completion Date has been set.
     * 
     * @return true if Expected Order Completion Date has been set
     */
    public boolean hasExpectedOrderCompletionDate() {
    	// Returns false when the key was set to null, since a null value counts as absent.
    	return hasParameter("EXPECTED_ORDER_COMPLETION_DATE");
    }
    
    /**
     * Set Expected Order Completion Date.
     * 
     * @param expectedOrderCompletionDate Expected Order Completion Date.
     */
    public void setExpectedOrderCompletionDate(Date expectedOrderCompletionDate) {
        setParameter("EXPECTED_ORDER_COMPLETION_DATE", expectedOrderCompletionDate);
    }

    /**
     * Get Expected Order Completion Date.
     * 
     * @return <code>Expected Order Completion Date</code>
     * @throws BadParameterException if not set
     */
    public Date getExpectedOrderCompletionDate() throws BadParameterException {
        // Unchecked cast; a value of another type under this key throws ClassCastException, not
        // BadParameterException.
        return (Date) getParameter("EXPECTED_ORDER_COMPLETION_DATE");
    }
    
    /**
     * Check if Requested Delivery Date has been set.
     * 
     * @return true if Requested Delivery Date has been set
     */
    public boolean hasRequestedDeliveryDate() {
    	return hasParameter("REQUESTED_DELIVERY_DATE");
    }
    
    /**
     * Set Requested Delivery Date.
     * 
     * @param requestedDeliveryDate Requested Delivery Date.
     */
    public void setRequestedDeliveryDate(Date requestedDeliveryDate) {
        setParameter("REQUESTED_DELIVERY_DATE", requestedDeliveryDate);
    }

    /**
     * Get Requested Delivery Date.
     * 
     * @return <code>Requested Delivery Date</code>
     * @throws BadParameterException if not set
     */
    public Date getRequestedDeliveryDate() throws BadParameterException {
        return (Date) getParameter("REQUESTED_DELIVERY_DATE");
    }
    
    /**
     * Check if Expected Start Date has been set.
     * 
     * @return true if Expected Start Date has been set
     */
    public boolean hasExpectedStartDate() {
    	return hasParameter("EXPECTED_START_DATE");
    }
    
    /**
     * Set Expected Start Date.
     * 
     * @param expectedOrderCompletionDate Expected Start Date.
     */
    public void setExpectedStartDate(Date expectedOrderCompletionDate) {
        setParameter("EXPECTED_START_DATE", expectedOrderCompletionDate);
    }

    /**
     * Get Expected Start Date.
     * 
     * @return <code>Expected Start Date</code>
     * @throws BadParameterException if not set
     */
    public Date getExpectedStartDate() throws BadParameterException {
        return (Date) getParameter("EXPECTED_START_DATE");
    }
    
    /**
     * Check if Expected Duration has been set.
     * 
     * @return true if Expected Duration has been set
     */
    public boolean hasExpectedDuration() {
    	return hasParameter("EXPECTED_DURATION");
    }
    
    /**
     * Set Expected Duration.
     * 
     * @param duration Expected Duration.
     */
    public void setExpectedDuration(GDuration duration) {
        setParameter("EXPECTED_DURATION", duration);
    }

    /**
     * Get Expected Duration.
     * 
     * @return <code>Expected Duration</code>
     * @throws BadParameterException if not set
     */
    public GDuration getExpectedDuration() throws BadParameterException {
        // Holds an xmlbeans GDuration object, unlike the string durations kept by
        // setDurationParameter.
        return (GDuration) getParameter("EXPECTED_DURATION");
    }
    
}
