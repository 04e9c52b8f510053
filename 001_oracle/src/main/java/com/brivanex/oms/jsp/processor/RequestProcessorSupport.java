package com.brivanex.oms.jsp.processor;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.UnknownRequestException;
import com.brivanex.oms.handler.Handler;
import com.brivanex.oms.handler.cluster.ClusteredHandler;
import com.brivanex.oms.j2ee.TransactionHelper;
import com.brivanex.oms.j2ee.UserTransactionContext;
import com.brivanex.oms.jsp.taglib.table.OMSTableCache;
import com.brivanex.oms.jsp.taglib.table.model.DefaultListModel;
import com.brivanex.oms.jsp.taglib.table.model.NotificationListModel;
import com.brivanex.oms.jsp.taglib.table.model.OrderListModel;
import com.brivanex.oms.jsp.taglib.table.model.PageModel;
import com.brivanex.oms.logging.OMSCatalogLogger;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.lists.keys.OrderListRowKey;
import com.brivanex.oms.model.userinfo.Preferences;
import com.brivanex.oms.model.userinfo.UserInfo;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.BaseRequest;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.request.RequestNameKeys;
import com.brivanex.oms.response.Response;
import com.brivanex.oms.security.AccessController;
import com.brivanex.oms.security.Callback;
import com.brivanex.oms.security.Controller;
import com.brivanex.oms.security.HandlerCallbackFactory;
import com.brivanex.oms.security.OMSSecurityException;
import com.brivanex.oms.security.OMSSession;
import com.brivanex.oms.util.I18NResources;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Locale;

import javax.ejb.CreateException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.transaction.NotSupportedException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import oracle.communications.ordermanagement.cluster.BusinessRequestBalancer;
import oracle.communications.ordermanagement.security.ControllerLocal;
import oracle.communications.ordermanagement.security.UserSessionLocal;
import oracle.communications.ordermanagement.util.cache.EvictionGuard;
import oracle.communications.ordermanagement.util.stats.ExecutionStats;
import oracle.communications.ordermanagement.util.stats.ExecutionStatsCollector;
import oracle.communications.ordermanagement.util.stats.ExecutionStatsTimer;
import oracle.communications.ordermanagement.wm.WorkManagerAgent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper class providing access to OMS backend.
 */
public abstract class RequestProcessorSupport implements RequestProcessor {

    // logger
    private static final Log log = LogFactory.getLog(RequestProcessorSupport.class);

    private static final ExecutionStatsCollector STATS = ExecutionStats.getCollector("request", RequestProcessorSupport.class);

    /**
     * The result is cast unchecked to the caller's expected type, so a mismatch only surfaces as a
     * ClassCastException at the call site.
     */
    public static <T extends Response> T processRequest(Request request)
    throws RemoteException, OMSSecurityException, OMSException, BadParameterException {
        return (T) processRequest(request, request.getUserID());
    }

    public static Response processRequest(Request request, String userId)
    throws RemoteException, OMSException, OMSSecurityException {
        return processRequest(request,
                            MetaDataManager.getMetaData().getUserInfoManager().getUserInfo(userId),
                            BusinessRequestBalancer.instance(),
                            HandlerCallbackFactory.instance());
    }

    public static Response processRequest(Request request, UserInfo userInfo)
    throws RemoteException, OMSException, OMSSecurityException {
        return processRequest(request, userInfo, BusinessRequestBalancer.instance(), HandlerCallbackFactory.instance());
    }

