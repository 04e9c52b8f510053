/*
 * Serializable invocable that carries a Request and a user id to a cluster member. In run, it
 * processes the request there through RequestProcessorSupport. It sets the Response as its typed
 * result or, on failure, records the exception as its throwable, which ClusteredHandler.process
 * reads back and rethrows when it is one of its declared types.
 */
package com.brivanex.oms.handler.cluster;

import com.brivanex.oms.jsp.processor.RequestProcessorSupport;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.Response;

import oracle.communications.ordermanagement.util.coherence.AbstractTypeSafeInvocable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HandlerAgent extends AbstractTypeSafeInvocable<Response> {
    
    private static final long serialVersionUID = -5098042976620620519L;
    
    private static final Log LOG = LogFactory.getLog(HandlerAgent.class);
    
    private String userId;
    private Request request;
    
    public HandlerAgent(final Request request, final String userId) {
        
        this.setRequest(request);
        this.setUserId(userId);
    }
    
    public void run() {
        
        try {
            final Response response = RequestProcessorSupport.processRequest(this.getRequest(), this.getUserId());
            
            // Cleared only after successful processing, so a successful agent no longer holds the
            // request or user id, while a failed one keeps both.
            this.userId = null;
            this.request = null;
            
            this.setTypeSafeResult(response);
            
        } catch (final Exception x) {
            LOG.error("Failed to process request from remote cluster member. " + x.getMessage(), x);
            // The exception is stored rather than thrown, so it travels back in the result for the
            // caller to inspect.
            this.setThrowable(x);
        }
    }
    
    private void setUserId(final String userId) {
        this.userId = userId;
    }
    
    private String getUserId() {
        return this.userId;
    }
    
    private void setRequest(final Request request) {
        this.request = request;
    }
    
    private Request getRequest() {
        return this.request;
    }
}
