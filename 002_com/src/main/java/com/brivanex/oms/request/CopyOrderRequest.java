package com.brivanex.oms.request;

/**
 * Request to copy an order. The source is named by ID or mnemonic, and the order type decides
 * between an amendment and a new order.
 */
public class CopyOrderRequest extends BaseRequest {
    public CopyOrderRequest(int clientType, String userID) {
        // This superclass constructor takes the user ID before the client type, the reverse of
        // this constructor's own argument order.
        super(RequestNameKeys.COPY_ORDER_REQUEST, userID, clientType);
    }

    public void setOrderSourceID(long orderSourceID) {
        setParameter("ORDER_SOURCE_ID", orderSourceID);
    }

    public void setOrderSource(String orderSource) {
        setParameter("ORDER_SOURCE", orderSource);
    }

    public String getOrderSource() throws BadParameterException {
        return (getParameterAsString("ORDER_SOURCE"));
    }

    public long getOrderSourceID() throws BadParameterException {
        return (getParameterAsLong("ORDER_SOURCE_ID"));
    }

    public void setOrderType(String orderType) {
        setParameter("ORDER_TYPE", orderType);
    }

    public void setOrderTypeID(long orderTypeID) {
        setParameter("ORDER_TYPE_ID", orderTypeID);
    }

    public String getOrderType() throws BadParameterException {
        return (getParameterAsString("ORDER_TYPE"));
    }

    public long getOrderTypeID() throws BadParameterException {
        return (getParameterAsLong("ORDER_TYPE_ID"));
    }
    
    /**
     * The order type ID alone decides the result. Setting only the order type mnemonic still
     * yields false, so a new order is created.
     */
    public boolean amendRequest() {
    	
    	// if orderTypeID does exist ==> getOrderTypeID() does not throw an exception,
    	// return true -> it is an amendment
    	// otherwise ==> orderTypeID does NOT exist, getOrderTypeID() throws an exception,
    	// return false -> will create new order
    	
    	boolean result = true;
    	try {
    	   	// Any exception counts as absent, not only BadParameterException.
    	   	this.getOrderTypeID();
    	} catch (Exception e) {
    		result = false;
    	}
    	return result;
    }
    
    public void setOrderID(long id) {
        setParameter("ORDER_ID", Long.valueOf(id));
    }

    public long getOrderID() throws BadParameterException {
        return (getParameterAsLong("ORDER_ID"));
    }
    
    public void setReference(String reference) {
        setParameter("REFERENCE", reference);
    }

    public String getReference() throws BadParameterException {
        return (getParameterAsString("REFERENCE"));
    }
    
    public boolean hasReference() {
    	return hasParameter("REFERENCE");
    }
    
    public void setCartridgeID(long id) {
        setParameter("CARTRIDGE_ID", Long.valueOf(id));
    }

    public long getCartridgeID() throws BadParameterException {
        return (getParameterAsLong("CARTRIDGE_ID"));
    }
    
    /**
     * The getter has no default, so callers reading it must set it first or handle
     * BadParameterException.
     */
    public void setCopyRemarks(boolean copyRemarks) {
        setParameter("COPYREMARKS", copyRemarks);
    }

    public boolean isCopyRemarks() throws BadParameterException {
        return (getParameterAsBoolean("COPYREMARKS"));
    }

    /**
     * Set the priority of the order
     * @param priority, short
     */    
    public void setPriority( short priority ) {
      // The short is autoboxed to Short, so both overloads store the same type under the same key.
      setParameter("PRIORITY", priority);
    }	

    /**
     * Set the priority of the order
     * @param priority, short
     */    
    public void setPriority( Short priority ) {
      setParameter("PRIORITY", priority);
    }	  
    
    /**
     * Get the priority of the order
     */    
    public short getPriority( ) throws BadParameterException {
      return( getParameterAsShort("PRIORITY"));
    }	  	
    
    /**
     * check if priority exists
     * @return boolean, true if priority is set
     */    
    public boolean hasPriority() {
      return hasParameter("PRIORITY");
    }	    	
    
	/**
	 * If true the copied order is started
	 * 
	 * @param startOrder
	 */
	public void setStartOrder(boolean startOrder) {
		setParameter("START_ORDER", startOrder);
	}	  	
    
	/**
	 * If true the copied order is started
	 * 
	 * @throws BadParameterException
	 */	  
	public boolean getStartOrder() throws BadParameterException {
		return getParameterAsBoolean("START_ORDER");
	}	  	    
}
