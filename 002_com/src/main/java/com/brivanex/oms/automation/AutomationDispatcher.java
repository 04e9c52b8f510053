/*
 * Base for cluster message handlers that run automation plugins: onLocalMessage hands each message
 * to the subclass's processMessage and always resets the per-message state afterwards. Subclasses
 * set that state and build a context through one of the create*Context methods, which pick local
 * or bean classes from the dispatch mode. They then call runAutomator to invoke the plugin's
 * remote Automator. Automator homes and instances are kept in per-bean maps set up in initialize
 * and released in ejbRemove. On failure the exception chain is condensed into a reason cached by
 * order id and message id, and the transaction is marked rollback-only.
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
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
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
import oracle.communications.ordermanagement.cluster.message.ClusterMessageHandlerBean;
import oracle.communications.ordermanagement.cluster.message.ClusterRequestContext;
import oracle.communications.ordermanagement.orderjeopardy.automation.OrderJeopardyNotificationContextBean;
import oracle.communications.ordermanagement.orderjeopardy.automation.OrderJeopardyNotificationContextBeanLocal;

import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * base class for cluster message handlers. 
 * 
 */
public abstract class AutomationDispatcher extends ClusterMessageHandlerBean{
	
	/**
	 * Dispatch mode to be used if cartridge version specific mode is not specified 
	 */
	public final static String DEFAULT_DISPATCH_MODE = AutomationDispatcher.class.getName() + '.' + "DefaultAutomationPluginDispatchMode";
	
	/**
	 * Logger
	 */
	private static final Log LOG = LogFactory.getLog(AutomationDispatcher.class);
	public final static String  AUTOMATION_PLUGIN_ROOT = "/automation/plugin/";
	
	protected static final String JNDI_ORDER_NOTIF           = "ejb/OrderNotificationContext";
	protected static final String JNDI_TASK           = "ejb/TaskContext";
	protected static final String JNDI_TASK_NOTIF     = "ejb/TaskNotificationContext";
    protected static final String JNDI_NOTIF          = "ejb/NotificationContext";
    
    protected static final String EMAIL_PLUGIN_EJB = "java:comp/env/ejb/EmailNotificationAutomator";
    protected static final String SYSTEM_INTERACTION_REQUEST_AUTOMATOR = "java:comp/env/ejb/InteractionRequestAutomator";
    /**
     * Initial value of pluginJNDIName, used until setPluginJNDIName replaces it.
     */
    protected static final String PLUGIN_DEFNAME   = "mslv/oms/oms1/internal/ejb/EmailPlugin";
    protected static final String CORE_APPNAME     = "oms";

    /**
     * Used when an exception message is null and when getFailReason finds nothing cached.
     */
    private static final String FAIL_REASON_NOT_FOUND = "Unknown automation plugin failure";
    private static final String FAIL_REASON_CAUSEBY = "... CausedBy: ";
    /**
     * Each message piece added to a fail reason is cut to this many characters. A reason holds at
     * most three pieces (top, second-to-last cause, root cause) plus separators.
     */
    private static final int    MAX_ERROR_MESSAGE_LENGTH = 300;
    /**
     * key is (orderId, messageId)
     * value is failed reason
     */
    private static final Map<MultiKey<?>, String> TASK_FAIL_REASON_CACHE = CacheFactory.getCache("osm-local-simple-expiry-"
            + AutomationDispatcher.class + "-failReasonCache");

    
	/**
	 * -1 is the value between messages; resetRequestContext puts it back.
	 */
	private long cartridgeId = -1;

    /**
     * Created by initialize; ejbRemove closes it and sets it to null.
     */
    private transient InitialContext namingContext;
    private AutomationContext automationContext;
    private String pluginJNDIName=PLUGIN_DEFNAME;
    private String pluginName; 
    private String appName; 
	/**
	 * Automator for the current message only; the same instance is also held in automators, and
	 * resetRequestContext drops this reference without removing the bean.
	 */
	private Automator automator;
    
