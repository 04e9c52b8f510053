/*
 * Routes an incoming JMS message to the external-receiver automation plugin that should handle it.
 * getClusterRequestContext reads an optional "messageSelector" property and asks
 * AutomationPluginManager for the plugins registered on the source destination, with or without
 * that selector. getPluginContext then tries each plugin's correlation settings in turn, and
 * returns the first ClusterRequestContext that is either for an order not local to this node or
 * matches the plugin's task mnemonic, namespace and version. Per-request state is kept on the
 * instance and cleared by resetRequestContext: the correlation settings, namespace, version,
 * plugin name and source destination. setJmsSourceJndi supplies the destination the plugin lookup
 * reads, and setEJBContext or setMessageDrivenContextForNonEJBPojoAccess, plus setController,
 * supply the context and controller that are otherwise null.
 */
package oracle.communications.ordermanagement.automation.plugin;

import com.metasolv.oms.automationMap.x2001.x11.x23.AutomationPlugIn;
import com.metasolv.oms.automationMap.x2001.x11.x23.ExternalReceiver;
import com.metasolv.oms.automationMap.x2001.x11.x23.MessagePropertyCorrelation;
import com.metasolv.oms.automationMap.x2001.x11.x23.Receiver;
import com.metasolv.oms.automationMap.x2001.x11.x23.TextMessageCorrelation;
import com.metasolv.oms.automationMap.x2001.x11.x23.XmlBodyCorrelation;
import com.brivanex.oms.OMSException;
import com.brivanex.oms.automation.AutomationDispatcherAspect;
import com.brivanex.oms.automation.AutomationException;
import com.brivanex.oms.automation.plugin.Automator;
import com.brivanex.oms.j2ee.TransactionHelper;
import com.brivanex.oms.security.Controller;
import com.brivanex.oms.view.rule.helper.JMSHelper;

import java.security.Identity;
import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import javax.ejb.CreateException;
import javax.ejb.EJBContext;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.MessageDrivenContext;
import javax.ejb.TimerService;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.transaction.UserTransaction;

