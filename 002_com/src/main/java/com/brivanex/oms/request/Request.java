package com.brivanex.oms.request;

import com.brivanex.oms.model.MetaData;

import java.io.Serializable;

/**
 * Adds metadata access and Java serialization to the platform Request interface.
 */
public interface Request extends oracle.communications.ordermanagement.request.Request, Serializable {
    
	@SuppressWarnings("javadoc")
	public void setMetaData( MetaData aMetaData);
    
	@SuppressWarnings("javadoc")
	public MetaData getMetaData();
	
	/**
	 * Return true if request is only retrieving data without
	 * changing them, false if data might be changed.
	 */
	@SuppressWarnings("javadoc")
	public boolean isReadOnly();  
}
