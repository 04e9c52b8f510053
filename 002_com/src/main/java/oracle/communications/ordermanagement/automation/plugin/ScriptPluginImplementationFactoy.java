/*
 * Supplies a shared factory, returned by instance(), that builds XQuery and XSLT script plugin
 * implementations and their configuration from automator settings, and checks the order-management
 * core for model updates and a build-version mismatch. init parses the module name into a
 * namespace and version, runs a first check, then starts a timer whose task repeats the check
 * every second after a ten-second delay. The check, init and close all synchronize on the factory,
 * so the timer thread and callers never overlap. A static initialized flag gates both the check
 * and any repeat of init, and close stops the timer and clears it so init can run again.
 */
package oracle.communications.ordermanagement.automation.plugin;

import com.brivanex.oms.automation.plugin.AbstractAutomator;
import com.brivanex.oms.automation.plugin.Automator;
import com.brivanex.oms.j2ee.J2EEService;
import com.brivanex.oms.j2ee.J2EEServiceFactory;
import com.brivanex.oms.security.Controller;
import com.brivanex.oms.util.Environment;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.ejb.CreateException;
import javax.naming.NamingException;
import javax.xml.transform.TransformerFactory;

import oracle.communications.ordermanagement.rule.CatalogModuleUriResolver;
import oracle.communications.ordermanagement.security.ControllerRemote;
import oracle.communications.ordermanagement.util.net.CatalogUriResolver;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.vfs2.impl.DefaultFileSystemManager;

