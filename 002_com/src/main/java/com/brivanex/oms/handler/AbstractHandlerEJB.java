/*
 * Base for request handlers. Both single-request processRequest overloads log the request,
 * delegate to the subclass's process method, and turn SQLException and ProxyException into
 * InternalErrorException; the user-ID overload also wraps BadParameterException. The caller's user
 * is kept per instance in one of two ways: a UserInfo set for the span of one call and cleared in
 * finally, or a user ID taken from the request that getUserInfo resolves on demand through the
 * MetaData user-info manager. The callback overload runs the plain request first and then hands
 * its response to each callback in turn through invokeCallback and the overridable callback hook,
 * which does nothing here. Helpers mark the transaction for rollback, expose format factories and
 * return sibling handlers.
 */
package com.brivanex.oms.handler;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.resumeorder.ResumeOrderHandlerEJB;
import com.brivanex.oms.handler.updateorder.UpdateOrderHandlerEJB;
import com.brivanex.oms.handler.util.OrderEventHelper;
import com.brivanex.oms.j2ee.TransactionHelper;
import com.brivanex.oms.logging.OMSCatalogLogger;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.Response;
import com.brivanex.oms.security.Callback;

import java.sql.SQLException;
import java.util.Collection;

import javax.transaction.SystemException;

import oracle.communications.ordermanagement.datadictionary.DataBaseFormatFactory;
import oracle.communications.ordermanagement.javaee.TransactionContext;
import oracle.communications.ordermanagement.userinfo.UserInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractHandlerEJB implements Handler {

    private final Log LOG = LogFactory.getLog(AbstractHandlerEJB.class);

    /**
     * Provides an argument to indicate that the OrderHist ID does not exist.
     */
    protected static final long ORD_HIST_NO_ID = -1;

    /**
     * Set by processRequest(Request, UserInfo) only for the span of that call and cleared in its
     * finally block; when null, getUserInfo falls back to userId. It is instance state, so all
     * calls on the same instance share it.
     */
    private transient UserInfo userInfo = null;
    /**
     * Assigned from the request in processRequest(Request) and never cleared, so it keeps the last
     * caller's ID until the next such call.
     */
    private transient String   userId = null;

    protected AbstractHandlerEJB() {
    }

    /** Rollback the active transaction with some reason descriptor String
     *
     * @param reasonTxt is a String describing a reason for the rollback
     */
    protected void setRollbackOnlyWithReason(final String reasonTxt) {
        // Asks the current TransactionContext to mark the transaction rollback-only with the
        // reason; a SystemException is logged and rethrown unchecked, so callers need not declare
        // it.
        try {
            final TransactionContext ctx = TransactionHelper.getTransactionHelper().getTransactionContext();
            ctx.setRollbackOnlyWithReason(reasonTxt);
        } catch (final SystemException x) {
            LOG.error("Cannot rollback transaction", x);
            throw new RuntimeException(x);
        }
    }

    /** Mark the active transaction for rollback with some reason descriptor and exception
     *
     * @param reasonTxt is a String describing a reason for the rollback
     * @param reasonThrowable is the cause of the rollback
     */
    protected void setRollbackOnlyWithReason(final String reasonTxt, final Throwable reasonThrowable) {
        // Same as the one-argument form, but the causing throwable is also passed on to the
        // context.
        try {
            final TransactionContext ctx = TransactionHelper.getTransactionHelper().getTransactionContext();
            ctx.setRollbackOnlyWithReason(reasonTxt, reasonThrowable);
        } catch (final SystemException x) {
            LOG.error("Cannot rollback transaction", x);
            throw new RuntimeException(x);
        }
    }

    /**
     * Returns the UserInfo set for the current call if there is one; otherwise it looks the user
     * up by userId on every call, without caching the result.
     */
    protected UserInfo getUserInfo() {
        if (userInfo != null) {
            return userInfo;
        }
        return getMetaData().getUserInfoManager().getUserInfo(this.userId);
    }

    protected void setUserInfo(final UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    protected MetaData getMetaData() {
        return MetaDataManager.getMetaData();
    }

    @Override
    public Response processRequest(final Request request, final UserInfo userInfo) throws OMSException {

        Response response = null;
        this.userInfo = userInfo;

        OMSCatalogLogger.logRequestWithParameters(request.toString());

        try {
            // process runs with userInfo set, so any getUserInfo call inside it returns that
            // object directly.
            response = process(request);
        } catch (final SQLException sqlEx) {
            throw new InternalErrorException(sqlEx.getMessage(), sqlEx);
        } catch (final ProxyException proxEx) {
            // The ProxyException is unwrapped: its cause, not the ProxyException itself, supplies
            // the message and the cause of the InternalErrorException.
            throw new InternalErrorException(proxEx.getCause().getMessage(), proxEx.getCause());
        } finally {
            // Clearing in finally keeps this user from carrying over into the next call on this
            // instance, including when process fails.
            this.userInfo = null;
        }
        return response;
    }

    @Override
    public Response processRequest(final Request request) throws OMSException {

        Response response = null;
        // Clears any leftover UserInfo so that getUserInfo resolves the user through userId during
        // this call.
        this.userInfo = null;

        OMSCatalogLogger.logRequestWithParameters(request.toString());

        try {
            // resolve user info
            this.userId = request.getUserID();
            // userId is assigned before process runs, so getUserInfo inside process looks up this
            // request's user.
            response = process(request);
        } catch (final BadParameterException x) {
            // Here a BadParameterException is wrapped as an internal error, whereas the UserInfo
            // overload lets it propagate unwrapped.
            throw new InternalErrorException(x.getMessage(), x);
        } catch (final SQLException sqlEx) {
            throw new InternalErrorException(sqlEx.getMessage(), sqlEx);
        } catch (final ProxyException proxEx) {
            throw new InternalErrorException(proxEx.getCause().getMessage(), proxEx.getCause());
        } finally {
            this.userInfo = null;
        }
        return response;
    }

    public abstract Response process(Request request)
        throws OMSException, SQLException, ProxyException;

    /**
     * Compares the exception's vendor error code with each entry; an empty array yields false.
     * Example: error code 54 against {1, 54} matches on the second element and returns true.
     */
    public static boolean isOneOf(final SQLException exc, final int[] errorCodes) {
        final int errorCode = exc.getErrorCode();
        for (final int code : errorCodes) {
            if (errorCode == code) {
                return true;
            }
        }
        return false;
    }

    protected XMLDataFormatFactory getFormatFactory() {
        return XMLDataFormatFactory.getThreadLocalXMLDataFormatFactory();
    }

    protected OrderEventHelper getOrderEventHelper() {
        return OrderEventHelper.instance();
    }

    protected DataBaseFormatFactory getDBFormatFactory() {
        return DataBaseFormatFactory.instance();
    }

    /**
     * returns false as by default there is no callback support
     */
    @Override
    public boolean hasCallbackSupport() {
        return false;
    }

    /**
     * processes the request and invokes the given callbacks on its response
     */
    @Override
    public Response processRequest(final Request request, final UserInfo userInfo,
                                   final String[] callbackNames, final Collection<Callback> callbacks) throws OMSException {

        // The request is fully processed, with its user set and then cleared, before any callback
        // sees the response; if processing throws, no callback runs.
        final Response response = processRequest(request, userInfo);

        // callbackNames is indexed in the iteration order of callbacks, so the i-th name pairs
        // with the i-th callback, and the array must be at least as long as the collection.
        int i = 0;
        try {
            for (final Callback callback : callbacks) {
                invokeCallback(request, response, callbackNames[i++], callback);
            }

            return response;
        } catch (final BadParameterException e) {
            LOG.error("Error in invokeCallback", e);
            throw new OMSException("Error in invokeCallback", e);
        }
    }

    /** Invoke a callback.  Exceptions thrown by the callback are wrapped in an OMSException.
     */
    protected void invokeCallback(final Request request, final Response response,
                                  final String callbackName, final Callback callback) throws OMSException, BadParameterException {
        // Every exception from the hook, checked or unchecked, is wrapped, so this base version
        // never throws BadParameterException itself.
        try {
            // assume that same callback names are placed into callbackNames[]
            callback(request, response, callbackName, callback);
        } catch (final Exception e) {
            throw new OMSException("Exception in invokeCallback", e);
        }
    }

    /** Callback method; implemented by needed handlers.
     * @param request the request
     * @param response the response
     * @param callbackName String name of the callback
     * @param callback callable object
     * @throws Exception if the callback may throw something
     */
    protected void callback(final Request request, final Response response,
                            final String callbackName, final Callback callback) throws Exception {
    }

    @Override
    public String[] getCallbackNames() {
        // Returns null rather than an empty array, matching hasCallbackSupport returning false.
        return null;
    }

    protected UpdateOrderHandlerEJB getUpdateOrderHandler() {
        // Returns this handler when it already is an UpdateOrderHandlerEJB; otherwise it builds a
        // new, separate instance on each call, which shares none of this instance's user state.
        return (UpdateOrderHandlerEJB) (this instanceof UpdateOrderHandlerEJB ? this : new UpdateOrderHandlerEJB());
    }

    protected ResumeOrderHandlerEJB getResumeOrderHandler() {
        // Same pattern for ResumeOrderHandlerEJB: this instance if it matches, otherwise a new
        // one.
        return (ResumeOrderHandlerEJB) (this instanceof ResumeOrderHandlerEJB ? this : new ResumeOrderHandlerEJB());
    }
}