    private String xmlData;
    /**
     * Copied into the task and order-related contexts; unlike the other per-message fields, it is
     * not reset between messages.
     */
    private long automationId = 0;
    /**
     * Filled lazily by getRunAs from the plugin's runAs config and cleared by resetRequestContext,
     * so each message reads it afresh.
     */
    private String runAs;
    /**
     * Both maps are keyed by plugin JNDI name and created in initialize, which must run before any
     * automator lookup.
     */
    private Map<String,AutomatorHome> automatorHomes;
    private Map<String,Automator> automators;
    private String namespace;
    private String version; 

    /**
     * Static, so it is shared by every dispatcher in the JVM and changed for all of them by
     * setDefaultDispatchMode.
     */
    private static PluginDispatchMode defaultDispatchMode = PluginDispatchMode.LEGACY;

    /**
     * Removes instance of Automation controller.
     */
    public void ejbRemove() {        
        // A NamingException from closing the context is rethrown as EJBException before the
        // automators loop runs, so in that case no automator is removed.
        try {            
            if (getNamingContext() != null) {
                getNamingContext().close();
                
                setNamingContext(null);
            }
            // Entries are taken out through the iterator before remove is called, so a failing
            // remove cannot leave the entry behind. A bean that never took a message has none.
            Iterator<String> iter = automators == null ? Collections.<String>emptyIterator() : automators.keySet().iterator();
            while(iter.hasNext()){
                Automator curAutomator = automators.get(iter.next());
                iter.remove();
                if(curAutomator != null){
                    try{
                        curAutomator.remove();
                    }catch(Exception x){
                        LOG.warn("Exception caught removing automator[" + getPluginJNDIName() + "]" , x);
                    }
                    curAutomator = null;
                }
            }
            
            // Removes the per-message automator too, in case one is still held.
            clearController();
        } catch (NamingException ex) {           
           throw new EJBException(ex.getMessage(),ex);
        }
    }
    
    /**
     * Calls remove on the current automator, ignores any failure and always nulls the field. The
     * automators map keeps its entry, so the next createAutomator probe decides whether that
     * instance is reused.
     */
    protected void clearController() {
        if(automator != null){
            try{
                automator.remove();
            }catch(Exception x){
                //ignore
            }finally{
                automator = null;
            }
        }     
    }
    
    protected abstract MessageDrivenContext getMessageDrivenContext();

