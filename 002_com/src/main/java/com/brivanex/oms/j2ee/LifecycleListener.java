/*
 * Drives the application's startup and shutdown through the WebLogic lifecycle events. preStart
 * pauses JMS consumption and sets up execution statistics. postStart builds caches, runs the
 * health checks and registers handler factories from the model metadata. When the balancer is not
 * clustered, it also starts a thread that waits for the server to reach RUNNING, then resumes JMS
 * and starts three pollers. The pollers live in static fields shared by the static start and stop
 * methods and a refresh listener, and a null field means the poller is not running. preStop, or
 * stopOsm without an event, undoes this in turn, wrapping several steps so that a failure is
 * logged and shutdown goes on.
 */
package com.brivanex.oms.j2ee;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.order.cache.jboss.JBossOrderCacheManager;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.poller.EventPoller;
import com.brivanex.oms.poller.RuleDelayTaskPoller;
import com.brivanex.oms.security.HandlerCallbackFactory;
import com.brivanex.oms.security.HandlerCallbackFactoryRegistry;
import com.brivanex.oms.security.HandlerFactory;
import com.brivanex.oms.security.HandlerFactoryRegistry;
import com.brivanex.oms.util.Environment;

import java.io.File;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.JMException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.communications.ordermanagement.automation.plugin.AutomationPluginManager;
import oracle.communications.ordermanagement.cluster.BusinessRequestBalancer;
import oracle.communications.ordermanagement.dataaccesslayer.DataProxy;
import oracle.communications.ordermanagement.listener.ListenerRegistryFactory;
import oracle.communications.ordermanagement.listener.RefreshListener;
import oracle.communications.ordermanagement.listener.RefreshListenerRegistry;
import oracle.communications.ordermanagement.model.partitioning.PartitioningRealmMetaData;
import oracle.communications.ordermanagement.monitoring.util.AdmlFiles;
import oracle.communications.ordermanagement.orchestration.execution.cache.jboss.impl.AbstractJBossOrchestrationCacheProvider;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyManagerFactory;
import oracle.communications.ordermanagement.poller.flightrecorder.FlightRecorderDatabasePoller;
import oracle.communications.ordermanagement.scheduler.SchedulerException;
import oracle.communications.ordermanagement.scheduler.SchedulerService;
import oracle.communications.ordermanagement.system.health.HealthCheckResultProvider;
import oracle.communications.ordermanagement.util.jmx.JMXHelper;
import oracle.communications.ordermanagement.util.jmx.JMXTimerTriggeredTask;
import oracle.communications.ordermanagement.util.stats.ExecutionStats;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import weblogic.application.ApplicationLifecycleEvent;
import weblogic.application.ApplicationLifecycleListener;

public class LifecycleListener extends ApplicationLifecycleListener 
{
	private static final Log LOG = LogFactory.getLog(LifecycleListener.class);

	/**
	 * Poller handles shared by the static start/stop methods; every failed start and every stop
	 * sets the field back to null, and the flight-recorder refresh listener reads null as "not
	 * active".
	 */
	private static EventPoller eventPoller = null;
	private static JMXTimerTriggeredTask ruleDelayTaskPoller = null;
	private static JMXTimerTriggeredTask flightRecorderPoller = null;

	/**
	 * Object name of the runtime service MBean; it is the root from which the domain
	 * configuration, the server runtime and the JMS runtime are all reached.
	 */
	public static final String WL_RUNTIMESERVICE = "com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean";
	/**
	 * getFileT3Path accepts only a deployment whose Type equals FILE_T3_TYPE and whose Name equals
	 * this value.
	 */
	private static final String OMS_REMOTE_FILE_SYSTEM_NAME = "Oms_Remote_File_System";
	private static final String FILE_T3_TYPE = "FileT3";
	/**
	 * getRuntimeMBeanServer looks this name up first and uses JMX_RUNTIME only when this lookup
	 * throws NamingException.
	 */
	private static final String JMX_ENV_RUNTIME = "java:comp/env/jmx/runtime";
	private static final String JMX_RUNTIME = "java:comp/jmx/runtime";
	/**
	 * Attribute names passed to MBeanServer.getAttribute; a name the MBean lacks makes the call
	 * throw AttributeNotFoundException.
	 */
	private static final String WL_DOMAIN_CONFIG_ATTRIBUTE = "DomainConfiguration";
	private static final String WL_DEPLOYMENTS = "Deployments";
	private static final String WL_TYPE_ATTRIBUTE = "Type";
	private static final String WL_NAME_ATTRIBUTE = "Name";
	private static final String WL_PATH_ATTRIBUTE = "Path";
	
