package com.brivanex.oms.security;

import com.brivanex.oms.OMSException;

/**
 * Remote session whose requests and results are passed as XML strings.
 */
public interface OMSCoreSession extends OMSSession {
    /*
     * XML Request interface - processes the given XML request and returns
     * the result as a string.
     *
     * request - XML
     *
     */
    @Override
    public String processRequest(String request) throws OMSException;
}
