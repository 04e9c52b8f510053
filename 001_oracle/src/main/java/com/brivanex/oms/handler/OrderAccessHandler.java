/*
 * Gives handlers an order-view access check that runs as a callback once the request is processed.
 * AbstractHandlerEJB's callback-aware processRequest calls invokeCallback once per callback. Here
 * that call casts the callback to OrderViewAccessProvider and hands it the order's identity, taken
 * from the response. Any failure from the check becomes an OMSException, so the caller gets an
 * error in place of the response.
 */
package com.brivanex.oms.handler;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.OrderProcessingResponse;
import com.brivanex.oms.response.Response;
import com.brivanex.oms.security.Callback;
import com.brivanex.oms.security.CallbackNames;
import com.brivanex.oms.security.OrderViewAccessNotAllowedException;
import com.brivanex.oms.security.OrderViewAccessProvider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for handlers that allows callback invocations
 */
public abstract class OrderAccessHandler extends AbstractHandlerEJB {

    /**
     * Declared again here, so code in this class logs under this class's name, while the base
     * class's methods keep using the base logger.
     */
    Log log = LogFactory.getLog(OrderAccessHandler.class);

    private static final String[] SUPPORTED_CALLBACK_NAMES = new String[] {
        CallbackNames.VIEW_ACCESS_PROVIDER_CALLBACK
    };

    /**
     * Protected default constructor
     */
    protected OrderAccessHandler() {
    }
    
    @Override
    protected void invokeCallback(Request request, Response response, String callbackName,
            Callback callback) throws OMSException, BadParameterException {
        // A denial raised as OrderViewAccessNotAllowedException is reported as "Order access
        // denied". Any other exception, including a ClassCastException from an unexpected callback
        // or response type, is reported as "Order access check failed".
        try {
            callback(request, response, callbackName, callback);
        } catch (OrderViewAccessNotAllowedException e) {
            log.error(e.getLocalizedMessage(), e);
            throw new OMSException("Order access denied", e);
        } catch (Exception ex) {
            log.error(ex.getLocalizedMessage(), ex);
            throw new OMSException("Order access check failed", ex);
        }
    }
    
    @Override
    protected void callback(Request request, Response response, String callbackName, Callback callback) throws Exception {
        // The callback name is ignored. Every callback is treated as an OrderViewAccessProvider.
        callback(request, response, (OrderViewAccessProvider)callback);
    }
    
    @Override
    public boolean hasCallbackSupport() {
        return true;
    }
    
    @Override
    public String[] getCallbackNames() {
        return SUPPORTED_CALLBACK_NAMES;
    }
    
    protected void callback(Request request, Response response, OrderViewAccessProvider callback) throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("callback called for a request:" + request.getRequestName() + ", callback:" + callback.getClass().getName());
        }
        OrderViewAccessProvider orderViewAccessProvider = (OrderViewAccessProvider) callback;
        // The response must be an OrderProcessingResponse for this cast to succeed.
        final OrderProcessingResponse res = (OrderProcessingResponse) response;
        // The check runs only when the response carries ORDER_ID. Without it, the response passes
        // through unchecked.
        if (res.hasParameter("ORDER_ID")) {
            // This returns nothing, so a denial can only surface as an exception, which
            // invokeCallback then wraps.
            orderViewAccessProvider.checkOrderAccess(
                request.getUserID(), 
                Long.toString(res.getOrderID()),
                res.getOrderType().getCartridge().getMnemonic(),
                res.getOrderType().getCartridge().getVersion(),
                res.getOrderType().getMnemonic(),
                res.getOrderSource().getMnemonic(),
                res.getOrderDataAndTemplate().getOrderViewTemplate().getMnemonic());
        }
    }
   
}
