package com.brivanex.oms.jsp.controller;

import javax.servlet.http.HttpServletRequest;

/**
 * Flow class handler interface. Any class implementing this interface is
 * considered by the RequestController as a flow handler.
 */
public interface FlowHandler {

    /**
     * Initializes the FlowHandler. Called before processFlow invocation.
     * @param request the HttpServletRequest
     */
    void doStart(HttpServletRequest request);

    /**
     * Process the flow for the given request.
     * @param request the HttpServletRequest
     * @return the key of the result screen
     */
    String processFlow(HttpServletRequest request);

    /**
     * Do end/finalize of the FlowHandler. Called after processFlow invocation.
     * @param request the HttpServletRequest
     */
    void doEnd(HttpServletRequest request);
}
