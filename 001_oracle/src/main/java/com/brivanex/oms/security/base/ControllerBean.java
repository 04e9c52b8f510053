/*
 * Acts as the server-side entry point that turns client calls into order management work. Typed
 * Request objects and raw XML strings pass through a build-version check and a user lookup, then
 * go to RequestProcessorSupport or CoreRequestController inside a transaction context that the
 * same call binds and later clears. Helper methods such as getOrderAsXML, failOrder, abortOrder
 * and updateOrderNoResponse build a request object and send it back through those entry points, so
 * they share the same error wrapping and transaction handling. Preference methods find the user
 * from the caller principal in ejbContext and pass the change to UserInfoMgr; many of them mark
 * the transaction rollback-only when it fails. ejbContext must be set, by the container or by
 * getController, before any method that reads it.
 */
package com.brivanex.oms.security.base;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.UnknownRequestException;
import com.brivanex.oms.automation.AutomationException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.InternalErrorException;
import com.brivanex.oms.handler.MandatoryCheckException;
import com.brivanex.oms.j2ee.EJBTransactionContext;
import com.brivanex.oms.j2ee.LifecycleListener;
import com.brivanex.oms.j2ee.TransactionHelper;
import com.brivanex.oms.jsp.controller.CoreRequestController;
import com.brivanex.oms.jsp.processor.RequestProcessorSupport;
import com.brivanex.oms.jsp.xmlapi.UpdateOrderProcessor;
import com.brivanex.oms.logging.OMSCatalogLogger;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.order.Remark;
import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.userinfo.UserInfo;
import com.brivanex.oms.model.userinfo.UserInfoMgr;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.BaseRequest;
import com.brivanex.oms.request.CompleteOrderRequest;
import com.brivanex.oms.request.GetOrderRequest;
import com.brivanex.oms.request.OrderNodeModification;
import com.brivanex.oms.request.RemarkRequest;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.request.UpdateOrderRequest;
import com.brivanex.oms.response.RemarkResponse;
import com.brivanex.oms.response.Response;
import com.brivanex.oms.response.UpdateOrderResponse;
import com.brivanex.oms.security.Controller;
import com.brivanex.oms.security.OMSSecurityException;
import com.brivanex.oms.util.Environment;
import com.brivanex.oms.view.rule.helper.JMSHelper;

import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.jms.JMSException;
import javax.jms.TextMessage;

import oracle.communications.ordermanagement.automation.PluginDispatchMode;
import oracle.communications.ordermanagement.automation.plugin.AutomationPluginManager;
import oracle.communications.ordermanagement.automation.plugin.InnerEarExternalReceiverDispatcher;
import oracle.communications.ordermanagement.cluster.BusinessRequestBalancer;
import oracle.communications.ordermanagement.listener.ListenerRegistryFactory;
import oracle.communications.ordermanagement.listener.RefreshListener;
import oracle.communications.ordermanagement.listener.RefreshListenerRegistry;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyException;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyManagerFactory;
import oracle.communications.ordermanagement.request.AbortOrderRequest;
import oracle.communications.ordermanagement.request.FailOrderRequest;
import oracle.communications.ordermanagement.security.ControllerLocal;
import oracle.communications.ordermanagement.security.ControllerRemote;
import oracle.communications.ordermanagement.userinfo.preferences.Preferences;
import oracle.communications.ordermanagement.userinfo.preferences.StateColorPreferences;
import oracle.communications.ordermanagement.userinfo.preferences.TablePreferences;
import oracle.communications.ordermanagement.wm.WorkManagerAgent;
import oracle.communications.ordermanagement.workgroup.WorklistFilter;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Session Bean implementation class ControllerBean. Its methods run in the caller's container
 * transaction, or in one the container begins; the request methods bind a context for it unless
 * the thread has one already, so that RequestProcessorSupport joins it rather than beginning its
 * own, and abortTransaction and the preference updates can mark it for rollback.
 */