    /**
     * Flow: hand off to the work manager if a new transaction is requested; otherwise check
     * access, attach metadata, start or join a transaction, route through the balancer, and always
     * finish any local transaction, lower the invocation level and stop the timer.
     */
    public static Response processRequest(Request request, UserInfo userInfo, BusinessRequestBalancer businessRequestBalancer, HandlerCallbackFactory handlerCallbackFactory)
    throws RemoteException, OMSException, OMSSecurityException {
        // requests needing their own transaction are handed to the work manager
        if (request.hasParameter("NEW_TRANSACTION_REQUIRED")) {
            return WorkManagerAgent.instance().processRequest(request, userInfo.getName());
        }
        // when the request name is not available the statistics are recorded under "Unknown"
        String requestName;
        try {
            requestName = request.getRequestName();
        } catch(BadParameterException x) {
            requestName = "Unknown";
            log.warn("Cannot extract requestName parameter from request[" + request.toString() + "]", x);
        }

        // start timer for request execution
        ExecutionStatsTimer timer = STATS.startTimer(requestName);

        String userId;
        try {
            userId = request.getUserID();
        } catch(BadParameterException x) {
            userId = userInfo.getName();
            log.warn("Cannot extract userId parameter from request[" + request.toString() + "] Proceeding with userId from ejbContext userId[" + userId + "]", x);
        }

        // check if user has access to the request
        try {
            AccessController.checkAccess(request, userInfo);
        }
        catch(OMSSecurityException ose) {
            OMSCatalogLogger.logSecurityViolation(userInfo.getName());
            throw ose;
        } catch (BadParameterException bpe) {
            throw new UnknownRequestException(bpe.getMessage());
        }

        // set to the request the metadata
        request.setMetaData(userInfo.getMetaData());

        // Stays null when joining an existing transaction, which tells the finally block not to
        // commit or roll back.
        UserTransaction newTransaction = null;

        TransactionHelper helper = TransactionHelper.getTransactionHelper();

        boolean exceptionCaught = false;
        boolean invocationLevelIncreased = false;

        try {
            // if there is not already a transaction then create one
            newTransaction = createNewTransactionIfRequired(helper);
            // If there is a transaction, then mark request as to be processed locally if needed.
            if(newTransaction == null) {
                // Runs only when a transaction already existed on entry. A request with a new
                // transaction owns nothing yet, so it may still be forwarded by the balancer; the
                // boolean result is not used here.
                shouldProcessRequestLocally(request, businessRequestBalancer);
            }
            // Fails the request early when no usable transaction is present, whether it was just
            // begun here or inherited from the caller, before the invocation level is raised or a
            // handler is looked up.
            helper.checkIsTransactionActive();

            // increase invocation level
            helper.increaseInvocationLevel();
            invocationLevelIncreased = true;

            // retrieve a handler for the request
            Handler handler = businessRequestBalancer.getHandler(request);

            // null handler means wrong request type or wrong data in request
            if(handler == null)
            {
                String name = null;
                try {
                    name = request.getRequestName();
                } catch(BadParameterException x) {
                    // Ignore
                }
                if (name == null) {
                    OMSCatalogLogger.logSecurityViolation(userInfo.getName());
                    throw new UnknownRequestException("Request has no name");
                }
                // A missing handler for the list-users request is reported as a security violation
                // rather than an unknown request.
                if (name.equals(RequestNameKeys.LIST_USERS_REQUEST)) {
                    OMSCatalogLogger.logSecurityViolation(userInfo.getName());
                    throw new OMSSecurityException(userId + " cannot access " + name);
                }
                OMSCatalogLogger.logRequestUnkown(name);
                throw new UnknownRequestException("Could not find handler for request: " + name);
            }

            // process the request
            return handler instanceof ClusteredHandler ? handler.processRequest(request, userInfo) :
                    continueLocalRequest(request, userInfo, handler, handlerCallbackFactory);
        }  catch (OMSException x) {
            if(log.isDebugEnabled()){
                log.debug(x.getMessage(), x);
            }
            exceptionCaught = true;
            throw x;
        } catch (Throwable x) {
            exceptionCaught = true;
            if(log.isDebugEnabled()){
                log.debug(x.getMessage(), x);
            }
            throw new OMSException(x.getMessage(), x);
        } finally {
            try {
                // end transaction if a transaction was started
                finalizeLocalTransaction(newTransaction, helper, exceptionCaught);
            } finally {
                // decrease invocation level
                if (invocationLevelIncreased) {
                    helper.decreaseInvocationLevel();
                }

                // stop timer for request execution
                timer.stop();
            }
        }
    }

