/*
 * Provides the session-bean base for automation plugins. On creation it gets naming and
 * environment contexts from a replaceable environment provider, reads the plugin's JNDI name,
 * renames the logger after it and obtains a statistics collector; ejbRemove closes both contexts.
 * Each invocation comes through _runAutomator, which times the call, enters a solution context for
 * the cartridge, records the priority and chooses the input (supplied XML, XML built from the
 * order, or a Source). It accepts tasks still in the received state, dispatches to run(String) or
 * run(Source), and ends with the context's final check. Any failure calls cleanUpAfterError before
 * propagating, and the solution context and timer are always closed.
 */
package com.brivanex.oms.automation.plugin;

import com.brivanex.oms.automation.AutomationContext;
import com.brivanex.oms.automation.AutomationException;
import com.brivanex.oms.automation.Correlator;
import com.brivanex.oms.automation.CorrelatorImpl;
import com.brivanex.oms.automation.OrderContext;
import com.brivanex.oms.automation.OrderContextImpl;
import com.brivanex.oms.automation.OrderDataChangeNotificationContext;
import com.brivanex.oms.automation.TaskContext;
import com.brivanex.oms.automation.TaskNotificationContext;
import com.brivanex.oms.j2ee.J2EEService;
import com.brivanex.oms.j2ee.J2EEServiceFactory;
import com.brivanex.oms.j2ee.TransactionHelper;
import com.brivanex.oms.security.Controller;
import com.brivanex.oms.util.Environment;