@Stateless(name = "ControllerBean")
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class ControllerBean implements SessionBean, ControllerLocal, ControllerRemote
{
    private final static long serialVersionUID = 3257009839077995316L;

    private static final Log LOG = LogFactory.getLog(ControllerBean.class);


    /**
     * Set by setSessionContext, either by the container or by getController. It supplies the
     * caller principal for the preference methods, the target of setRollbackOnly, and the context
     * passed to EJBTransactionContext.bind.
     */
    private SessionContext ejbContext;

    /**
     * Created on the first processExternalListenerAutomationMessage call and reused by later calls
     * on this same bean instance. ejbRemove releases it.
     */
    private  InnerEarExternalReceiverDispatcher dispatcher;

    //
    // Used by getController
    //
    private static ThreadLocal<ControllerBean> threadLocalController = initThreadLocalController();

    /**
     * Builds a ThreadLocal whose first get on each thread creates and initialises a ControllerBean
     * for that thread. The static refresh listener calls this again to replace the whole
     * ThreadLocal, which discards every per-thread instance at once.
     */
    private static ThreadLocal<ControllerBean> initThreadLocalController()
    {
        return new ThreadLocal<ControllerBean>()
        {
            @Override
            protected synchronized ControllerBean initialValue()
            {
                if (LOG.isDebugEnabled())
                    LOG.debug("creating new thread local ControllerBean");

                // Created with new, so it is not container-managed; it has no SessionContext until
                // getController sets one.
                ControllerBean result = new ControllerBean();
                try
                {
                    // ejbCreate is declared to throw CreateException, but initialValue cannot
                    // throw a checked exception. The failure is therefore wrapped and reaches the
                    // getController caller as a RuntimeException.
                    result.ejbCreate();
                }
                catch (CreateException e)
                {
                    throw new RuntimeException(e.getMessage(), e);
                }
                return result;
            }
        };
    }

    /**
     * Returns the same bean instance on every call from a given thread. The context is replaced on
     * each call because a later caller on that thread may hold a different SessionContext, and
     * every context-dependent method reads the field.
     */
    public static Controller getController(SessionContext context)
    {
        ControllerBean controller =  threadLocalController.get();
        controller.setSessionContext(context);
        return controller;
    }



    /**
     * Constructor
     */
    public ControllerBean()
    {
    }

    public void ejbCreate() throws CreateException
    {
        if (LOG.isTraceEnabled())
            LOG.trace("ejbCreate");

        initialContext();
    }

    public void ejbActivate() {
        if (LOG.isTraceEnabled())
            LOG.trace("ejbActivate");
    }

    public void ejbPassivate() {
        if (LOG.isTraceEnabled())
            LOG.trace("ejbPassivate");
    }

    public void ejbRemove()
    {
        if (LOG.isTraceEnabled())
            LOG.trace("ejbRemove");
         // dispatcher is null if no automation message was ever handled by this instance. A
         // failure to release it is only logged, so bean removal still completes.
         if (dispatcher != null)
         {
             try
             {
                dispatcher.ejbRemove();
             }
             catch (Exception x)
             {
                 LOG.warn("Unable to remove dispatcher due to ["+x.getMessage(),x);
             }
         }
    }

    public void setSessionContext(SessionContext ctx)
    {
        ejbContext = ctx;
    }


    /**
     * Counted per bean instance and never reset, so it only controls how often checkVersionMatch
     * warns.
     */
    private long badVersionCounter = 0;
    /**
     * Runs once when the class loads. If no registry is available, no listener is added, and
     * threads keep their instance until the thread ends.
     */
    static
    {
        RefreshListenerRegistry refreshListenerRegistry = ListenerRegistryFactory.getRefreshListenerRegistry();
        if (refreshListenerRegistry != null)
        {
            refreshListenerRegistry.addListener(new RefreshListener()
            {
                @Override
                public void refresh()
                {
                    // Swapping in a new ThreadLocal means the next getController on any thread
                    // creates a fresh bean through initialValue. Instances already returned to
                    // callers are not touched.
                    threadLocalController = initThreadLocalController();
                }
            });
        }
    }

    /**
     * Compares the server build version with the client build version carried in the request. Any
     * Throwable raised while reading either version is counted as a mismatch, so a missing client
     * version cannot stop the request.
     */
    private void checkVersionMatch(Request request)
    {
        boolean misMatch = false;
        try
        {
            if (!Environment.getBuildVersion().equals(request.getClientBuildVersion()))
            {
                misMatch = true;
                badVersionCounter++;
            }
        }
        catch (Throwable x)
        {
            misMatch = true;
            badVersionCounter++;
        }

        // Warns only when the counter modulo 100 equals 1, that is on the 1st, 101st and 201st
        // mismatch seen by this instance. Every mismatch is counted, but logging stays bounded.
        if (misMatch && (badVersionCounter % 100) == 1)
        {
            try
            {
                // getClientBuildVersion and getUserID are read again here. If one of them throws
                // BadParameterException, the warning is replaced by an error log and the request
                // still continues.
                LOG.warn("OMS Client/Server build mismatch detected. Client Version["+request.getClientBuildVersion()+"] Server Version["+Environment.getBuildVersion()+"] user["+request.getUserID()+"]. Rebuild OMS automation plugin or OMS client.");
            }
            catch (BadParameterException x)
            {
                LOG.error(x.getLocalizedMessage(),x);
            }
        }
    }

    @Override
    public Response processRequest(Request aRequest) throws OMSException, OMSSecurityException
    {
        // True only when this call bound a new context for the thread; the finally block clears it
        // only in that case. A call nested inside another bound call therefore leaves the outer
        // context in place.
        boolean newTransaction = EJBTransactionContext.bind(ejbContext);
        try
        {
            checkVersionMatch(aRequest);

            MetaData metaData = MetaDataManager.getMetaData();
            String userId;
            try
            {
                userId = aRequest.getUserID();
            }
            catch (BadParameterException x)
            {
                // If the request carries no usable user id, the container's caller principal is
                // used instead, and the request continues after a warning.
                userId = ejbContext.getCallerPrincipal().getName();
                LOG.warn("Cannot extract userId parameter from request["+aRequest.toString()+"] Proceeding with userId from ejbContext userId["+userId+"]",x);
            }
            // The UserInfo resolved here is what RequestProcessorSupport uses for the request.
            UserInfo userInfo = metaData.getUserInfoManager().getUserInfo(userId);
            
            //mark to avoid re-forwarding the request
            BaseRequest breq = (BaseRequest)aRequest;
            // The cast requires every Request handled here to be a BaseRequest. Any other type
            // throws ClassCastException, which the Throwable clause below turns into an
            // OMSException.
            breq.setParameter("DO_NOT_REFORWARD_REQUEST", Boolean.TRUE);
            
            return RequestProcessorSupport.processRequest(aRequest,userInfo);
        }
        catch (MandatoryCheckException ex)
        {
            // The new message adds the count of missing fields, plus the mnemonic path and node
            // type of the first one, to the original text. The first field is the only one named.
            ViewNode firstFailedNode = ex.getFirstViewNode();
            String newMsg = ex.getMessage() + ". Missing "+ex.getNumOfNodes()+
                    " field(s). The first field: node is "+firstFailedNode.getMnemonicPath().toString()
                    + ", node type is "+firstFailedNode.getNodeTypeCode();
            throw new OMSException(newMsg);
        }
        catch (OMSException x)
        {
            // re-throw
            throw x;
        }
        catch (Throwable x)
        {
            // must convert all others to OMSException
            throw new OMSException("Caught unknown exception processing request",x);
        }
        finally
        {
            // Passing false to clearTransactionContext is the same value used by every entry point
            // in this class that clears the context.
            if (newTransaction)
                TransactionHelper.getTransactionHelper().clearTransactionContext(false);
        }
    }



    @Override
    public void updateUserEmail(String email)
    {
        MetaData metaData = MetaDataManager.getMetaData();
        UserInfoMgr mgr = metaData.getUserInfoManager();

        // The user always comes from the caller principal, never from an argument, so a caller can
        // only change its own email.
        UserInfo userInfo = mgr.getUserInfo(ejbContext.getCallerPrincipal().getName());

        try {
            // A ProxyException is logged and not rethrown, so the caller sees a normal return and
            // the transaction is not marked for rollback. The time zone and color preference
            // methods handle it the same way.
            mgr.updateUserEmail(userInfo, email);
        }
        catch (ProxyException ex)
        {
          LOG.error(ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Update user's time zone
     * @param timeZone user's timeZone
     */
    @Override
    public void updateUserTimeZone(TimeZone timeZone)
    {
        MetaData metaData = MetaDataManager.getMetaData();
        UserInfoMgr mgr = metaData.getUserInfoManager();

        UserInfo userInfo = mgr.getUserInfo(ejbContext.getCallerPrincipal().getName());

        try
        {
            mgr.updateUserTimeZone(userInfo, timeZone);
        }
        catch (ProxyException ex)
        {
            LOG.error(ex.getLocalizedMessage(), ex);
        }
    }

    @Override
    public void updateUserColorPreference(StateColorPreferences pref)
    {
        MetaData metaData = MetaDataManager.getMetaData();
        UserInfoMgr mgr = metaData.getUserInfoManager();

        UserInfo userInfo = mgr.getUserInfo(ejbContext.getCallerPrincipal().getName());

        try {
            mgr.updateUserColorPreference(userInfo, pref);
        }
        catch (ProxyException ex)
        {
          // Here the ProxyException goes to standard output instead of the log, and it is not
          // rethrown.
          ex.printStackTrace(System.out);
        }
      }

    @Override
    public void updateWorklistPreferences(TablePreferences pref, Set stateSet, Set orderStates, Set taskSet,
      Set filterExecMode, WorklistFilter[] filter ) throws OMSException
    {
        MetaData metaData = MetaDataManager.getMetaData();
        UserInfoMgr mgr = metaData.getUserInfoManager();

        UserInfo userInfo = mgr.getUserInfo(ejbContext.getCallerPrincipal().getName());

        try {
            // Passes all filter sets straight through to UserInfoMgr; this method does no checking
            // of them.
            mgr.updateWorklistPreferences(userInfo, pref, stateSet, orderStates, taskSet,
                                          filterExecMode, filter);
        }
        catch (OMSException ex)
        {
            // Marking the transaction rollback-only before rethrowing means the container rolls
            // back any partial preference writes, even if the caller catches the exception.
            ejbContext.setRollbackOnly();
            throw ex;
        }
    }

    @Override
    public void loadWorklistPreferences( long prefNameId ) throws OMSException
    {
        MetaData metaData = MetaDataManager.getMetaData();
        UserInfoMgr mgr = metaData.getUserInfoManager();

        UserInfo userInfo = mgr.getUserInfo(ejbContext.getCallerPrincipal().getName());

        try {
            // prefNameId selects which saved worklist preference set to load for the caller.
            mgr.loadWorklistPreferences(userInfo, prefNameId);
        }
        catch (OMSException ex)
        {
            ejbContext.setRollbackOnly();
            throw ex;
        }
    }

    @Override
    public void deleteWorklistPreferences( String prefName ) throws OMSException
    {
        MetaData metaData = MetaDataManager.getMetaData();
        UserInfoMgr mgr = metaData.getUserInfoManager();

        UserInfo userInfo = mgr.getUserInfo(ejbContext.getCallerPrincipal().getName());

        try {
            // Deletion is by preference name, unlike loadWorklistPreferences, which selects by
            // numeric id.
            mgr.deleteWorklistPreferences(userInfo, prefName);
        }
        catch (OMSException ex)
        {
            ejbContext.setRollbackOnly();
            throw ex;
        }
    }


    @Override
    public void updateDefWorklistPreferences() throws OMSException
    {
        MetaData metaData = MetaDataManager.getMetaData();
        UserInfoMgr mgr = metaData.getUserInfoManager();

        UserInfo userInfo = mgr.getUserInfo(ejbContext.getCallerPrincipal().getName());

        try {
            // Takes no preference argument; UserInfoMgr works only from the caller's UserInfo.
            mgr.updateDefWorklistPreferences(userInfo);
        }
        catch (OMSException ex)
        {
            ejbContext.setRollbackOnly();
            throw ex;
        }

    }

    @Override
    public void reloadWorklist() throws OMSException
    {
        MetaData metaData = MetaDataManager.getMetaData();
        UserInfoMgr mgr = metaData.getUserInfoManager();

        UserInfo userInfo = mgr.getUserInfo(ejbContext.getCallerPrincipal().getName());
        try {
            // A failed reload still marks the transaction rollback-only, the same as the update
            // methods.
            mgr.reloadWorklist(userInfo);
        }
        catch (OMSException ex)
        {
            ejbContext.setRollbackOnly();
              throw ex;
        }
    }


    @Override
    public void updateNotificationPreferences(TablePreferences pref) throws OMSException
    {
        MetaData metaData = MetaDataManager.getMetaData();
        UserInfoMgr mgr = metaData.getUserInfoManager();

        UserInfo userInfo = mgr.getUserInfo(ejbContext.getCallerPrincipal().getName());

        try {
            // The notification table preferences follow the same rollback-then-rethrow rule as the
            // worklist methods.
            mgr.updateNotificationPreferences(userInfo, pref);
        }
        catch (OMSException ex)
        {
            ejbContext.setRollbackOnly();
            throw ex;
        }
    }

    @Override
    public void updateQueryPreferences(TablePreferences pref) throws OMSException
    {
        MetaData metaData = MetaDataManager.getMetaData();
        UserInfoMgr mgr = metaData.getUserInfoManager();

        UserInfo userInfo = mgr.getUserInfo(ejbContext.getCallerPrincipal().getName());

        // There is no try block here, so an OMSException passes straight to the caller without
        // setRollbackOnly being called first.
        mgr.updateQueryPreferences(userInfo, pref);
    }


    @Override
    public void saveQuery(List filters, TablePreferences pref, boolean singleRow) throws OMSException
    {
        MetaData metaData = MetaDataManager.getMetaData();
        UserInfoMgr mgr = metaData.getUserInfoManager();

        UserInfo userInfo = mgr.getUserInfo(ejbContext.getCallerPrincipal().getName());
        try {
            // singleRow is passed through unchanged together with the filters and table
            // preferences.
            mgr.saveQuery(userInfo, filters,pref,singleRow);
        }
        catch (OMSException ex)
        {
            ejbContext.setRollbackOnly();
            throw ex;
        }

    }


    @Override
    public void deleteQuery(String prefName,Locale reqLocale) throws OMSException
    {
        MetaData metaData = MetaDataManager.getMetaData();
        UserInfoMgr mgr = metaData.getUserInfoManager();

        UserInfo userInfo = mgr.getUserInfo(ejbContext.getCallerPrincipal().getName());

        try
        {
          // The request locale is passed along with the name to UserInfoMgr.
          mgr.deleteQuery(userInfo, prefName,reqLocale);
        }
        catch (OMSException ex)
        {
            ejbContext.setRollbackOnly();
            throw ex;
        }
    }

    @Override
    public void updateUserQueryFilters(long prefID,List queryFilters) throws OMSException
    {
        MetaData metaData = MetaDataManager.getMetaData();
        UserInfoMgr mgr = metaData.getUserInfoManager();

        UserInfo userInfo = mgr.getUserInfo(ejbContext.getCallerPrincipal().getName());

        try
        {
            // The manager takes its arguments in a different order from this method: the filters
            // come before the preference id.
            mgr.updateUserQueryFilters(userInfo, queryFilters,prefID);
        }
        catch (ProxyException ex)
        {
            ejbContext.setRollbackOnly();
            // The ProxyException is converted to the declared OMSException only after the rollback
            // mark is set, so both the caller and the container see the failure.
            throw new OMSException(ex.getMessage(), ex);
        }
    }


    @Override
    public Preferences getPreferences()
    {
        // Reads preferences from the caller principal's UserInfo; there is no fallback if the
        // lookup returns null.
        return getUserInfo(ejbContext.getCallerPrincipal().getName()).getPreferences();
    }

    protected UserInfo getUserInfo(String userId)
    {
        // Each call looks the user up again through the current MetaData, so it always reflects
        // the manager's current state.
        return MetaDataManager.getMetaData().getUserInfoManager().getUserInfo(userId);
    }

    private void initialContext()
    {
    }

    //=================================================================================
    //
    // XML API
    //
    //==================================================================================


    /**
     *  @param   aRequest a validated Request object
     *  @return the response in XML
     *  @exception   OMSException
     */
    @Override
    public String processRequestXMLReponse(Request aRequest) throws OMSException
    {
        // Follows the same bind/clear pattern as processRequest(Request) but returns the
        // controller's XML text instead of a Response object.
        boolean newTransaction = EJBTransactionContext.bind(ejbContext);
        try
        {
            checkVersionMatch(aRequest);

            CoreRequestController aController = getRequestController();

            //mark to avoid re-forwarding the request
            BaseRequest breq = (BaseRequest)aRequest;
            breq.setParameter("DO_NOT_REFORWARD_REQUEST", Boolean.TRUE);

            OMSCatalogLogger.logDebugMsg("OMSCoreEJB : processing request");
            // The user id is taken only from the request. Unlike processRequest(Request), there is
            // no fallback to the caller principal, so a failure in getUserID goes to the catch
            // clauses.
            return aController.processRequest(aRequest,getUserInfo(aRequest.getUserID()));
        } catch (OMSException x)
        {
            throw x;
        }
        catch (Throwable ex)
        {
            OMSCatalogLogger.logXMLAPIProcessorError(ex);
            // Any failure that is not an OMSException is logged through the catalog logger and
            // then wrapped as InternalErrorException.
            throw new InternalErrorException("Unexpected error", ex);
        } finally
        {
            if (newTransaction)
                TransactionHelper.getTransactionHelper().clearTransactionContext(false);
        }
    }

    @Override
    public String processRequest(String request, String aUserID, boolean requireNewTransaction) throws OMSException
    {
        final String userId = aUserID;
        // The context is bound before parsing, so parse errors still pass through the finally
        // block that clears it.
        boolean newTransaction = EJBTransactionContext.bind(ejbContext);
        String response;

        try
        {

            if (LOG.isDebugEnabled())
            {
                LOG.debug("Processing request for user["+userId+"] request[\n"+request+"\n]");
            }

            // createDocument returns null instead of throwing on malformed XML. The null check
            // below turns that into an UnknownRequestException that includes the raw request text.
            Document doc = createDocument(request,true);
            if ( doc == null )
            {
              throw new UnknownRequestException( "Unknown request:" + request );
            }
            CoreRequestController aController = getRequestController();
            // requireNewTransaction is passed unchanged to the controller; this method does not
            // act on it itself.
            response = aController.processRequest( doc, getUserInfo( userId), requireNewTransaction);

            if (LOG.isDebugEnabled())
            {
                LOG.debug("Received response for user["+userId+"] response[\n"+response+"\n]");
            }
        } catch ( OMSException x)
        {
            throw x;
        } catch ( Throwable ex)
        {
              OMSCatalogLogger.logXMLAPIProcessorError( ex );
              throw new InternalErrorException( "Unexpected error", ex);
        } finally
        {
            if (newTransaction)
                TransactionHelper.getTransactionHelper().clearTransactionContext(false);
        }

        return response;
    }



    @Override
    public String processRequest(String request) throws OMSException
    {
         // Used by remote callers that give no user id. It runs as the container's caller
         // principal and always asks the controller for a new transaction.
         return  processRequest(request, ejbContext.getCallerPrincipal().getName(), true);
    }



    //=================================================================================
    //
    // API:close to old one
    //
    //==================================================================================
    @Override
    public void processRequestNoResponse(Request aRequest) throws OMSException
    {
       // Uses the same path as processRequest(Request), including version check and error
       // conversion, and discards the Response.
       processRequest(aRequest);
    }

    @Override
    public String getOrderAsXML(String userId, long orderID, long orderHistID, boolean accept)
        throws OMSException
    {
        // Defaults activeThreadsOnly to true and leaves the order change id unset.
        return getOrderAsXML(userId,orderID,orderHistID,accept,true);
    }

    @Override
    public String getOrderAsXML(String userId, long orderID, long orderHistID, boolean accept,long orderChangeId)
        throws OMSException
    {
        // Defaults activeThreadsOnly to true and sets the given order change id.
        return getOrderAsXML(userId,orderID,orderHistID,accept,true,orderChangeId);
    }
    
    @Override
    public String getOrderAsXML(String userId, long orderID, long orderHistID, boolean accept,boolean activeThreadsOnly)
        throws OMSException
    {
        // Passes setOrderChangeId false with a placeholder of -1, so createGetOrderRequest never
        // calls setOrderChangeId for this overload.
        return getOrderAsXML(userId,orderID,orderHistID,accept,activeThreadsOnly, false, -1);
    }

    public String getOrderAsXML(String userId, long orderID, long orderHistID, boolean accept,boolean activeThreadsOnly,long orderChangeId)
        throws OMSException
    {
        return getOrderAsXML(userId,orderID,orderHistID,accept,activeThreadsOnly,true,orderChangeId);
    }
    
    /**
     * The setOrderChangeId flag, not the value of orderChangeId, decides whether a change id is
     * applied. This keeps the no-id overloads apart from callers that pass a real id.
     */
    private String  getOrderAsXML(String userId, long orderID, long orderHistID, boolean accept,boolean activeThreadsOnly, boolean setOrderChangeId, long orderChangeId)
        throws OMSException
    {
        try
        {
            GetOrderRequest request = createGetOrderRequest( userId, orderID, orderHistID,accept,activeThreadsOnly,setOrderChangeId, orderChangeId);
            return processRequestXMLReponse(request);
        }
        catch (OMSException x)
        {
            throw x;
        }
        catch (Throwable ex)
        {
            // Unchecked failures, such as a null userId in createGetOrderRequest, come out as
            // InternalErrorException with the order id in the message.
            throw new InternalErrorException("Unexpected encountered retrieving orderId["+orderID+"]",ex);
        }
    }
    public static GetOrderRequest createGetOrderRequest( String userId, long orderID, long orderHistID, boolean accept,boolean activeThreadsOnly, boolean setOrderChangeId, long orderChangeId)
    throws OMSException
    {
        GetOrderRequest request = new GetOrderRequest( Request.XML_CLIENT, userId);
        request.setOrderID( orderID);
        request.setOrderHistID( orderHistID);
        request.setActiveThreadOnly(activeThreadsOnly);
        // accept is kept only for active-thread requests. For example, accept=true with
        // activeThreadsOnly=false gives a request with accept=false.
        request.setAccept(activeThreadsOnly ? accept : false );
        if(setOrderChangeId){
            request.setOrderChangeId(orderChangeId);     
        }
        // The comparison ignores case, so any casing of this literal user id turns on
        // setByPassPriviledge. A null userId throws NullPointerException here.
        if (userId.equalsIgnoreCase("oms-internal"))
        {
            request.setByPassPriviledge();
        }

        return request;
    }

    /**
     * Selects the order through a view id instead of a history id. accept is applied exactly as
     * given, with no active-threads condition.
     */
    public static GetOrderRequest createGetOrderRequest( String userId, long orderID, long viewID, boolean accept)
    throws OMSException
    {
        GetOrderRequest request = new GetOrderRequest( Request.XML_CLIENT, userId);
        request.setOrderID( orderID);
        request.setViewID( viewID);
        request.setAccept(accept);

        if (userId.equalsIgnoreCase("oms-internal"))
        {
            request.setByPassPriviledge();
        }

        return request;
    }

    @Override
    public String getOrderByViewAsXML(String userId, long orderID, long viewID, boolean accept)
        throws OMSException
    {
        try
        {
            GetOrderRequest request = createGetOrderRequest( userId, orderID, viewID,accept);
            return processRequestXMLReponse(request);
        }
        catch (OMSException x)
        {
            throw x;
        }
        catch (Throwable ex)
        {
            throw new InternalErrorException("Unexpected encountered retrieving orderId["+orderID+"]",ex);
        }
    }

    @Override
    public void completeOrderNoResponse(String userId,
                                        long orderID,
                                        long orderHistID,
                                        String statusMnemonic,
                                        boolean isFromAutomation) throws OMSException
    {
        try
        {
            // The first constructor argument is 4 for automation callers and 0 otherwise, whereas
            // the other builders in this class pass Request.XML_CLIENT.
            CompleteOrderRequest request = new CompleteOrderRequest( (isFromAutomation ? 4 : 0), userId);
            request.setOrderID( orderID);
            request.setOrderHistID( orderHistID);
            request.setStatusMnemonic( statusMnemonic);

            processRequest(request);
        }
        catch (OMSException x)
        {
            throw x;
        }
        catch (Throwable ex)
        {
            throw new InternalErrorException("Unexpected encountered completing orderId["+orderID+"]",ex);
        }
   }
    
    @Override
    public void failOrder(String userId,
                          long orderID,
                          String reason,
                          String gracePeriodExpiry,
                          long eventInterval,
                          boolean immediateFail,
                          boolean infiniteGracePeriod) throws OMSException
    {
        
        try
        {
            FailOrderRequest request = new FailOrderRequest( Request.XML_CLIENT, userId);
            request.setOrderID( orderID);
            // Null and empty reasons are both left unset, so the request keeps whatever default it
            // has.
            if ((reason != null) && !("".equals(reason)))
            {
                request.setReason(reason);
            }

            if ((gracePeriodExpiry != null) && !("".equals(gracePeriodExpiry)))
            {
                request.setGracePeriodExpiry(gracePeriodExpiry);
            }

            request.setImmediateFail(immediateFail);
            request.setInfiniteGracePeriod(infiniteGracePeriod);

            // Negative intervals are skipped, so -1 means "not given". Zero is still sent, as the
            // string "0".
            if (eventInterval >= 0)
            {
               request.setEventInterval(Long.toString(eventInterval));
            }

            processRequest( request);
        }
        catch (OMSException x)
        {
            throw x;
        }
        catch (Throwable ex)
        {
            throw new InternalErrorException("Unexpected encountered failing orderId["+orderID+"]",ex);
        }
    }


    @Override
    public void abortOrder(String userId, long orderId, String reason) throws OMSException
    {
        try
        {
            AbortOrderRequest request = new AbortOrderRequest(Request.XML_CLIENT, userId);
            request.setOrderID( orderId);
            // Null and empty reasons are treated the same as in failOrder.
            if ((reason != null) && !("".equals(reason)))
            {
                request.setReason(reason);
            }

            processRequest(request);
        }
        catch (OMSException x) {
            throw x;
        }
        catch (Throwable ex)
        {
            throw new InternalErrorException("Unexpected encountered aborting orderId["+orderId+"]",ex);
        }
    }

    @Override
    public Collection<Remark> getOrderRemarks(String userId, long orderId) throws OMSException
    {
        try
        {
            RemarkRequest request = new RemarkRequest( Request.XML_CLIENT, userId, orderId);

            // The response is cast to RemarkResponse. Any other response type raises
            // ClassCastException, which becomes InternalErrorException below.
            RemarkResponse response = (RemarkResponse)processRequest( request);

            return response.getRemarkList();
        }
        catch (OMSException x)
        {
            throw x;
        }
        catch (Throwable ex)
        {
            throw new InternalErrorException("Unexpected encountered processing getOrderRemarks orderId["+orderId+"]",ex);
        }
    }

    @Override
    public long updateOrderNoResponse(String userId,
                                      long aOrderID,
                                      long aHistID,
                                      String aUpdateXML) throws OMSException
    {
        try
        {
            // The three Boolean flags match those in createDocument, so XML update text is parsed
            // the same way as full XML requests.
            Document updateXmlDoc = oracle.communications.ordermanagement.util.xml.XMLHelper.parse(new InputSource(new StringReader( aUpdateXML)), Boolean.TRUE.booleanValue(), Boolean.FALSE.booleanValue(), Boolean.TRUE.booleanValue());
            return updateOrderNoResponse(userId, aOrderID, aHistID, updateXmlDoc);

        }
        catch (SAXException x){
            // The whole update XML is written to the error log after the parser message, and the
            // caller gets an OMSException.
            LOG.error( "createDocument() : Invalid Xml Data : "+x.getLocalizedMessage()+SystemUtils.LINE_SEPARATOR+aUpdateXML,x);
            throw new OMSException("Invalid Xml Data",x);
        }
    }



    public long updateOrderNoResponse(String userId, long aOrderID, long aHistID, Document updateXML) throws OMSException
    {
        try
        {
            // Node modifications are tied to this order and history id. isAddMandatory is read
            // separately from the same document, because an update may add mandatory nodes without
            // listing any node changes.
            List<OrderNodeModification> nodeUpdateList = UpdateOrderProcessor.parseXmlData(updateXML,aOrderID,aHistID);
            boolean isAddMandatory = UpdateOrderProcessor.isAddMandatory(updateXML);
            return processUpdateByHistId(userId,aOrderID,aHistID,nodeUpdateList,isAddMandatory);
        }catch (OMSException x) {
            throw x;
        }catch (Throwable ex)
        {
            throw new InternalErrorException("Unexpected error",ex);
        }
    }

    private long processUpdateByHistId(String userId, long aOrderID, long aHistID,
      List<OrderNodeModification> nodeUpdateList, boolean isAddMandatory)
      throws OMSException, BadParameterException
    {
        // If there are no node changes and no mandatory add, no request is sent and the given
        // history id is returned unchanged; for example, hist id 57 comes back as 57.
        if ( !(CollectionUtils.isNotEmpty(nodeUpdateList)) && !(isAddMandatory))
        {
            return aHistID;
        }
        UpdateOrderRequest request = new UpdateOrderRequest( Request.XML_CLIENT, userId);
        request.setisRollback( false);
        request.setOrderID(aOrderID);
        request.setOrderHistID( aHistID);
        request.setAddMandatory(isAddMandatory);
        // An empty remark list is set explicitly, so this update never carries remarks.
        request.setRemark( Collections.EMPTY_LIST);
        request.setNodeUpdates(nodeUpdateList);

        UpdateOrderResponse response = (UpdateOrderResponse)processRequest( request);
        // Returns the history id from the response, which callers use as the base for their next
        // update instead of the id they passed in.
        return response.getOrderHistID();

    }


    @Override
    public void updateOrderNoResponseByViewId(String userId, long orderId, long viewId, String updateXML) throws OMSException
    {
        try
        {
            Document updateXmlDoc = oracle.communications.ordermanagement.util.xml.XMLHelper.parse(new InputSource(new StringReader( updateXML)), Boolean.TRUE.booleanValue(), Boolean.FALSE.booleanValue(), Boolean.TRUE.booleanValue());
            updateOrderNoResponseByViewId(userId, orderId, viewId, updateXmlDoc);
        }
        catch (SAXException x){
            LOG.error( "createDocument() : Invalid Xml Data : "+x.getLocalizedMessage()+SystemUtils.LINE_SEPARATOR+updateXML,x);
            throw new OMSException("Invalid Xml Data",x);
        }
    }

    public void updateOrderNoResponseByViewId(String userId, long orderId, long viewId, Document updateXML) throws OMSException
    {
        try
        {
            // Unlike the history-id path, parsing here also needs the user's UserInfo, looked up
            // from userId.
            List<OrderNodeModification> nodeUpdateList = UpdateOrderProcessor.parseXmlData(updateXML,orderId,viewId, getUserInfo(userId));
            boolean isAddMandatory = UpdateOrderProcessor.isAddMandatory(updateXML);
            processUpdateListByViewId(userId,orderId,viewId,nodeUpdateList,isAddMandatory);
        }catch (OMSException x) {
            throw x;
        }catch (Throwable ex)
        {
            throw new InternalErrorException("Unexpected error",ex);
        }
    }

    private void processUpdateListByViewId(String userID, long aOrderID, long aViewID,
      List<OrderNodeModification> nodeUpdateList, boolean isAddMandatory)
      throws OMSException
    {
        // Sends an update only when there are node changes or a mandatory add. Otherwise nothing
        // happens, and no result is returned either way.
        if ((CollectionUtils.isNotEmpty(nodeUpdateList)) || (isAddMandatory))
        {

            UpdateOrderRequest request = new UpdateOrderRequest( Request.XML_CLIENT, userID);
            request.setisRollback( false);

            request.setOrderID(aOrderID);
            // The update is addressed by order view id instead of history id, which is the only
            // field that differs from processUpdateByHistId.
            request.setOrderViewID( aViewID);
            request.setAddMandatory(isAddMandatory);
            request.setRemark( Collections.EMPTY_LIST);
            request.setNodeUpdates(nodeUpdateList);
            processRequest( request);
            return;
            
        }
    }



    @Override
    public String getConfigParameter( String key) throws BadParameterException
    {
        try
        {
            String result = MetaDataManager.getMetaData().getParameter(key);
            // The not-found BadParameterException thrown here is itself caught by the Throwable
            // clause below. Callers therefore get a BadParameterException with the message
            // "Unexpected error" whose cause holds the not-found text.
            if (result == null)
                throw new BadParameterException("Cannot find parameter["+key+"]");
            return result;
        }
        catch (Throwable ex)
        {
            throw new BadParameterException("Unexpected error",ex);
        }
    }

    @Override
    public String getConfigParameter(String key, String defaultValue)
    {
        try
        {
            // A missing key returns defaultValue. Checked failures come out as the unchecked
            // EJBException.
            return MetaDataManager.getMetaData().getParameter(key, defaultValue);
        }
        catch (Exception ex)
        {
            throw new EJBException("Unexpected error",ex);
        }
    }

    @Override
    public int getConfigParameterAsInt( String key,
                                        int defaultValue)
    {
        try
        {
             // Checked failures are wrapped as EJBException, the same as the string variant.
             return MetaDataManager.getMetaData().getParameterAsInt(key, defaultValue);
        }
        catch (Exception ex)
        {
            throw new EJBException("Unexpected error",ex);
        }
    }
     @Override
     public boolean isModelUpdateBeyond( Date date)
     {
        // Static check on MetaDataManager; it does not read the current MetaData instance.
        return MetaDataManager.isUpdatedBeyond(date);
     }
    @Override
    public String getModelScheme() {
        return MetaDataManager.getMetaData().getModelScheme();
    }
    @Override
    public String getModelFileSystemRootUri() {
        return MetaDataManager.getMetaData().getModelFileSystemRootUri();
    }
    @Override
    public Collection<String> getResourceFolderUris() {
        return MetaDataManager.getMetaData().getResourceFolderUris();
    }
    @Override
    public Collection<String> getXmlCatalogResourceUris() {
        return MetaDataManager.getMetaData().getXmlCatalogResourceUris();
    }

    private CoreRequestController getRequestController()
    {
        // Fetched again on each call instead of being held in a field, so each XML request uses
        // whatever controller CoreRequestController currently provides.
        return CoreRequestController.getRequestController();
    }

    /**
     * Factory method for creating the XML Document object
     * @param request
     *
     */
    private Document createDocument( String request,
                                     boolean stripWhitespace) throws Exception
    {
      Reader           reader = null;
      try
      {
          // The reader is set before the parse so the finally block can close it whatever happens.
          reader          = new StringReader( request);
          InputSource is = new InputSource( reader);
          return oracle.communications.ordermanagement.util.xml.XMLHelper.parse(is, Boolean.TRUE.booleanValue(), Boolean.FALSE.booleanValue(), Boolean.TRUE.booleanValue());

      } catch ( SAXException ex )
      {
          // SAX errors are logged and reported as null, a result that the only caller turns into
          // UnknownRequestException.
          OMSCatalogLogger.logErrorReadingXML( ex );
          return null;
      } catch ( Exception e )
      {
          // Any other parse failure becomes InternalErrorException instead of null.
          throw new InternalErrorException("Unexpected error",e );
      } finally
      {
          if ( reader != null )
          {
              try
              {
                  // An IOException on close is ignored, so a close failure never replaces the
                  // parse result or the exception.
                  reader.close();
                  reader = null;
              } catch ( IOException ex)
              {
                  reader = null;
              }
          }
      }
    }

    /**
     * Gets the server build version.
     *
     * @return String Build Version
     *
     */
    @Override
    public String getProductBuildVersion()
    {
        return Environment.getBuildVersion();
    }


    /**
     * Sets rollback only on current transaction.
     */
    @Override
    public void abortTransaction()
    {
        // This marks the container transaction that the call runs in, which under REQUIRED may be
        // the caller's own transaction.
        ejbContext.setRollbackOnly();
    }


    @Override
    public void processExternalListenerAutomationMessage(String messageJndiName, String messageBody, Map<String, ? extends Serializable> messageProperties) throws AutomationException
    {
        // The context is bound before the dispatcher runs, so request methods that the dispatcher
        // calls back through this bean join it instead of binding their own.
        boolean newTransaction = EJBTransactionContext.bind(ejbContext);


        try
        {
            if (dispatcher == null)
            {
                // The dispatcher gets this bean as its controller, so its callbacks come back into
                // this instance.
                dispatcher = new InnerEarExternalReceiverDispatcher();
                dispatcher.setController(this);
            }
            // Reset on every call, because ejbContext may have been replaced since the dispatcher
            // was created.
            dispatcher.setEJBContext(ejbContext);
            dispatcher.setJmsSourceJndi(messageJndiName);


            // The text message only carries the body and the given properties into
            // dispatcher.onMessage, which runs directly on this thread.
            TextMessage message = JMSHelper.instance("mslv/oms/oms1/internal/jms/events").createTextMessage();
            message.setText(messageBody);

            JMSHelper.setMessagePropertiesFromMap(message, messageProperties);

            dispatcher.onMessage(message);
        }
        catch (JMSException e)
        {
            // Only JMSException is converted here; other exceptions from the dispatcher propagate
            // as thrown, after the finally block clears the context.
            throw new AutomationException(e.getMessage(),e);
        }
        finally
        {
            if (newTransaction)
                TransactionHelper.getTransactionHelper().clearTransactionContext(false);
        }
    }

    @Override
    public PluginDispatchMode getPluginDispatchMode(String pluginJndiName) throws AutomationException
    {
        // A static lookup on AutomationPluginManager by plugin JNDI name; this bean adds no state.
        return AutomationPluginManager.getPluginDispatchMode(pluginJndiName);
    }

    @Override
    public PluginDispatchMode getCartridgeDispatchMode(String cartridgeNamespace, String cartridgeVersion) throws AutomationException
    {
        // The cartridge is identified by namespace plus version.
        return AutomationPluginManager.getCartridgeDispatchMode(cartridgeNamespace, cartridgeVersion);
    }

    @Override
    public void stopOrderJeopardyTimer(long orderId, String orderJeopardyName, String timerEventId) throws OrderJeopardyException
    {
        // Passes the order id, jeopardy name and timer event id unchanged to the shared jeopardy
        // manager.
        OrderJeopardyManagerFactory.getInstance().stopOrderJeopardyTimer(orderId, orderJeopardyName, timerEventId);
    }

    @Override
    public void postponeOrderJeopardyTimer(long orderId, String orderJeopardyName, String timerEventId, Date postponeTo) throws OrderJeopardyException
    {
        // postponeTo is passed on as given, with no check here.
        OrderJeopardyManagerFactory.getInstance().postponeOrderJeopardyTimer(orderId, orderJeopardyName, timerEventId, postponeTo);
    }

    /**
     * Runs the request on a work manager thread, so it gets a transaction of its own.
     */
    @Override
    public Response processRequestInAutonomousTransaction(Request aRequest, String userId) throws OMSException
    {
        // This bean binds no context here; the work manager thread handles the request for the
        // given user id.
        return WorkManagerAgent.instance().processRequest(aRequest, userId);
    }

    @Override
    public Collection<String> getResourceFolderUris(String namespace, String version) {
        // Namespace and version limit the lookup that the no-argument overload makes across all
        // resource folders.
        return MetaDataManager.getMetaData().getResourceFolderUris(namespace,version);
    }

    @Override
    public Collection<String> getXmlCatalogResourceUris(String namespace, String version) {
        return MetaDataManager.getMetaData().getXmlCatalogResourceUris(namespace,version);
    }

    public Long[] releaseOrderOwnership(long[] orderIds)
            throws OMSException {
        // Releases ownership only from the local server and returns the Long ids that the balancer
        // reports.
        return BusinessRequestBalancer.instance().releaseOrderOwnershipFromLocalServer(orderIds);
    }

    public void enableJMSServers() throws OMSException{
        // Both JMS methods go through one LifecycleListener switch; true enables and false
        // disables.
        LifecycleListener.enableJMSServers(true);
    }


    public void disableJMSServers() throws OMSException{
        LifecycleListener.enableJMSServers(false);
    }
    
    @Override
    public boolean isLocalRequest(long orderId) throws OMSException {
        // Asks the cluster balancer whether the given order is handled on this server.
        return BusinessRequestBalancer.instance().isLocalRequest(orderId);
    }
    
    @Override
    public String getRemotePhysicalJMSDestination(long orderId, String destinationConfigName) 
                throws OMSException {
        // Resolves the configured destination name to the physical JMS destination on the server
        // the balancer assigns to the order.
        return BusinessRequestBalancer.instance().getRemotePhysicalJMSDestination(orderId, destinationConfigName);
    }
}