    /*
    Marks the request so that it is processed locally and not forwarded again,
    unless it is read-only and its order does not take part in the current transaction.
     */
    private static boolean shouldProcessRequestLocally(Request request, BusinessRequestBalancer businessRequestBalancer) {

        // Assume that the request must be forced to be processed locally
        // unless it has been determined that the request does not change state.
        boolean transactionIncludesOrder = false;

        // A null order id skips the eviction guard lookup, so only a read-only request can stay
        // forwardable; anything that may change state is pinned to this node.
        Long orderId = businessRequestBalancer.getOrderId(request);
        if (orderId != null) {
            transactionIncludesOrder = isOrderIncludedInTransaction(TransactionHelper.getTransactionHelper().getTransactionContext().getId(), orderId);
        }
        if(!transactionIncludesOrder) {
            // if does not change state and the order is not part of the trx then it does not need be considered
            if (request.isReadOnly()) {
                if(log.isDebugEnabled()) {
                    log.debug("The request can be forwarded if applicable:" + request.toString());
                }
                return false;
            }
        }
        ((BaseRequest) request).setParameter("DO_NOT_REFORWARD_REQUEST", true);

        if(log.isDebugEnabled()) {
            log.debug("The request is forced to be processed locally so it can be included in the current transaction:" + request.toString());
        }
        return true;
    }

    /**
     * Runs only for a transaction begun by processRequest; a null argument means the caller's
     * transaction is left for the caller to finish. The thread's transaction context is cleared
     * even when rollback or commit throws, so the next request on this thread starts clean.
     */
    private static void finalizeLocalTransaction(UserTransaction localTransaction, TransactionHelper helper, boolean exceptionCaught) throws OMSException {
        if(localTransaction != null) {
            try {
                int status = localTransaction.getStatus();
                switch(status) {
                    // Any state that is already rolled back, rolling back, marked for rollback or
                    // unknown ends in rollback, never in commit.
                    case javax.transaction.Status.STATUS_MARKED_ROLLBACK:
                    case javax.transaction.Status.STATUS_UNKNOWN:
                    case javax.transaction.Status.STATUS_ROLLEDBACK:
                    case javax.transaction.Status.STATUS_ROLLING_BACK:
                        localTransaction.rollback();
                        if(log.isDebugEnabled()){
                            log.debug("Transaction rollback, status = " + status);
                        }
                        break;
                    case javax.transaction.Status.STATUS_ACTIVE:
                        // An active transaction is committed only when the request finished
                        // without an exception; any caught failure, including a non-OMS one
                        // wrapped in OMSException, rolls it back.
                        if(exceptionCaught) {
                            localTransaction.rollback();
                            if(log.isDebugEnabled()) {
                                log.debug("Transaction rollback, status =  " + status);
                            }
                        } else {
                            // Called before commit so that the transaction context can do its
                            // pre-commit work while the transaction is still active.
                            helper.getTransactionContext().beforeCompletion();
                            localTransaction.commit();
                        }
                        break;
                    // Other states such as committed, prepared or no transaction are left alone
                    // and only logged.
                    default: 
                        if(log.isDebugEnabled()) {
                            log.debug("No Action Taken Transaction status = " + status);
                        }
                        break;
                }
            } catch(Exception x) {
                log.error("exception during finally ", x);
                // A failure while finishing replaces any exception already propagating from the
                // request body, because it is thrown from the finally block in processRequest.
                throw new OMSException(x.getLocalizedMessage(), x);
            } finally {
                // clear transaction context from the thread
                helper.clearTransactionContext(true);
            }
        }
    }

