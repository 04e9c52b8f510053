package oracle.communications.ordermanagement.automation.plugin;

import com.metasolv.oms.automationMap.x2001.x11.x23.AutomationPlugIn;
import com.metasolv.oms.automationMap.x2001.x11.x23.ExternalReceiver;
import com.metasolv.oms.automationMap.x2001.x11.x23.MessagePropertyCorrelation;
import com.metasolv.oms.automationMap.x2001.x11.x23.Receiver;
import com.metasolv.oms.automationMap.x2001.x11.x23.TextMessageCorrelation;
import com.metasolv.oms.automationMap.x2001.x11.x23.XmlBodyCorrelation;
import com.brivanex.oms.OMSException;
import com.brivanex.oms.automation.AutomationException;
import com.brivanex.oms.automation.plugin.AbstractAutomator;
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

/**
 * Dispatches messages to be processed in Inner ear.
 * 
 * This implementation expects to be used with JMS queues.
 * 
 */
public class InnerEarExternalReceiverDispatcher extends AbstractExternalReceiverDispatcher
{
	private static Log LOG = LogFactory.getLog(InnerEarExternalReceiverDispatcher.class);
	
	/**
	 * Name of the source JNDI to which this MDB is configured.
	 */
	private String sourceDestinationJndiName;

	/**
	 * MD bean context.
	 */
	private MessageDrivenContext ctx;

	private Controller controller;

	@Override
	protected void getAllEnv(Context env) throws CreateException
	{
		// Nothing to read from the environment context.
	}

	@Override
	protected PluginDispatchMode getDispatchMode(String cartridgeNamespace, String cartridgeVersion)
	{
		return AutomationPluginManager.getCartridgeDispatchMode(cartridgeNamespace, cartridgeVersion);
	}

	@Override
	protected void resetRequestContext()
	{
		// super.resetRequestContext() sits in try so the fields below are cleared even when it
		// throws, leaving no namespace, plugin or source destination behind for the next message.
		try
		{
			// This will also clean the ClusterRequestContext
			super.resetRequestContext();
		}
		finally
		{
			// Reset also other dispatching fields
			setNamespaceVersion(null, null);
			setPluginJNDIName(null);
			setPluginName(null);
			sourceDestinationJndiName = null;
		}
	}

	/**
	 * @return the local automator for the given plugin JNDI name
	 */
	@Override
	protected Automator getAutomator(String pluginJndiName)
	{
		// Only INTERNAL dispatch gives an automator; any other mode throws at once and never
		// reaches the lookup.
		if (getDispatchMode(getNamespace(), getVersion()) == PluginDispatchMode.INTERNAL)
			try
			{
				return AutomationPluginManager.getLocalAutomator(pluginJndiName, getNamingContext(), getController());
			}
			catch (Exception e)
			{
				// Lookup failures come back unchecked with the cause kept, because the overridden
				// signature declares no checked exception.
				throw new RuntimeException(e.getMessage(), e);
			}
		throw new RuntimeException(new OMSException("External dispatch mode no more available"));
	}

	public ClusterRequestContext getClusterRequestContext(TextMessage message)
	{
		return getClusterRequestContext((Message) message);
	}

	@Override
	protected ClusterRequestContext getClusterRequestContext(Message message)
	{
		ClusterRequestContext returnContext = null;

		try
		{
			// A non-empty messageSelector property narrows the candidates to the plugins
			// registered for that selector on the source destination; a missing or empty one takes
			// every plugin on the destination.
			String selectorValue = message.propertyExists("messageSelector")
			        ? message.getStringProperty("messageSelector") : null;

			if (selectorValue != null && selectorValue.length() > 0)
				returnContext = getPluginContext(
				        AutomationPluginManager.getExternalReceiverPlugIns(sourceDestinationJndiName, selectorValue),
				        message);
			else
				returnContext = getPluginContext(
				        AutomationPluginManager.getExternalReceiverPlugIns(sourceDestinationJndiName), message);
		}
		catch (JMSException e1)
		{
			// A JMS failure is only logged and the method returns null, so the caller sees the
			// same result as a message that cannot be correlated.
			if (LOG.isErrorEnabled())
				LOG.error(e1.getMessage(), e1);
		}
		return returnContext;
	}

