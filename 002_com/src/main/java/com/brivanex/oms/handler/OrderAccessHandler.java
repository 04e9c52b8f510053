/*
 * Handler base that supports one callback, the view access provider, which checks after processing
 * whether the requesting user may see the order in the response. The inherited callback flow calls
 * invokeCallback, which routes to the typed callback. There the response is read as an
 * OrderProcessingResponse and, when it has an ORDER_ID parameter, its order ID and its cartridge,
 * type, source and view template details go to checkOrderAccess. A denied access or any other
 * failure becomes an OMSException, which the inherited flow lets propagate, so no response is
 * returned.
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

public abstract class OrderAccessHandler extends AbstractHandlerEJB {

    Log log = LogFactory.getLog(OrderAccessHandler.class);

    /**
     * The only callback name advertised; getCallbackNames returns this shared array itself, not a
     * copy.
     */
    private static final String[] SUPPORTED_CALLBACK_NAMES = new String[]{CallbackNames.VIEW_ACCESS_PROVIDER_CALLBACK};

    protected OrderAccessHandler() {
    }

    /**
     * Check order access on executing callback "order in a view access provider".
     * A denied access, or any other failure of the check, is rethrown as an OMSException.
     *
     * @param request request
     * @param response order view response
     * @param callbackName name of the callback
     * @param callback callback class instance
     */
    @Override
    protected void invokeCallback(final Request request, final Response response, final String callbackName, final Callback callback) throws OMSException, BadParameterException {
        try {
            callback(request, response, callbackName, callback);
        } catch (final OrderViewAccessNotAllowedException e) {
            log.error(e.getLocalizedMessage(), e);
            throw new OMSException("Order access denied", e);
        } catch (final Exception ex) {
            log.error(ex.getLocalizedMessage(), ex);
            throw new OMSException("Exception in invokeCallback", ex);
        }
    }

    @Override
    protected void callback(final Request request, final Response response, final String callbackName,
                            final Callback callback) throws Exception {
        // callback to check if view is allowed
        callback(request, response, (OrderViewAccessProvider) callback);
    }

    @Override
    public boolean hasCallbackSupport() {
        return true;
    }

    @Override
    public String[] getCallbackNames() {
        return SUPPORTED_CALLBACK_NAMES;
    }

    protected void callback(final Request request, final Response response, final OrderViewAccessProvider callback)
        throws Exception {

        if (log.isDebugEnabled()) {
            log.debug("callback called for a request:" + request.getRequestName()
                      + ", callback:" + callback.getClass().getName());
        }

        final OrderViewAccessProvider orderViewAccessProvider = callback;

        // The cast requires the handler's response to be an OrderProcessingResponse.
        final OrderProcessingResponse res = (OrderProcessingResponse) response;

        // Without an ORDER_ID parameter no check runs, and the response passes through unchecked.
        if (res.hasParameter("ORDER_ID")) {
            // Arguments in order: the user from the request, the order ID as a decimal string, the
            // cartridge mnemonic and version, the order type mnemonic, the order source mnemonic
            // and the view template mnemonic.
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
