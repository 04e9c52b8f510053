package com.brivanex.oms.security;

import com.brivanex.oms.OMSException;

public interface RequestBalancer
{
	/**
	 * Tells whether the given host id belongs to this server, so a request can be handled locally
	 * instead of being forwarded to a remote JMS destination.
	 */
	boolean isLocalRequest(long hostId) throws OMSException;
	
	/**
	 * Returns Remote server physical JMS Destination name (for logical passed JMS Destination name)
	 * 
	 * @param hostId the host id
	 * @param destinationName the destination name
	 * @return physical destination name
	 * @throws OMSException the OMS exception
	 */
	String getRemotePhysicalJMSDestination(long hostId, String destinationName) throws OMSException;
}
