package com.brivanex.oms.handler;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.model.userinfo.UserInfo;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.Response;
import com.brivanex.oms.security.Callback;

import java.util.Collection;

/**
 * Contract for request handlers. Callers should check hasCallbackSupport before relying on the
 * callback overload of processRequest.
 */
public interface Handler {

    /**
     * Process a request in a UserInfo context
     */
    Response processRequest(Request request, UserInfo userInfo) throws OMSException;

    /**
     * Process a request
     */
    Response processRequest(Request request) throws OMSException;

    /**
     * Returns metadata identifier of supported callbacks
     */
    String[] getCallbackNames();

    /**
     * Process a request in a UserInfo context and invoke callbacks on the
     * response if there are any
     * 
     * @param request
     *            - the initial request
     * @param userInfo
     *            - the secrity context
     * @param callbackNames
     *            - should match callbacks
     * @param callbacks
     *            - set of callback listeners
     * @return response to the request
     * @throws OMSException
     */
    Response processRequest(Request request, UserInfo userInfo, String[] callbackNames,
            Collection<Callback> callbacks) throws OMSException;

    /**
     * Inicates that the handler supports callbacks.
     */
    boolean hasCallbackSupport();
}
