/*
 * Abstract message-driven base that runs a configured automation plugin for each cluster message
 * and turns plugin failures into transaction rollbacks. onLocalMessage hands the message to the
 * subclass's processMessage, and on any exception it records a truncated cause chain in a static
 * cache keyed by order id and original message id, unless isLastRedelivery reports true. It then
 * discards the current automator and marks the transaction rollback-only. Subclasses build an
 * AutomationContext through the create*Context methods, which choose a local or bean variant by
 * dispatch mode, then call runAutomator, which resolves an Automator through JNDI and reuses it
 * across messages. Per-request fields are cleared after every message, while the automators map
 * and naming context live from initialize until ejbRemove.
 */
package com.brivanex.oms.automation;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.automation.plugin.AutomationEventHandlerImpl;
import com.brivanex.oms.automation.plugin.Automator;
import com.brivanex.oms.automation.plugin.AutomatorHome;
import com.brivanex.oms.j2ee.J2EEService;
import com.brivanex.oms.j2ee.J2EEServiceException;
import com.brivanex.oms.j2ee.J2EEServiceFactory;
import com.brivanex.oms.j2ee.TransactionHelper;
import com.brivanex.oms.logging.AutomationCatalogLogger;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.security.Controller;
import com.tangosol.net.CacheFactory;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.MessageDrivenContext;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import oracle.communications.ordermanagement.automation.PluginDispatchMode;
import oracle.communications.ordermanagement.automation.plugin.AutomationPluginDeployment;
import oracle.communications.ordermanagement.automation.plugin.InnerEarExternalReceiverDispatcher;
import oracle.communications.ordermanagement.cluster.message.ClusterMessageHandlerBean;
import oracle.communications.ordermanagement.cluster.message.ClusterRequestContext;
import oracle.communications.ordermanagement.orderjeopardy.automation.OrderJeopardyNotificationContextBean;
import oracle.communications.ordermanagement.orderjeopardy.automation.OrderJeopardyNotificationContextBeanLocal;

