package com.brivanex.oms.request;

import java.util.Collections;
import java.util.List;

import oracle.communications.ordermanagement.userinfo.preferences.Preferences;
import oracle.communications.ordermanagement.userinfo.preferences.SortedHeader;

/**
 * Notification List retrieval. Retrieves all notifications for the
 * specified user
 *
 */
public class NotificationlistRequest extends BaseRequest
{
    
    /**
     * Held as a field rather than a request parameter, so the base parameter accessors do not see
     * it.
     */
    private List flexHeaders;
    /**
     * -1 until setOrderID is called.
     */
    private long orderId = -1;
    
    /**
     * Constructor for notification list retrieval
     */  
    public NotificationlistRequest( final String userName, final int clientType ) {
    	this(userName, clientType, null);
    }
    
    /**
     * Constructs a notification list retrieval with specified flex header definitions
     *
     * @param flexHeaders list with flex header definitions
     */
    public NotificationlistRequest( final String userName, final List flexHeaders) {
        // This constructor always uses client type 0.
        this(userName, 0, flexHeaders);
    }

    
	/**
	 * Shared by both public constructors; a null header list is kept and replaced lazily by the
	 * getter.
	 */
	private NotificationlistRequest(final String userName, final int clientType, final List flexHeaders) 	{
		super( RequestNameKeys.NOTIFICATION_REQUEST, userName, clientType );
		setFlexHeaders(flexHeaders);
	}

    /**
     * Sets the flex headers
     *
     * @param flexHeaders list with flex header definitions
     */
    public void setFlexHeaders(final List flexHeaders) {
        this.flexHeaders = flexHeaders;
    }

    /**
     * Retrieves the flex headers list
     */
    public List getFlexHeaders() {
        // Null is replaced by the immutable empty list, so callers cannot add to the returned list
        // in that case.
        if ( flexHeaders == null )
		{
            flexHeaders = Collections.EMPTY_LIST;
        }
		return flexHeaders;
    }
    
    /**
     * Tells whether there are flex headers
     */
    public boolean hasFlexHeaders() {
        // False for both a null list and an empty list.
        return getFlexHeaders().size() > 0;
    }

    /**
     * Sets the order ID
     *
     */    
    public void setOrderID(final long orderId) {
		this.orderId = orderId;
	}
    
    
    /**
     * Returns current search criterion if available
     *
     * @return orderId
     */   
    public long getOrderID() {
		return this.orderId;
	}
    
    
    /**
     * Sets the preferences
     *
     * @param pref preferences for notification list
     */
    public void setPreferences(final Preferences pref) {
    	setParameter("PREFERENCES", pref);
    }
    
    /**
     * Retrieves the preferences
     *
     * @return preferences for this notification list
     */
    public Preferences getPreferences() throws BadParameterException {
    	// Unchecked cast; a value stored under this key that is not a Preferences throws
    	// ClassCastException.
    	return (Preferences)getParameter("PREFERENCES");
    }

	/**
	 * Sets the sorted header
	 *
	 * @param sortedHeader header on which the list will sorted
	 */
	public void setSortedHeader(final SortedHeader sortedHeader) {
		setParameter("SORTED_HEADER", sortedHeader);
	}

	/**
	 * Retrieves sorted header part of this notification request
	 *
	 * @return sorted header for this notification list
	 */
	public SortedHeader getSortedHeader() throws BadParameterException {

		// Unchecked cast, as with the preferences getter.
		return (SortedHeader) getParameter("SORTED_HEADER");
	}

 /**
  * Is this a readonly request or does it change something in the DB.
  *
  * @return true if readonly, false if DB contents must be updated
  */
    public boolean isReadOnly() {
        return true;
    }
}