public class ScriptPluginImplementationFactoy
{
private static final String MODULE_PREFIX = "osm_";
private static final String MODULE_SUBFIX = ".ear";
private static final int LINE_WIDTH = 100;
private static final int REFRESH_MONITORING_INTERVAL = 1000;
private static final Log LOG = LogFactory.getLog(ScriptPluginImplementationFactoy.class);

/**
 * Created eagerly when the class loads and handed out by instance().
 */
private static final ScriptPluginImplementationFactoy factory = new ScriptPluginImplementationFactoy();
private static DefaultFileSystemManager fileSystemManager;
private CatalogModuleUriResolver resolver;

/**
 * Static, so it is shared by every instance of this class, while the timer and check state below
 * belong to one instance.
 */
private static boolean initialized = false;

private Timer modelChangeMonitoringTimer = null;
/**
 * Time of the last check that completed; while null, the next check skips the model-update query
 * and goes straight to the version comparison.
 */
private Date lastModelChangeCheck = null;

private String automationModuleName;
private String cartridgeNamespace;
private String cartridgeVersion;
private ClassLoader classLoader;
/**
 * Set when a check fails so the unreachable-core warning is logged once per stretch of failures;
 * cleared when a later check finds the model unchanged.
 */
private boolean exceptionOnLastRefresh = false;

protected ScriptPluginImplementationFactoy()
	{
	}

public void close()
	{
	synchronized (this)
		{
		try
			{
				if (modelChangeMonitoringTimer != null)
				{
					modelChangeMonitoringTimer.cancel();
				}
			
			if (fileSystemManager != null)
				{
				fileSystemManager.close();
				}
			}
		catch (Exception x)
			{
			LOG.warn("Unable to clean-up resources during application shutdown for automation module[" + automationModuleName + "]", x);
			}
		finally
			{
			// Clearing the flag in finally means a failure while cancelling the timer or closing
			// the file system manager still lets a later init run.
			initialized = false;
			}
		}
	}

/**
 * Cuts the prefix and suffix by length only, without checking them. For example osm_abc_1_2_3.ear
 * loses osm_ to give abc_1_2_3.ear, loses .ear to give abc_1_2_3, takes abc up to the first
 * underscore as the namespace and turns the rest into version 1.2.3. A namespace therefore cannot
 * hold an underscore, and a name with no underscore after the prefix, or shorter than prefix plus
 * suffix, throws StringIndexOutOfBoundsException.
 */
private void setCartridgeInfo(String automationModuleName)
	{
	String namespace_version_subfix = automationModuleName.substring(MODULE_PREFIX.length());
	String namespace_version = namespace_version_subfix.substring(0, namespace_version_subfix.length() - MODULE_SUBFIX.length() );
	cartridgeNamespace = namespace_version.substring(0, namespace_version.indexOf("_"));
	cartridgeVersion = namespace_version.substring(namespace_version.indexOf("_") + 1).replace('_', '.');
	}

public void init(String automationModuleName) throws Exception
	{
	synchronized (this)
		{
		// A call made while initialized does nothing, so a second timer is not started.
		if (!initialized)
			{
			this.automationModuleName = automationModuleName;
			setCartridgeInfo(automationModuleName);
			// Must be set before the first check, because refreshModelResourcesIfRequired returns
			// at once while the flag is false; if setCartridgeInfo throws above, the flag stays
			// false and no timer starts.
			initialized = true;
			refreshModelResourcesIfRequired(this.automationModuleName);
			modelChangeMonitoringTimer = new Timer();
			// First run after 10000 ms, then every 1000 ms on the timer's own thread.
			modelChangeMonitoringTimer.schedule(new ModelRefreshMonitoringTask(), 10000L,
												REFRESH_MONITORING_INTERVAL);
			}
		}
	}

public boolean isInitialized()
	{
	return initialized;
	}

/**
 * Runs on the caller's thread from init and on the timer thread afterwards. Although it declares
 * NamingException, the outer catch absorbs every exception, including the RuntimeException
 * rethrown by the inner catch, so callers see none.
 */
protected void refreshModelResourcesIfRequired(String automationModuleName) throws NamingException
	{
	synchronized (this)
		{
		if (!initialized)
			{
			return;
			}
		try
			{
			// Looked up on every check rather than kept; a failed lookup bypasses the inner catch
			// and goes straight to the outer one.
			final J2EEService j2eeService = new J2EEServiceFactory().createJ2EEService();
			final Controller controller = j2eeService.getController(ControllerRemote.class);
			try
				{
				// Taken before the controller is queried and stored only once the check completes.
				Date currentDate = new Date();
				// Only the no-update case returns early; the first check (null time) and any check
				// that finds an update go on to the version comparison.
				if ((lastModelChangeCheck != null) && !controller.isModelUpdateBeyond(lastModelChangeCheck))
					{
					if (LOG.isDebugEnabled())
						{
						LOG.debug("Model does not need refreshing for module[" + automationModuleName + "]");
						}
					exceptionOnLastRefresh = false;
					return;
					}
				String productBuildVersion = controller.getProductBuildVersion();
				// A mismatch only logs a warning and the check still completes; a null product
				// version throws here and lands in the inner catch.
				if (!productBuildVersion.equals(Environment.getBuildVersion()))
					{
					String message =	"Version mismatch!" + SystemUtils.LINE_SEPARATOR +
										"The automation module[" + automationModuleName + "] was built with OSM SDK version[" +
										Environment.getBuildVersion() + "], however the OSM core application deployed in this server is version[" +
										controller.getProductBuildVersion() + "]." + 
										" Please rebuild and redeploy the automation module with the OSM SDK that matches the OSM core application.";
					StringBuilder wrappedMessage = new StringBuilder();
					// Frames the message with blank lines and 100-asterisk rules and wraps it at
					// 100 characters, splitting longer words, so it stands out in the server log.
					wrappedMessage.append(SystemUtils.LINE_SEPARATOR).append(SystemUtils.LINE_SEPARATOR).append(StringUtils.repeat("*", LINE_WIDTH)).append(SystemUtils.LINE_SEPARATOR);
					wrappedMessage.append(WordUtils.wrap(message, LINE_WIDTH, SystemUtils.LINE_SEPARATOR, true));
					wrappedMessage.append(SystemUtils.LINE_SEPARATOR).append(StringUtils.repeat("*", LINE_WIDTH)).append(SystemUtils.LINE_SEPARATOR).append(SystemUtils.LINE_SEPARATOR);
					LOG.warn(wrappedMessage.toString());
					}
				LOG.info( "Automation module[" + automationModuleName + "] is configured to run in optimized dispatch mode. Model resource load is not required.");
				// Reached only when the check gets this far, so a failed check keeps the previous
				// time and the next run takes the full path again.
				lastModelChangeCheck = currentDate;
				}
			catch (Exception x)
				{
				LOG.error("Failed to refresh model for module[" + automationModuleName + "]", x);
				// Each inner failure is logged at error level every time, while the wrapped
				// exception reaches the outer catch, whose warning is limited by
				// exceptionOnLastRefresh.
				throw new RuntimeException(x);
				}
			}
		catch (Exception x)
			{
			// With the timer firing every second, this keeps a core that stays unreachable from
			// producing one warning per second.
			if (!exceptionOnLastRefresh)
				{
				exceptionOnLastRefresh = true;
				LOG.warn("Module[" + automationModuleName + "] unable to contact OSM Core to check for refreshed metadata. This likely indicates the OSM core application has been undeployed. Model refresh monitoring will continue once OSM core has been redeployed.");
				}
			}
		}
	}

public static ScriptPluginImplementationFactoy instance()
	{
	return factory;
	}

/**
 * @return an instance of an "xqueryPlugin" implementation
 * @param log the logging instance to use in the plugin impl
 */
public XQueryPluginImplementation createXQueryPluginImplementation(Log log,
																   Automator automator,
																   ScriptContextInvocation scriptContextInvocation) throws CreateException
	{
	return new XQueryPluginImplementation(automator, scriptContextInvocation, log);
	}

/**
 * @return an instance of an "xsltPlugin" implementation
 * @param log the logging instance to use in the plugin impl
 */
public XSLTPluginImplementation createXsltPluginImplementation(Log log, AbstractAutomator automator, ScriptContextInvocation scriptContextInvocation)
																								throws CreateException
	{
		
	// Optional transformer factory class name from the automator configuration; when it is absent
	// the implementation receives a null factory.
	String factoryClass = (String)automator.getConfig("http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:transformer-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:factory", null);

	TransformerFactory transformerFactory = null;

	if (factoryClass != null)
		{
		try
			{
			// Built through the no-argument constructor and given the system catalog resolver that
			// setResolver registers. Any failure, including a class that is not a
			// TransformerFactory, is logged and turned into a CreateException carrying only the
			// message.
			transformerFactory = (TransformerFactory)(Class.forName(factoryClass).newInstance());
			transformerFactory.setURIResolver(CatalogModuleUriResolver.getSystemCatalogUriResolver());
			}
		catch (Exception e)
			{
			log.error ("exception thrown instantiating transformer factory class [" + factoryClass +"]" , e);
			throw new CreateException(e.getMessage());
			}
		}

	return new XSLTPluginImplementation(automator, scriptContextInvocation, log, transformerFactory); 
	}

/**
 * @return an instance of a script plugin implementation configuration
 * @param log the logging instance to use in the plugin impl
 */
public ScriptPluginConfig createPluginConfig(Log log, AbstractAutomator automator)
	{
	ScriptPluginConfig config = new ScriptPluginConfig();
	try
		{
		config.setCacheSize(Integer.parseInt( (String)automator.getConfig( "http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:script-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:cache-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:maxSize", 
                                                                           "0")));
		}
	catch (Exception ignore)
		{
		log.warn("Cache size is not set. default to 0");
		config.setCacheSize(0);
		}
	try
		{
		config.setCacheTimeout(Integer.parseInt( (String)automator.getConfig( "http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:script-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:cache-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:timeout", 
                                                                             "-1")));
		}
	catch (Exception ignore)
		{
		log.warn("Cache timeout is not set. default to -1");
		config.setCacheTimeout(-1L);
		}
	config.setExceptionStatus((String)automator.getConfig("http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:exception-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:status", 
                                                          null));
	config.setLog(log);
	
	String updateOrder = (String)automator.getConfig("http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:updateOrder", 
            "false");
	// parseBoolean gives true only for "true" in any letter case; anything else, null included,
	// gives false.
	config.setUpdateOrder(Boolean.parseBoolean(updateOrder));
	
	return config;
	}
	

/**
 * Same settings and defaults as the AbstractAutomator overload, but every read is guarded, so a
 * failing exception-status or update-order read falls back to null or false instead of
 * propagating.
 */
public ScriptPluginConfig createPluginConfig(Log log, Automator automator)
	{
	ScriptPluginConfig config = new ScriptPluginConfig();
	try
		{
		config.setCacheSize(Integer.parseInt( (String) automator.getConfig("http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:script-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:cache-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:maxSize", 
                                                                           "0")));
		}
	catch (Exception ignore)
		{
		log.warn("Cache size is not set. default to 0");
		config.setCacheSize(0);
		}
	try
		{
		config.setCacheTimeout(Integer.parseInt((String) automator.getConfig("http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:script-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:cache-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:timeout", 
                                                                            "-1")));
		}
	catch (Exception ignore)
		{
		log.warn("Cache timeout is not set. default to -1");
		config.setCacheTimeout(-1L);
		}
	try
		{
		config.setExceptionStatus((String)automator.getConfig("http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:exception-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:status", 
                                                              null));
		}
	catch (Exception ignore)
		{
		log.warn("Exception status is not set. default to null");
		config.setExceptionStatus(null);
		}
	
	config.setLog(log);
	
	try
		{
	String updateOrder = (String)automator.getConfig("http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:updateOrder", 
                                                     "false");
		config.setUpdateOrder(Boolean.parseBoolean(updateOrder));
		}
	catch (Exception ignore)
		{
		log.warn("Update order is not set. default to false");
		config.setUpdateOrder(false);
		}
	return config;
	}

/**
 * Registers the resolver as the system-wide one in both catalog resolver classes;
 * createXsltPluginImplementation hands that global to each configured transformer factory.
 */
private void setResolver(CatalogModuleUriResolver resolver)
    {
    this.resolver = resolver;
    //this is used by CatalogModuleUriResolver.getSystemCatalogUriResolver()
    CatalogModuleUriResolver.setSystemCatalogUriResolver(resolver);

    //Set catalog resolver to CatalogUriResolver as well
    CatalogUriResolver.setSystemCatalogUriResolver(resolver);
    }

public void setClassLoader(ClassLoader classLoader)
	{
	this.classLoader = classLoader;
	}

public ClassLoader getClassLoader()
	{
	return classLoader;
	}


/**
 * Inner class so it can reach the owning factory's module name and check method.
 */
class ModelRefreshMonitoringTask extends TimerTask
	{
	@Override
	public boolean cancel()
		{
		LOG.warn("Model refresh monitoring has been cancelled for module[" + automationModuleName + "]");
		// Logs before delegating, so cancelling this task leaves a warning naming the module.
		return super.cancel();
		}

	@Override
	public void run()
		{
		// Catching here keeps an exception from escaping run, which would end the Timer's thread
		// and stop all later checks.
		try
			{
			refreshModelResourcesIfRequired(automationModuleName);
			}
		catch (Exception e)
			{
			LOG.error(e.getMessage(), e);
			}
		}
	}
}