	/**
	 * Tries each plugin in turn and returns the first context that correlates and either belongs
	 * to an order owned by another node or matches the plugin's task mnemonic, namespace and
	 * version; null if none do.
	 */
	private ClusterRequestContext getPluginContext(Collection<AutomationPlugIn> plugins, Message message)
	{
		ClusterRequestContext context;
		StringBuilder debugLog = null;

		for (AutomationPlugIn plugin : plugins)
		{
			// The correlation settings are instance state, so each pass overwrites what the
			// previous plugin set before createClusterRequestContext reads it.
			com.metasolv.oms.automationMap.x2001.x11.x23.Correlation correlation = ((ExternalReceiver) plugin.getReceive()).getCorrelation();
			if (correlation instanceof MessagePropertyCorrelation)
			{
				MessagePropertyCorrelation messagePropertyCorrelation = (MessagePropertyCorrelation) correlation;

				String propertyName = messagePropertyCorrelation.getProperty();
				setCorrelationType(Correlation.MSG_PROP_CORRELATION);
				setCorrelationIdPropName(propertyName);
			}
			else if (correlation instanceof XmlBodyCorrelation)
			{
				XmlBodyCorrelation xmlBodyCorrelation = (XmlBodyCorrelation) correlation;
				setCorrelationType(Correlation.XML_BODY_CORRELATION);
				String select = xmlBodyCorrelation.getSelect();
				setXmlBodyCorrelationXpath(select);
			}
			else if (correlation instanceof TextMessageCorrelation)
			{
				setCorrelationType(Correlation.TEXT_MSG_CORRELATION);
			}
			else
			{
				// Fall back to message property correlation on JMSCorrelationID
				LOG.warn("Unknown/unsupported corelation type[" + correlation.getClass() + "] on plugin[" + getPluginName()
				        + "] Defaulting to message property correlation using property JMSCorrelationID.");
				// Unknown correlation kinds do not stop the loop; they are treated as property
				// correlation on JMSCorrelationID.
				setCorrelationType(Correlation.MSG_PROP_CORRELATION);
				setCorrelationIdPropName("JMSCorrelationID");
			}

			context = null;
			try
			{
				context = createClusterRequestContext(message, getCorrelationType(), plugin.getPluginJndiName());
				// A null context means this plugin did not correlate the message; the next plugin
				// is tried.
				if (context == null)
					continue;
			}
			catch (AutomationException x)
			{
				// Per-plugin failures are gathered only when debug is on and printed once after
				// every plugin has failed.
				if (LOG.isDebugEnabled())
				{
					if (debugLog == null)
						debugLog = new StringBuilder();
					debugLog.append(SystemUtils.LINE_SEPARATOR).append(x.getMessage());
				}
				continue;
			}

			final AutomationInBoundOrderInfo info = (AutomationInBoundOrderInfo) context.getObject("AutomationInBoundOrderInfo");
			// For an order that is not local the context is returned without a mnemonic check or
			// dispatch fields, leaving it to the balancer to route elsewhere.
			if (!BusinessRequestBalancer.instance().isOrderLocal(info.getOrderId()))
				return context;

			// Check the task mnemonic
			if (checkTaskMnemonic(info, plugin))
			{
				// Namespace, version and JNDI name are set only on a local match;
				// resetRequestContext clears them again.
				setNamespaceVersion(info.getNamespace(), info.getVersion());
				setPluginJNDIName(info.getPluginName());
				return context;
			}
		}

		if (LOG.isWarnEnabled())
		{
			try
			{
				final StringBuilder builder = new StringBuilder();

				final String jmsMessageID = message.getJMSMessageID();
				final String jmsDestination = message.getStringProperty("ORACLE_OSM_SHORT_JMS_DESTINATION");

				builder.append("Cannot correlate incoming message in JMS Destination [").append(jmsDestination).append("].");
				builder.append(" JMS MessageId [").append(jmsMessageID + "]. ");

				// Property values are dumped only on redelivery, keeping first-delivery warnings
				// short.
				if (message.getJMSRedelivered())
				{
					// Inject information about the actual message in the log.
					builder.append("Additional user-defined properties below:").append(SystemUtils.LINE_SEPARATOR);
					for (String propName : JMSHelper.getPropertyNamesAsIterable(message))
						builder.append(propName).append("=").append(message.getStringProperty(propName)).append(SystemUtils.LINE_SEPARATOR);
				}

				LOG.warn(builder.toString());
			}
			catch (JMSException x)
			{
				// This is just a warning.
			}
		}

		if (LOG.isDebugEnabled() && debugLog != null)
			LOG.debug("The following plugin-correlation combination(s) were attempted without success : " + debugLog);

		return null;
	}

	@Override
	protected void setPluginJNDIName(String pluginName, String namespace, String version)
	{
		// Namespace and version are not part of the JNDI name here; only the plugin name is kept.
		setPluginJNDIName(pluginName);
	}

	/**
	 * Parse the AutomationPlugin passed in and return its Mnemonic
	 * 
	 * @param plugin
	 *            The AutomationPlugin for which the mnemonic is desired
	 * @return The String mnemonic
	 */
	public static String getMnemonicFromPlugin(AutomationPlugIn plugin)
	{
		return getMnemonicFromPlugin(plugin, 0);
	}

