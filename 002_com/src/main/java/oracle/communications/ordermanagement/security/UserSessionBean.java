/*
 * Each public method resolves the calling user again, looking up the user info by the caller
 * principal's name in the user info manager of the meta data current at that moment, so the bean
 * keeps no user state of its own between calls. Object requests go with that user to the request
 * processor; XML text is parsed into a DOM document and handed with the user to the core request
 * controller, which returns the response text. The preference methods delegate to the manager. The
 * email, time zone, color, login screen and order list action updates only log a ProxyException.
 * The worklist, notification, saved query and filter operations mark rollback and rethrow, and
 * updateQueryPreferences lets its failure pass with neither.
 */
package oracle.communications.ordermanagement.security;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.UnknownRequestException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.InternalErrorException;
import com.brivanex.oms.jsp.controller.CoreRequestController;
import com.brivanex.oms.jsp.processor.RequestProcessorSupport;
import com.brivanex.oms.logging.OMSCatalogLogger;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.order.TaskExecutionMode;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.userinfo.UserInfoMgr;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.Response;
import com.brivanex.oms.security.OMSSecurityException;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import javax.annotation.Resource;
import javax.ejb.Remove;
import javax.ejb.SessionContext;
import javax.ejb.Stateful;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import oracle.communications.ordermanagement.model.datadictionary.UserState;
import oracle.communications.ordermanagement.userinfo.QueryFilter;
import oracle.communications.ordermanagement.userinfo.UserInfo;
import oracle.communications.ordermanagement.userinfo.preferences.Preferences;
import oracle.communications.ordermanagement.userinfo.preferences.StateColorPreferences;
import oracle.communications.ordermanagement.userinfo.preferences.TablePreferences;
import oracle.communications.ordermanagement.util.xml.XMLHelper;
import oracle.communications.ordermanagement.workgroup.WorklistFilter;
import oracle.communications.ordermanagement.ws.FaultException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Stateful session bean behind {@link UserSessionLocal}: processes the requests of the calling
 * user and keeps that user's preferences, through the user info manager of the current meta data.
 * <p>
 * The preference updates run in the container's transaction, which is marked for rollback when an
 * update fails. Requests run without one, so that request processing begins and ends its own.
 * </p>
 */
@Stateful(name = "UserSessionBean")
public class UserSessionBean implements UserSessionLocal {
    private static final Log LOG = LogFactory.getLog(UserSessionBean.class);

    /**
     * Injected by the container; it gives the caller principal that every user lookup keys on, and
     * the rollback flag that the failing preference operations set.
     */
    @Resource
    private SessionContext ejbContext;

    /**
     * Not cached in a field: each call asks MetaDataManager for its current meta data, so this
     * session uses whatever meta data is current when the call is made.
     */
    private UserInfoMgr getUserInfoManager() {
        return MetaDataManager.getMetaData().getUserInfoManager();
    }

    /**
     * Returns the user info of the calling user.
     */
    @Override
    public UserInfo getUserInfo() {
        // The principal's name is the only key into the user info manager.
        return getUserInfoManager().getUserInfo(ejbContext.getCallerPrincipal().getName());
    }

    //=================================================================================
    //
    // Processor
    //
    //=================================================================================

    @Override
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public Response processRequest(Request request) throws OMSException, OMSSecurityException {
        // Only RemoteException is converted here; OMSException and OMSSecurityException from the
        // processor reach the caller unchanged.
        try {
            return RequestProcessorSupport.processRequest(request, getUserInfo());
        } catch (RemoteException x) {
            throw new InternalErrorException("Unexpected error", x);
        }
    }