	public void preStart(ApplicationLifecycleEvent evt) 
	{
		//initialize product name (only once here and further use in Environment.logPreStartMessage())
		Environment.setProductName(evt.getApplicationContext().getApplicationDD().getDisplayNames()[0]);
		
		Environment.logPreStartMessage();
		if (LOG.isDebugEnabled()) {
			LOG.debug("Setting javax.xml.soap.MessageFactory=weblogic.xml.saaj.MessageFactoryImpl");
			LOG.debug("Setting javax.xml.soap.SOAPFactory=weblogic.xml.saaj.SOAPFactoryImpl");
		}

		// These are JVM-wide system properties, so every SAAJ factory lookup in the server process
		// picks the WebLogic implementations, not just this application's.
		System.setProperty("javax.xml.soap.MessageFactory","weblogic.xml.saaj.MessageFactoryImpl");
		System.setProperty("javax.xml.soap.SOAPFactory","weblogic.xml.saaj.SOAPFactoryImpl");

		// Consumption on every JMS server is paused before startup and resumed only by the startup
		// thread in postStart once the server is RUNNING, so no queued message is consumed while
		// handlers and caches are still being built.
		enableJMSServers(false);
		
		// initializeExecutionStats catches every Throwable, so a statistics setup failure is only
		// logged and never aborts preStart.
		initializeExecutionStats(evt);
	}

	/**
	 * Ensures the directory of the file-service deployment exists. A null path is only logged, and
	 * so is a directory that still cannot be created, but any exception from the MBean lookups is
	 * rethrown unchecked and postStart turns it into a startup failure.
	 */
	private void initializeT3FileService(Context ctx) {
		try {
			//Create Directory for T3 Service
			String fileT3Path = getFileT3Path(ctx);
			if (fileT3Path != null) {
				File thePath = new File(fileT3Path);
				if (!thePath.exists()) {
					//Try 1st time to create the directory
					if (!thePath.mkdirs()){
						LOG.debug("First try failed to create the File T3 directory ("+fileT3Path+")");
						//Try 2nd time to create the directory
						if (!thePath.mkdirs()) {
							LOG.debug("Second try also failed to create the File T3 directory ("+fileT3Path+")");
							LOG.error("Cannot create: "+fileT3Path);
						} else {
							LOG.debug("Second try created the File T3 directory ("+fileT3Path+")");
						}
					} else {
						LOG.debug("First try created the File T3 directory ("+fileT3Path+")");
					}
				}
			} else {
				LOG.error("Initializing T3 File Service Failed");
			}
		} catch (Exception e) {
			LOG.error("Initializing T3 File Service Failed",e);
			throw new RuntimeException("Initializing T3 File Service Failed", e);
		}
	}

	/**
	 * Walks runtime service, then domain configuration, then Deployments, and returns the Path of
	 * the FileT3 deployment with the expected name, or null when no deployment matches.
	 */
	private String getFileT3Path(Context ctx) throws NamingException,
			MalformedObjectNameException, MBeanException,
			AttributeNotFoundException, InstanceNotFoundException,
			ReflectionException {
		
		String fileT3Path = null;

		
		MBeanServer mbrts = getRuntimeMBeanServer(ctx);	
		ObjectName rs = new ObjectName(WL_RUNTIMESERVICE);
		ObjectName domainMBean = (ObjectName)mbrts.getAttribute(rs, WL_DOMAIN_CONFIG_ATTRIBUTE);
		ObjectName[] deployments = (ObjectName[])mbrts.getAttribute(domainMBean, WL_DEPLOYMENTS);	 	
		// The loop does not break on a match, so if several deployments match, the path of the
		// last one in array order is returned.
		for(ObjectName deployment : deployments) {
			String deploymentType = (String)mbrts.getAttribute(deployment,WL_TYPE_ATTRIBUTE);			
			if(deploymentType.equals(FILE_T3_TYPE)) {
				LOG.debug("Found a File T3 Deployment");
				String fileT3Name = (String)mbrts.getAttribute(deployment,WL_NAME_ATTRIBUTE);	
				LOG.debug("File T3 Deployment Name - "+fileT3Name);
				//TODO: Change to String.CompareTo Result == 0
				if(fileT3Name.equals(OMS_REMOTE_FILE_SYSTEM_NAME)) { 							
					fileT3Path = (String)mbrts.getAttribute(deployment,WL_PATH_ATTRIBUTE);	
					LOG.debug("File T3 Deployment Path - "+fileT3Path);
				}
			}
		}
		return fileT3Path;
	}