import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AutomationDispatcher extends ClusterMessageHandlerBean
{
    /**
     * Property key built from the class name, giving
     * "com.brivanex.oms.automation.AutomationDispatcher.DefaultAutomationPluginDispatchMode".
     */
    public final static String DEFAULT_DISPATCH_MODE = AutomationDispatcher.class.getName() +
    ".DefaultAutomationPluginDispatchMode";
    private static final Log LOG = LogFactory.getLog(AutomationDispatcher.class);
    
	public final static String AUTOMATION_PLUGIN_ROOT   = "/automation/plugin/";


	protected static final String JNDI_ORDER_NOTIF = "ejb/OrderNotificationContext";
	protected static final String JNDI_TASK	       = "ejb/TaskContext";
	protected static final String JNDI_TASK_NOTIF  = "ejb/TaskNotificationContext";
	protected static final String JNDI_NOTIF	   = "ejb/NotificationContext";

	protected static final String EMAIL_PLUGIN_EJB = "java:comp/env/ejb/EmailNotificationAutomator";
	protected static final String SYSTEM_INTERACTION_REQUEST_AUTOMATOR = "java:comp/env/ejb/InteractionRequestAutomator";

	protected static final String PLUGIN_DEFNAME = "mslv/oms/oms1/internal/ejb/EmailPlugin";
	protected static final String CORE_APPNAME = "oms";
	//tracks the cartridge that is responsible for creating the current plugin messages
	private long cartridgeId = -1;

	/**
	 * Returned both for a null exception message and for a cache miss in getFailReason, so callers
	 * always get a non-null reason.
	 */
	private static final String FAIL_REASON_NOT_FOUND = "Unknown automation plugin failure";
	private static final String FAIL_REASON_CAUSEBY = "... CausedBy: ";

	/**
	 * Applies to each segment of a failure reason separately, so a cached reason can hold up to
	 * three 300-character segments plus the separators.
	 */
	private static final int MAX_ERROR_MESSAGE_LENGTH = 300;

	/**
	 * Static, so every dispatcher instance in the JVM shares it; concatenating the Class object
	 * uses its toString, so the name contains "class
	 * com.brivanex.oms.automation.AutomationDispatcher". Keys are MultiKey(orderId, messageId).
	 */
	private static final Map<MultiKey<?>, String> TASK_FAIL_REASON_CACHE = CacheFactory.getCache("osm-local-simple-expiry-"+AutomationDispatcher.class+"-failReasonCache");

    public AutomationDispatcher() {
        super();
    }

	/**
	 * Releases everything initialize and later lookups acquired; a NamingException from closing
	 * the context is rethrown as EJBException.
	 */
	public void ejbRemove()
	{
        try
        {
            if (getNamingContext() != null)
            {
                getNamingContext().close();
                setNamingContext (null);
            }

            // iterate over a copy, since entries are removed from the map in the loop
            for (Object key : new ArrayList<Object>(automators.keySet())) {
                // Each entry is taken out of the map before remove() is called, and a failing
                // remove is only logged, so one bad automator does not stop the others from being
                // released.
                Automator curAutomator = automators.remove(key);
                if (curAutomator != null) {
                    try {
                        curAutomator.remove();
                    } catch (Exception x) {
                        // The log names the current pluginJNDIName, not the map key being removed.
                        LOG.warn("Exception caught removing automator["+getPluginJNDIName()+"]",x);
                    }
                    curAutomator = null;
                }
            }
	    // Also releases the per-request automator; any exception here is swallowed inside
	    // clearController.
	    clearController();
        } catch (NamingException e) {
	    throw new javax.ejb.EJBException(e.getMessage(), e);
        }
    }

    /**
     * The reference is dropped in finally, so even when remove() throws, the next getAutomator
     * call builds or fetches a fresh one.
     */
    protected void clearController() {
            if (automator != null) {
                try {
                    automator.remove();
                } catch (Exception x) {
                    // ignored, the automator is dropped anyway
                } finally {
                    automator = null;
                }
            }
    }

	protected abstract MessageDrivenContext getMessageDrivenContext();

	/**
	 * Entry point for a cluster message; any exception is handled here rather than propagated, and
	 * resetRequestContext runs on both paths.
	 */
	public void onLocalMessage(ClusterRequestContext cctx){
	    Message message  = cctx.getMessage();
	    try{
	        if (LOG.isDebugEnabled()) {
	            LOG.debug("onLocalMessage: Processing automation message with event type[" + message.getStringProperty("ENTITY_NAME_PROPERTY")+"] and name["+message.getStringProperty("MNEMONIC_PROPERTY")+" AND NOTIFICATION_PROPERTY "+message.getStringProperty("NOTIFICATION_PROPERTY")+"+ External message["+AutomationEventHandlerImpl.isExternalResponseMessage(message)+"] id["+message.getJMSMessageID()+"]");
	        }

            processMessage(cctx);
        }
	    catch (Exception ex){
	        if (LOG.isErrorEnabled()) {
                LOG.error("Failed to execute plugin[" + getPluginJNDIName() + "] due to " + ex.getMessage(), ex);
            }
	        // If this is not the last redelivery, cache its actual reason to save at the last redelivery
	        try {
	            // Only non-final deliveries are cached, so a later delivery can read the reason
	            // with getFailReason.
	            if (!isLastRedelivery(message)) {
	                Throwable x = ex;
	                StringBuilder reason = new StringBuilder(truncateErrorMessage(ex.getMessage()));
	                Throwable secondLast = null;

	                // Walks to the root cause, appending only the second-to-last cause, and only
	                // when it is not ex itself. For ex "A" caused by B "B" caused by C "C", the
	                // result is "A... CausedBy: B... CausedBy: C". For ex then B alone it is "A...
	                // CausedBy: B". For a chain of four, the second entry is skipped.
	                while (x.getCause() != null) {
	                    secondLast = x;
                        x = x.getCause();
                        
                        //Only add one additional causeby exception if x is not the last exception
                    	if (x.getCause() == null && secondLast != ex)
                        {
                    		reason.append(FAIL_REASON_CAUSEBY);
                    		reason.append(truncateErrorMessage(secondLast.getMessage()));
                        }
                    }
	                
	                //Don't print the causeby exception if x is the original exception thrown
	                if (x != ex)
	                {
	                	// Skipped when ex has no cause, leaving just ex's own truncated message.
	                	reason.append(FAIL_REASON_CAUSEBY);
	                	reason.append(truncateErrorMessage(x.getMessage()));
	                }
                    // Keyed through getOriginalMessageId, so a later delivery carrying the same
                    // ORACLE_OSM_MESSAGEID property maps to the same entry.
                    cacheFailReason(cctx.getOrderId(), getOriginalMessageId(message), reason.toString());
                }
            } catch (JMSException x) {
                LOG.error("Failed to check redelivery configuration for the message due to " + x.getMessage());
                // If the redelivery check itself fails, the transaction is still rolled back, and
                // the steps below still run and set the rollback again.
                TransactionHelper.getTransactionHelper().setRollbackOnlyWithReason("Failed to check redelivery configuration",x);
            }

            // Drops the automator that failed, so the next message resolves one again through
            // getAutomator.
            clearController();
	        // Marks the transaction rollback-only instead of rethrowing, so the failure stays
	        // inside this method while the transaction's work is discarded.
	        TransactionHelper.getTransactionHelper().setRollbackOnlyWithReason("Automation failed",ex);
	    }
	    finally{
	        resetRequestContext();
	    }
	}

	/**
	 * A 500-character message yields its first 300 characters, a 20-character one is returned
	 * unchanged, and null becomes FAIL_REASON_NOT_FOUND.
	 */
	private String truncateErrorMessage(String errorMessage) {
	        if (errorMessage == null) {
	            return FAIL_REASON_NOT_FOUND;
	        }
	        //Take the first MAX_ERROR_MESSAGE_LENGTH chars of the error description
	        int length = Math.min(MAX_ERROR_MESSAGE_LENGTH, errorMessage.length());
	        return errorMessage.substring(0, length);
	    }

	/**
	 * Clears per-request state, so nothing from one message leaks into the next.
	 */
	protected void resetRequestContext() {
        setAutomationContext(null);
        setXmlData(null);
        setCartridgeId(-1);
        clearRunAs();
        // Only the reference is dropped; the instance stays in the automators map for reuse by
        // createAutomator, unlike clearController, which also calls remove().
        automator = null;       
	}

	/**
	 * Needs setPluginJNDIName, setXmlData and one of the create*Context methods to have run first.
	 * finishedPlugin is in finally, so the catalog log is closed even when the plugin throws.
	 */
	protected void runAutomator(int priority) throws Exception {

			try {
				AutomationCatalogLogger.startPlugin(getPluginJNDIName(),"Automator");
				getAutomator(getPluginJNDIName())._runAutomator(getXmlData(),
						getAutomationContext(), priority);
			} finally {
				AutomationCatalogLogger.finishedPlugin(getPluginJNDIName());
			}
	}
	

	protected boolean failTaskOnException() throws Exception {
			// The default is the string "false"; parseBoolean accepts "true" in any case and
			// treats any other value, or null, as false.
			String hasFailTaskOnException = (String) getAutomator(getPluginJNDIName()).getConfig("failTaskOnException", Boolean.toString(false));
			return Boolean.parseBoolean(hasFailTaskOnException);
	}

	/**
	 * Save the exception's fail reason in a cache for later usage
	 * Store in a local cache based on orderId and messageId
	 * 
	 * @param orderId
	 * @param messageId
	 * @param reason
	 */
	protected void cacheFailReason(long orderId, String messageId, String reason) {
	        if (LOG.isDebugEnabled()) {
	            LOG.debug("Cache failed reason for orderId="+orderId+" messageId="+messageId);
	        }
	        // A later failure of the same order and message overwrites the earlier reason, so the
	        // most recent non-final failure is what gets kept.
	        TASK_FAIL_REASON_CACHE.put(new MultiKey(orderId, messageId), reason);
	}

	/**
	 * Get the task/order notification original failed reason and remove it from the cache
	 * 
	 * @param orderId
	 * @param messageId
	 * @return the cached reason, or a generic reason if none is cached
	 */
	protected String getFailReason(long orderId, String messageId) {
	        if (LOG.isDebugEnabled()) {
	            LOG.debug("Get failed reason for orderId="+orderId+" messageId="+messageId);
	        }
        // Reading removes the entry, so a reason is handed out once; a second call for the same
        // key returns FAIL_REASON_NOT_FOUND.
        MultiKey key = new MultiKey(orderId, messageId);
        String reason = TASK_FAIL_REASON_CACHE.get(key);
        if (reason != null) {
            TASK_FAIL_REASON_CACHE.remove(key);
            return reason;
        }
        return FAIL_REASON_NOT_FOUND;
	}

	/**
	 * Prefers the ORACLE_OSM_MESSAGEID property when the message carries it, falling back to the
	 * JMS message id.
	 */
	protected String getOriginalMessageId(Message message) throws JMSException {
        if (message.propertyExists("ORACLE_OSM_MESSAGEID")) {
            return message.getStringProperty("ORACLE_OSM_MESSAGEID");
        }
        return message.getJMSMessageID();
	}

    protected abstract Controller getController();

	protected abstract void processMessage(ClusterRequestContext cctx) throws Exception;

	/**
	 * XML payload for the plugin; set per message and cleared in resetRequestContext.
	 */
	private String xmlData;
	/**
	 * Passed into every context except NotificationContextBean; unlike the other per-request
	 * fields, resetRequestContext does not clear it.
	 */
	private long    automationId = 0;

	/**
	 * Both maps are created only in initialize, so createAutomator and ejbRemove rely on
	 * initialize having run.
	 */
	private Map<String, AutomatorHome> automatorHomes;

	private Map<String, Automator> automators;

	/**
	 * The null check on the naming context makes repeat calls no-ops, so the maps are not
	 * recreated and cached automators are not lost. getAllEnv lets the subclass read its
	 * java:comp/env entries.
	 */
	protected void initialize() throws CreateException
	{
		if (getNamingContext() == null)
		{
			try
			{
				automatorHomes = new HashMap<String, AutomatorHome>();
				automators = new HashMap<String, Automator>();
				setNamingContext(new InitialContext());
				Context env = (Context)getNamingContext().lookup("java:comp/env");
				getAllEnv(env);
			}
			catch (NamingException ex)
			{
				throw new CreateException(ex.getMessage());
			}
		}
	}

	protected abstract void getAllEnv(Context env) throws CreateException;


	/**
	 * Plugin "runAs" setting, read once per request by getRunAs and cleared by clearRunAs.
	 */
	private String runAs;

	private Automator createAutomator(String pluginJndiName)
	throws J2EEServiceException, NamingException, OMSException,
		   RemoteException, CreateException {

	    // Reuse a cached automator if it still responds, otherwise create a new one.
		Automator newAutomator = automators.get(pluginJndiName);
		if (newAutomator != null) {
	            try {
	                // Confirm the cached automator is still usable by calling a method on it.
	                // Throws an exception if it isn't.
	                newAutomator.getConfig("runAs");
	                return newAutomator;
	            }
	            catch (Throwable e) {
	                newAutomator = null;
	            }
		}
		if (newAutomator == null) {
			AutomatorHome automatorHome = getAutomatorHome(pluginJndiName);
			
			// If the home's remote object no longer exists, the stored home is removed and a fresh
			// lookup is retried once; a second failure propagates to the caller.
			try {
			    newAutomator = automatorHome.create();
			}
			catch (NoSuchObjectException e) {
			    // The home may be stale: look it up again and retry once.
			    automatorHomes.remove(pluginJndiName);
	            automatorHome = getAutomatorHome(pluginJndiName);
                newAutomator = automatorHome.create();
			}
			// Stores the new instance, replacing any stale one under the same name, so the
			// liveness probe above finds it on the next message.
			automators.put(pluginJndiName, newAutomator);
		}

		return newAutomator;
    }

    /**
     * Reads automatorHomes first; otherwise it gets an InitialContext for outside lookup from the
     * naming context and appName, looks up the JNDI name and narrows the result. It needs
     * initialize and setAppName to have run.
     */
    private AutomatorHome getAutomatorHome(String pluginJndiName)
    throws J2EEServiceException, NamingException, OMSException {
        AutomatorHome automatorHome = this.automatorHomes.get(pluginJndiName);
        if (automatorHome == null) {
            J2EEService j2eeService = new J2EEServiceFactory().createJ2EEService();
            InitialContext theCtx = j2eeService.getInitialContextForOutsideLookup(getNamingContext(),getAppName());
            Object home = theCtx.lookup(pluginJndiName);

            automatorHome = (AutomatorHome)narrow(home, AutomatorHome.class);
        }
        return automatorHome;
    }

    protected final void createTaskContext
	(String pluginJndiName, long orderId, long orderHistId, String taskMnemonic, long viewId) throws Exception {
	    // INTERNAL dispatch gets the local context class; any other mode, including the default
	    // LEGACY, gets the bean class. getRunAs may create the automator as a side effect, and
	    // namespace, version and cartridge id must already be set.
	    if (getDispatchMode(getNamespace(), getVersion()) == PluginDispatchMode.INTERNAL)
	    {
	        setAutomationContext(new TaskContextLocal(orderId,
	            orderHistId,
	            taskMnemonic,
	            viewId,
	            isTaskAutoAccept(),
	            automationId,
	            getRunAs(pluginJndiName), getCartridgeId(), getNamespace(), getVersion()));
	    }
	    else{
	        setAutomationContext (new TaskContextBean(orderId,
				orderHistId,
				taskMnemonic,
				viewId,
				isTaskAutoAccept(),
				automationId,
				getRunAs(pluginJndiName), getCartridgeId(), getNamespace(), getVersion()));
	    }
	}

	protected final void createOrderNotificationContext
	(String pluginJndiName, long orderId, OrderState.Type orderState, long notificationId, 
	 long viewId, String notifName, int notifType, long notifHistId) throws Exception {
	    // Same dispatch-mode choice as createTaskContext, using the order-notification context
	    // classes.
	    if (getDispatchMode(getNamespace(), getVersion()) == PluginDispatchMode.INTERNAL){
	        setAutomationContext(new OrderNotificationContextBeanLocal(orderId, orderState,
	                                      notificationId, viewId, notifName, notifType, notifHistId, automationId,
	                                      getRunAs(pluginJndiName), getCartridgeId(), getNamespace(), getVersion()));
	    }
	    else{
	        setAutomationContext (new OrderNotificationContextBean(orderId, orderState,
                    notificationId, viewId, notifName, notifType, notifHistId, automationId,
                    getRunAs(pluginJndiName), getCartridgeId(), getNamespace(), getVersion()));
	    }   	    
	}

	protected final void createTaskNotificationContext
	(String pluginJndiName, long orderId, long notificationId, long orderHistId,
	long viewId, String taskMnemonic, String notifName, int notifType, 
	long notifHistId) throws Exception {

            // Same dispatch-mode choice, using the task-notification context classes.
            if (getDispatchMode(getNamespace(), getVersion()) == PluginDispatchMode.INTERNAL)
	    {
	        setAutomationContext(new TaskNotificationContextBeanLocal(orderId,
	            notificationId,
	            orderHistId,
	            taskMnemonic,
	            viewId,
	            notifName,
	            notifType,
	            notifHistId,
	            automationId,
	            getRunAs(pluginJndiName),
	            getCartridgeId(), getNamespace(), getVersion()));
	    } else{
                setAutomationContext (new TaskNotificationContextBean(orderId,
                        notificationId,
                        orderHistId,
                        taskMnemonic,
                        viewId,
                        notifName,
                        notifType,
                        notifHistId,
                        automationId,
                        getRunAs(pluginJndiName), getCartridgeId(), getNamespace(), getVersion()));
	    }        
	}

	/**
	 * Always builds the bean variant without checking the dispatch mode, and passes neither runAs
	 * nor automationId.
	 */
	protected final void createNotificationContext
	(String notifName, long notificationId) throws Exception {
            setAutomationContext (new NotificationContextBean(notifName,
                    notificationId, getCartridgeId(), getNamespace(), getVersion()));
	}

	// same as createNotificationContext(String, long), but also passes the order id
	protected final void createNotificationContext
	(String notifName, long notificationId, long orderId) throws Exception {
            // Uses the same NotificationContextBean as the two-argument form, with orderId added
            // as the last constructor argument.
            setAutomationContext (new NotificationContextBean(notifName,
                    notificationId, getCartridgeId(), getNamespace(), getVersion(), orderId));
	}

	protected final void createOrderDataChangeNotificationContext
	(String pluginJndiName, long orderId, long orderHistId, long notificationId,
	long viewId, OrderState.Type orderState, String notifName, int notifType,
	long notifHistId, String dataChange) throws Exception {

            // Same dispatch-mode choice; dataChange is passed as the last constructor argument to
            // either variant.
            if (getDispatchMode(getNamespace(), getVersion()) == PluginDispatchMode.INTERNAL)
	    {
                OrderDataChangeNotificationContextBeanLocal dcnCtx = new OrderDataChangeNotificationContextBeanLocal(orderId,
                orderHistId,
                notificationId,
                viewId,
                orderState,
                notifName,
                notifType,
                notifHistId,
                automationId,
                getRunAs(pluginJndiName),
                getCartridgeId(), getNamespace(), getVersion(), dataChange);
                setAutomationContext (dcnCtx);
            }
            else
            {
                OrderDataChangeNotificationContextBean dcnCtx = new OrderDataChangeNotificationContextBean(orderId,
                 orderHistId,
                 notificationId,
                 viewId,
                 orderState,
                 notifName,
                 notifType,
                 notifHistId,
                 automationId,
                 getRunAs(pluginJndiName),
                 getCartridgeId(), getNamespace(), getVersion(), dataChange);
                setAutomationContext (dcnCtx);
            }
        }

	/**
	 * The method creates a Order Jeopardy ETA Notification context.
	 * @param pluginJndiName automator plugin jndi name
	 * @param orderId Id of the order
	 * @param notificationId Id of the notification
	 * @param viewId Id of the order view
	 * @param orderState The state of the order
	 * @param notifName The name of the notification
	 * @param notifType The type of the notification
	 * @param notifHistId The id of the notification history record
	 * @param componentCartridgeID The cartridge ID for automation driver
	 * @param jeopardyDate The date of order jeopardy
	 * @param postponedCount - number of attempts already made
	 * @param postponedTotal - total span of postponed retries (to calculate absDueDate)
	 * @param timerEventId - ID of JeopardyTimerEvent that spawned the notification
	 * @throws Exception
	 */
	protected final void createOrderJeopardyNotificationContext
	(String pluginJndiName, long orderId, long notificationId,
	long viewId, OrderState.Type orderState, String notifName, int notifType,
	long notifHistId, long componentCartridgeID, Date jeopardyDate, int postponedCount, 
    long postponedTotal, String timerEventId) throws Exception {

        // Same dispatch-mode choice; both variants receive identical arguments.
        if (getDispatchMode(getNamespace(), getVersion()) == PluginDispatchMode.INTERNAL){
            OrderJeopardyNotificationContextBeanLocal ojCtx = new OrderJeopardyNotificationContextBeanLocal(orderId,
                notificationId,
                viewId,
                orderState,
                notifName,
                notifType,
                notifHistId,
                automationId,
                getRunAs(pluginJndiName), getCartridgeId(), getNamespace(), getVersion(), jeopardyDate, null, postponedCount, postponedTotal, componentCartridgeID, timerEventId);
            setAutomationContext (ojCtx);
        }
        else{
            OrderJeopardyNotificationContextBean ojCtx = new OrderJeopardyNotificationContextBean (orderId,
                notificationId,
                viewId,
                orderState,
                notifName,
                notifType,
                notifHistId,
                automationId,
                getRunAs(pluginJndiName), getCartridgeId(), getNamespace(), getVersion(), jeopardyDate, null, postponedCount, postponedTotal, componentCartridgeID, timerEventId);
            setAutomationContext (ojCtx);
        }
    }

    /**
     * Narrows a remote home reference to the requested EJBHome type through PortableRemoteObject;
     * it is protected, so subclasses can replace it.
     */
    protected Object narrow(Object ref, Class<? extends EJBHome> c) {
        return PortableRemoteObject.narrow(ref, c);
    }

	/**
	 * The first call in a request reads "runAs" from the automator for the given name; later calls
	 * return the stored value whatever name is passed, until resetRequestContext clears it.
	 */
	protected String getRunAs(String pluginJndiName) throws RemoteException, NamingException {
		if (runAs == null) {
			runAs = (String)getAutomator(pluginJndiName).getConfig("runAs");
		}
		return runAs;
	}

	private void clearRunAs() {
	    runAs = null;
	}
	private Automator automator;

	/**
	 * Holds one automator per request regardless of the name passed; any checked failure during
	 * creation is logged and rethrown as RuntimeException.
	 */
	protected Automator getAutomator(String pluginJndiName) {
		if (automator == null) {
			try {
				automator = createAutomator(pluginJndiName);
			} catch (Exception x) {
				LOG.error("Cannot create automator",x);
				throw new RuntimeException("Cannot lookup automator",x);
			}
		}
		return automator;
	}
    /**
     * -1 means no cartridge, which is the value resetRequestContext restores.
     */
    protected void setCartridgeId(long cartridgeId) {
        this.cartridgeId = cartridgeId;
    }
    protected long getCartridgeId() {
        return cartridgeId;
    }
    private String namespace;
    private String version;
    /**
     * Read by every create*Context method and by getDispatchMode, so it must be set before a
     * context is built.
     */
    protected void setNamespaceVersion(String namespace, String version) {
        this.namespace = namespace;
        this.version = version;
    }
    protected String getNamespace() {
        return namespace;
    }
    protected String getVersion() {
        return version;
    }
    public void setAutomationId(long automationId)  {
        this.automationId = automationId;
    }
    
     /**
      * Static, so it is shared by every dispatcher in the class loader; it starts as LEGACY, which
      * selects the bean context variants.
      */
     private static PluginDispatchMode defaultDispatchMode = PluginDispatchMode.LEGACY;
     
         /**
         * Gets the default dispatch mode.
         * 
         * @return the default dispatch mode
         */
        public static PluginDispatchMode getDefaultDispatchMode() {
            return defaultDispatchMode;
        }

        /**
         * Gets the dispatch mode for this cartridge.
         * Returns the default dispatch mode.
         * 
         * @return
         */
        protected PluginDispatchMode getDispatchMode(String cartridgeNamespace, String cartridgeVersion) {
            // Ignores both arguments here; subclasses can override it to vary the mode by
            // cartridge.
            return getDefaultDispatchMode();   
        }
        
        /**
         * Set the default dispatch mode.
         */
        public static void setDefaultDispatchMode(PluginDispatchMode _defaultDispatchMode) {
            // Changes the mode used by every instance for all contexts built afterwards.
            defaultDispatchMode = _defaultDispatchMode;
        }    
     
         private String pluginName;
         
         /**
          * Set the plugin friendly name
          * 
          * @param pluginName
          */
         protected void setPluginName(String pluginName) {
             this.pluginName = pluginName;
         }
         
         /**
          * @return the plugin friendly name
          */
         protected String getPluginName() {
             return pluginName;
         }     
     
     /**
      * Plugin JNDI name	
      */
     private String pluginJNDIName = "mslv/oms/oms1/internal/ejb/EmailPlugin";
         
        /**
         * Sets the Plugin JNDI name for the plugin driver
         * 
         * @param _pluginJNDIName
         */
        protected void setPluginJNDIName(String _pluginJNDIName){
            this.pluginJNDIName =  _pluginJNDIName;
        }
        
        /**
         * Gets the plugin JNDI name for a driver
         * 
         * @return
         */
        protected String getPluginJNDIName(){
            return this.pluginJNDIName;
        }

	/**
	 * Created in initialize, closed and nulled in ejbRemove; its null state is what initialize
	 * checks.
	 */
	private transient InitialContext namingContext;

        private void setNamingContext (InitialContext ctx) {
            this.namingContext = ctx;
        }

        protected InitialContext getNamingContext ()  {
            return this.namingContext;
        }

        /**
         * Written by the create*Context methods, passed to the plugin by runAutomator and cleared
         * by resetRequestContext.
         */
        private AutomationContext automationContext;
        
        private void setAutomationContext(AutomationContext automationContext) {
            this.automationContext = automationContext;
        }
        
        protected AutomationContext getAutomationContext() {
            return this.automationContext;
        }
        
        /**
         * Read only by getAutomatorHome for the outside lookup.
         */
        private String appName;
        
        protected void setAppName(String appName) {
            this.appName = appName;
        }
        
        private String getAppName() {
            return this.appName;
        }
        
	protected boolean isTaskAutoAccept() {
		// Passed into task contexts; subclasses can override it.
		return true;
	}

	protected void setXmlData(String xmlData) {
		this.xmlData = xmlData;
	}

	protected String getXmlData() {
		return xmlData;
	}
	
        /**
         * Retrieves the jndi name of the destination (queue) to which the message has to be directed once
         * maximum redelivery attemps is reached.
         * @param message
         * @return the jndi name of the queue
         * @throws JMSException
         * @see #getOriginalSourceDestinationJndiName
         */

        protected String getRequeueTargetDestinationJndiName(Message message)
                                                throws JMSException {
            // Returns the same events queue name whatever message is passed.
            return "mslv/oms/oms1/internal/jms/events";
        }
        /**
         * Retrieves the jndi name of the destination (queue) from which the message originate from.
         * @param message
         * @return
         * @throws JMSException
         */

        protected String getOriginalSourceDestinationJndiName(Message message)
                                                throws JMSException {
                
                // A missing or empty ORACLE_OSM_JMS_JNDI_NAME property falls back to the events
                // queue name.
                return StringUtils.defaultIfEmpty(message.getStringProperty("ORACLE_OSM_JMS_JNDI_NAME"),
                                                  "mslv/oms/oms1/internal/jms/events");
                
        }

        protected boolean isOSMUnitOfOrder(String unitOfOrderValue)
        {
            // Delegates to AutomationPluginDeployment.isOSMUnitOfOrder.
            return AutomationPluginDeployment.isOSMUnitOfOrder(unitOfOrderValue);
        }

}
