/*
 * Contract for request handlers: process a request with a given UserInfo, with the user taken from
 * the request, or with named callbacks applied to the response. Handlers also report whether they
 * support callbacks and which callback names they accept.
 */
package com.brivanex.oms.handler;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.Response;
import com.brivanex.oms.security.Callback;

import java.util.Collection;

import oracle.communications.ordermanagement.userinfo.UserInfo;

public interface Handler {

    Response processRequest(Request request, UserInfo userInfo) throws OMSException;

    Response processRequest(Request request) throws OMSException;
    
    String[] getCallbackNames();

    Response processRequest(Request request, UserInfo userInfo, String[] callbackNames, Collection<Callback> callbacks) throws OMSException;
    
    boolean hasCallbackSupport();
}