	public void postStart(ApplicationLifecycleEvent evt) {
		Context ctx = null;
		// Starts as an empty string so the finally block logs health results only when the
		// metadata produced non-blank text, whether or not a later step failed.
		String healthPolicyResults = "";
		try {
			ctx = new InitialContext();
			
			/* Instantiate caches */
			JBossOrderCacheManager.getCache();

			/* Execute system health policies */
			MetaData metaData = MetaDataManager.getMetaData();
			healthPolicyResults = metaData.getHealthPolicyResults();
			
			// The results were captured just before this check, so when it throws OMSException and
			// startup aborts, the finally block still logs them.
			if (HealthCheckResultProvider.getHealthCheckResult().isFatal()) {
				LOG.fatal("Fatal threshold ["
						+ HealthCheckResultProvider.getThresholdAsString()
						+ "("
						+ HealthCheckResultProvider.getThreshold()
						+ ")] exceeded by one or more system health policy checks. Check logs for details.");
				throw new OMSException(
						"Fatal error(s) detected during system health policy checks. Check logs for details.");
			}

			// The scope id comes from the application_scope_id parameter, or else from
			// Environment; for example, an id of "abc" gives the property value
			// "osm-invocation-abc".
			String applicationScopeId = getApplicationScopeId(metaData);
			String invocationServiceName = String.format("%s-%s",
					"osm-invocation", applicationScopeId);
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format(
						"Setting system property osm.invocation.service.name=%s",
						invocationServiceName));
			}
			System.setProperty(
					"osm.invocation.service.name",
					invocationServiceName);

			/* Instantiate Administration Message Logging */
			AdmlFiles.initialize();

			/* Create Partitioning Realms */
			PartitioningRealmMetaData.getInstance().startup();
			
			// The caller's context class loader is saved so the inner finally can restore it
			// however factory setup ends.
			ClassLoader threadContextClassLoader = Thread.currentThread()
					.getContextClassLoader();
            
