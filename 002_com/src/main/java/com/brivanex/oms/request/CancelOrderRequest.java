/*
 * Carries an order cancellation: the order ID with either a Status object or a status mnemonic, a
 * reason, and grace-period and timing settings, all kept in the BaseRequest parameter map. The two
 * convenience constructors chain to the basic one and then set the order ID, and for one of them
 * the status. Boolean flags are stored through the boolean overload and read back with no default,
 * so reading a flag that was never set throws BadParameterException.
 */
package com.brivanex.oms.request;

import com.brivanex.oms.model.order.Status;

public class CancelOrderRequest extends BaseRequest {

    public CancelOrderRequest(int clientType, String userID) {
        super(RequestNameKeys.CANCEL_ORDER_REQUEST, userID, clientType);
    }

	/**
	 * @param orderID
	 * @param status
	 */
	public CancelOrderRequest(int clientType, String userID, long orderID, Status status) {
		this(clientType, userID);
        setOrderID(orderID);
		// A null status is stored as null and later reads as missing.
		setStatus(status);
	}
	
	/**
	 * @param orderID
	 */
	public CancelOrderRequest(int clientType, String userID, long orderID) {
		this(clientType, userID);
        setOrderID(orderID);
	}
    
    public void setOrderID(long id) {
        setParameter("ORDER_ID", new Long(id));
    }

    public long getOrderID() throws BadParameterException {
        return getParameterAsLong("ORDER_ID");
    }

	/**
	 * @param status The status to set.
	 */
	public void setStatus(Status status) {
		setParameter("STATUS", status);
	}

	/**
	 * @return Returns the status.
	 * @throws BadParameterException 
	 */
	public Status getStatus() throws BadParameterException {
		return (Status)getParameter("STATUS");
	}	
	
	public void setStatusMnemonic(String mnemonic) {
		setParameter("STATUS_MNEMONIC", mnemonic);
	}

    public String getStatusMnemonic() throws BadParameterException {
        return getParameterAsString("STATUS_MNEMONIC");
    }

    public void setReason(String reason) {
		setParameter("REASON", reason);
	}

	public String getReason() throws BadParameterException {
		return getParameterAsString("REASON");
	}	
	
	public void setGracePeriodExpiry(String date) {
		setParameter("GRACE_PERIOD_EXPIRY", date);
	}
	
    public void setCancelled(boolean cancelled) {
        setParameter("CANCELLED", cancelled);
    }

    /**
     * The stored flag is the inverse of what isDelayedCancelling reports: passing true here makes
     * isDelayedCancelling return false.
     */
    public void setImmediateCancelling(boolean delayed) {
        setParameter("IMMEDIATE_CANCELLING", delayed);
    }

    public void setInfiniteGracePeriod(boolean infiniteGracePeriod) {
        setParameter("INFINITE_GRACE_PERIOD", infiniteGracePeriod);
    }

    public boolean hasGracePeriodExpiry() {
        return hasParameter("GRACE_PERIOD_EXPIRY");
    }
    
	public String getGracePeriodExpiry() throws BadParameterException {
		return getParameterAsString("GRACE_PERIOD_EXPIRY");
	}	
    
    public void setEventInterval(String duration) {
        setParameter("EVENT_INTERVAL", duration);
    }    
    
    /**
     * Reads the string given to setEventInterval as an XML duration and returns whole seconds; for
     * example PT5M yields 300.
     */
    public long getEventInterval() throws BadParameterException {
        return getDurationParameter("EVENT_INTERVAL");
    }
    
    public boolean isGracePeriodInfinite() throws BadParameterException {
        return getParameterAsBoolean("INFINITE_GRACE_PERIOD");
    }
    
    public boolean isCancelled() throws BadParameterException {
        return getParameterAsBoolean("CANCELLED");
    }
    
    public boolean isDelayedCancelling() throws BadParameterException {
        return !getParameterAsBoolean("IMMEDIATE_CANCELLING");
    }
}