import oracle.communications.ordermanagement.automation.PluginDispatchMode;
import oracle.communications.ordermanagement.cluster.BusinessRequestBalancer;
import oracle.communications.ordermanagement.cluster.message.AutomationInBoundOrderInfo;
import oracle.communications.ordermanagement.cluster.message.ClusterRequestContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InnerEarExternalReceiverDispatcher extends AbstractExternalReceiverDispatcher
{
        /**
         * Shared by all instances; correlation failures are reported through it at warn level, and
         * per-plugin failures at debug level.
         */
        private static Log LOG = LogFactory.getLog(InnerEarExternalReceiverDispatcher.class);

        /**
         * The JMS destination from which external messages arrive.
         */
        private String sourceDestinationJndiName;

        /**
         * Returned by getMessageDrivenContext; stays null until one of the two context setters
         * below is called.
         */
        private MessageDrivenContext ctx;
        
        /**
         * Passed to AutomationPluginManager.getLocalAutomator when resolving an INTERNAL-mode
         * plugin; null until setController is called.
         */
        private Controller controller;
        
        /**
         * Read and written only through AutomationDispatcherAspect and the static ajc$get/ajc$set
         * accessors below, not directly by this class's logic.
         */
        private boolean jmsMessageRedelivered;

        /**
         * Default constructor.
         */
        public InnerEarExternalReceiverDispatcher()
        {
                // Gives jmsMessageRedelivered its starting value through
                // AutomationDispatcherAspect instead of a field initializer.
                AutomationDispatcherAspect.ajc$interFieldInit$com_brivanex_oms_automation_AutomationDispatcherAspect$oracle_communications_ordermanagement_automation_plugin_InnerEarExternalReceiverDispatcher$jmsMessageRedelivered(this);
        }

        /**
         * Nothing is read from the naming environment, so CreateException is never thrown here.
         */
        @Override
        protected void getAllEnv(Context env) throws CreateException
        {
                // No environment variables needed here.
        }

        /**
         * The mode is looked up per cartridge namespace and version, so two cartridges on the same
         * destination can differ.
         */
        @Override
        protected PluginDispatchMode getDispatchMode(String cartridgeNamespace, String cartridgeVersion)
        {
                return AutomationPluginManager.getCartridgeDispatchMode(cartridgeNamespace, cartridgeVersion);
        }

        /**
         * Clears per-request state so the next message handled by this instance does not inherit
         * the previous plugin, cartridge or destination.
         */
        @Override
        protected void resetRequestContext()
        {
                try
                {
                        super.resetRequestContext();
                }
                finally
                {
                        // Runs in finally so the fields are cleared even when the superclass reset
                        // throws.
                        setNamespaceVersion(null, null);
                        setPluginJNDIName(null);
                        setPluginName(null);
                        this.sourceDestinationJndiName = null;
                }
        }

        @Override
        protected Automator getAutomator(String pluginJndiName)
        {
                // Only INTERNAL mode yields an Automator; any other value, including null, falls
                // to the else branch and throws a RuntimeException wrapping an OMSException.
                if ( this.getDispatchMode(this.getNamespace(), this.getVersion()) == PluginDispatchMode.INTERNAL )
                {
                        try
                        {
                                // Namespace and version here are the ones getPluginContext stored
                                // on a successful local match.
                                return AutomationPluginManager.getLocalAutomator(pluginJndiName, this.getNamingContext(), this.getController());
                        }
                        catch ( Exception e )
                        {
                                // Checked failures from the lookup are wrapped unchecked so the
                                // overridden signature declares no exceptions.
                                throw new RuntimeException(e.getMessage(), e);
                        }
                }
                else
                        throw new RuntimeException(new OMSException("External dispatch mode no more available"));
        }

        /**
         * The cast selects the protected Message overload below; without it the call would resolve
         * to this method and recurse.
         */
        public ClusterRequestContext getClusterRequestContext(TextMessage message)
        {
                return getClusterRequestContext((Message) message);
        }

        /**
         * Returns null when no plugin correlates, or when reading the selector property throws a
         * JMSException, which is logged at error level.
         */
        protected ClusterRequestContext getClusterRequestContext(final Message message)
        {
                ClusterRequestContext returnContext = null;

                try
                {
                        // The property is read only if present, so a message without it takes the
                        // destination-only lookup.
                        String selectorValue = (message.propertyExists("messageSelector")) ? message.getStringProperty("messageSelector") : null;

                        // An empty selector is treated the same as an absent one.
                        if ( selectorValue != null && selectorValue.length() > 0 )
                        {
                                returnContext = getPluginContext(AutomationPluginManager.getExternalReceiverPlugIns(this.sourceDestinationJndiName, selectorValue), message);
                        }
                        else
                        {
                                returnContext = getPluginContext(AutomationPluginManager.getExternalReceiverPlugIns(this.sourceDestinationJndiName), message);
                        }
                }
                catch ( JMSException e1 )
                {
                        if ( LOG.isErrorEnabled() )
                                LOG.error(e1.getMessage(), e1);
                }

                return returnContext;
        }

        /**
         * Tries plugins in collection order and overwrites this instance's correlation type,
         * property name or XPath on each attempt, so they reflect the plugin that matched (or the
         * last one tried). A plugin counts as no match when context creation returns null or
         * throws AutomationException. An empty collection goes straight to the warning and returns
         * null.
         */
        private ClusterRequestContext getPluginContext(Collection<AutomationPlugIn> plugins, Message message)
        {
                StringBuilder debugLog = null;
                
                for ( AutomationPlugIn plugin : plugins )
                {
                        // Each plugin here is expected to carry an ExternalReceiver; another
                        // receiver type would raise ClassCastException from this cast.
                        com.metasolv.oms.automationMap.x2001.x11.x23.Correlation correlation = ((ExternalReceiver) plugin.getReceive()).getCorrelation();

                        if ( correlation instanceof MessagePropertyCorrelation )
                        {
                                MessagePropertyCorrelation messagePropertyCorrelation = (MessagePropertyCorrelation) correlation;
                                String propertyName = messagePropertyCorrelation.getProperty();
                                this.setCorrelationType(Correlation.MSG_PROP_CORRELATION);
                                this.setCorrelationIdPropName(propertyName);
                        }
                        else if ( correlation instanceof XmlBodyCorrelation )
                        {
                                XmlBodyCorrelation xmlBodyCorrelation = (XmlBodyCorrelation) correlation;
                                this.setCorrelationType(Correlation.XML_BODY_CORRELATION);
                                String select = xmlBodyCorrelation.getSelect();

                                this.setXmlBodyCorrelationXpath(select);
                        }
                        else if ( correlation instanceof TextMessageCorrelation )
                        {
                                this.setCorrelationType(Correlation.TEXT_MSG_CORRELATION);
                        }
                        else
                        {
                                // Any other correlation class falls back to reading the
                                // JMSCorrelationID message property.
                                LOG.warn("Unknown/unsupported corelation type[" + correlation.getClass() + "] on plugin[" + this.getPluginName() + "] Defaulting to message property correlation using property JMSCorrelationID.");
                                this.setCorrelationType(Correlation.MSG_PROP_CORRELATION);
                                this.setCorrelationIdPropName("JMSCorrelationID");
                        }

                        ClusterRequestContext context = null;
                        try
                        {
                                // The correlation type just set decides how the order is
                                // identified from the message for this plugin.
                                context = this.createClusterRequestContext(message, this.getCorrelationType(), plugin.getPluginJndiName());

                                if ( context == null )
                                        continue;
                        }
                        catch ( AutomationException x )
                        {
                                // Failure messages are collected only when debug is on, one line
                                // per failed plugin, so nothing is built otherwise.
                                if ( LOG.isDebugEnabled() )
                                {
                                        if ( debugLog == null )
                                                debugLog = new StringBuilder();

                                        debugLog.append(SystemUtils.LINE_SEPARATOR).append(x.getMessage());
                                }

                                continue;
                        }

                        // The created context is expected to hold an AutomationInBoundOrderInfo
                        // under this key.
                        AutomationInBoundOrderInfo info = (AutomationInBoundOrderInfo) context.getObject("AutomationInBoundOrderInfo");
                        // For an order not owned by this node the context is returned at once,
                        // without the mnemonic check and without setting namespace, version or
                        // plugin name here.
                        if ( !BusinessRequestBalancer.instance().isOrderLocal(info.getOrderId()) )
                        {
                                return context;
                        }

                        // A local order is accepted only if checkTaskMnemonic matches; otherwise
                        // the loop moves to the next plugin.
                        if ( this.checkTaskMnemonic(info, plugin) )
                        {
                                // checkTaskMnemonic has just stored the plugin's JNDI name on
                                // info, so getPluginName returns the matched plugin.
                                this.setNamespaceVersion(info.getNamespace(), info.getVersion());
                                this.setPluginJNDIName(info.getPluginName());
                                return context;
                        }
                }

                // Reaching this point means no plugin matched; the warning names the destination
                // and JMS message id.
                if ( LOG.isWarnEnabled() )
                {
                        try
                        {
                                
                                StringBuilder builder = new StringBuilder();
                                String jmsMessageID = message.getJMSMessageID();
                                String jmsDestination = message.getStringProperty("ORACLE_OSM_SHORT_JMS_DESTINATION");
                                builder.append("Cannot correlate incoming message in JMS Destination [").append(jmsDestination).append("].");
                                builder.append(" JMS MessageId [").append(jmsMessageID + "]. ");
                                
                                // A redelivered message is most likely a duplicate, so print out all message properties for debugging.
                                // This is done only for redelivered messages, so the extra logging overhead is incurred only then.
                                if ( message.getJMSRedelivered() )
                                {
                                        builder.append("Additional user-defined properties below:").append(SystemUtils.LINE_SEPARATOR);
                                        // Every user-defined property is read as a string for the
                                        // log line.
                                        for ( String propName : JMSHelper.getPropertyNamesAsIterable(message) )
                                        {
                                                builder.append(propName).append("=").append(message.getStringProperty(propName)).append(SystemUtils.LINE_SEPARATOR);
                                        }
                                }
                                LOG.warn(builder.toString());
                        }
                        catch ( JMSException e )
                        {
                                // Suppress this because the exception is just during the process of extracting properties from JMS header.
                        }
                }

                // Lists each plugin-correlation attempt that failed, collected in the loop above.
                if ( LOG.isDebugEnabled() && debugLog != null )
                        LOG.debug(new StringBuilder("The following plugin-correlation combination(s) were attempted without success : ").append(debugLog).toString());

                // Null tells getClusterRequestContext, and its caller, that the message could not
                // be correlated.
                return null;
        }

        /**
         * Namespace and version are ignored; only the plugin name is stored.
         */
        @Override
        protected void setPluginJNDIName(String pluginName, String namespace, String version)
        {
                this.setPluginJNDIName(pluginName);
        }

        /**
         * Attempts to retrieve the task mnemonic from the plugin.
         * 
         * @param plugin
         * @return the plugin mnemonic
         */
        public static String getMnemonicFromPlugin(AutomationPlugIn plugin)
        {
                // A hint of 0 means the mnemonic derived from a JNDI name ends at the first dot
                // after the last slash.
                return getMnemonicFromPlugin(plugin, 0);
        }

        /**
         * lengthHint is how many characters after the last slash PluginUtil skips before looking
         * for the dot that ends the derived mnemonic. For JNDI name "a/Test.TDM.x" and hint 8
         * (length of "Test.TDM"), the search starts at index 10 and yields "Test.TDM"; with hint 0
         * it yields "Test".
         */
        private static String getMnemonicFromPlugin(AutomationPlugIn plugin, int lengthHint)
        {
                // A plugin with no receiver yields null, so it can match only an inbound mnemonic
                // that is also null.
                Receiver receiver = plugin.getReceive();

                PluginUtil taskNameExtractor = new PluginUtil();
                if ( receiver != null )
                        return taskNameExtractor.getPluginTaskname(plugin.getPluginJndiName(), receiver, lengthHint);
                return null;
        }

        /**
         * All three values must be equal, compared null-safely (two nulls are equal). On a match
         * the plugin's JNDI name is written onto info as a side effect, which getPluginContext
         * then copies onto this instance.
         */
        private boolean checkTaskMnemonic(AutomationInBoundOrderInfo info, AutomationPlugIn plugin)
        {
                // StringUtils.length returns 0 for a null mnemonic, so the derived name then stops
                // at the first dot.
                String pluginTaskMnemonic = getMnemonicFromPlugin(plugin, StringUtils.length(info.getTaskMnemonic()));

                if ( StringUtils.equals(pluginTaskMnemonic, info.getTaskMnemonic()) && StringUtils.equals(plugin.getCartridgeNamespace(), info.getNamespace()) && StringUtils.equals(plugin.getCartridgeVersion(), info.getVersion()) )
                {
                        info.setPluginName(plugin.getPluginJndiName());
                        return true;
                }

                return false;
        }

        /**
         * Sets the JMS destination jndi name.
         * 
         * @param sourceDestinationJndiName
         *                The JNDI name of the JMS destination.
         */
        public void setJmsSourceJndi(String sourceDestinationJndiName)
        {
                this.sourceDestinationJndiName = sourceDestinationJndiName;
        }

        @Override
        protected MessageDrivenContext getMessageDrivenContext()
        {
                // Null unless a context was supplied through one of the setters below.
                return ctx;
        }

        /**
         * Sets the message driven context used when accessed outside of an EJB.
         * 
         * @param ctx
         */
        public void setMessageDrivenContextForNonEJBPojoAccess(MessageDrivenContext ctx)
        {
                this.ctx = ctx;
        }

        public void setEJBContext(final EJBContext ctx)
        {
                // Wraps the EJBContext so it can be handed out as a MessageDrivenContext; most
                // calls delegate straight to it.
                this.setMessageDrivenContextForNonEJBPojoAccess(this.new LocalMessageDrivenContext(ctx));
        }
        
        @Override
        protected Controller getController()
        {
                return controller;
        }
        
        public void setController(Controller controller)
        {
                this.controller = controller;
        }

        /**
         * Static accessor for jmsMessageRedelivered, used by AutomationDispatcherAspect.
         */
        public static boolean ajc$get$jmsMessageRedelivered(InnerEarExternalReceiverDispatcher dispatcher)
        {
                return dispatcher.jmsMessageRedelivered;
        }

        /**
         * Static mutator for jmsMessageRedelivered, used by AutomationDispatcherAspect.
         */
        public static void ajc$set$jmsMessageRedelivered(InnerEarExternalReceiverDispatcher dispatcher, boolean jmsMessageRedelivered)
        {
                dispatcher.jmsMessageRedelivered = jmsMessageRedelivered;
        }
        
        public boolean isJmsMessageRedelivered(){
        	// The getter's logic lives in AutomationDispatcherAspect, which receives this
        	// instance.
        	return AutomationDispatcherAspect.ajc$interMethod$com_brivanex_oms_automation_AutomationDispatcherAspect$oracle_communications_ordermanagement_automation_plugin_InnerEarExternalReceiverDispatcher$isJmsMessageRedelivered(this);
        }

		public void setJmsMessageRedelivered(boolean jmsMessageRedelivered) {
			// The setter's logic lives in AutomationDispatcherAspect, which receives this instance
			// and the new value.
			AutomationDispatcherAspect.ajc$interMethod$com_brivanex_oms_automation_AutomationDispatcherAspect$oracle_communications_ordermanagement_automation_plugin_InnerEarExternalReceiverDispatcher$setJmsMessageRedelivered(this,jmsMessageRedelivered);
		}

        // private class that implements MessageDrivenContext methods by delegating to the object passed to the constructor
	class LocalMessageDrivenContext implements MessageDrivenContext
	{
		/**
		 * Target of every delegating method except setRollbackOnly, lookup and getContextData.
		 */
		private final EJBContext ejbContext;
		
		public LocalMessageDrivenContext(final EJBContext ctx)
		{
			this.ejbContext = ctx;
		}
		
		public Identity getCallerIdentity() {
			return ejbContext.getCallerIdentity();
		}

		public Principal getCallerPrincipal() {
			return ejbContext.getCallerPrincipal();
		}

		public EJBHome getEJBHome() {
			return ejbContext.getEJBHome();
		}

		public EJBLocalHome getEJBLocalHome() {
			return ejbContext.getEJBLocalHome();
		}

		public Properties getEnvironment() {
			return ejbContext.getEnvironment();
		}

		public boolean getRollbackOnly() throws IllegalStateException {
			return ejbContext.getRollbackOnly();
		}

		public TimerService getTimerService() throws IllegalStateException {
			return ejbContext.getTimerService();
		}

		public UserTransaction getUserTransaction()
				throws IllegalStateException {
			return ejbContext.getUserTransaction();
		}

		public boolean isCallerInRole(Identity role) {
			return ejbContext.isCallerInRole(role);
		}

		public boolean isCallerInRole(String role) {
			return ejbContext.isCallerInRole(role);
		}

		public void setRollbackOnly() throws IllegalStateException {
			// Not delegated to ejbContext: the current transaction is marked rollback-only through
			// TransactionHelper with a fixed reason and a new exception recording the call stack.
			TransactionHelper.getTransactionHelper().setRollbackOnlyWithReason("setRollbackOnly called on LocalMessageDrivenContext", new Exception("Synthetic exception"));
		}
		
		@SuppressWarnings("unused")
		public Object lookup(String name) throws IllegalArgumentException
		{
			// Always throws, whatever name is given.
			throw new IllegalArgumentException("Not implemented");
		}

                public Map<String, Object> getContextData() {
                        // Always an empty map; ejbContext is not consulted.
                        return Collections.emptyMap();
                }
		
	}
}