    /**
     * Returns the transaction only when this call began it, and null when one was already present,
     * so the caller knows whether it is responsible for ending it.
     */
    private static UserTransaction createNewTransactionIfRequired(TransactionHelper helper) throws OMSException, NotSupportedException, SystemException {

        // if there is a current transactional context use it
        if(!helper.hasTransaction()){
            // get the transaction from the context
            UserTransaction localTransaction = getUserTransaction();
            // A failed JNDI lookup logs and returns null, which is turned into an OMSException
            // here rather than proceeding without a transaction.
            if(localTransaction == null){
                throw new OMSException("Error, cannot start transaction - UserTransaction not bound in context.");
            } else {
                // begin the transaction - a new transaction will be created
                localTransaction.begin();
                // create a transaction context and set it to the thread
                helper.setTransactionContext(new UserTransactionContext(localTransaction));
                return localTransaction;
            }
        }
        return null;
    }

    private static boolean isOrderIncludedInTransaction(long transactionId, long orderId) {
        // simple check in the cache if the order is participating in the transaction
        return EvictionGuard.instance().hasSharedAcquired(transactionId,orderId);

    }

    /**
     * Runs the handler on this node with the user's time zone, a default locale when none was
     * given, and the model class loader as the thread's context loader; the original loader is
     * restored even if the handler throws.
     */
    private static Response continueLocalRequest(Request request, UserInfo userInfo, Handler handler, HandlerCallbackFactory handlerCallbackFactory)
    throws RemoteException, OMSException, OMSSecurityException, BadParameterException {
        // we set the time zone of the preferred timezone of the user as thread local
        // for others to access it later to format dates when required
        I18NResources.setThreadLocalTimeZone(userInfo.getPreferences().getTimeZone());    

        // If the locale is not provided and the request accepts it then use the default one.
        if ((!request.hasParameter("LOCALE")) && (request instanceof BaseRequest)) {
            ((BaseRequest) request).setLocale(Locale.getDefault());
        }

        // set the correct context class loader
        ClassLoader threadContextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            // The handler may load model classes through the context class loader, so it must be
            // switched before the handler is invoked.
            Thread.currentThread().setContextClassLoader(request.getMetaData().getModelClassLoader());
            Response response = null;
            Callback callback = null;

            if (supportsCallback(handler, request) ) {
                // get the list of expected callbacks
                String[] callbackNames = handler.getCallbackNames();
                ArrayList<Callback> callbacks = new ArrayList<Callback>();
                // Callback names without a registered callback are skipped, yet the full name
                // array is still passed on, so the names and the callback list may differ in
                // length.
                for (String element : callbackNames) {
                    callback = handlerCallbackFactory.getCallback(element);

                    // if a callback was returned we must add it to the list
                    if(callback != null) {
                        callbacks.add(callback);
                    }
                }
                // pass request with extra info to the handler
                // if there are no callbacks do not pass the callback info as
                // handler will then treat the request as a regular request
                if(callbacks.size() > 0) {
                    response = handler.processRequest(request, userInfo, callbackNames, callbacks);
                }
                else {
                    response = handler.processRequest(request, userInfo);
                }
            } else {
                // pass request to the handler
                response = handler.processRequest(request, userInfo);
            }

            return response;
        }
        finally {
            // make sure we restore the context class loader
            Thread.currentThread().setContextClassLoader(threadContextClassLoader);
        }

    }

    private static UserTransaction getUserTransaction() {

        try {
            InitialContext ctx = new InitialContext();
            return (UserTransaction) ctx.lookup("javax.transaction.UserTransaction");
        }
        catch(NamingException e) {
            log.error("Could not lookup java:comp/UserTransaction", e);
            return null;
        }
    }

    protected Response dispatch(HttpServletRequest httpRequest, Request request, UserInfo userInfo)
    throws RemoteException, OMSException {
        // set client locale
        ((BaseRequest)request).setLocale(httpRequest.getLocale());

        // process request
        return processRequest(request, userInfo);
    }

    /**
     * Sets the locale here and again in the three-argument overload; the second call uses the same
     * value.
     */
    protected Response dispatch(HttpServletRequest httpRequest, Request request)
    throws RemoteException, OMSException {
        // fetch the UserInfo of the remote user from MetaDataManager
        UserInfo userInfo = MetaDataManager.getMetaData().getUserInfoManager().getUserInfo(httpRequest.getRemoteUser());

        // set client locale
        ((BaseRequest)request).setLocale(httpRequest.getLocale());

        // defer back to other dispatcher
        return dispatch(httpRequest, request, userInfo);
    }

    /**
     * Utility for retrieving UserInfo associated with current caller (user)
     */
    public static UserInfo getUserInfo(HttpServletRequest request) throws NamingException {
        return MetaDataManager.getMetaData().getUserInfoManager().getUserInfo(request.getRemoteUser());
    }

    /**
     * Utility for retrieving user preferences.
     */
    public static Preferences getUserPreferences(HttpServletRequest request) throws NamingException, RemoteException, CreateException {
        return getUserInfo(request).getPreferences();
    }


    /**
     * Utility for retrieving access to controller facade.
     */
    public static Controller loadController(HttpServletRequest request) throws NamingException, CreateException, RemoteException
     {
          Controller controller = null;

          // getSession() creates a session if none exists, so this always caches into a session.
          HttpSession httpSession = request.getSession();
          try {
               // A cached value that is not a Controller or fails to read is ignored, and a fresh
               // lookup replaces it.
               if (httpSession.getAttribute("omscontroller") != null) {
                    controller = (Controller) httpSession.getAttribute("omscontroller");
                    return controller;
               }
          } catch (Exception ignored) {
            // ignored
          }
          controller = (Controller)InitialContext.doLookup(ControllerLocal.PORTABLE_JNDI_NAME);
          httpSession.setAttribute("omscontroller",controller);
          return controller;
     }

    /**
     * Utility for retrieving access to session facade.
     */
     public static OMSSession loadOMSSession(HttpServletRequest request) 
                throws NamingException, CreateException, RemoteException   {
        UserSessionLocal session = null;

          HttpSession httpSession = request.getSession();
          try {
               // The getUserInfo call probes the cached session object; any failure there discards
               // it and a new one is looked up and stored.
               if (httpSession.getAttribute("omssession") != null) {
                    session = (UserSessionLocal) httpSession.getAttribute("omssession");
                    // just a sanity check
                    session.getUserInfo();
                    return session;
               }
          } catch (Exception ignored) {
               // ignored;
          }
          session = (UserSessionLocal)InitialContext.doLookup(UserSessionLocal.PORTABLE_JNDI_NAME);
          httpSession.setAttribute("omssession",session);
          return session;
     }

    /**
     * Remove this order from any list it participates in to make sure that details
     * don't show cached values.
     */
    protected void updateOrderCache(HttpServletRequest request, long orderID, long orderHistoryID) {
        OrderListRowKey orderKey = new OrderListRowKey(orderID, orderHistoryID);
           getWLCache(request).markRowDirty(orderKey);
           getQLCache(request).markRowDirty(orderKey);

        // Clean the completed list
        if (request.getRequestURI().indexOf("completeTask") > 0)
            getWLCache(request).markCompletedDirtyRow(new Long(orderKey.getOrderID()));
    }

    /**
     * Remove this order from any list it participates in to make sure that details
     * don't show cached values.
     */
    protected void updateOrderCache(HttpServletRequest request, long orderID, long orderHistoryID, boolean completedOrder) {
        OrderListRowKey orderKey = new OrderListRowKey(orderID, orderHistoryID);
           getWLCache(request).markRowDirty(orderKey);
           getQLCache(request).markRowDirty(orderKey);

        // Clean the completed list
        getWLCache(request).markCompletedDirtyRow(new Long(orderKey.getOrderID()));
    }

    /**
     * Utility for retrieving worklist cache.
     */
    protected OMSTableCache getWLCache(HttpServletRequest request) {
        return getCache("worklistMdl",request);
    }

    /**
     * Utility for retrieving notification list cache.
     */
    protected OMSTableCache getNLCache(HttpServletRequest request) {
        return getCache("notificationMdl",request);
    }

    /**
     * Utility for retrieving querylist cache.
     */
    protected OMSTableCache getQLCache(HttpServletRequest request) {
        return getCache("queryMdl",request);
    }

    /**
     * Utility for retrieving query list page.
     */
    protected PageModel getQLPageModel(HttpServletRequest request) throws Exception {
        PageModel model = getPageModel("queryMdl",request,"query_results_page_size");
        return model;
    }

    /**
     * Utility for retrieving worklist page.
     */
    protected PageModel getWLPageModel(HttpServletRequest request) throws Exception {
        PageModel model = getPageModel("worklistMdl",request,"worklist_page_size");
        return model;
    }

    /**
     * Utility for retrieving notification page.
     */
    protected PageModel getNLPageModel(HttpServletRequest request) throws Exception {
        return getPageModel("notificationMdl",request,"notifications_page_size");
    }

    /**
     * Lazily stores one model per list type in the HTTP session. The same session attributes also
     * back getPageModel, so the cache and the page model for a list are one object.
     */
    private OMSTableCache getCache(String listType, HttpServletRequest request) {
          HttpSession session = request.getSession();
          if (session.getAttribute(listType) == null)
             session.setAttribute(listType,createCache(listType));
          return (OMSTableCache)session.getAttribute(listType);
     }

     private PageModel getPageModel(String listType, HttpServletRequest request, String pageSizeKey) throws Exception {
         HttpSession session = request.getSession();
         if (session.getAttribute(listType) == null) {
             PageModel model = createPageModel(listType);
             session.setAttribute(listType,model);
         }
         PageModel model = (PageModel)session.getAttribute(listType);
         UserInfo info = getUserInfo(request);
         // Page size is reread from the user's metadata on every call, so a configuration change
         // applies on the next page fetch.
         int pageSize = info.getMetaData().getParameterAsInt(pageSizeKey);
         model.setPageSize(pageSize);
         return model;
    }

     private OMSTableCache createCache(String listType) {
         return createDefaultModel(listType);
     }

     private PageModel createPageModel(String listType) {
         return createDefaultModel(listType);
     }

    /**
     * Only "notificationMdl" yields a notification model; every other list name, including unknown
     * ones, gets an order list model.
     */
    private DefaultListModel createDefaultModel(String listName) {
        if("notificationMdl".equals(listName)) {
            return new NotificationListModel();
        } else {
            return new OrderListModel();
        }
    }

    /**
     * This convenience method attempts to parse a string into an integer
     * and, in case of a failure, returns the default value passed as argument.
     */
    protected int parseInt(String parameter, int defaultValue) {
        try {
            // A null or non-numeric string returns the default; for example parseInt("abc", 10)
            // gives 10, and a value beyond the int range also falls back.
            return Integer.parseInt(parameter);
        }
        catch(NumberFormatException ex) {
            return defaultValue;
        }
    }

    /**
     * This convenience method attempts to parse a string into a long
     * and, in case of a failure, returns the default value passed as argument.
     */
    protected long parseLong(String parameter, long defaultValue) {
        try {
            return Long.parseLong(parameter);
        }
        catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    /**
     * Indicates if the given request should be processed with callback support.
     */

    private static boolean supportsCallback(Handler handler, Request request) throws BadParameterException {
        // check if the handler has callback support and the client is not of type 2
        return handler.hasCallbackSupport() && !request.isClientType(2);
    }
}