    @Override
    public void onLocalMessage(ClusterRequestContext cctx) {
        Message message = cctx.getMessage();
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("onLocalMessage: Processing automation message with event type[" + message.getStringProperty("ENTITY_NAME_PROPERTY") + "] and name[" + message.getStringProperty("MNEMONIC_PROPERTY") + " AND NOTIFICATION_PROPERTY " + message.getStringProperty("NOTIFICATION_PROPERTY") + "+ External message[" + AutomationEventHandlerImpl.isExternalResponseMessage(message) + "] id[" + message.getJMSMessageID()+ "]");
            }
            processMessage(cctx);
        }
        catch(Exception ex) {
            if (LOG.isErrorEnabled()) {
                LOG.error("Failed to execute plugin[" + getPluginJNDIName()+ "] due to " + ex.getMessage(), ex);
            }
            // A fail reason is cached only while the message can still be redelivered.
            try {
                if(!isLastRedelivery(message)){
                    Throwable x = ex;
                    Throwable secondLast = null;
                    // Builds "top... CausedBy: second-to-last... CausedBy: root". For ex -> A -> B
                    // -> C, the loop appends B when it reaches C, and C is appended after the
                    // loop, so A is skipped. For ex -> A, only A is appended, because the
                    // second-to-last link is ex itself.
                    StringBuilder reason = new StringBuilder(truncateErrorMessage(ex.getMessage()));
                    while (x.getCause() != null) {
                        secondLast = x;
                        x = x.getCause();
                        if (x.getCause() == null && secondLast != ex) {
                            reason.append(FAIL_REASON_CAUSEBY);
                            reason.append(truncateErrorMessage(secondLast.getMessage()));
                        }
                    }
                    // True whenever ex has any cause, so the root cause's message is always
                    // appended last.
                    if (x != ex) {
                        reason.append(FAIL_REASON_CAUSEBY);
                        reason.append(truncateErrorMessage(x.getMessage()));
                    }
                    cacheFailReason(cctx.getOrderId(), getOriginalMessageId(message), reason.toString());
                }
            } catch (JMSException x) {
                LOG.error("Failed to check redelivery configuration for the message due to " + x.getMessage());
                // The handler goes on after this: it still clears the controller and marks
                // rollback for the original failure.
                TransactionHelper.getTransactionHelper().setRollbackOnlyWithReason("Failed to check redelivery configuration", x);
            }
            // Removes the failed automator so this per-message reference is not used again.
            clearController();
            // The exception is not rethrown; failure is signalled only by marking the transaction
            // rollback-only.
            TransactionHelper.getTransactionHelper().setRollbackOnlyWithReason("Automation failed", ex);
        }
        finally {
            // Runs on success and failure alike, so a pooled bean never carries one message's
            // context, XML data, cartridge id, runAs or automator into the next.
            resetRequestContext();
        }
    }

    /**
     * Keeps the first 300 characters, so a 450-character message keeps characters 0 to 299; null
     * becomes FAIL_REASON_NOT_FOUND.
     */
    private String truncateErrorMessage(String errorMessage) {
        if (errorMessage == null) {
            return FAIL_REASON_NOT_FOUND;
        }
        int length = Math.min(MAX_ERROR_MESSAGE_LENGTH, errorMessage.length());
        return errorMessage.substring(0, length);
    }

    /**
     * automationId, namespace, version and the plugin names are left unchanged.
     */
    protected void resetRequestContext(){
        setAutomationContext(null);
        setXmlData(null);
        setCartridgeId(-1);
        clearRunAs();
        automator = null;
    }

    /**
     * Runs the automator found under the current plugin JNDI name with this message's XML data and
     * context. finishedPlugin sits in finally, so the catalog logger records the end even when the
     * plugin throws.
     */
    protected void runAutomator(int priority) throws Exception{
        try {
            AutomationCatalogLogger.startPlugin(getPluginJNDIName(), "Automator");
            getAutomator(getPluginJNDIName())._runAutomator(getXmlData(),getAutomationContext(),priority);
        } finally {
            AutomationCatalogLogger.finishedPlugin(getPluginJNDIName());
        }
    }

    /**
     * Reads the plugin's failTaskOnException config with "false" as the default; only a
     * case-insensitive "true" makes this return true.
     */
    protected boolean failTaskOnException() throws Exception {
        String hasFailTaskOnException = (String) getAutomator(getPluginJNDIName()).getConfig("failTaskOnException",Boolean.toString(false));
        return Boolean.parseBoolean(hasFailTaskOnException);
    }

    protected void cacheFailReason(long orderId, String messageId, String reason) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Cache failed reason for orderId=" + orderId + " messageId=" + messageId);
        }
        // An existing reason for the same (orderId, messageId) pair is overwritten.
        TASK_FAIL_REASON_CACHE.put(new MultiKey(orderId, messageId), reason);
    }

    /**
     * One-shot read: a found reason is removed, so a second call for the same pair returns
     * FAIL_REASON_NOT_FOUND.
     */
    protected String getFailReason(long orderId, String messageId) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Get failed reason for orderId=" + orderId + " messageId=" + messageId);
        }
        MultiKey<?> key = new MultiKey(orderId, messageId);
        String reason = TASK_FAIL_REASON_CACHE.get(key);
        if (reason == null) {
            reason = FAIL_REASON_NOT_FOUND;
        } else {
            TASK_FAIL_REASON_CACHE.remove(key);
        }
        return reason;
    }

    protected String getOriginalMessageId(Message message) throws JMSException {
        // Uses the custom message-id property when the message carries it, otherwise the JMS
        // message id.
        if (message.propertyExists("ORACLE_OSM_MESSAGEID")) {
            return message.getStringProperty("ORACLE_OSM_MESSAGEID");
        } else {
            return message.getJMSMessageID();
        }
    }

	protected abstract void processMessage(ClusterRequestContext cctx) throws Exception;

    @Override
    protected void initialize() throws CreateException{
        // The body runs only while no naming context exists, so a repeated call keeps the existing
        // maps. A naming failure becomes a CreateException carrying only the message text.
        if ( getNamingContext() == null ) {
            try {
                automatorHomes = new HashMap<String,AutomatorHome>();
                automators = new HashMap<String,Automator>();
                setNamingContext(new InitialContext());
             
                Context env = (Context) getNamingContext().lookup("java:comp/env");
                // Lets the subclass read its settings from the component environment.
                getAllEnv(env);
            }
            catch (NamingException ex) {
                throw new CreateException(ex.getMessage());
            }
        }
    }
	
	protected abstract void getAllEnv(Context env) throws CreateException;
	
	private Automator createAutomator(String pluginJndiName) throws J2EEServiceException, NamingException, OMSException, RemoteException, CreateException {
	    // Reuses the automator cached for this name if a getConfig("runAs") probe succeeds. Any
	    // Throwable from the probe discards it, and a new one is created from the home.
	    Automator newAutomator = this.automators.get(pluginJndiName);
	    if(newAutomator != null){
	        try{
	            newAutomator.getConfig("runAs");
	            return newAutomator;
	        }catch(Throwable x){
	            //create a new one
	            newAutomator = null;
	        }
	    }
	    if(newAutomator == null){
	        AutomatorHome automatorHome = getAutomatorHome(pluginJndiName);
	        try {
	            newAutomator = automatorHome.create();
            } catch (NoSuchObjectException e) {
                //stale home: look it up again and retry
                automatorHomes.remove(pluginJndiName);
                automatorHome = getAutomatorHome(pluginJndiName);
                newAutomator = automatorHome.create();
            }
	        // Replaces any discarded entry for this name.
	        this.automators.put(pluginJndiName, newAutomator);
	    }
	    return newAutomator;
	}
	
	private AutomatorHome  getAutomatorHome(String pluginJndiName) throws J2EEServiceException, NamingException, OMSException{
	    // Returns the home from automatorHomes if present. Otherwise it looks the name up in a
	    // context built for the configured app name and narrows the result to AutomatorHome.
	    AutomatorHome automatorHome = this.automatorHomes.get(pluginJndiName);
	       
        if (automatorHome == null)
        {
            J2EEService j2eeService = new J2EEServiceFactory().createJ2EEService();
            InitialContext theCtx = j2eeService.getInitialContextForOutsideLookup(getNamingContext(), getAppName());
            
            Object home = theCtx.lookup(pluginJndiName);
           
            automatorHome = (AutomatorHome)narrow(home, AutomatorHome.class);
        }
        return automatorHome;
	    
	}
	
	protected final void createTaskContext(String pluginJndiName,long orderId,long orderHistId,String taskMnemonic,long viewId) throws Exception {
        // Cartridge id, namespace, version and automationId must be set first, because they are
        // copied into the context. getRunAs also creates the automator for pluginJndiName.
        // INTERNAL dispatch yields the local class; any other mode yields the bean class.
        if(getDispatchMode(getNamespace(),getVersion())==PluginDispatchMode.INTERNAL){
            setAutomationContext(new TaskContextLocal(orderId,orderHistId,taskMnemonic,viewId,isTaskAutoAccept(),automationId,getRunAs(pluginJndiName),getCartridgeId(),getNamespace(),getVersion()));
        }else{
            setAutomationContext(new TaskContextBean(orderId,orderHistId,taskMnemonic,viewId,isTaskAutoAccept(),automationId,getRunAs(pluginJndiName),getCartridgeId(),getNamespace(),getVersion()));
        }
	}
	
	protected final void createOrderNotificationContext(String pluginJndiName,long orderId,OrderState.Type orderState,long notificationId,long viewId, String notifName, int notifType, long notifHistId) throws Exception{
        // Same dispatch-mode choice and preconditions as createTaskContext.
        if(getDispatchMode(getNamespace(),getVersion())==PluginDispatchMode.INTERNAL){
            setAutomationContext(new OrderNotificationContextBeanLocal(orderId,orderState,notificationId, viewId,notifName,notifType,notifHistId,automationId,getRunAs(pluginJndiName),getCartridgeId(),getNamespace(),getVersion()));
        }else{
            setAutomationContext(new OrderNotificationContextBean(orderId,orderState,notificationId, viewId,notifName,notifType,notifHistId,automationId,getRunAs(pluginJndiName),getCartridgeId(),getNamespace(),getVersion()));
        }        
	}
	
	protected final void createTaskNotificationContext(String pluginJndiName,long orderId,long notificationId, long orderHistId,long viewId,String taskMnemonic,String notifName, int notifType, long notifHistId) throws Exception{
        // Same dispatch-mode choice and preconditions as createTaskContext.
        if(getDispatchMode(getNamespace(),getVersion())==PluginDispatchMode.INTERNAL){
            setAutomationContext(new TaskNotificationContextBeanLocal(orderId, notificationId, orderHistId, taskMnemonic,viewId,notifName,notifType,notifHistId,automationId,getRunAs(pluginJndiName),getCartridgeId(),getNamespace(),getVersion()));
        }else{
            setAutomationContext(new TaskNotificationContextBean(orderId, notificationId, orderHistId, taskMnemonic,viewId,notifName,notifType,notifHistId,automationId,getRunAs(pluginJndiName),getCartridgeId(),getNamespace(),getVersion()));
        }        
	}
	
    protected final void createNotificationContext(String notifName, long notificationId) throws Exception {
        // Notification contexts ignore the dispatch mode and carry no runAs or automationId, so no
        // automator is created here.
        setAutomationContext(new NotificationContextBean(notifName, notificationId,getCartridgeId(),getNamespace(),getVersion()));
    }

    protected final void createNotificationContext(String notifName, long notificationId, long orderId) throws Exception {
        // Same as above, with the order id passed on.
        setAutomationContext(new NotificationContextBean(notifName, notificationId,getCartridgeId(),getNamespace(),getVersion(), orderId));
    }
    
    protected final void createOrderDataChangeNotificationContext(String pluginJndiName,long orderId,long orderHistId,long notificationId, long viewId,  OrderState.Type orderState, String notifName, int notifType, long notifHistId,String dataChange) throws Exception{
        // Same dispatch-mode choice and preconditions as createTaskContext, with the changed data
        // passed through.
        if(getDispatchMode(getNamespace(),getVersion())==PluginDispatchMode.INTERNAL){
            OrderDataChangeNotificationContextBeanLocal dcnCtx =  new OrderDataChangeNotificationContextBeanLocal(orderId,orderHistId,notificationId, viewId,orderState,notifName,notifType,notifHistId,automationId,getRunAs(pluginJndiName),getCartridgeId(),getNamespace(),getVersion(),dataChange);
            setAutomationContext(dcnCtx);

        }else{
            OrderDataChangeNotificationContextBean dcnCtx = new OrderDataChangeNotificationContextBean(orderId,orderHistId,notificationId, viewId, orderState,notifName,notifType,notifHistId,automationId,getRunAs(pluginJndiName),getCartridgeId(),getNamespace(),getVersion(),dataChange);
            setAutomationContext(dcnCtx);            
        }        
    }
        
    protected final void createOrderJeopardyNotificationContext(String pluginJndiName, long orderId, long notificationId,
            long viewId, OrderState.Type orderState, String notifName, int notifType, long notifHistId, long componentCartridgeID, 
            Date jeopardyDate, int postponedCount, long postponedTotal, String timerEventId) throws Exception {
        // Same dispatch-mode choice as createTaskContext; both branches pass identical arguments.
        if(getDispatchMode(getNamespace(),getVersion())==PluginDispatchMode.INTERNAL){
            OrderJeopardyNotificationContextBeanLocal ojCtx = new OrderJeopardyNotificationContextBeanLocal(  
                    orderId, notificationId, viewId, orderState, notifName, notifType, notifHistId, automationId, getRunAs(pluginJndiName), 
                    getCartridgeId(), getNamespace(), getVersion(), jeopardyDate, null, postponedCount, postponedTotal, componentCartridgeID, timerEventId);
            setAutomationContext(ojCtx);

        }else{
            OrderJeopardyNotificationContextBean ojCtx = new OrderJeopardyNotificationContextBean(  
                    orderId, notificationId, viewId, orderState, notifName, notifType, notifHistId, automationId, getRunAs(pluginJndiName), 
                    getCartridgeId(), getNamespace(), getVersion(), jeopardyDate, null, postponedCount, postponedTotal, componentCartridgeID, timerEventId);
            setAutomationContext(ojCtx);
        }        
    }
    
    protected Object narrow(Object ref, Class<? extends EJBHome> c){
        // Protected and non-final, so a subclass can replace the narrowing step.
        return PortableRemoteObject.narrow(ref,c);
    }
	
	protected String getRunAs(String pluginJndiName) throws RemoteException, NamingException{
	    // The first call per message fetches the value from the automator for pluginJndiName,
	    // creating that automator if needed.
	    if(runAs == null){
	        runAs = (String)getAutomator(pluginJndiName).getConfig("runAs");
	    }
	    return runAs;
	}
	
	private void clearRunAs(){
	    runAs = null;
	}
	
	protected Automator getAutomator(String pluginJndiName) {
	    // Once an automator is cached for this message, it is returned whatever name is passed.
	    // Creation failures are logged and rethrown as RuntimeException instead of the naming or
	    // remote exception.
	    if(automator == null){
	        try{
	            automator = createAutomator(pluginJndiName);	            
	        }catch(Exception x){
	            LOG.error("Cannot create automator", x);
	            throw new RuntimeException("Cannot lookup automator",x);
	        }
	    }
	    return automator;
	}
    
    protected void setCartridgeId(long cartridgeId){
        this.cartridgeId = cartridgeId;
    }
    
    protected long getCartridgeId(){
        return cartridgeId;
    }
    
    protected void setNamespaceVersion(String namespace,String version){
        this.namespace=namespace;
        this.version = version;
    }
    
    protected String getNamespace(){
        return this.namespace;
    }
    
    protected String getVersion(){
        return this.version;
    }    
    
	public void setAutomationId(long automationId) {
		this.automationId = automationId;
	}
	
    public static PluginDispatchMode getDefaultDispatchMode() {
        return defaultDispatchMode;
    }
    
    protected PluginDispatchMode getDispatchMode(final String cartridgeNamespace,final String cartridgeVersion){
        // Ignores namespace and version and returns the static default; a subclass can override
        // this to choose per cartridge version.
        return getDefaultDispatchMode();
    }
    
    public static void setDefaultDispatchMode(PluginDispatchMode defaultDispatchMode) {
        // Affects every dispatcher in the JVM, since the field is static.
        AutomationDispatcher.defaultDispatchMode = defaultDispatchMode;
    }

    protected void setPluginName(String pluginName) { 
        this.pluginName = pluginName; 
    }
    
    protected String getPluginName() { 
        return pluginName; 
    }
    
    protected void setPluginJNDIName(String _pluginJNDIName) { 
        this.pluginJNDIName = _pluginJNDIName; 
    }
    
    protected String getPluginJNDIName(){ 
        return pluginJNDIName; 
    }

    private void setNamingContext(InitialContext ctx){
        namingContext = ctx;
    }

    protected InitialContext getNamingContext(){
        return namingContext;
    }    

    private void setAutomationContext(AutomationContext context) {
        automationContext = context;
    }

    protected AutomationContext getAutomationContext() {
        return automationContext;
    }

    protected void setAppName(String appn) {
        this.appName = appn;
    }

    private String getAppName() {
        return appName;
    }
    
    protected boolean isTaskAutoAccept(){
        // Passed to task contexts as the auto-accept flag; a subclass can override it.
        return true;
    }

    protected void setXmlData(String xml) {
        xmlData = xml;
    }

    protected String getXmlData() {
        return xmlData;
    }

    @Override
    protected String getRequeueTargetDestinationJndiName(final Message message) throws JMSException {
        // The same fixed JNDI name for every message.
        return "mslv/oms/oms1/internal/jms/events";
    }
    
    @Override
    protected String getOriginalSourceDestinationJndiName(final Message message) throws JMSException {
        // Uses the message's source JNDI property, or the fixed events name when that property is
        // missing or empty.
        return StringUtils.defaultIfEmpty(message.getStringProperty("ORACLE_OSM_JMS_JNDI_NAME"),"mslv/oms/oms1/internal/jms/events");
    }
    
    @Override
    protected boolean isOSMUnitOfOrder(final String unitOfOrderValue) {
        // Delegates the unit-of-order test to the plugin deployment helper.
        return AutomationPluginDeployment.isOSMUnitOfOrder(unitOfOrderValue); 
    }
    
    protected abstract Controller getController();
	
}
