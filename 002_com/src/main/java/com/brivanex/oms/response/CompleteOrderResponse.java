/*
 * Reports the outcome of completing an order: order and history IDs, an optional coordination set,
 * the workstream task list, next-task flags, amendment details and an order key, all kept in the
 * inherited parameter map. Getters such as getOrderID read through the typed getters and throw
 * BadParameterException when the key is unset. The next-task, amendment and matched-order getters
 * test hasParameter first and fall back to FALSE, false, null or -1 instead of throwing.
 */
package com.brivanex.oms.response;

import com.brivanex.oms.request.BadParameterException;

import java.util.List;

public class CompleteOrderResponse extends BaseResponse 
{
	private static final long serialVersionUID = 3256437014894294577L;

	/**
	 * Values for the AMENDMENT_STATUS parameter set through setAmendmentStatus; getAmendmentStatus
	 * returns -1 when none was set, which differs from all three.
	 */
	public final static short AMENDMENT_COMPLETED = 0;
	
	public final static short AMENDMENT_QUEUED = 1;
	
	public final static short AMENDMENT_ACCEPTED = 2;
	
	public CompleteOrderResponse() 
	{
		super("COMPLETE_ORDER_RESPONSE");        
	}

	
	public void setOrderID( long id ) {
		setParameter( "ORDER_ID", new Long( id ) );        
	}
	
	
	/**
	 * @return Long
	 * @see #setOrderID(long)
	 */
	public Long getOrderID() throws BadParameterException {
		return getParameterAsLong("ORDER_ID");
	}
	
    public void setCoordSetID(long id)
    {
        setParameter("ORDER_COORD_SET_ID", new Long(id));
    }

    public Long getCoordSetID() throws BadParameterException
    {
        return getParameterAsLong("ORDER_COORD_SET_ID");
    }
    
    public boolean hasCoordSetID()
    {
        return this.hasParameter("ORDER_COORD_SET_ID");
    }
   
    public void setTasksList(List tasksList)
    {
        // The list is stored as given; getTasksList checks only that the value is a List.
        setParameter("WORKSTREAM_POSITION_IDS_LIST", tasksList);
    }

    public List getTasksList() throws BadParameterException
    {
        return getParameterAsList("WORKSTREAM_POSITION_IDS_LIST");
    }
    
    public boolean hasTasksList()
    {
        return this.hasParameter("WORKSTREAM_POSITION_IDS_LIST");
    }   
    
    
	public void setParentHistID(long id)
	{
	    setParameter("PARENT_HIST_ID", new Long(id));
	}

	public void setAmendment(boolean b) throws BadParameterException
	{
		setParameter("AMENDMENT", new Boolean(b));
	}

	public void setAmendmentStatus(short amendmentStatus) throws BadParameterException
	{
		setParameter("AMENDMENT_STATUS", new Short(amendmentStatus));
	}
	
	public void setMatchedOrderID(long id) throws BadParameterException
	{
		setParameter("MATCHED_ORDER_ID", new Long(id));
	}

	public Long getParentHistID() throws BadParameterException
	{
	    return getParameterAsLong("PARENT_HIST_ID");
	}
	    
	public boolean hasParentHistID()
	{
	    return this.hasParameter("PARENT_HIST_ID");
	}

	
	public void setNewOrderHistID(long id)
	{
	    // Shares the ORDER_HIST_ID key with getNewOrderHistID and hasNewOrderHistID.
	    setParameter("ORDER_HIST_ID", new Long(id));
	}


	public void setNextWorkstreamTaskIsReady(boolean b)
	{
		setParameter("NEXT_WORKSTREAM_TASK_IS_READY", new Boolean(b));
	}
	
	
	public void setNextTaskInUserWorkgroup(boolean b)
	{
		setParameter("IS_NEXT_TASK_IS_IN_USER_WORKGROUP", new Boolean(b));
	}

	
	public Long getNewOrderHistID() throws BadParameterException
	{
	    return getParameterAsLong("ORDER_HIST_ID");
	}
	    
	public boolean hasNewOrderHistID()
	{
	    return this.hasParameter("ORDER_HIST_ID");
	}
	
	
	public Boolean isNextWorkstreamTaskReady() throws BadParameterException
	{
		// An unset flag reads as FALSE instead of throwing.
		if (hasParameter("NEXT_WORKSTREAM_TASK_IS_READY"))
			return getParameterAsBoolean("NEXT_WORKSTREAM_TASK_IS_READY");
		else
			return Boolean.FALSE;
	}
	
	
   public Boolean isNextTaskInUserWorkgroup() throws BadParameterException
	{
		if (hasParameter("IS_NEXT_TASK_IS_IN_USER_WORKGROUP"))
			return getParameterAsBoolean("IS_NEXT_TASK_IS_IN_USER_WORKGROUP");
		else
			return Boolean.FALSE;
	}
	
	   
	public boolean isProcessedInWorkstream() throws BadParameterException
	{
		// Tests presence, not value: after setNextWorkstreamTaskIsReady(false) this still returns
		// true, while isNextWorkstreamTaskReady returns FALSE.
		return hasParameter("NEXT_WORKSTREAM_TASK_IS_READY");
	}

   
	public boolean isAmendment() throws BadParameterException
	{
	    // The cast unboxes the stored Boolean; an absent key means false.
	    if (hasParameter("AMENDMENT"))
		    return (boolean)getParameterAsBoolean("AMENDMENT");
	    else
	    	return false;
    }

	public Long getMatchedOrderID() throws BadParameterException
	{
	    // Absence gives null rather than an exception, so callers must null-check before unboxing.
	    if (hasParameter("MATCHED_ORDER_ID"))
		    return getParameterAsLong("MATCHED_ORDER_ID");
	    else
	    	return null;
    }

	public short getAmendmentStatus() throws BadParameterException
	{
	    // Unboxes the stored Short; for example setAmendmentStatus(AMENDMENT_QUEUED) makes this
	    // return 1, and with no call it returns -1.
	    if (hasParameter("AMENDMENT_STATUS"))
		    return (short)getParameterAsShort("AMENDMENT_STATUS");
	    else
	        return -1;
    }

    public boolean hasOrderKey()
    {
        return hasParameter("ORDER_KEY");
    }

    public void setOrderKey(String keyValue)
    {
        setParameter("ORDER_KEY", keyValue);    
    }


    public String getOrderKey() throws BadParameterException
    {
    	return getParameterAsString("ORDER_KEY");
    }


}