    /**
     * For example, text that is not well-formed XML makes the parser throw SAXException, which is
     * logged and turned into UnknownRequestException carrying the whole request text.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public String processRequest(String xmlRequest) throws OMSException, FaultException {
        // Resolved before the try, so a failure in the user lookup is neither logged as an XML
        // processor error nor wrapped.
        UserInfo userInfo = getUserInfo();
        try {
            // Logs the full request text, built only when debug is on.
            if (LOG.isDebugEnabled()) {
                LOG.debug("Processing request for user[" + userInfo.getName() + "] request[\n" + xmlRequest + "\n]");
            }
            Document doc;
            try {
                doc = XMLHelper.parseText(xmlRequest, Boolean.TRUE, Boolean.FALSE, Boolean.TRUE);
            } catch (SAXException ex) {
                OMSCatalogLogger.logXMLAPIProcessorError(ex);
                // The SAXException is logged but not set as the cause of the exception thrown
                // here.
                throw new UnknownRequestException("Unknown request:" + xmlRequest);
            }
            String response = CoreRequestController.getRequestController().processRequest(doc, userInfo, true);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Received response for user[" + userInfo.getName() + "] response[\n" + response + "\n]");
            }
            return response;
        } catch (OMSException | FaultException x) {
            throw x;
        } catch (Throwable ex) {
            OMSCatalogLogger.logXMLAPIProcessorError(ex);
            throw new InternalErrorException("Unexpected error", ex);
        }
    }

    //=================================================================================
    //
    // PreferenceManager
    //
    //=================================================================================

    @Override
    public Preferences getPreferences() {
        // Read through getUserInfo on every call rather than kept in the session.
        return getUserInfo().getPreferences();
    }

    @Override
    public void updateUserEmail(String email) {
        // A ProxyException is only logged: the caller sees no error and the transaction is not
        // marked for rollback.
        try {
            getUserInfoManager().updateUserEmail(getUserInfo(), email);
        } catch (ProxyException ex) {
            LOG.error(ex.getLocalizedMessage(), ex);
        }
    }

    @Override
    public void updateUserTimeZone(TimeZone timeZone) {
        // Same log-and-continue handling as the email update.
        try {
            getUserInfoManager().updateUserTimeZone(getUserInfo(), timeZone);
        } catch (ProxyException ex) {
            LOG.error(ex.getLocalizedMessage(), ex);
        }
    }

    @Override
    public void updateUserColorPreference(StateColorPreferences colorPreferences) {
        // Same log-and-continue handling; the caller cannot tell whether the colors were stored.
        try {
            getUserInfoManager().updateUserColorPreference(getUserInfo(), colorPreferences);
        } catch (ProxyException ex) {
            LOG.error(ex.getLocalizedMessage(), ex);
        }
    }

    @Override
    public void updateUserLoginScreen(Long userLoginScreen) {
        // Same log-and-continue handling as the other simple updates.
        try {
            getUserInfoManager().updateUserLoginScreen(getUserInfo(), userLoginScreen);
        } catch (ProxyException ex) {
            LOG.error(ex.getLocalizedMessage(), ex);
        }
    }

    @Override
    public void updateUserOrderListActionDefault(Long userOrderListActionDefault) {
        // Same log-and-continue handling as the other simple updates.
        try {
            getUserInfoManager().updateUserOrderListActionDefault(getUserInfo(), userOrderListActionDefault);
        } catch (ProxyException ex) {
            LOG.error(ex.getLocalizedMessage(), ex);
        }
    }

    @Override
    public void updateWorklistPreferences(TablePreferences tablePreferences, Set<UserState> userStates,
            Set<OrderState> orderStates, Set<Task> tasks, Set<TaskExecutionMode> executionModes, WorklistFilter[] filters)
            throws OMSException {
        // On OMSException the container transaction is marked rollback-only before rethrowing, so
        // the transaction's other changes are undone along with it.
        try {
            getUserInfoManager().updateWorklistPreferences(getUserInfo(), tablePreferences, userStates, orderStates, tasks,
                    executionModes, filters);
        } catch (OMSException ex) {
            ejbContext.setRollbackOnly();
            throw ex;
        }
    }

    @Override
    public void loadWorklistPreferences(long userWorklistId) throws OMSException {
        // Same rollback-and-rethrow handling as the worklist update.
        try {
            getUserInfoManager().loadWorklistPreferences(getUserInfo(), userWorklistId);
        } catch (OMSException ex) {
            ejbContext.setRollbackOnly();
            throw ex;
        }
    }

    @Override
    public void deleteWorklistPreferences(String name) throws OMSException {
        // Same rollback-and-rethrow handling as the worklist update.
        try {
            getUserInfoManager().deleteWorklistPreferences(getUserInfo(), name);
        } catch (OMSException ex) {
            ejbContext.setRollbackOnly();
            throw ex;
        }
    }

    @Override
    public void updateDefWorklistPreferences() throws OMSException {
        // Same rollback-and-rethrow handling as the worklist update.
        try {
            getUserInfoManager().updateDefWorklistPreferences(getUserInfo());
        } catch (OMSException ex) {
            ejbContext.setRollbackOnly();
            throw ex;
        }
    }

    @Override
    public void reloadWorklist() throws OMSException {
        // Same rollback-and-rethrow handling as the worklist update.
        try {
            getUserInfoManager().reloadWorklist(getUserInfo());
        } catch (OMSException ex) {
            ejbContext.setRollbackOnly();
            throw ex;
        }
    }

    @Override
    public void updateNotificationPreferences(TablePreferences tablePreferences) throws OMSException {
        // Same rollback-and-rethrow handling as the worklist update.
        try {
            getUserInfoManager().updateNotificationPreferences(getUserInfo(), tablePreferences);
        } catch (OMSException ex) {
            ejbContext.setRollbackOnly();
            throw ex;
        }
    }

    @Override
    public void updateQueryPreferences(TablePreferences tablePreferences) throws OMSException {
        // No catch here: an OMSException propagates without setRollbackOnly being called.
        getUserInfoManager().updateQueryPreferences(getUserInfo(), tablePreferences);
    }

    @Override
    public void saveQuery(List<QueryFilter> filters, TablePreferences preferences, boolean isDefault) throws OMSException {
        try {
            // the default flag as asked; the other flags as a named query starts (UserNamedQuery): one row
            // per order, not run on opening, shown in the list, changeable
            getUserInfoManager().saveQuery(getUserInfo(), filters, preferences, isDefault, true, false, true, false);
        } catch (OMSException ex) {
            ejbContext.setRollbackOnly();
            throw ex;
        }
    }

    @Override
    public void deleteQuery(String name, Locale locale) throws OMSException {
        try {
            getUserInfoManager().deleteQuery(getUserInfo(), name, locale);
        } catch (OMSException ex) {
            ejbContext.setRollbackOnly();
            throw ex;
        }
    }

    @Override
    public void updateUserQueryFilters(long filterId, List<QueryFilter> filters) throws OMSException {
        try {
            // The manager takes the filters before the filter id, the reverse of this method's
            // parameter order.
            getUserInfoManager().updateUserQueryFilters(getUserInfo(), filters, filterId);
        } catch (ProxyException ex) {
            // The ProxyException is wrapped into an OMSException that keeps its message and cause,
            // after the rollback flag is set.
            ejbContext.setRollbackOnly();
            throw new OMSException(ex.getMessage(), ex);
        }
    }

    /**
     * Removes this session bean; the container ends the instance when the call returns.
     */
    @Override
    @Remove
    public void remove() {
        // Nothing is released because the bean's only instance field is the injected context.
        if (LOG.isTraceEnabled()) {
            LOG.trace("remove");
        }
    }
}