			try {
				// set context loader for the startup and initialization phase
				Thread.currentThread().setContextClassLoader(metaData.getModelClassLoader());
				
				// The class name is read from the metadata key "<HandlerFactoryRegistry class
				// name>.HandlerFactory" and loaded through the model class loader just installed;
				// if the class cannot be found, the default HandlerFactory class is kept and only
				// an error is logged.
				String handlerFactoryClassName = metaData.getParameter(HandlerFactoryRegistry.class.getName() + ".HandlerFactory");
				
				Class<?> handlerFactoryClass = HandlerFactory.class;
				
				try {
					handlerFactoryClass = Thread.currentThread().getContextClassLoader().loadClass(handlerFactoryClassName);
				} catch(ClassNotFoundException x) {
					LOG.error(new StringBuilder()
							.append("Cannot load handler factory class[")
							.append(handlerFactoryClassName)
							.append("] Reverting to default[")
							.append(HandlerFactory.class)
							.append("]").toString());
				}
				
	            // HandlerFactory
	            HandlerFactoryRegistry.registerHandlerFactory(handlerFactoryClass);	
	            HandlerFactory.startup(applicationScopeId);

				// Same pattern as the handler factory, keyed on the HandlerCallbackFactoryRegistry
				// class name, with HandlerCallbackFactory as the default.
				String handlerCallbackFactoryClassName = metaData.getParameter(HandlerCallbackFactoryRegistry.class.getName() + ".HandlerCallbackFactory");
				
				Class<?> HandlerCallbackFactoryClass = HandlerCallbackFactory.class;
				
				try {
					HandlerCallbackFactoryClass = Thread.currentThread().getContextClassLoader().loadClass(handlerCallbackFactoryClassName);
				} catch(ClassNotFoundException x) {
					LOG.error(new StringBuilder()
							.append("Cannot load handler callback factory class[")
							.append(handlerCallbackFactoryClassName)
							.append("] Reverting to default[")
							.append(HandlerCallbackFactory.class)
							.append("]").toString());
				}
				
	            // HandlerCallbackFactory
	            HandlerCallbackFactoryRegistry.registerHandlerFactory(HandlerCallbackFactoryClass);	
	            HandlerCallbackFactory.startup(applicationScopeId);

				// Start the business request balancer
				BusinessRequestBalancer.startup();

				// Investigate if we need anymore to initialize T3 File Service
				initializeT3FileService(ctx);

				// Scheduler and jeopardy manager failures are logged and startup continues, unlike
				// the file-service step above, whose exceptions propagate out of postStart.
				try {
					SchedulerService.initialize();
				} catch (SchedulerException e) {
					LOG.error("Failed to initialize SchedulerService", e);
				}

				try {
					OrderJeopardyManagerFactory.initialize();
				} catch (Exception e) {
					LOG.error("Failed to initialize OrderJeopardyManagerFactory", e);
				}
				
				BusinessRequestBalancer.instance();
				// Only a non-clustered balancer takes this path; in a cluster, this method neither
				// resumes JMS nor starts the pollers.
				if(!BusinessRequestBalancer.isCluster()) {
					
					metaData.modifyStackTraceFilter();
					
					// The work runs on its own thread, so postStart returns without waiting for
					// RUNNING. The thread polls isServerRunning, sleeping the metadata interval
					// (default 5000 ms) between checks, then resumes JMS, refreshes plugins and
					// starts the pollers in order. An interrupt is only logged and polling goes
					// on, while an exception from isServerRunning or a poller start ends the
					// thread.
					Thread jmsStartupThread = new Thread(new Runnable() {
						@Override
						public void run() {
							while(!isServerRunning()) {
								try {
									Thread.sleep(MetaDataManager.getMetaData().getParameterAsInt(BusinessRequestBalancer.SERVER_STATE_SCANNING_INTERVAL_PARAM_NAME, 5000));
								} catch (InterruptedException e) {
									LOG.info(e);
								}
							} 
							
							// Enable JMS Servers
							enableJMSServers(true);
	
							// metaData is the variable captured from postStart, not a fresh lookup
							// like the one used for the sleep interval.
							AutomationPluginManager.refresh(metaData.getFileSystemManager());
	
							// Start EventPoller
							startEventPoller();
	
							//Start RuleAndDelayTaskPoller
							startRuleDelayTaskPoller();

							//Start FlightRecorderPoller
							startFlightRecorderPoller();
	
							Environment.logPostStartMessage();
						}
					});
					jmsStartupThread.start();
				}
			} finally {
				// Restoring here, in a finally, keeps the model class loader from staying
				// installed on the container's thread after this method returns.
				Thread.currentThread().setContextClassLoader(
						threadContextClassLoader);
			}
            
