package com.brivanex.oms.security;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.Response;

import oracle.communications.ordermanagement.ws.FaultException;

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
	 * @throws FaultException
	 *             the fault of a web-service operation
	 */
	String processRequest(String xmlRequest) throws OMSException, FaultException;
}
