package com.brivanex.oms.request;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.communications.ordermanagement.request.NonOrderCacheRequest;
import oracle.communications.ordermanagement.userinfo.preferences.Preferences;
import oracle.communications.ordermanagement.userinfo.preferences.SortedHeader;

/**
 * Worklist request. It is read-only and implements NonOrderCacheRequest.
 */
public class WorklistRequest extends BaseRequest implements NonOrderCacheRequest
{

	private static final long serialVersionUID = 1537052802937121792L;
	
	/**
     * flexHeaders is a List holding headers.
     */
    private List flexHeaders;
        
    
    /**
     * Creates an instance for the given client type, without headers.
     * 
     * @param userName
     * @param clientType
     */
    public WorklistRequest( String userName, int clientType )
    {
    	this(userName, clientType,null);  	    	
    }
    
    
    /**
     * Creates an instance with the given headers.
     * 
     * @param userName
     * @param flexHeaders
     */
    public WorklistRequest( String userName, List flexHeaders )
    {
    	// A request built from headers always uses client type 0.
    	this(userName,0,flexHeaders);  	    	
    }
    
    
    /**
     * Private, so the two public constructors are the only ways to build one. The third argument
     * goes to the base class as the client type.
     */
    private WorklistRequest( String userName, int requestType, List flexHeaders )
    {
        super( RequestNameKeys.WORKLIST_REQUEST, userName, requestType );
        setFlexHeaders( flexHeaders );
    }    
    
    
    /**
     * Sets headers.
     * 
     * @param flexHeaders
     */
    public void setFlexHeaders( List flexHeaders )
    {
        this.flexHeaders = flexHeaders;
    }
    
    
    /**
     * Gets headers.
     * Always NOT NULL.
     * 
     * @return
     */
    public List getFlexHeaders()
    {
    	// The field is replaced lazily by the shared immutable empty list, so callers never see
    	// null. Adding to the returned list when no headers were set is not possible.
    	if ( flexHeaders == null ) {
    	    flexHeaders = Collections.EMPTY_LIST;
    	}
        return flexHeaders;
    }
    
    
    /**
     * Checks headers.
     * 
     * @return
     */
    public boolean hasFlexHeaders()
    {
        // Goes through getFlexHeaders so that a null field counts as no headers.
        return getFlexHeaders().size() > 0;
    }
    
    
    /**
     * Sets order ID. 
     * 
     * @param orderID
     */
    public void setOrderID( long orderID )
    {
    	setParameter( "ORDER_ID", new Long( orderID ) );
    }
    

    /**
     * Gets order ID. 
     * 
     * @return
     * @throws BadParameterException
     */
    public long getOrderID() throws BadParameterException
    {
    	// Throws BadParameterException if no order ID was set. It is never zero by default.
    	return getParameterAsLong( "ORDER_ID" );
    }
    
    
    /**
     * Sets the user preferences.
     * 
     * @param pref
     */
    public void setPreferences( Preferences pref )
	{
		setParameter( "preferences",pref );
	}
	
    
	/**
     * Gets the user preferences.
     */
	public Preferences getPreferences() throws BadParameterException
	{
		// Throws BadParameterException when absent. The cast assumes the stored value is a
		// Preferences.
		return (Preferences)getParameter( "preferences" );
	}


	/**
	 * Worklist queries never change state, so the request is always read-only.
	 */
	@Override
    public boolean isReadOnly()
    {
        return true;
    }


	/**
	 * Prints sample requests built with each constructor, using client types 0 and 1.
	 */
	public static void main(String[] args)
	{
		WorklistRequest rq = new WorklistRequest("user", 0);
		System.out.println(rq);
		
		ArrayList list =  new ArrayList();
		list.add("header 1");
		list.add("header 2");
		
	
		rq = new WorklistRequest( "user2", list );
		System.out.println(rq);
		
		rq = new WorklistRequest("user3", 1);
		System.out.println(rq);
		
		try {
			System.out.println(rq.getRequestName());
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
	}
	
    public void setSortedHeader( SortedHeader sortedHeader )
    {
        setParameter("SORTED_HEADER", sortedHeader);
    }

    public SortedHeader getSortedHeader() throws BadParameterException
    {
        // The cast assumes the stored value is a SortedHeader. It throws if nothing was set.
        return (SortedHeader) getParameter("SORTED_HEADER");
    }
    
}
