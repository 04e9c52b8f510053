/*
 * Base session bean for automation plugins. ejbCreate resolves the bean environment through a
 * replaceable environment provider, reads pluginJndiName, renames the logger after it and obtains
 * a stats collector, so it must run before _runAutomator. _runAutomator is the entry point: it
 * enters a solution context for the cartridge, chooses the input (the given XML, the order XML, an
 * order plus data-change wrapper, or a Source), then dispatches to run(String) or run(Source) and
 * calls _finalizeCheck. Subclasses implement run(String). The default run(Source) serializes back
 * to a string and calls it.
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

public abstract class AbstractAutomator implements SessionBean, Automator {

	private static final long serialVersionUID = -7598140742988811092L;
	/**
	 * Created in ejbCreate; _runAutomator starts a timer on it, so ejbCreate must have run first.
	 */
	private ExecutionStatsCollector stats;

	/**
	 * Starts as a class-level logger; ejbCreate replaces it with one named after the plugin's JNDI
	 * name.
	 */
	protected Log       log        = LogFactory.getLog(AbstractAutomator.class);

	/**
	 * Root element that wraps the order and its data change when the context is a data-change
	 * notification.
	 */
	public static final String   DATA_CHANGE_NOTIFICATION_TAG  = "DataChangeNotification";
	/**
	 * TASK_START and TASK_END bound the task state text that _runAutomator reads out of a task's
	 * order XML.
	 */
	private static final String  TASK_START	= "<State>";
	private static final String  TASK_END	= "</State>";

	protected SessionContext sessionContext;

	private InitialContext naming;

	private Context environment;

	/**
	 * Set from the priority argument at the start of each _runAutomator call.
	 */
	private int priority;

	private String pluginJndiName;
	
	/**
	 * Default source of naming contexts, controller, document builder and class loader. It can be
	 * replaced through the setter, but the naming lookups only see the replacement if it is set
	 * before ejbCreate.
	 */
	private AutomatorEnvironmentProvider automatorEnvironmentProvider = new AutomatorEnvironmentProvider() {

		public Context getEnvironmentContext(InitialContext naming) throws NamingException {
			return (Context) naming.lookup("java:comp/env");
		}

		public Controller getController() throws AutomationException {
			J2EEService j2eeService = null;
			try {
				// Any failure creating the J2EE service surfaces as an AutomationException.
				j2eeService = new J2EEServiceFactory().createJ2EEService();
			} catch (Exception x) {
				throw new AutomationException(x);
			} // catch
			return j2eeService.getController(ControllerRemote.class);
		}

		public DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
			return XMLHelper.getDocumentBuilder(true, false, false);
		}

		public InitialContext getNamingContext() throws NamingException {
			return new InitialContext();
		}

		public ClassLoader getContextClassLoader() {
			// Uses the script plugin factory's class loader only when that factory is initialized
			// and has a loader; otherwise falls back to the thread's context class loader.
			if (	ScriptPluginImplementationFactoy.instance().isInitialized()
					&&
					ScriptPluginImplementationFactoy.instance().getClassLoader() 
					!= null) {
				return ScriptPluginImplementationFactoy.instance().getClassLoader();
			} // if
			return Thread.currentThread().getContextClassLoader();
		}
		
	};
	
	/**
	 * getController and getContextClassLoader read the provider on every call, so a later
	 * replacement still affects them.
	 */
	public void setAutomatorEnvirnmentProvider(AutomatorEnvironmentProvider automatorEnvirnmentProvider) {
		this.automatorEnvironmentProvider=automatorEnvirnmentProvider;
	}

	public void ejbActivate() {}
	public void ejbPassivate() {}

	public void ejbCreate() throws CreateException {
		try {
			// Order matters: the environment context comes from the naming context, and the JNDI
			// name, logger and stats all depend on the environment lookup.
			this.naming = automatorEnvironmentProvider.getNamingContext();
			this.environment = automatorEnvironmentProvider.getEnvironmentContext(this.naming);

			setPluginJndiName((String)environment.lookup("pluginJndiName"));

			// Derives the logger name from the JNDI name, e.g. "/automation/plugins/Foo" becomes
			// ".automation.plugins.Foo" after replacing slashes and "automation.plugins.Foo" after
			// dropping the leading dot.
			log = LogFactory.getLog(StringUtils.removeStart(
					StringUtils.replace(
							getPluginJndiName(), "/", "."), "."));
			if (log.isDebugEnabled()) {
				log.debug("Creating automation plugin [" + getClass() 
						+ "] jndi[" + getPluginJndiName()
						+ "] built using SDK version ["
						+ Environment.getBuildVersion() + "]");
			} // if
			// Stats are keyed by the "plugin" category and the concrete subclass, with per-call
			// timers keyed by JNDI name.
			stats = ExecutionStats.getCollector("plugin", getClass());
		}
		catch (NamingException x) {
			log.error(x.getLocalizedMessage(),x);
			throw new CreateException("Cannot get naming context: " + x.getMessage());
		}
	}

	public void ejbRemove() {
		if (log.isInfoEnabled()) {
			log.info("Removing automation plugin[" + getClass()
					+ "] built using SDK version["
					+ Environment.getBuildVersion() + "]");
		} // if
		// Each context is nulled after closing, so a second ejbRemove skips the close calls.
		try {
			if (this.naming != null) {
				this.naming.close();
				this.naming = null;
			} // if
			if (this.environment != null) {
				this.environment.close();
				this.environment = null;
			} // if
		}
		catch (NamingException x) {
			log.error(x.getLocalizedMessage(),x);
			throw new EJBException("Cannot close naming context: " + x.getMessage());
		}
	}

	public void setSessionContext(SessionContext sc) { this.sessionContext = sc; }

	/**
	 * Throws NamingException when the entry is absent; the overloads below turn that into a
	 * default value.
	 */
	public Object getConfig(String name) throws NamingException { return environment.lookup(name); }

	protected InitialContext getNamingContext() { return this.naming; }

	/**
	 * Builds a new correlator for every call; nothing is cached.
	 */
	public Correlator getCorrelator(AutomationContext context) { return new CorrelatorImpl(context); }

	/**
	 * Default: no correlation id is extracted from inbound messages.
	 */
	public String extractCorrelationId(TextMessage inboundMessage) { return null; }
	
	protected Controller getController() throws AutomationException {
		return automatorEnvironmentProvider.getController();
	}

	/**
	 * Hook run on every failure in _runAutomator before the exception is rethrown; the base
	 * version only logs a warning.
	 */
	protected void cleanUpAfterError() {
		log.warn("Attempting to clean up references to bad EJB references");
	}

	public void _runAutomator(String orgInputXML, AutomationContext context, int priority)
	throws AutomationException, RemoteException {
		// Timer is stopped in the finally block, so failed runs are timed as well.
		ExecutionStatsTimer timer = 
			stats.startTimer(getPluginJndiName());
		SolutionContext sctx = null;
		try {
			// The cartridge id is boxed to Long and paired with the provider's class loader for
			// the duration of this call.
			sctx = 
				SolutionContext.enterSolutionContext(
						Long.valueOf(context.getCartridgeId()), 
						automatorEnvironmentProvider.getContextClassLoader());
			setPriority(priority);	
			// Order contexts receive the controller before run is invoked.
			if (context instanceof OrderContextImpl) {
				((OrderContextImpl)context).setController(getController());
			} // if
			String inputXML = null;
			Source inputXMLSource = null;
			if (context instanceof OrderContext) {
				// Empty or null input means the plugin works on the order itself instead of the
				// supplied XML.
				if (StringUtils.isEmpty(orgInputXML)) {
					OrderContext orderContext = (OrderContext) context;
					if (context instanceof OrderDataChangeNotificationContext) {
						StringBuilder builder = new StringBuilder();
						// Produces one DataChangeNotification element that declares the xsi prefix
						// and holds the order XML followed by the change XML.
						builder.append("<" + DATA_CHANGE_NOTIFICATION_TAG + " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>");
						builder.append(orderContext.getOrder());
						builder.append(((OrderDataChangeNotificationContext)context).getOrderDataChange());
						builder.append("</" + DATA_CHANGE_NOTIFICATION_TAG + ">");
						inputXML = builder.toString();
					} else {
						if (	orderContext instanceof OrderContextImpl
								&&
								((OrderContextImpl)orderContext).isGetOrderAsSourcePreferred()) {
							// The preferred Source class name is loaded through the thread context
							// class loader; a ClassNotFoundException reaches the generic catch and
							// is rethrown wrapped in RuntimeException.
							inputXMLSource = 
								((OrderContextImpl)orderContext).getOrderAsSource(
										Thread.currentThread().
										getContextClassLoader().
										loadClass(getPreferredSourceClass()));
						} else {
							inputXML = orderContext.getOrder();
						} // if...else
					} // if...else
				} else {
					inputXML=orgInputXML;
					// a task in the "received" state is accepted first when a user is set
					if (context instanceof TaskContext && !(context instanceof TaskNotificationContext)) {
						TaskContext ctx = (TaskContext) context;
						String orderXML = ctx.getOrder();
						// Worked example: for "<State>received</State>", indexOf gives 0, so
						// iStart is 7 and iStop is 15, and substring(7,15) is "received".
						int iStart = orderXML.indexOf(TASK_START) + TASK_START.length();
				      		int iStop = orderXML.indexOf(TASK_END,iStart);
						String taskState = orderXML.substring(iStart,iStop);
						// Only a task still in "received" with a non-null user is accepted before
						// the plugin runs; notification contexts are excluded above.
						if("received".equals(taskState)) {
							if(ctx.getUser() != null) {
								ctx.acceptTask();
							}
						}
					}
				} // if...else	
			} else {
				inputXML=orgInputXML; 
			}
			// A string input takes precedence. When it is null the Source path is used, and that
			// Source may itself be null, which run(Source) forwards to run(String) as null.
			if (inputXML != null) {
				run(inputXML, context);
			} else {
				run(inputXMLSource, context);
			} // if...else
			// Runs only after run returns normally.
			context._finalizeCheck();
		} catch (AutomationException x) {
			cleanUpAfterError();
			throw x;
		} catch (RemoteException x) {
			cleanUpAfterError();
			throw x;
		} catch (RuntimeException x) {
			cleanUpAfterError();
			throw x;
		} catch (Exception x) {
			cleanUpAfterError();
			throw new RuntimeException(x);
		} finally {
			// Runs on every path, so the solution context is left and the timer stopped even when
			// run throws.
			SolutionContext.exitSolutionContext(sctx);
			timer.stop();
		} // finally
	}
	
	/**
	 * Subclasses implement this; every input path reaches it unless run(Source) is overridden.
	 */
	@Deprecated
	public abstract void run(String inputXML, AutomationContext context)
	throws AutomationException;

	/**
	 * Wraps the string in a StreamSource and routes it through run(Source), so a subclass that
	 * overrides run(Source) gets string input in that form too.
	 */
	protected void runAsSource(String inputXML, AutomationContext context)
	throws AutomationException {
		run(new StreamSource(new StringReader(inputXML)), context);
	} // run
	
	public void run(Source source, AutomationContext context)
	throws AutomationException {
		try {
			// A null Source becomes a null string instead of an error.
			String serializedXml = (source == null ? null : XQueryHelper.fromSource(source));
			run(serializedXml, context);
		} catch (Exception x) {
			// Any failure, including an AutomationException from run(String), is wrapped in a new
			// AutomationException carrying the same message.
			throw new AutomationException(x.getMessage(), x);
		} // catch
	} // run
	
	/**
	 * Returns the stored value when present; on a NamingException it logs at debug level and
	 * returns defaultValue.
	 */
	public Object getConfig(String name, Object defaultValue) {
		try {
			return getConfig(name);
		} catch (NamingException x) {
			if (log.isDebugEnabled()) {
				log.debug("cannot find configuration parameter ["
						+ name
						+ "]; defaulting to ["
						+ defaultValue
						+ "]");
			} // if
			return defaultValue;
		} // catch
	} // getConfig

	 protected Object getConfig(String name, int defaultValue) {
		 try {
			 return getConfig(name);
		 } catch (NamingException x) {
			 if (log.isDebugEnabled()) {
				 log.debug("cannot find configuration parameter ["
						 + name
						 + "]; defaulting to ["
						 + defaultValue
						 + "]");
			 } // if
			 // A missing entry yields the default as a String, e.g. 5 becomes "5", while a found
			 // entry is returned as stored.
			 return Integer.toString(defaultValue);
		 } // catch
	 } // getConfig

	 protected void setPriority(int p) { this.priority = p; }

	 protected int getPriority() { return this.priority; }

	 /**
	  * These EJBObject-style methods are inert: they return null or false, or do nothing.
	  */
	 public EJBHome getEJBHome() throws RemoteException { return null; }

	 public Handle getHandle() throws RemoteException { return null; }

	 public Object getPrimaryKey() throws RemoteException { return null; }

	 public boolean isIdentical(EJBObject obj) throws RemoteException { return false; }

	 public void remove() throws RemoteException, RemoveException { return; }

	 /**
	  * Marks the current transaction rollback-only, recording the reason text and cause.
	  */
	 public void _setRollbackOnly(String reasonTxt, Throwable reasonThrowable) {
		 TransactionHelper.getTransactionHelper().setRollbackOnlyWithReason(
				 reasonTxt, reasonThrowable);
	 }

	 /**
	  * Names the Source class requested when an order context prefers its order as a Source; the
	  * default is SAXSource.
	  */
	 public String getPreferredSourceClass() { return SAXSource.class.getName();}

	 /**
	  * Set only from the pluginJndiName environment entry during ejbCreate.
	  */
	 private void setPluginJndiName(String pluginJndiName) {
		 this.pluginJndiName = pluginJndiName;
	 }

	 protected String getPluginJndiName() {
		 return pluginJndiName;
	 }

}
