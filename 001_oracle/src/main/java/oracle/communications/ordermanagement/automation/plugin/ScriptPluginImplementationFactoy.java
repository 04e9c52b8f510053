/*
 * Singleton factory that ties an automation module to periodic checks against the core
 * application, and that builds XQuery and XSLT plugin implementations and their
 * ScriptPluginConfig. init parses the cartridge namespace and version from the module file name,
 * runs one model check, then starts a timer that repeats the check. Each check asks the core
 * Controller whether the model changed since the last successful check and, if so, compares build
 * versions and logs a boxed warning on mismatch. close stops the timer and the shared file system
 * manager and clears the static initialized flag so init can run again; init, refresh and close
 * all lock the instance.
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

public class ScriptPluginImplementationFactoy{
	/**
	 * Stripped from the front of the module name by setCartridgeInfo.
	 */
	private static final String MODULE_PREFIX = "osm_";
	/**
	 * Stripped from the end of the module name by setCartridgeInfo.
	 */
	private static final String MODULE_SUBFIX = ".ear";
	private static final int LINE_WIDTH = 100;
	/**
	 * Milliseconds between timer-driven model checks after the first delay.
	 */
	private static final int REFRESH_MONITORING_INTERVAL = 1000;
	private static final Log LOG = LogFactory.getLog(ScriptPluginImplementationFactoy.class);
	private static final ScriptPluginImplementationFactoy factory = new ScriptPluginImplementationFactoy();
	private static DefaultFileSystemManager fileSystemManager;
	private CatalogModuleUriResolver resolver;
	/**
	 * Static, so it is shared by every instance; refreshModelResourcesIfRequired does nothing
	 * while it is false.
	 */
	private static boolean initialized = false;
	private Timer modelChangeMonitoringTimer = null;
	/**
	 * Null means no check has yet completed, which forces the version check on the next refresh.
	 */
	private Date lastModelChangeCheck = null;
	private String automationModuleName;
	private String cartridgeNamespace;
	private String cartridgeVersion;
	private ClassLoader classLoader;
	/**
	 * Throttles the "unable to contact OSM Core" warning to once per outage; only a check that
	 * finds no model change clears it.
	 */
	private boolean exceptionOnLastRefresh = false;

	protected ScriptPluginImplementationFactoy() {

	}

	/** Performs cleanup of objects used by the factory during application shutdown */
	public void close() {
		// Shares the lock with init and refresh, so shutdown cannot interleave with a running
		// model check.
		synchronized(this) {
			try {


				if (modelChangeMonitoringTimer != null) {
					modelChangeMonitoringTimer.cancel(); 
				}

				if (fileSystemManager != null) {
					fileSystemManager.close();
				}

			} catch(Exception x) {
				LOG.warn("Unable to clean-up resources during application shutdown for automation module[" + this.automationModuleName + "]", x);
			} finally {
				// In finally so a failing cleanup still lets a later init start over.
				initialized = false;
			}
		}
	}
	
	/**
	 * Worked example: "osm_abc_1_2_0.ear" loses "osm_" and ".ear" to give "abc_1_2_0", so the
	 * namespace is "abc" and the version "1.2.0". The text up to the first underscore is the
	 * namespace; a name with no underscore after the prefix makes substring(0, -1) throw.
	 */
	private void setCartridgeInfo(String automationModuleName){
		String namespace_version_subfix = automationModuleName.substring(MODULE_PREFIX.length());
		String namespace_version = namespace_version_subfix.substring(0, namespace_version_subfix.length() - MODULE_SUBFIX.length());
		cartridgeNamespace = namespace_version.substring(0, namespace_version.indexOf("_"));
		cartridgeVersion = namespace_version.substring(namespace_version.indexOf("_") + 1).replace('_', '.');
		
	}

	public void init(String automationModuleName) throws Exception {
		synchronized(this) {
			// A second call while initialized is ignored, even with a different module name.
			if ( !initialized ) {
				this.automationModuleName = automationModuleName;
				this.setCartridgeInfo(automationModuleName);
				// Set before the first refresh because that method returns at once unless the flag
				// is true.
				initialized = true;
				this.refreshModelResourcesIfRequired(this.automationModuleName);
				modelChangeMonitoringTimer = new Timer();  
				// First timed check after ten seconds, then one every REFRESH_MONITORING_INTERVAL
				// milliseconds.
				modelChangeMonitoringTimer.schedule(new ModelRefreshMonitoringTask(), 10 * 1000, REFRESH_MONITORING_INTERVAL);
			}
		}
	}
	
	public boolean isInitialized(){
		return initialized;
	}

	/**
	 * Checks whether the model has changed since the last check and, if so, verifies that the SDK build version
	 * of the automation module matches the OSM core application.
	 * @throws NamingException
	 */
	protected void refreshModelResourcesIfRequired(String automationModuleName) throws NamingException {
		synchronized(this) {
			if (initialized) {
				try {
					J2EEService j2eeService = null;
					j2eeService = new J2EEServiceFactory().createJ2EEService();
					Controller controller = j2eeService.getController(ControllerRemote.class);

					try {
						// Taken before asking the controller, so updates made while this check
						// runs are still reported next time.
						Date currentDate = new Date();
						// The first check always enters this branch; later ones only when the
						// controller reports a model update after the stored timestamp.
						if (lastModelChangeCheck == null || controller.isModelUpdateBeyond(lastModelChangeCheck)) {
							//perform version check to see if the build version of the SDK can run on the server side
							final String productBuildVersion = controller.getProductBuildVersion();
							// A mismatch is only logged; the check still goes on and records its
							// timestamp.
							if(!productBuildVersion.equals(Environment.getBuildVersion())) {

								String message = "Version mismatch!"
									+ SystemUtils.LINE_SEPARATOR + "The automation module["+ automationModuleName + "] was built with OSM SDK version["
									+ Environment.getBuildVersion() +"], "
									+ "however the OSM core application deployed in this server is version["
									+ controller.getProductBuildVersion() +"]. "
									+ "Please rebuild and redeploy the automation module with the OSM SDK that matches the OSM core application.";

								StringBuilder wrappedMessage = new StringBuilder();
								wrappedMessage.append(SystemUtils.LINE_SEPARATOR)
									.append(SystemUtils.LINE_SEPARATOR).append(StringUtils.repeat("*", LINE_WIDTH)).append(SystemUtils.LINE_SEPARATOR);
								// Wraps at LINE_WIDTH columns; the true flag also breaks single
								// words longer than that.
								wrappedMessage.append(WordUtils.wrap(message, LINE_WIDTH, SystemUtils.LINE_SEPARATOR, true));
								wrappedMessage.append(SystemUtils.LINE_SEPARATOR).append(StringUtils.repeat("*", LINE_WIDTH)).append(SystemUtils.LINE_SEPARATOR).append(SystemUtils.LINE_SEPARATOR);
								
								LOG.warn(wrappedMessage.toString()); 
							}


							LOG.info("Automation module[" + automationModuleName + "] "
									+"is configured to run in optimized dispatch mode. Model resource load is not required.");

							// Updated only on success, so a check that throws is retried against
							// the same timestamp.
							lastModelChangeCheck = currentDate;

						} else {
							if (LOG.isDebugEnabled()) {
								LOG.debug("Model does not need refreshing for module[" + automationModuleName + "]");
							}
							exceptionOnLastRefresh = false;
						}
					} catch(Exception x) {
						LOG.error("Failed to refresh model for module[" + automationModuleName + "]", x);
						// Logged at error level on every failing check, then caught by the outer
						// handler, which keeps the exception from leaving the method.
						throw new RuntimeException(x);
					}
				} catch ( Exception e ) {
					//we don't want to abort the monitoring thread on exceptions, but we do want to not be too noisy.
					if ( !this.exceptionOnLastRefresh ) {
						// The first failure warns and sets the flag; later failures stay quiet
						// until a no-change check clears it.
						this.exceptionOnLastRefresh = true;
						LOG.warn("Module[" + automationModuleName + "] unable to contact OSM Core to check for refreshed metadata. "
								+"This likely indicates the OSM core application has been undeployed. Model refresh monitoring will "
								+"continue once OSM core has been redeployed.");
					}
				}
			}
		}
	}

	public static ScriptPluginImplementationFactoy instance(){
		return factory;
	}
	
	/**
	 * Reads no configuration, unlike the XSLT variant.
	 */
	public XQueryPluginImplementation createXQueryPluginImplementation(Log log, Automator automator, ScriptContextInvocation scriptContextInvocation) throws CreateException{
		return new XQueryPluginImplementation(automator, scriptContextInvocation, log);
	}
	
	public XSLTPluginImplementation createXsltPluginImplementation(Log log, AbstractAutomator automator, ScriptContextInvocation scriptContextInvocation) throws CreateException{
		// Optional FACTORY setting; when absent, a null transformer factory is passed on to
		// XSLTPluginImplementation.
		String factoryClass = (String) automator.getConfig(ScriptAutomatorConstants.FACTORY, null);
		
		TransformerFactory transformerFactory = null;
		 if (factoryClass != null) {
			 try {
				 // Needs a class with a public no-argument constructor that extends
				 // TransformerFactory; a wrong type fails the cast.
				 transformerFactory = (TransformerFactory) Class.forName(factoryClass).newInstance();
				 transformerFactory.setURIResolver(CatalogModuleUriResolver.getSystemCatalogUriResolver());
			 } catch (Exception e) {
				 log.error("exception thrown instantiating transformer factory class ["+factoryClass+"]", e);
				 // Any failure, including class-not-found or a bad cast, becomes a CreateException
				 // carrying only the message; the full cause is logged just before.
				 throw new CreateException(e.getMessage());
			 }
		 }
		
		return new XSLTPluginImplementation(automator, scriptContextInvocation, log, transformerFactory);
	}
	
	/**
	 * AbstractAutomator variant; unlike the Automator overload, the exception status and update
	 * order reads here are not guarded.
	 */
	public ScriptPluginConfig createPluginConfig(Log log, AbstractAutomator automator){
		
		ScriptPluginConfig config = new ScriptPluginConfig();
		
        try{
        	// Non-numeric text such as "ten" throws NumberFormatException and falls back to 0, the
        	// same as an absent setting.
        	config.setCacheSize(Integer.parseInt((String)automator.getConfig(ScriptAutomatorConstants.CACHE_SIZE, "0"))); //Default to "do not cache".
        }catch (Exception e){
        	log.warn("Cache size is not set. default to 0");
        	config.setCacheSize(0);
        }
        try{
        	// Parsed as an int, then widened to long, so a value beyond the int range fails and
        	// falls back to -1.
        	config.setCacheTimeout(Integer.parseInt((String)automator.getConfig(ScriptAutomatorConstants.CACHE_TIMEOUT, "-1")));
        }catch (Exception e){

        	log.warn("Cache timeout is not set. default to -1");
        	config.setCacheTimeout(-1);
        }


        config.setExceptionStatus((String)automator.getConfig(ScriptAutomatorConstants.EXCEPTION_STATUS, null));

        config.setLog(log);
		// Only "true", in any letter case, yields true; "yes" or "1" yield false.
		String updateOrder = (String)automator.getConfig(ScriptAutomatorConstants.UPDATE_ORDER, "false");
        	config.setUpdateOrder(Boolean.parseBoolean(updateOrder));
        
        return config;
		
		
	}
	
	/**
	 * Automator variant: every read is guarded and falls back to its default, with a warning, on
	 * any exception.
	 */
	public ScriptPluginConfig createPluginConfig(Log log, Automator automator){
		
		ScriptPluginConfig config = new ScriptPluginConfig();
		
        try{
        	config.setCacheSize(Integer.parseInt((String)automator.getConfig(ScriptAutomatorConstants.CACHE_SIZE, "0"))); //Default to "do not cache".
        }catch (Exception e){
        	log.warn("Cache size is not set. default to 0");
        	config.setCacheSize(0);
        }
        try{
        	config.setCacheTimeout(Integer.parseInt((String)automator.getConfig(ScriptAutomatorConstants.CACHE_TIMEOUT, "-1")));
        }catch (Exception e){

        	log.warn("Cache timeout is not set. default to -1");
        	config.setCacheTimeout(-1);
        }
        try {

        	config.setExceptionStatus((String)automator.getConfig(ScriptAutomatorConstants.EXCEPTION_STATUS, null));

        } catch (Exception e) {
        	log.warn("Exception status is not set. default to null");
        	config.setExceptionStatus(null);
        }
        config.setLog(log);
        try {
			String updateOrder = (String)automator.getConfig(ScriptAutomatorConstants.UPDATE_ORDER, "false");
			config.setUpdateOrder(Boolean.parseBoolean(updateOrder));
		} catch (Exception e) {
			log.warn("Update order is not set. default to false");
			config.setUpdateOrder(false);
		}
        return config;
		
	}
	
	
	 /**
	  * Inner class, so it reads the enclosing factory's fields and calls its refresh on each timer
	  * tick.
	  */
	 class ModelRefreshMonitoringTask extends TimerTask {
		 /**
		  * Logs the cancellation, then returns TimerTask's own result.
		  */
		 public boolean cancel() {
		    LOG.warn("Model refresh monitoring has been cancelled for module[" + automationModuleName + "]");
		    return super.cancel();

		 }
		public void run() {
			try {
				// Failures are caught and logged so an exception does not escape run and end the
				// timer thread.
				ScriptPluginImplementationFactoy.this.refreshModelResourcesIfRequired(ScriptPluginImplementationFactoy.this.automationModuleName);


			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
			};
		}
	};
	
	/**
	 * Installs the resolver as the system-wide resolver for both resolver classes, which
	 * createXsltPluginImplementation reads back.
	 */
	private void setResolver(CatalogModuleUriResolver resolver){
		this.resolver = resolver;
		CatalogModuleUriResolver.setSystemCatalogUriResolver(resolver);
		CatalogUriResolver.setSystemCatalogUriResolver(resolver);
	}

	public void setClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	public ClassLoader getClassLoader() {
		return classLoader;
	}
	
	
	
}
