package com.brivanex.oms.security;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.Response;

/**
 * Request Processor interface for different type of requests.
 * 
 */
public interface Processor
{
	/**
	 * Process request for different platforms.
	 * 
	 * @param request
	 *            the request
	 * @return response
	 * @throws OMSException
	 *             the OMS exception
	 */
	Response processRequest(Request request) throws OMSException, OMSSecurityException;

	/**
	 * Process request with XML data interchange format.
	 * 
	 * @param xmlRequest
	 *            the xml request
	 * @return xml response
	 * @throws OMSException
	 *             the OMS exception
	 */
	String processRequest(String xmlRequest) throws OMSException;
}
