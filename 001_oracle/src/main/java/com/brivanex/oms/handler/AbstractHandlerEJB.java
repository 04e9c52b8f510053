package com.brivanex.oms.handler;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.resumeorder.ResumeOrderHandlerEJB;
import com.brivanex.oms.handler.updateorder.UpdateOrderHandlerEJB;
import com.brivanex.oms.handler.util.OrderEventHelper;
import com.brivanex.oms.j2ee.TransactionContext;
import com.brivanex.oms.j2ee.TransactionHelper;
import com.brivanex.oms.logging.OMSCatalogLogger;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.model.userinfo.UserInfo;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.Response;
import com.brivanex.oms.security.Callback;

import java.sql.SQLException;
import java.util.Collection;

import javax.transaction.SystemException;

import oracle.communications.ordermanagement.datadictionary.DataBaseFormatFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The base class for all handler classes.
 */
public abstract class AbstractHandlerEJB implements Handler {
    Log log = LogFactory.getLog(AbstractHandlerEJB.class);

    protected static final long ORD_HIST_NO_ID = -1;

    // provide UserInfo object for some model entities that are used
    // in this handler
    private transient UserInfo userInfo = null;
    // user ID for the request processed by this handler
    private transient String userId = null;

    /**
     * Protected default constructor
     */
    protected AbstractHandlerEJB() {
    }

    /**
     * Set the transaction to rollback-only.
     */
    protected void setRollbackOnlyWithReason(String reasonTxt) {
        try {
            // Looks up the context each call rather than caching it, so the mark lands on
            // whichever transaction is active on the calling thread.
            TransactionContext ctx = TransactionHelper.getTransactionHelper()
                    .getTransactionContext();
            ctx.setRollbackOnlyWithReason(reasonTxt);
        } catch (SystemException x) {
            log.error("Cannot rollback transaction", x);
            // Wrapped unchecked so callers need not declare SystemException; the caller then sees
            // the failure rather than continuing in a transaction that was not marked.
            throw new RuntimeException(x);
        }
    }

    /**
     * Set the transaction to rollback-only.
     */
    protected void setRollbackOnlyWithReason(String reasonTxt, Throwable reasonThrowable) {
        try {
            TransactionContext ctx = TransactionHelper.getTransactionHelper()
                    .getTransactionContext();
            // Same as the single-argument form, but the throwable is also handed to the
            // transaction context as the cause.
            ctx.setRollbackOnlyWithReason(reasonTxt, reasonThrowable);
        } catch (SystemException x) {
            log.error("Cannot rollback transaction", x);
            throw new RuntimeException(x);
        }
    }

    /**
     * Return the UserInfo object for the user processing the request
     * 
     * @return The UserInfo for the current user
     */
    protected UserInfo getUserInfo() {
        // A userInfo set for the current request wins; otherwise it is looked up by the userId
        // captured in processRequest(Request).
        if (userInfo != null) {
            return userInfo;
        }
        // userId is only assigned by processRequest(Request), so if it has never run, the lookup
        // receives null.
        return getMetaData().getUserInfoManager().getUserInfo(userId);
    }

    /**
     * Set the userInfo field for use by methods that do not have access to the
     * request.
     * 
     * @param userInfo
     *            The object to assign as the userInfo for this handler
     */
    protected void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * @return the metadata for the currently logged in user if within the
     *         context of a request processing method.
     */
    protected MetaData getMetaData() {
        MetaData result;

        // Inside processRequest(Request, UserInfo) this gives the user's own metadata; outside a
        // request it falls back to the shared metadata.
        if (userInfo != null) {
            result = userInfo.getMetaData();
        } else {
            result = MetaDataManager.getMetaData();
        }

        return result;
    }

    /**
     * Process a request and perform additional error handling. {@inheritDoc}
     */
    public Response processRequest(Request request, UserInfo userInfo) throws OMSException {
        Response response = null;

        // The field is per-instance state, so one instance must not process two requests at the
        // same time or they would overwrite each other's user.
        this.userInfo = userInfo;

        OMSCatalogLogger.logRequestWithParameters(request.toString());

        try {
            response = process(request);
        }
        catch (SQLException sqlEx) {
            // convert to OMSException
            throw new InternalErrorException(sqlEx.getMessage(), sqlEx);
        }
        catch (ProxyException proxEx) {
            // convert to OMSException
            throw new InternalErrorException(proxEx.getCause().getMessage(), proxEx.getCause());
        } finally {
            // Cleared in finally so later getUserInfo/getMetaData calls cannot pick up this
            // request's user, even if processing fails.
            this.userInfo = null;
        }
        return response;
    }

