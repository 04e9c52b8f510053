package com.brivanex.oms.response;

import com.brivanex.oms.request.BadParameterException;

public class CancelOrderResponse extends BaseResponse {

	public CancelOrderResponse() {
		super("CANCEL_ORDER_RESPONSE");        
	  
		// All three flags start false, so the is... getters never throw on a new response.
		setCancelling(false);
		setCancelled(false);
		// The setter spelling differs from the key and getter; IN_GRACE_PERIOD is the key used.
		setInGracePirod(false);
	}

	public void setOrderID(long id) {
		setParameter( "ORDER_ID", new Long(id) );        
	}
	
	/**
	 * @return Long
	 * @see #setOrderID(long)
	 */
	public Long getOrderID() throws BadParameterException {
		return getParameterAsLong("ORDER_ID");
	}
        
	/**
	 * Has no default. getOrderHistID throws until this is set.
	 */
	public void setOrderHistID(long id) {
		setParameter( "ORDER_HIST_ID", new Long(id) );        
	}
	
	/**
	 * @return Long
	 * @see #setOrderHistID(long)
	 */
	public Long getOrderHistID() throws BadParameterException {
		return getParameterAsLong("ORDER_HIST_ID");
	}
    
	public void setCancelling(boolean value) {
		setParameter("IS_CANCELLING", new Boolean(value));
	}
	
	public void setCancelled(boolean value) {
		setParameter("IS_CANCELLED", new Boolean(value));
	}
	
	public void setInGracePirod(boolean value) {
		setParameter("IN_GRACE_PERIOD", new Boolean(value));
	}
    /**
     * Indicates if the order cancellation is in progress.
     * 
     * @return
     * @throws BadParameterException
     */
    public Boolean isCancelling() throws BadParameterException {
    	return getParameterAsBoolean("IS_CANCELLING");
    }
	
    /**
     * Indicates if the order is already cancelled.
     * 
     * @return
     * @throws BadParameterException
     */
    public Boolean isCancelled() throws BadParameterException {
    	return getParameterAsBoolean("IS_CANCELLED");
    }
    
	/**
     * Indicates if the cancellation is done during the grace period.
     * 
     * @return
     * @throws BadParameterException
     */
    public Boolean isInGracePeriod() throws BadParameterException {
    	return getParameterAsBoolean("IN_GRACE_PERIOD");
    }
}