import java.io.StringReader;
import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import oracle.communications.ordermanagement.automation.plugin.AutomatorEnvironmentProvider;
import oracle.communications.ordermanagement.automation.plugin.ScriptPluginImplementationFactoy;
import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.rule.XQueryHelper;
import oracle.communications.ordermanagement.security.ControllerRemote;
import oracle.communications.ordermanagement.util.stats.ExecutionStats;
import oracle.communications.ordermanagement.util.stats.ExecutionStatsCollector;
import oracle.communications.ordermanagement.util.stats.ExecutionStatsTimer;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for automation plugins (Automators), which run as session beans.
 * <p>
 * It looks up the plugin's naming environment, names its logger after the plugin's JNDI name,
 * collects execution statistics and prepares the input XML of each invocation before handing it
 * to {@link #run(String, AutomationContext)} or {@link #run(Source, AutomationContext)}.
 */

public abstract class AbstractAutomator implements SessionBean, Automator {

    private static final long serialVersionUID = -7598140742988811092L;

    /**
     * Named after the base class until ejbCreate replaces it, so a naming failure in ejbCreate
     * before the replacement is logged under this name.
     */
    protected Log log = LogFactory.getLog(AbstractAutomator.class);
    
    /**
     * Root element used to wrap the order XML and the data change XML for data change
     * notifications.
     */
    public static final String DATA_CHANGE_NOTIFICATION_TAG = "DataChangeNotification";
    /**
     * These two delimiters locate the task state: the text between the first opening tag and the
     * next closing tag after it is taken as the current state.
     */
    private static final String TASK_START = "<State>";
    private static final String TASK_END = "</State>";

    /**
     * Protected so subclasses can reach it; this class only stores it.
     */
    protected SessionContext sessionContext;

    /**
     * Set in ejbCreate and closed and nulled in ejbRemove, so it is null outside that span.
     */
    private InitialContext naming;
    /**
     * Source of every getConfig lookup; by default the java:comp/env subcontext of the naming
     * context.
     */
    private Context environment;
    /**
     * Instance state overwritten on each _runAutomator call with that call's priority.
     */
    private int priority;
    private String pluginJndiName;
    /**
     * Keyed on "plugin" and the concrete class; each invocation starts one timer on it under the
     * JNDI name.
     */
    private ExecutionStatsCollector stats;

    /**
     * Default provider, used both in ejbCreate and on each invocation; one set through the setter
     * before ejbCreate supplies the contexts too, one set later only affects controller and class
     * loader lookups.
     */
    private AutomatorEnvironmentProvider automatorEnvironmentProvider = new AutomatorEnvironmentProvider() {

        @Override
        public Context getEnvironmentContext(InitialContext cxt) throws NamingException {
            return (Context) cxt.lookup("java:comp/env");

        }

        @Override
        public Controller getController() throws AutomationException {
            // A new J2EE service is created on every call; any failure creating it is wrapped in
            // an AutomationException.
            J2EEService j2eeService = null;
            try {
                j2eeService = new J2EEServiceFactory().createJ2EEService();
            } catch (Exception x) {
                throw new AutomationException(x);
            }
            return j2eeService.getController(ControllerRemote.class);
        }

        @Override
        public DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
            return XMLHelper.getDocumentBuilder(true, false, false);
        }

        @Override
        public InitialContext getNamingContext() throws NamingException {
            return new InitialContext();
        }

        /*
         * If the script plugin factory is initialized and has a class loader,
         * 		that class loader will be returned
         * Else 
         * 		Context Class Loader will be returned
         * 
         * @see oracle.communications.ordermanagement.automation.plugin.AutomatorEnvironmentProvider#getContextClassLoader()
         */
        @Override
        public ClassLoader getContextClassLoader() {
            // Prefers the script plugin factory's class loader only when the factory is
            // initialized and its loader is non-null, otherwise the current thread's context class
            // loader.
            return ScriptPluginImplementationFactoy.instance().isInitialized() && ScriptPluginImplementationFactoy.instance().getClassLoader() != null
                    ? ScriptPluginImplementationFactoy.instance().getClassLoader() : Thread.currentThread().getContextClassLoader();
        }
    };

    /**
     * Set AutomatorEnvirnmentProvider
     * @param automatorEnvirnmentProvider
     */
    public void setAutomatorEnvirnmentProvider(AutomatorEnvironmentProvider automatorEnvirnmentProvider) {
        this.automatorEnvironmentProvider = automatorEnvirnmentProvider;
    }

    /* (non-Javadoc)
     * @see javax.ejb.SessionBean#ejbActivate()
     */
    public void ejbActivate() { }

    /* (non-Javadoc)
     * @see javax.ejb.SessionBean#ejbPassivate()
     */
    public void ejbPassivate() { }
    
    /* (non-Javadoc)
     * @see javax.ejb.SessionBean#ejbCreate()
     */
    public void ejbCreate() throws CreateException {
        
        try {
            naming = automatorEnvironmentProvider.getNamingContext();
            environment = automatorEnvironmentProvider.getEnvironmentContext(naming);
            // A missing "pluginJndiName" entry throws NamingException, which ends creation with a
            // CreateException.
            setPluginJndiName((String) environment.lookup("pluginJndiName"));
            // name the logger after the plugin's JNDI name
            log = LogFactory.getLog(StringUtils.removeStart(StringUtils.replace(getPluginJndiName(), "/", "."), "."));
            if (log.isDebugEnabled()) {
                log.debug(new StringBuilder("Creating automation plugin [")
                    .append(getClass()).append("] jndi[").append(getPluginJndiName())
                    .append("] built using SDK version [")
                    .append(Environment.getBuildVersion()).append("]").toString());
            }
            // The collector is obtained only after the contexts and name are in place;
            // _runAutomator relies on it being set.
            stats = ExecutionStats.getCollector(new Object[]{"plugin", getClass()});
        } catch (NamingException x) {
            log.error(x.getLocalizedMessage(), x);
            // Only the message text of the naming failure is carried into the CreateException; the
            // full exception is logged just above.
            throw new CreateException("Cannot get naming context: " + x.getMessage());
        }

    }
    /** 
     * <p>Closes the naming and environment contexts of this plugin.</p>
     * 
     * @see javax.ejb.SessionBean#ejbRemove()
     */
    public void ejbRemove() {

        if (log.isInfoEnabled()) {
            log.info(new StringBuilder("Removing automation plugin[").append(getClass()).append("] built using SDK version[").append(Environment.getBuildVersion()).append("]").toString());
        }
        
        try {
            // Null checks make a repeated removal, or removal after a failed creation, skip the
            // close calls.
            if (naming != null) { 
                naming.close();
                naming = null;
            }
            // If closing the naming context throws, this close is skipped and the failure surfaces
            // as an EJBException.
            if (environment != null) {
                environment.close();
                environment = null;
            }
        } catch (NamingException x) {
            log.error(x.getLocalizedMessage(), x);
            throw new EJBException("Cannot close naming context: " + x.getMessage());
        }
        
    }

    /** 
     * @see javax.ejb.SessionBean#setSessionContext(javax.ejb.SessionContext)
     */
    public void setSessionContext(SessionContext sessionContext) { 
        this.sessionContext = sessionContext;
    }
    
    /**
     * Returns the configuration object specified.
     * @param name name of the configuration item to return
     * @throws NamingException
     * @return the configuration object
     */
    @Override
    public Object getConfig(String name) throws NamingException {
        // Requires ejbCreate to have set the environment context; a missing name throws
        // NamingException.
        return environment.lookup(name);
    }
    
    /**
     * Returns the naming context (InitialContext object).
     * @return InitialContext
     */
    protected InitialContext getNamingContext() {
        return naming;
    }

    /**
     * returns a {@link Correlator} instance that is usable during the running of an automation
     * @return Correlator
     */
    public Correlator getCorrelator(AutomationContext context) {
        // A new correlator wraps the given context on every call.
        return new CorrelatorImpl(context);
    }

    /**
     * This method is designed to extract a correlator from an inbound JMS message.
     */
    @Override
    public String extractCorrelationId(TextMessage inboundMessage) {
        // default implementation...
        return null;
    }
    
    /**
     * Returns the Controller obtained from the automator environment provider.
     * @throws AutomationException
     * @return Controller
     */
    protected com.brivanex.oms.security.Controller getController() throws AutomationException {
        // With the default provider this creates a new J2EE service each time.
        return automatorEnvironmentProvider.getController();
    }

    /**
     * <p>
     * This method allows executing Automator to clean up any bad references to 
     * EJBs that have been retrieved from reference data. _runAutomator 
     * calls it whenever running the automator throws an exception.</p>
     * 
     * <p>This implementation only logs a warning. Plugin developers
     * are encouraged to override this in plugin subclasses if there is a
     * risk that errors will corrupt plugin state.</p>
     */
    protected void cleanUpAfterError() {
        // Called from every catch branch of _runAutomator before the error is propagated.
        log.warn("Attempting to clean up references to bad EJB references");
    }
    
    /**
     * Runs the automator with the serialized input XML.
     */
    @Deprecated
    public abstract void run(String serializedInputXml, AutomationContext oiro) throws AutomationException;

    protected void runAsSource(String serializedInputXml, AutomationContext context) throws AutomationException {
        // Wraps the string in a stream source so it goes through run(Source); with the default
        // run(Source) it is serialized back to a string and ends in run(String).
        run(new StreamSource(new StringReader(serializedInputXml)), context);
    }

    
    public void run(Source xmlSource, AutomationContext context) throws AutomationException {
        
        try {
            
            // A null source passes null on to run(String).
            String inputXml = (xmlSource == null ? null : XQueryHelper.fromSource(xmlSource));
            
            run(inputXml, context);
            
        } catch (Exception x) {
            // Every exception, including an AutomationException from run(String), is wrapped in a
            // new AutomationException keeping the original message.
            throw new AutomationException(x.getMessage(), x);
        }
        
    }

    /* (non-Javadoc)
     * @see com.brivanex.oms.automation.plugin.Automator#_runAutomator(java.lang.String, com.brivanex.oms.automation.AutomationContext, int)
     */
    @Override
    public void _runAutomator(String orgInputXML, AutomationContext context, int priority) throws AutomationException, RemoteException {

        // Started before any setup so failed invocations are timed too; stopped in the finally
        // block.
        ExecutionStatsTimer timer = stats.startTimer(getPluginJndiName());
        // Starts as null so the finally block can pass whatever was entered, including null if
        // entering the solution context throws.
        SolutionContext sctx = null;

        try {

            // Enters the solution context for the cartridge, using the class loader chosen by the
            // environment provider.
            sctx = SolutionContext.enterSolutionContext(context.getCartridgeId(), automatorEnvironmentProvider.getContextClassLoader());
            setPriority(priority);

            String inputXml;
            Source inputSource = null;

            // The controller is attached before the input is built or the task is accepted.
            if (context instanceof OrderContextImpl) {
                ((OrderContextImpl) context).setController(getController());
            }

            if (context instanceof OrderContext) {
                // isEmpty is true for both null and "", so either makes the input come from the
                // order context.
                if (StringUtils.isEmpty(orgInputXML)) {
                    OrderContext orderContext = (OrderContext) context;
                    // Checked before the source preference, so data change notifications always
                    // get the wrapped XML string.
                    if (context instanceof OrderDataChangeNotificationContext) {
                        StringBuilder xml = new StringBuilder();
                        // Produces a root element with the xsi namespace prefix declared, followed
                        // by the order XML and the data change XML, then the closing tag.
                        xml.append("<").append(DATA_CHANGE_NOTIFICATION_TAG).append(" xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>");
                        xml.append(orderContext.getOrder());
                        xml.append(((OrderDataChangeNotificationContext) context).getOrderDataChange());
                        xml.append("</").append(DATA_CHANGE_NOTIFICATION_TAG).append(">");
                        inputXml = xml.toString();
                    } else if (orderContext instanceof OrderContextImpl && ((OrderContextImpl) orderContext).isGetOrderAsSourcePreferred()) {
                        inputXml = null;
                        // The class named by getPreferredSourceClass is loaded through the
                        // thread's context class loader; a ClassNotFoundException reaches the
                        // generic catch and is rethrown as a RuntimeException.
                        inputSource = ((OrderContextImpl) orderContext).getOrderAsSource(Thread.currentThread().getContextClassLoader().loadClass(getPreferredSourceClass()));
                    } else {
                        inputXml = orderContext.getOrder();
                    }
                } else {
                    // Supplied XML is used unchanged; it is never built from the order in this
                    // branch.
                    inputXml = orgInputXML;
                    // accept a task that is still in the received state
                    if (context instanceof TaskContext && !(context instanceof TaskNotificationContext)) {
                        TaskContext taskContext = (TaskContext) context;
                        String task = taskContext.getOrder();
                        // For "<Task><State>received</State></Task>" the start tag is at 6, so
                        // startPos is 13, the end tag is found at 21 and substring(13, 21) gives
                        // "received".
                        int startPos = task.indexOf(TASK_START) + TASK_START.length();
                        String currentTaskState = task.substring(startPos, task.indexOf(TASK_END, startPos));
                        // Acceptance also needs a user on the task context; otherwise the task is
                        // left as it is.
                        if ("received".equals(currentTaskState) && taskContext.getUser() != null) {
                            taskContext.acceptTask();
                        }
                    }
                }
            } else {
                // Non-order contexts use the supplied XML as given, possibly null or empty.
                inputXml = orgInputXML;
            }

            // The Source path is taken only when no XML string was produced; with neither,
            // run(Source) receives null.
            if (inputXml != null) {
                run(inputXml, context);
            } else {
                run(inputSource, context);
            }
            
            // Runs only after a successful run; a failure here also goes through the cleanup
            // below.
            context._finalizeCheck();

        } catch (AutomationException x) {

            // AutomationException, RemoteException and RuntimeException are rethrown unchanged
            // after cleanup.
            cleanUpAfterError();

            throw x;

        } catch (RemoteException x) {

            cleanUpAfterError();

            throw x;
            
        } catch (RuntimeException x) {

            cleanUpAfterError();
            
            throw x;

        } catch (Exception x) {

            // Other checked exceptions, such as from class loading, are rethrown wrapped in a
            // RuntimeException after cleanup.
            cleanUpAfterError();

            throw new RuntimeException(x);

        } finally {
            // The solution context is exited and the timer stopped on every path, success or
            // failure.
            SolutionContext.exitSolutionContext(sctx);
            timer.stop();
        }
        
    }

    /**
     * These EJBObject methods return fixed values: null for home, handle and key, and false for
     * identity.
     */
    public EJBHome getEJBHome() throws RemoteException {
        return null;
    }
    
    public Handle getHandle() throws RemoteException {
        return null;
    }
    
    public Object getPrimaryKey() throws RemoteException {
        return null;
    }
    
    public boolean isIdentical(EJBObject rhs) throws RemoteException {
        return false;
    }
    
    /* (non-Javadoc)
     * @see javax.ejb.EJBObject#remove()
     */
    @Override
    public void remove() throws RemoteException, RemoveException { }
    
    /* (non-Javadoc)
     * @see com.brivanex.oms.automation.plugin.Automator#_setRollbackOnly(java.lang.String, java.lang.Throwable)
     */
    @Override
    public void _setRollbackOnly(String reasonTxt, Throwable reasonThrowable) {
        // Marks the current transaction rollback-only and records the reason text and throwable
        // with it.
        TransactionHelper.getTransactionHelper().setRollbackOnlyWithReason(reasonTxt, reasonThrowable);
    }
    
    /* (non-Javadoc)
     * @see com.brivanex.oms.automation.plugin.Automator#getPreferredSourceClass()
     */
    @Override
    public String getPreferredSourceClass() {
        // Class name loaded in _runAutomator when an order context prefers to provide its order as
        // a Source.
        return SAXSource.class.getName();
    }

    /* (non-Javadoc)
     * @see com.brivanex.oms.automation.plugin.Automator#getConfig(java.lang.String, java.lang.Object)
     */
    @Override
    public Object getConfig(String configName, Object defaultValue) {
    
        // Only a NamingException is caught; a missing entry yields the given default.
        try {
            return getConfig(configName);
        } catch (NamingException e) {
            // deliberately ignore...
            if (log.isDebugEnabled()) {
                log.debug(new StringBuilder("cannot find configuration parameter [")
                    .append(configName).append("]; defaulting to [")
                    .append(defaultValue).append("]").toString());
            }
            return defaultValue;
        }
       
    }

    protected Object getConfig(String configName, int defaultValue) {
        
        try {
            return getConfig(configName);
        } catch (NamingException e) {
            // deliberately ignore...
            if (log.isDebugEnabled()) {
                log.debug(new StringBuilder("cannot find configuration parameter [")
                    .append(configName).append("]; ")
                    .append("defaulting to [").append(defaultValue).append("]").toString());
            }
            // The int default comes back as its decimal string, so 30 returns "30", while a found
            // entry is returned as stored.
            return Integer.toString(defaultValue);
        }
       
    }

    /**
     * This method sets the priority of the current automator invocation.
     * @param priority
     */
    protected void setPriority(int priority) {
        // Set at the start of each _runAutomator call, so it reflects the most recent invocation
        // on this instance.
        this.priority = priority;
    }

    protected int getPriority() {
        return priority;
    }

    /**
     * @param pluginJndiName the pluginJndiName to set
     */
    private void setPluginJndiName(String pluginJndiName) {
        // Private and set only in ejbCreate from the environment entry.
        this.pluginJndiName = pluginJndiName;
    }

    /**
     * @return the pluginJndiName
     */
    protected String getPluginJndiName() {
        return pluginJndiName;
    }

}