	/**
	 * Parse the AutomationPlugin passed in and return the plugin's mnemonic
	 * 
	 * @param plugin
	 *            AutomationPlugin for which the mnemonic is desired
	 * @param lengthHint
	 *            int identifying the required length for the plugin's mnemonic. In case there is a match, ensure the plugin's mnemonic length matches with
	 *            the lengthHint. Otherwise ignore it.
	 * @return The String mnemonic
	 */
	private static String getMnemonicFromPlugin(AutomationPlugIn plugin, int lengthHint)
	{
		Receiver receiver;
		receiver = plugin.getReceive();
		PluginUtil taskNameExtractor = new PluginUtil();
		if (receiver != null)
			return taskNameExtractor.getPluginTaskname(plugin.getPluginJndiName(), receiver, lengthHint);

		return null;
	}

	/**
	 * Check to see if the task mnemonic given in info matches the mnemonic in the plugin. If it does, then set up the mdb to run this plugin.
	 * 
	 * @param info
	 * @param plugin
	 * @return true iff the mnemonic matches
	 */
	private boolean checkTaskMnemonic(final AutomationInBoundOrderInfo info, final AutomationPlugIn plugin)
	{

		// The info mnemonic's length is the length hint for the plugin's name, 0 when that
		// mnemonic is null.
		String pluginTaskMnemonic = InnerEarExternalReceiverDispatcher.getMnemonicFromPlugin(plugin,
		        StringUtils.length(info.getTaskMnemonic()));
		// Mnemonic, cartridge namespace and cartridge version must all match, null-safe, before
		// the plugin name is written into info.
		if (!StringUtils.equals(pluginTaskMnemonic, info.getTaskMnemonic())
		        || !StringUtils.equals(plugin.getCartridgeNamespace(), info.getNamespace())
		        || !StringUtils.equals(plugin.getCartridgeVersion(), info.getVersion()))
		{
			return false;
		}

		info.setPluginName(plugin.getPluginJndiName());
		return true;
	}

	/**
	 * @param sourceDestinationJndiName
	 *            the sourceDestinationJndiName to set
	 */
	public void setJmsSourceJndi(String sourceDestinationJndiName)
	{
		this.sourceDestinationJndiName = sourceDestinationJndiName;
	}

	/**
	 * @return the ctx
	 */
	@Override
	protected MessageDrivenContext getMessageDrivenContext()
	{
		return ctx;
	}

	/**
	 * Set the {@link MessageDrivenContext} Only non-ejb sub-classes of {@link javax.ejb.MessageDrivenBean} should call this method
	 * 
	 * @param ctx
	 *            the ctx to set
	 */
	public void setMessageDrivenContextForNonEJBPojoAccess(MessageDrivenContext ctx)
	{
		this.ctx = ctx;
	}

	/**
	 * Wraps the given EJB context as the {@link MessageDrivenContext} of this dispatcher.
	 * 
	 * @param ctx
	 */
	public void setEJBContext(EJBContext ctx)
	{
		setMessageDrivenContextForNonEJBPojoAccess(new LocalMessageDrivenContext(ctx));
	}

	/**
	 * Adapts a plain EJBContext to MessageDrivenContext so the dispatcher can run outside a
	 * message-driven bean.
	 */
	class LocalMessageDrivenContext implements MessageDrivenContext
	{

		private final EJBContext ejbContext;

		public LocalMessageDrivenContext(EJBContext ctx)
		{
			this.ejbContext = ctx;
		}

		public Identity getCallerIdentity()
		{
			return ejbContext.getCallerIdentity();
		}

		public Principal getCallerPrincipal()
		{
			return ejbContext.getCallerPrincipal();
		}

		public EJBHome getEJBHome()
		{
			return ejbContext.getEJBHome();
		}

		public EJBLocalHome getEJBLocalHome()
		{
			return ejbContext.getEJBLocalHome();
		}

		public Properties getEnvironment()
		{
			return ejbContext.getEnvironment();
		}

		public boolean getRollbackOnly() throws IllegalStateException
		{
			return ejbContext.getRollbackOnly();
		}

		public TimerService getTimerService() throws IllegalStateException
		{
			return ejbContext.getTimerService();
		}

		public UserTransaction getUserTransaction() throws IllegalStateException
		{
			return ejbContext.getUserTransaction();
		}

		public boolean isCallerInRole(Identity arg0)
		{
			return ejbContext.isCallerInRole(arg0);
		}

		public boolean isCallerInRole(String arg0)
		{
			return ejbContext.isCallerInRole(arg0);
		}

		/**
		 * Marks rollback through TransactionHelper instead of the wrapped context, recording a
		 * synthetic exception as the reason.
		 */
		public void setRollbackOnly() throws IllegalStateException
		{
			TransactionHelper.getTransactionHelper()
			        .setRollbackOnlyWithReason("setRollbackOnly called on LocalMessageDrivenContext", new Exception("Synthetic exception"));
		}

		public Object lookup(String name) throws IllegalArgumentException
		{
			// JNDI lookup through this context always fails; callers use a naming context instead.
			throw new IllegalArgumentException("Not implemented");
		}

		public Map<String, Object> getContextData()
		{
			// Never carries context data; the map is empty.
			return Collections.emptyMap();
		}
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
}