            // Runs for clustered and non-clustered servers alike, after the class loader is
            // restored; its own errors are printed and swallowed.
            startNotificationJobs();
				
		} catch (Exception x) {
			// Any failure above, including the fatal health check and the file-service exception,
			// is logged and rethrown as an unchecked exception.
			LOG.error("Failed to start all application services", x);
			throw new RuntimeException(x);
			
		} finally {
			// Errors from closing the naming context are ignored, so they cannot hide the
			// exception thrown from the try block.
			if (ctx != null) {
				try {
					ctx.close();
				} catch (NamingException e) {
				}
			}
			if (StringUtils.isNotBlank(healthPolicyResults)) {
				LOG.info(healthPolicyResults);
			}
		}
	}

	/**
	 * The shared instance is stored before start is called; on OMSException the field is reset to
	 * null, so stopEventPoller treats it as not running, and the error is rethrown unchecked.
	 */
	public static void startEventPoller() {
		try {
			eventPoller = EventPoller.instance();
			eventPoller.start(MetaDataManager.getMetaData());
		} catch (OMSException e) {
			eventPoller = null;
			LOG.error("Failed to start event poller", e);
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Each call builds a new poller with a fixed timer name; both OMSException and JMException
	 * reset the field to null before being rethrown unchecked.
	 */
	public static void startRuleDelayTaskPoller() {
		try {
			ruleDelayTaskPoller = new RuleDelayTaskPoller(JMXHelper.WLRuntimeMBeanServerAccess.OTHER);
			ruleDelayTaskPoller.setTimerName("oracle.communications.ordermanagement:Name=RuleAndDelayTaskPollerTimer,Type=weblogicTimer");
			ruleDelayTaskPoller.start();
		} catch(OMSException e) {
			ruleDelayTaskPoller = null;
			LOG.error("Failed to start rule/delay task poller", e);
			throw new RuntimeException(e);
		} catch(JMException jmxEx) {
			ruleDelayTaskPoller = null;
			LOG.error("Failed to start rule/delay task poller", jmxEx);
			throw new RuntimeException(jmxEx);
		}
	}

	/**
	 * Starts the database poller only when polling is enabled, but registers a refresh listener
	 * whenever a registry exists. The listener matches the poller to the current setting: enabled
	 * with a null field starts it, disabled with a non-null field stops it, and any other
	 * combination does nothing. Because it is added without an immediate refresh, it first acts on
	 * the next configuration refresh.
	 */
	public static void startFlightRecorderPoller() {
		boolean flightRecorderPollersEnabled = FlightRecorderDatabasePoller
				.isFlightRecorderPollingEnabled();
		if (flightRecorderPollersEnabled) {
			startFlightRecorderPollerInternal();
		} else {
			if (LOG.isInfoEnabled()) {
				LOG.info("OSM Flight Recorder metrics fetching from the database is disabled. "
						+ "Set flightrecorder.metrics.db.Enabled to true to enable periodic metric data refreshes.");
			}
		}
		
		RefreshListenerRegistry refreshRegistry = ListenerRegistryFactory
				.getRefreshListenerRegistry();
		if (refreshRegistry != null) {
			refreshRegistry
					.addListenerWithoutImmediatelyRefresh(new RefreshListener() {
						@Override
						public void refresh() {
							boolean flightRecorderPollingEnabled = FlightRecorderDatabasePoller
									.isFlightRecorderPollingEnabled();
							boolean flightRecorderPollingCurrentlyActive = flightRecorderPoller != null;
							
							if (flightRecorderPollingEnabled
									&& !flightRecorderPollingCurrentlyActive) {
								if (LOG.isInfoEnabled()) {
									LOG.info("Starting Flight Recorder database polling due to "
											+ "configuration change");
								}
								startFlightRecorderPollerInternal();
							} else if (!flightRecorderPollingEnabled
									&& flightRecorderPollingCurrentlyActive) {
								if (LOG.isInfoEnabled()) {
									LOG.info("Stopping Flight Recorder database polling due to "
											+ "configuration change");
								}
								stopFlightRecorderPoller();
							}
						}
					});
		}
	}

	/**
	 * Only the message is logged here; the OMSException or JMException cause travels inside the
	 * RuntimeException that is thrown.
	 */
	private static void startFlightRecorderPollerInternal() {
		try {
			flightRecorderPoller = new FlightRecorderDatabasePoller(
					JMXHelper.WLRuntimeMBeanServerAccess.OTHER);
			flightRecorderPoller
					.setTimerName("oracle.communications.ordermanagement:Name=FlightRecorderDatabasePoller,Type=weblogicTimer");
			flightRecorderPoller.start();
		} catch (OMSException omsEx) {
			flightRecorderPoller = null;
			String errorMsg = "Failed to start Flight Recorder";
			LOG.error(errorMsg);
			throw new RuntimeException(errorMsg, omsEx);
		} catch (JMException jmxEx) {
			flightRecorderPoller = null;
			String errorMsg = "Failed to start Flight Recorder";
			LOG.error(errorMsg);
			throw new RuntimeException(errorMsg, jmxEx);
		}
	}

	/**
	 * After a stop the field is null, so calling this again does nothing; the rule/delay and
	 * flight-recorder stop methods follow the same pattern.
	 */
	public static void stopEventPoller() {
		if (eventPoller != null) {
			eventPoller.stopTimer();
			eventPoller = null;
		}
	}
	
	public static void stopRuleDelayTaskPoller() {
		if(ruleDelayTaskPoller != null) {
			ruleDelayTaskPoller.stop();
			ruleDelayTaskPoller = null;
		}
	}

	public static void stopFlightRecorderPoller() {
		if(flightRecorderPoller != null) {
			flightRecorderPoller.stop();
			flightRecorderPoller = null;
		}
	}

	/**
	 * Only the first half of shutdown runs here; postStop logs the final message and saves
	 * coverage data when the container later calls it.
	 */
	public void preStop(ApplicationLifecycleEvent evt) {
		preStopOsm();
	}

	/**
	 * Runs the whole shutdown in one call without a lifecycle event; unlike postStop, it makes no
	 * attempt to dump coverage data.
	 */
	public static void stopOsm() {
		preStopOsm();
		postStopOsm();
	}

	/**
	 * Pauses JMS consumption first, then stops the scheduler, the balancer, the handler factory,
	 * the caches, the pollers, the plugin listeners and the statistics, and closes the metadata
	 * last.
	 */
	private static void preStopOsm() {
		Environment.logPreStopMessage();

		// Disable JMS Servers
		enableJMSServers(false);

		// Stopping Scheduler
		SchedulerService.shutdown();

		// In each wrapped step, NoClassDefFoundError is logged only at debug level and any other
		// Throwable at error level; both are swallowed so the later steps still run.
		try {
			BusinessRequestBalancer.shutdown();
		} catch(NoClassDefFoundError x) {
			LOG.debug("Stopping BusinessRequestBalancer - Failed", x);
		} catch(Throwable x) {
			LOG.error("Stopping BusinessRequestBalancer - Failed", x);
		}
		
		try {
			HandlerFactory.shutdown();
		} catch(NoClassDefFoundError x) {
			LOG.debug("Stopping handler factory - Failed", x);
		} catch(Throwable x) {
			LOG.error("Stopping handler factory - Failed", x);
		}
		
		try {
			JBossOrderCacheManager.destroyCache();
		} catch(NoClassDefFoundError x) {
			LOG.debug("Stopping order cache - Failed", x);
		} catch(Throwable x) {
			LOG.error("Stopping order cache - Failed", x);
		}

		try {
			AbstractJBossOrchestrationCacheProvider.destroyCache();
		} catch(NoClassDefFoundError x) {
			LOG.debug("Stopping orchestration cache - Failed", x);
		} catch(Throwable x) {
			LOG.error("Stopping orchestration cache - Failed", x);
		}

		// Stopping Event Poller
		stopEventPoller();
		
		//Stopping RuleAndDelayTaskPoller
		stopRuleDelayTaskPoller();
		
		//Stopping FlightRecorderDatabasePoller
		stopFlightRecorderPoller();

		// Stopping the external receivers' JMS listeners
		AutomationPluginManager.stopListening();

		// Persist execution information and release any resources
		ExecutionStats.notifyApplicationShutdown();

		// Shutting down metadata.
		try {
			LOG.info("Closing metadata - Running");
			MetaDataManager.close();
			// Both calls only request work from the JVM and may return before anything is
			// collected or finalised.
			System.gc();
			System.runFinalization();
			LOG.info("Closing metadata - Completed");
		} catch (Exception x) {
			LOG.error("Cleaning up metadata - Failed", x);
		}
	}

	public void postStop(ApplicationLifecycleEvent evt) {
		Environment.logPostStopMessage();
		dumpCodeCoverageData();
	}

	public static void postStopOsm() {
		Environment.logPostStopMessage();
	}

	/**
	 * Maps true to resumeConsumption and false to pauseConsumption, then invokes that operation
	 * with no arguments on every JMS server runtime MBean of this server. Any failure is logged
	 * only as a warning, so callers never see an exception, and a failure part way through the
	 * loop leaves the servers already handled in their new state.
	 */
	public static void enableJMSServers(boolean start) {
		Context ctx = null;
		String operation = start ? "resumeConsumption" : "pauseConsumption";

		try {
			ctx = new InitialContext();
			MBeanServer mbrts = getRuntimeMBeanServer(ctx);
			ObjectName rs = new ObjectName(WL_RUNTIMESERVICE);
			ObjectName serverRuntimeMBean = (ObjectName) mbrts.getAttribute(rs,
					"ServerRuntime");
			ObjectName jmsRuntimeMBean = (ObjectName) mbrts.getAttribute(
					serverRuntimeMBean, "JMSRuntime");
			ObjectName[] jmsServerRuntimeMBeans = (ObjectName[]) mbrts
					.getAttribute(jmsRuntimeMBean, "JMSServers");

			if (start) {
				LOG.info("Starting JMS Servers - Running");
			} else {
				LOG.info("Stopping JMS Servers - Running");
			}

			for (ObjectName jmsServerRuntimeMBean : jmsServerRuntimeMBeans) {
				mbrts.invoke(jmsServerRuntimeMBean, operation, null, null);
			}
			if (start) {
				LOG.info("Starting JMS Servers - Completed");
			} else {
				LOG.info("Stopping JMS Servers - Completed");
			}
		} catch (Exception e) {
			LOG.warn(e.getLocalizedMessage());
		} finally {
			if (ctx != null) {
				try {
					ctx.close();
				} catch (NamingException e) {
					LOG.warn(e);
				}
			}
		}

	}
	
	/**
	 * Returns true only when the server runtime State is exactly "RUNNING"; any lookup failure is
	 * rethrown as a RuntimeException rather than returned as false.
	 */
	public static boolean isServerRunning() {
		
		Context ctx = null;
		try {
			ctx = new InitialContext();
			MBeanServer mbrts = getRuntimeMBeanServer(ctx);
			
			ObjectName rs = new ObjectName(WL_RUNTIMESERVICE);
			ObjectName serverRuntimeMBean = (ObjectName) mbrts.getAttribute(rs,
					"ServerRuntime");
			String state = (String)mbrts.getAttribute(serverRuntimeMBean, "State");
			
			return state.equals("RUNNING");
				
		} catch(Exception e) {
			throw new RuntimeException(e);
		} finally {
			if (ctx != null) {
				try {
					ctx.close();
				} catch (NamingException e) {
					LOG.warn(e);
				}
			}
		}
	}
	
	/**
	 * The two try blocks are independent, so the root directory "stats" is still set even when
	 * initialize fails; both failures are only warnings.
	 */
	private static void initializeExecutionStats(ApplicationLifecycleEvent evt) {
		
    	Context ctx = null;

		try {
			ctx = new InitialContext();
	
			ExecutionStats.initialize(evt.getApplicationContext().getApplicationId(), getRuntimeMBeanServer(ctx));
		} catch(Throwable t) {			
			LOG.warn("Failed to initialize the Execution Statistics API", t);
		}
		finally {
			if(ctx != null){
				try {
					ctx.close();
				} catch(Throwable e) {
					// just clean up
				}
			}
		}		

		try {
			ExecutionStats.setRootStatsDirectory("stats");
		} catch(Throwable t) {
			LOG.warn("Failed to set the root execution statistics directory", t);
		}
	}
	
	/**
	 * If the lookup under the environment name fails, the global name is tried; if that fails too,
	 * its NamingException propagates to the caller.
	 */
	private static MBeanServer getRuntimeMBeanServer(Context ctx)
			throws NamingException {
		try {
			return (MBeanServer) ctx.lookup(JMX_ENV_RUNTIME);
		} catch (NamingException e) {
			return (MBeanServer) ctx.lookup(JMX_RUNTIME);
		}
	}

	/**
	 * Only null falls back to Environment; an empty parameter value is returned as it is and would
	 * give "osm-invocation-".
	 */
	private String getApplicationScopeId(MetaData metaData) {
		String applicationScopeId = metaData
				.getParameter("application_scope_id");
		if (applicationScopeId == null) {
			applicationScopeId = Environment.getApplicationScopeId();
		}
		return applicationScopeId;
	}

	/**
	 * Calls the static saveGlobalProjectData of the named coverage class by reflection, with no
	 * compile-time dependency; when the class is absent, Class.forName throws and the empty catch
	 * makes this a no-op.
	 */
	private void dumpCodeCoverageData() {

		try {
			final String className = "net.sourceforge.cobertura.coveragedata.ProjectData";
			final String methodName = "saveGlobalProjectData";

			Class<?> projectDataClass = Class.forName(className);
			if (projectDataClass != null) {
				Method saveMethod = projectDataClass.getDeclaredMethod(methodName);
				saveMethod.invoke(null);
			}
		} catch(Throwable e) {}
	}
    
    /**
     * Runs the anonymous database block that resumes the jobs through DataProxy; errors are
     * printed to standard output and swallowed, so postStart goes on even if the call fails, and
     * only the result set is closed here.
     */
    private void startNotificationJobs(){
    
        DataProxy        dataProxy = null;
        ResultSet        rs = null;
        
        try {
            
            LOG.info("Start Notification jobs: begin om_job_pkg.resume_jobs; end; ");
            dataProxy = new DataProxy();
            
            dataProxy.setSQLString("begin om_job_pkg.resume_jobs; end;");
            rs = dataProxy.execute();
            
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
            
        } finally {
            try {
                if (rs != null)
                    rs.close();
                
            } catch (SQLException ex) {
                ex.printStackTrace(System.out);
            }
        }
        
    }

}