    /**
     * Process a request and perform additional error handling. {@inheritDoc}
     */
    public Response processRequest(Request request) throws OMSException {
        Response response = null;
        // Cleared first so getUserInfo resolves through userId rather than a user left over from
        // an earlier call.
        userInfo = null;

        OMSCatalogLogger.logRequestWithParameters(request.toString());

        try {
            // Read inside the try so that a BadParameterException raised while reading the user ID
            // is converted like any other failure.
            userId = request.getUserID();
            response = process(request);
        }
        catch (BadParameterException x) {
            // convert to OMSException
            throw new InternalErrorException(x.getMessage(), x);
        }
        catch (SQLException sqlEx) {
            // convert to OMSException
            throw new InternalErrorException(sqlEx.getMessage(), sqlEx);
        }
        catch (ProxyException proxEx) {
            // convert to OMSException
            throw new InternalErrorException(proxEx.getCause().getMessage(), proxEx.getCause());
        } finally {
            // userId is not cleared here and stays until the next call to this method.
            this.userInfo = null;
        }
        return response;
    }

    public abstract Response process(Request aRequest) throws OMSException, SQLException,
            ProxyException;

    /**
     * Tests whether a SQLException matches one of the given error codes
     * 
     * @param exc
     *            SQLException to inspect
     * @param errorCodes
     *            array of error codes
     * @return true if the error code of the exception corresponds to one of the
     *         codes in the array
     */
    public static boolean isOneOf(SQLException exc, int[] errorCodes) {
        int errorCode = exc.getErrorCode();
        // Linear scan; an empty array always gives false.
        for (int code : errorCodes) {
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

    public boolean hasCallbackSupport() {
        return false;
    }

    public Response processRequest(Request request, UserInfo userInfo, String[] callbackNames,
            Collection<Callback> callbacks) throws OMSException {
        // Callbacks run only after the request has been processed successfully; any exception
        // thrown by processing propagates and no callback is invoked.
        Response response = processRequest(request, userInfo);
        try {
            int i = 0;
            // callbackNames is matched to callbacks by position in iteration order, so it must
            // have at least as many entries as there are callbacks or an
            // ArrayIndexOutOfBoundsException is thrown.
            for (Callback callback : callbacks) {
                invokeCallback(request, response, callbackNames[i++], callback);
            }
            return response;
        } catch (BadParameterException e) {
            log.error("Error in invokeCallback", e);
            throw new OMSException("Error in invokeCallback", e);
        }
    }

    protected void invokeCallback(Request request, Response response, String callbackName,
            Callback callback) throws OMSException, BadParameterException {
        try {
            callback(request, response, callbackName, callback);
        } catch (Exception e) {
            // Every exception from the hook, checked or not, reaches callers as an OMSException.
            throw new OMSException("Exception in invokeCallback", e);
        }
    }

    /**
     * No-op hook; subclasses that support callbacks override it.
     */
    protected void callback(Request request, Response response, String callbackName,
            Callback callback) throws Exception {
    }

    /**
     * null, not an empty array, signals that there are no callbacks; hasCallbackSupport returns
     * false to match.
     */
    public String[] getCallbackNames() {
        return null;
    }
    
    protected UpdateOrderHandlerEJB getUpdateOrderHandler() {
        // Reuses this instance when it already is the requested handler type, so it shares the
        // current userInfo state; otherwise a fresh instance that has no user set is returned.
        return this instanceof UpdateOrderHandlerEJB ? (UpdateOrderHandlerEJB) this
                : new UpdateOrderHandlerEJB();
    }
    
    protected ResumeOrderHandlerEJB getResumeOrderHandler() {
        return this instanceof ResumeOrderHandlerEJB ? (ResumeOrderHandlerEJB) this
            : new ResumeOrderHandlerEJB();
    }
}
