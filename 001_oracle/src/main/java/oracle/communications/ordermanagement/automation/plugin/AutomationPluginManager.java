/*
 * Finds the automation plugins declared in automation map files, checks each one against its
 * cartridge, class, script and JMS destinations, registers those that pass with the event
 * dispatcher, and answers lookups for dispatch mode, concurrency and external receivers. refresh
 * drives the whole pipeline. findAutomationPlugins parses the maps into deployment records,
 * refresh groups those records by cartridge, validateAndDeployAutomationPlugins sets each record's
 * status and builds the jndi-keyed deployed map, and applyConcurrencyModel then attaches
 * concurrency policies. Each refresh replaces the three record maps with new ones and clears the
 * three lookup caches, which then fill again lazily. A static initializer hooks refresh into the
 * refresh listener registry, so a metadata refresh also resets the default dispatch mode and the
 * per-thread automators.
 */
package oracle.communications.ordermanagement.automation.plugin;

import com.metasolv.oms.automationMap.x2001.x11.x23.AbstractScriptedAutomator;
import com.metasolv.oms.automationMap.x2001.x11.x23.AbstractScriptedSender;
import com.metasolv.oms.automationMap.x2001.x11.x23.AutomationMapDocument;
import com.metasolv.oms.automationMap.x2001.x11.x23.AutomationPlugIn;
import com.metasolv.oms.automationMap.x2001.x11.x23.CachedScriptParameterType;
import com.metasolv.oms.automationMap.x2001.x11.x23.ExternalReceiver;
import com.metasolv.oms.automationMap.x2001.x11.x23.InternalReceiver;
import com.metasolv.oms.automationMap.x2001.x11.x23.JMSDestination;
import com.metasolv.oms.automationMap.x2001.x11.x23.MessageSender;
import com.brivanex.oms.OMSException;
import com.brivanex.oms.automation.AutomationDispatcher;
import com.brivanex.oms.automation.AutomationException;
import com.brivanex.oms.automation.plugin.AbstractAutomator;
import com.brivanex.oms.handler.transition.AutomationEventInjector;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.base.BaseMetaData;
import com.brivanex.oms.model.order.TaskExecutionMode;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.security.Controller;
import com.brivanex.oms.security.HandlerFactoryProxy;
import com.brivanex.oms.util.xml.XPathHelper;
import com.brivanex.oms.view.rule.helper.JMSHelper;
import com.oracle.xmlns.communications.ordermanagement.model.AutomationConcurrencyModelDocument;
import com.oracle.xmlns.communications.ordermanagement.model.AutomationConcurrencyPolicyType;
import com.oracle.xmlns.communications.ordermanagement.model.TargetPluginsType;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.ejb.CreateException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.communications.ordermanagement.automation.PluginDispatchMode;
import oracle.communications.ordermanagement.automation.deploy.AutomatorInfo;
import oracle.communications.ordermanagement.automation.deploy.AutomatorInfoBuilder;
import oracle.communications.ordermanagement.automation.deploy.PluginDdBuilderNDeployerWebLogic;
import oracle.communications.ordermanagement.automation.deploy.RegisterEventHandler;
import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.eventengine.EventDispatcherLocal;
import oracle.communications.ordermanagement.listener.ListenerRegistryFactory;
import oracle.communications.ordermanagement.listener.RefreshListener;
import oracle.communications.ordermanagement.listener.RefreshListenerRegistry;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.base.ModelResourceEntityProvider;
import oracle.communications.ordermanagement.monitoring.aspects.core.SensorManagerLifecycleAspect;
import oracle.communications.ordermanagement.rule.CatalogModuleUriResolver;
import oracle.communications.ordermanagement.util.ThreadLocalMap;
import oracle.communications.ordermanagement.util.xml.XMLHelper;
import oracle.communications.ordermanagement.validation.BehaviorEvaluationException;
import oracle.communications.ordermanagement.validation.ConstraintBehaviorEvent;
import oracle.communications.ordermanagement.validation.ModelBehaviorEvaluator;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.vfs2.FileFilter;
import org.apache.commons.vfs2.FileFilterSelector;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSelectInfo;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileType;
import org.apache.xmlbeans.SchemaTypeLoader;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.jaxen.XPath;
import org.w3c.dom.Element;

public class AutomationPluginManager {
	/**
	 * Parameter whose value lists extra concurrency model URIs; applyConcurrencyModel reads it as
	 * a collection using the separator string ";,".
	 */
	private static final String AUTOMATION_CONCURRENCY_MODELS_PARAM = "AutomationConcurrencyModels";

	/**
	 * Per-thread cache of automator instances keyed by plugin jndi name. It is not final because
	 * the refresh listener swaps in a new map, which drops every cached instance.
	 */
	private static ThreadLocalMap<String, AbstractAutomator> tlLocalAutomators = new ThreadLocalMap<String, AbstractAutomator>();

	/**
	 * Every deployment record parsed in the last refresh, including failed ones. It starts as an
	 * empty immutable map, so lookups made before the first refresh find nothing.
	 */
	private static Map<AutomationPluginDeployment, AutomationPlugIn> allFoundPlugins = Collections.emptyMap();
	/**
	 * The same records grouped by the cartridge they name. Records whose namespace and version
	 * match no known cartridge are left out of this map.
	 */
	private static Map<CartridgeDef, Collection<AutomationPluginDeployment>> allFoundPluginsByCartridge = Collections.emptyMap();
	/**
	 * Holds only the records that passed validation and registration, keyed by their computed jndi
	 * name. Dispatch mode, concurrency lookups and local automator creation all read this map.
	 */
	private static Map<String/* deploymentJndiName--as key */, AutomationPluginDeployment> deployedAutomationPlugins = Collections.emptyMap();

	/**
	 * Lazily filled cache of external-receiver plugins, keyed by source destination. Its entries
	 * derive from deployedAutomationPlugins, so refresh must clear it whenever that map is
	 * replaced.
	 */
	private static final Map<String/* JMS destination jndi name--as key */, Collection<AutomationPlugIn>> externalReceiverPluginByJNDI = new ConcurrentHashMap<String, Collection<AutomationPlugIn>>();

	/*
	 * keyed by JMS destination jndi name and message selector
	 */
	private static final Map<MultiKey, Collection<AutomationPlugIn>> externalReceiverPluginsByJNDIAndSelector = new ConcurrentHashMap<MultiKey, Collection<AutomationPlugIn>>();

	/*
	 * pivoted by plugin jndi name
	 */
	private static final Map<String, PluginDispatchMode> automationPluginDispatchMode = new ConcurrentHashMap<String, PluginDispatchMode>();

	private static final Log LOG = LogFactory.getLog(AutomationPluginManager.class);

	private static final String FAILED_TO_GET_AUTOMATION_EVENT_DISPATCHER_MSG = "Failed to get automation event dispatcher due to ";

	static {
		// When no registry exists, nothing is hooked, and refresh only runs when something calls
		// it directly.
		RefreshListenerRegistry refreshListenerRegistry = ListenerRegistryFactory.getRefreshListenerRegistry();
		if (refreshListenerRegistry != null) {
			refreshListenerRegistry.addListener(new RefreshListener() {

				@Override
				public void refresh() {
					// The default dispatch mode falls back to INTERNAL's name when the parameter
					// is absent. An unknown value makes valueOf throw; the throw is only logged,
					// and the earlier default stays in force.
					String paramValue = MetaDataManager.getMetaData().getParameter(AutomationDispatcher.DEFAULT_DISPATCH_MODE, PluginDispatchMode.INTERNAL.name());
					try {
						AutomationDispatcher.setDefaultDispatchMode(PluginDispatchMode.valueOf(paramValue));
					} catch (Exception e) {
						LOG.warn("Invalid config param " + AutomationDispatcher.DEFAULT_DISPATCH_MODE + "[" + paramValue + "].");
					}
					// Dropping the per-thread map discards automators built from old plugin
					// definitions, so getLocalAutomator creates new ones from the reloaded
					// configs.
					tlLocalAutomators = new ThreadLocalMap<String, AbstractAutomator>();
					refresh(MetaDataManager.getMetaData().getFileSystemManager());

				}
			});
		}
	}

	/**
	 * Starts the JMS listeners for the external-receiver plugins in the deployed map; refresh
	 * hands it the deployed records on every run.
	 */
	private static final ExternalReceiverManager externalReceiverManager = new ExternalReceiverManager();

	/**
	 * Reload, validate and deploy automation plugins
	 * 
	 * @param modelFileSystemManager
	 *            file system used to resolve automation map files
	 */
	public static void refresh(FileSystemManager modelFileSystemManager) {
		try {
			// Each automation map that fails to resolve or parse is logged inside discovery and
			// skipped, so this holds whatever did parse.
			allFoundPlugins = findAutomationPlugins(modelFileSystemManager);

			// The grouping is built in a local map and assigned at the end, so readers of
			// allFoundPluginsByCartridge never see a partly filled map.
			Map newAllFoundPluginsByCartridge = new HashMap();
			MetaData metaData = MetaDataManager.getMetaData();
			for (AutomationPluginDeployment deployment : allFoundPlugins.keySet()) {
				String cartridgeNamespace = deployment.getPlugin().getCartridgeNamespace();
				String cartridgeVersion = deployment.getPlugin().getCartridgeVersion();
				// Records whose cartridge is unknown are not grouped, so getCartridgeDispatchMode
				// reports LEGACY for that namespace and version.
				CartridgeDef cartridge = metaData.getCartridge(cartridgeNamespace, cartridgeVersion);
				if (cartridge != null) {
					Collection plugins = (Collection) newAllFoundPluginsByCartridge.get(cartridge);
					if (plugins == null) {
						plugins = new ArrayList();
						newAllFoundPluginsByCartridge.put(cartridge, plugins);
					}
					plugins.add(deployment);
				}
			}
			allFoundPluginsByCartridge = newAllFoundPluginsByCartridge;

			// This call changes each record's status as a side effect and returns only the records
			// that got deployed.
			Map deployedPlugins = validateAndDeployAutomationPlugins(allFoundPlugins);

			// Call aspect specifically for deployedPlugins variable
			SensorManagerLifecycleAspect.aspectOf().ajc$afterReturning$oracle_communications_ordermanagement_monitoring_aspects_core_SensorManagerLifecycleAspect$4$a4580c6a(deployedPlugins);

			// The new deployed map is published before the caches are cleared, so the lazy lookups
			// rebuild from the new set rather than the old one.
			deployedAutomationPlugins = deployedPlugins;
			// The external-receiver caches and the dispatch-mode cache are all derived from the
			// previous deployed map, so all three are emptied here.
			externalReceiverPluginByJNDI.clear();
			externalReceiverPluginsByJNDIAndSelector.clear();
			automationPluginDispatchMode.clear();
			try {
				// A listener start failure is logged as fatal and rethrown unchecked. This differs
				// from the OMSException case below, which is only logged.
				externalReceiverManager.startListening(deployedAutomationPlugins.values());
			} catch (Exception x) {
				LOG.fatal("Failed to start external JMS receiver listeners");
				throw new RuntimeException(x);
			}

			((BaseMetaData) MetaDataManager.getMetaData()).refreshNotificationDefinitions();
		} catch (OMSException e) {
			// The OMSException is logged, not rethrown. If it came from discovery, none of the
			// static maps has been replaced yet, so the previous plugin set stays active.
			LOG.error("Failed to find automation plugins due to [" + e.getMessage() + "]", e);
		}
	}

	/**
	 * Works from allFoundPlugins, so every record from the last refresh is unregistered, including
	 * records that failed to deploy.
	 */
	public static void unRegisterAllAutomationPlugins() throws OMSException {
		unRegisterAutomationPlugins(allFoundPlugins.values());

	}

	/**
	 * Each failure is logged and the loop goes on, so one bad plugin does not stop the others from
	 * being unregistered.
	 */
	private static void unRegisterAutomationPlugins(Collection<AutomationPlugIn> plugins) {
		for (AutomationPlugIn plugin : plugins) {
			try {
				unRegisterAutomationPlugin(plugin);
			} catch (OMSException x) {
				LOG.warn(x.getMessage(), x);
			}
		}
	}

	/**
	 * Rebuilds the automator info from the plugin's DOM and its cartridge namespace and version,
	 * then removes the event registration. Remote and naming errors are both wrapped as
	 * OMSException with the shared message prefix.
	 */
	private static void unRegisterAutomationPlugin(AutomationPlugIn plugin) throws OMSException {
		EventDispatcherLocal eventRegistery = null;
		try {
			eventRegistery = AutomationEventInjector.getEventDispatcher();
			AutomatorInfo automatorInfo = AutomatorInfoBuilder.initAutomatorInfo((Element) plugin.getDomNode(), plugin.getCartridgeNamespace(), plugin.getCartridgeVersion());
			RegisterEventHandler.unregisterEvent(eventRegistery, automatorInfo);
		} catch (RemoteException x) {
			throw new OMSException(FAILED_TO_GET_AUTOMATION_EVENT_DISPATCHER_MSG + x.getMessage(), x);
		} catch (NamingException x) {
			throw new OMSException(FAILED_TO_GET_AUTOMATION_EVENT_DISPATCHER_MSG + x.getMessage(), x);
		}
	}

	private static void registerAutomationPlugin(AutomationPlugIn plugin) throws OMSException {
		// Only the primary server registers events. On any other server this returns without doing
		// anything, and the caller still records the plugin as deployed.
		if (HandlerFactoryProxy.getHandlerFactory().isPrimaryServer()) {
			EventDispatcherLocal eventRegistery = null;
			try {
				eventRegistery = AutomationEventInjector.getEventDispatcher();
				AutomatorInfo automatorInfo = AutomatorInfoBuilder.initAutomatorInfo((Element) plugin.getDomNode(), plugin.getCartridgeNamespace(), plugin.getCartridgeVersion());
				RegisterEventHandler.registerEvent(eventRegistery, automatorInfo);
			} catch (RemoteException x) {
				throw new OMSException(FAILED_TO_GET_AUTOMATION_EVENT_DISPATCHER_MSG + x.getMessage(), x);
			} catch (NamingException x) {
				throw new OMSException(FAILED_TO_GET_AUTOMATION_EVENT_DISPATCHER_MSG + x.getMessage(), x);
			}
		}
	}

	/*
	 * Validates each found plugin and registers the accessible ones, keyed by
	 * their jndi name.
	 */
	private static Map<String/* deploymentJndiName--as key */, AutomationPluginDeployment> validateAndDeployAutomationPlugins(Map<AutomationPluginDeployment, AutomationPlugIn> plugins) {
		// An empty or null input returns an immutable empty map at once, skipping both the
		// concurrency model and the summary log.
		if (MapUtils.isEmpty(plugins)) {
			return Collections.emptyMap();
		}

		if (LOG.isInfoEnabled()) {
			LOG.info("Validating and deploying " + plugins.size() + " automation plugins - RUNNING");
		}
		Map result = new HashMap();
		for (AutomationPluginDeployment deployResult : plugins.keySet()) {
			AutomationPlugIn plugin = deployResult.getPlugin();
			String uri = deployResult.getAutomationMapFile().getName().getURI();
			SolutionContext sctx = null;
			// Records already marked FAIL at parse time (for example, invalid map XML) are skipped
			// here. They still appear in the summary because it covers every key.
			if (deployResult.getStatus() == PluginDeployStatus.FAIL) {
				continue;
			}
			try {
				// A plugin whose cartridge is unknown fails here before any other check runs.
				CartridgeDef cartridge = MetaDataManager.getMetaData().getCartridge(plugin.getCartridgeNamespace(), plugin.getCartridgeVersion());
				if (cartridge == null) {
					deployResult.setStatus(PluginDeployStatus.FAIL);
					deployResult.addDeploymentMessage("Unkown cartridge[" + plugin.getCartridgeNamespace() + ":" + plugin.getCartridgeVersion() + "] for plugin from automationMap[" + uri + "]");
					continue;
				}
				// Entering the cartridge's solution context puts the class, script and destination
				// checks in that cartridge's context. The finally block exits it on every path,
				// including continue and exceptions.
				sctx = SolutionContext.enterSolutionContext(Long.valueOf(cartridge.getID()));
				// The checks run in the order class, script, destinations. The first one that
				// fails sets FAIL with its own message, and the later checks are not attempted.
				boolean isClassAccessible = isAutomationPluginClassAccessible(plugin);
				if (isClassAccessible) {
					boolean isScriptAccessible = isAutomationPluginScriptAccessible(plugin);
					if (isScriptAccessible) {
						StringBuilder buff = new StringBuilder();
						// buff collects the connection messages from checkJMSDestination, so a
						// failing plugin reports every unreachable destination.
						boolean isDestAccessible = isAutomationPluginDestAccessible(plugin, buff);
						if (!isDestAccessible) {
							deployResult.setStatus(PluginDeployStatus.FAIL);
							deployResult.addDeploymentMessage(buff.toString());
						}

						if (isDestAccessible) {
							// The key is null only for an unsupported receiver type, in which case
							// createPluginKey has already set FAIL and added a message.
							String key = createPluginKey(deployResult, plugin, uri, cartridge);
							if (key != null) {
								// The plugin's own jndi name is overwritten with the computed key.
								// For external receivers, createPluginKey read the old name before
								// this assignment.
								plugin.setPluginJndiName(key);

								// Do a reverse check to determine if the
								// external receiver plugins match task
								// mnemonics.
								if (plugin.getReceive() instanceof com.metasolv.oms.automationMap.x2001.x11.x23.ExternalReceiver) {
									String taskMnemonic = InnerEarExternalReceiverDispatcher.getMnemonicFromPlugin(plugin);

									if (taskMnemonic != null) {
										Task task = MetaDataManager.getMetaData().getTask(taskMnemonic, cartridge.getID());

										if (task == null) {
											// When the mnemonic is not a task, the capitalized
											// form with a Task suffix is tried; for example
											// "provision" becomes "ProvisionTask". WARN is set
											// only when both lookups miss, and deployment still
											// goes ahead.
											String capitalizedTaskMnenomonic = WordUtils.capitalize(taskMnemonic) + "Task";

											Task capitalizedTask = MetaDataManager.getMetaData().getTask(capitalizedTaskMnenomonic, cartridge.getID());

											if (capitalizedTask == null) {
												deployResult.setStatus(PluginDeployStatus.WARN);
												deployResult.addDeploymentMessage("Invalid task[" + taskMnemonic + "], cartridge[" + cartridge.getMnemonic() + ":" + cartridge.getVersion()
														+ "] from automationMap[" + uri + "]");
											}
										}
									}
								}

								try {
									// Registration comes before the plugin is added to result, so
									// a registration exception leaves the plugin out of the
									// deployed map with FAIL status.
									registerAutomationPlugin(plugin);
									deployResult.setPluginJndiName(key);
									result.put(key, deployResult);
									// A WARN record stays WARN; it is deployed but gets neither
									// the "Deployed from" message nor the debug log.
									if (deployResult.getStatus() != PluginDeployStatus.WARN) {
										deployResult.setStatus(PluginDeployStatus.OK);
										// The source is noted only for maps whose URI lies outside
										// the model resource scheme.
										if (uri != null && !uri.startsWith(ModelResourceEntityProvider.getModelScheme())) {
											deployResult.addDeploymentMessage("Deployed from " + uri);
										}
										if (LOG.isDebugEnabled()) {
											LOG.debug("Activated plugin[" + plugin.getPluginJndiName() + "] from automationMap[" + uri + "] cartridge[" + cartridge.getMnemonic()
													+ ":" + cartridge.getVersion() + "]");
											LOG.debug(XMLHelper.prettyPrintXML(plugin.getDomNode()));
										}
									}
								} catch (Exception x) {
									if (LOG.isErrorEnabled()) {
										LOG.error("Registration failed for plugin[" + plugin.getPluginJndiName() + "].", x);
									}
									deployResult.setStatus(PluginDeployStatus.FAIL);
									deployResult.addDeploymentMessage("Registration failure. " + x.getMessage());
								}
							}
						}
					} else if (!isScriptAccessible) {
						deployResult.setStatus(PluginDeployStatus.FAIL);
						// The script URI is computed and resolved again just to build this
						// message, so the message shows both the configured URI and the file it
						// maps to.
						deployResult.addDeploymentMessage("Unable to load script[" + getAutomationPluginScriptUri(plugin) + "] from file["
								+ CatalogModuleUriResolver.getSystemCatalogUriResolver().resolveAsFileObject(getAutomationPluginScriptUri(plugin)) + "]");

					}
				} else if (!isClassAccessible) {
					deployResult.setStatus(PluginDeployStatus.FAIL);
					deployResult.addDeploymentMessage("Unable to load class[" + plugin.getClassName() + "]  automationMap[" + uri + "]");
				}
			} catch (Exception e) {
				// Any exception raised during the checks marks the record FAIL. The record was not
				// yet put in result, so it is not deployed.
				deployResult.setStatus(PluginDeployStatus.FAIL);
				deployResult.addDeploymentMessage("Failed to deploy due to [" + e.getMessage() + "] from, automationMap[" + uri + "]");
				LOG.error("Failed to load automationPlugin[" + plugin.getPluginJndiName() + "] from automationMap[" + uri + "] cartridge[" + plugin.getCartridgeNamespace() + ":"
						+ plugin.getCartridgeVersion() + "] due to [" + e.getMessage() + "]", e);
			} finally {
				SolutionContext.exitSolutionContext(sctx);
			}
		}
		// This runs after result is built. A record it changes from OK to FAIL remains in the
		// returned map.
		applyConcurrencyModel(plugins.keySet());
		if (LOG.isInfoEnabled()) {
			LOG.info("Validating and deploying " + plugins.size() + " automation plugins - COMPLETE");
		}

		// The summary is built from every record, deployed or not.
		logPluginDeploymentSummary(plugins);
		return result;
	}

	private static void logPluginDeploymentSummary(Map<AutomationPluginDeployment, AutomationPlugIn> plugins) {
		// Any FAIL switches the summary to error level; WARN and OK records alone keep it at info.
		boolean hasPluginDeploymentFailed = hasPluginDeploymentFailed(plugins.keySet());

		if (hasPluginDeploymentFailed) {
			if (LOG.isErrorEnabled()) {
				LOG.error("Deployment of one or more plugins failed. Check below table to find failed plugins and take corrective action.");
				LOG.error(AutomationPluginDeployment.getPluginDeploySummary(plugins.keySet(), new StringBuilder()).toString());
			}
		} else {
			if (LOG.isInfoEnabled()) {
				LOG.info(AutomationPluginDeployment.getPluginDeploySummary(plugins.keySet(), new StringBuilder()).toString());
			}
		}
	}

	/**
	 * Returns at the first FAIL found. WARN records do not count as failures.
	 */
	private static boolean hasPluginDeploymentFailed(Collection<AutomationPluginDeployment> pluginKeySet) {
		for (AutomationPluginDeployment deployResult : pluginKeySet) {
			if (deployResult.getStatus() == PluginDeployStatus.FAIL) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The key depends on the receiver type. An internal receiver with an event uses the
	 * notification name, and one without an event uses namespace, version, mnemonic and execution
	 * modes. An external receiver uses namespace, version and the plugin's current jndi name. Any
	 * other type yields null and sets FAIL.
	 */
	private static String createPluginKey(AutomationPluginDeployment deployResult, AutomationPlugIn plugin, String uri, CartridgeDef cartridge) {
		String key;
		if (plugin.getReceive() instanceof InternalReceiver) {
			InternalReceiver internalReceiver = (InternalReceiver) plugin.getReceive();
			if (internalReceiver.isSetEvent()) {
				key = AutomatorInfoBuilder.createPluginNotificationJndiName(plugin);
			} else {
				key = AutomatorInfoBuilder.createPluginInternalReceiverJndiName(plugin.getCartridgeNamespace(), plugin.getCartridgeVersion(), internalReceiver.getMnemonic(),
						TaskExecutionMode.fromAutomationExecutionModes(internalReceiver.getExecutionModes()));
			}
		} else if (plugin.getReceive() instanceof ExternalReceiver) {
			key = PluginDdBuilderNDeployerWebLogic.createExternalReceiverPluginJndiName(plugin.getCartridgeNamespace(), plugin.getCartridgeVersion(), plugin.getPluginJndiName());
		} else {
			key = null;
			deployResult.setStatus(PluginDeployStatus.FAIL);
			deployResult.addDeploymentMessage("Unsupported receiver type[" + plugin.getReceive().getClass().getName() + "] from automationMap[" + uri + "] plugin["
					+ plugin.getPluginJndiName() + "] cartridge[" + cartridge.getMnemonic() + ":" + cartridge.getVersion() + "]");

		}
		return key;
	}

	/**
	 * Tokens come from StringUtils.split, which drops empty tokens. For example,
	 * "osmmodel:/ns/1.0.0/a.xml" splits into ["osmmodel:", "ns", "1.0.0", "a.xml"], giving
	 * namespace "ns" and version "1.0.0".
	 */
	private static CartridgeDef getCartridgeFromModelUri(String uri, MetaData metaData) {
		if (StringUtils.startsWith(uri, "osmmodel:")) {
			String[] components = StringUtils.split(uri, "/");
			String modelScheme = components[0];
			String cartridgeNamespace = components[1];
			String cartridgeVersion = components[2];
			return metaData.getCartridge(cartridgeNamespace, cartridgeVersion);
		}
		return null;
	}

	/**
	 * Gathers concurrency model URIs from the model provider and the parameter, then loads and
	 * validates every policy. Policies are applied only when no error occurred at all. Otherwise
	 * every record still OK is changed to FAIL and given the combined error text.
	 */
	private static void applyConcurrencyModel(Collection<AutomationPluginDeployment> plugins) {
		StringBuilder errorMessageBuff = new StringBuilder();
		// Copying into a new list lets the parameter URIs be appended without touching the
		// provider's collection.
		Collection<String> automationConcurrencyModelUris = new ArrayList<String>(ModelResourceEntityProvider.getAllAutomationConcurrencyModelUris());
		automationConcurrencyModelUris.addAll(MetaDataManager.getMetaData().getParameterAsCollection(AUTOMATION_CONCURRENCY_MODELS_PARAM, ";,"));

		Collection<AutomationConcurrencyPolicy> validatedPolicies = validatePolicies(errorMessageBuff, automationConcurrencyModelUris);

		// A single bad model file blocks every policy, not just the policies from that file.
		if (errorMessageBuff.length() == 0) {
			for (AutomationConcurrencyPolicy policy : validatedPolicies) {
				try {
					for (TargetPluginsType targetPlugins : policy.concurrencyPolicy.getTargetPluginsArray()) {
						String cartridgeNamespace;
						String cartridgeVersion;
						// Policies loaded from a model URI take their cartridge from that URI and
						// ignore the target's namespace and version. When that cartridge is
						// unknown, both are null and the policy matches plugins in every
						// cartridge.
						if (StringUtils.startsWith(policy.policyUri, "osmmodel:")) {
							CartridgeDef cartridgeDef = getCartridgeFromModelUri(policy.policyUri, MetaDataManager.getMetaData());
							if (cartridgeDef != null) {
								cartridgeNamespace = cartridgeDef.getMnemonic();
								cartridgeVersion = cartridgeDef.getVersion();
							} else {
								cartridgeNamespace = null;
								cartridgeVersion = null;
							}
						} else {
							cartridgeNamespace = targetPlugins.getCartridgeNamespace();
							cartridgeVersion = targetPlugins.getCartridgeVersion();
						}

						XPath xpath;
						if (targetPlugins.isSetPluginSelector()) {
							xpath = XPathHelper.getXPath(targetPlugins.getPluginSelector());
						} else {
							xpath = null;
						}

						for (AutomationPluginDeployment automationPluginDeployment : plugins) {
							AutomationPlugIn plugin = automationPluginDeployment.getPlugin();
							boolean selected;
							// A blank namespace or version acts as a wildcard; a non-blank one
							// must equal the plugin's value exactly.
							if (StringUtils.isNotBlank(cartridgeNamespace) && !StringUtils.equals(cartridgeNamespace, plugin.getCartridgeNamespace())) {
								continue;
							}
							if (StringUtils.isNotBlank(cartridgeVersion) && !StringUtils.equals(cartridgeVersion, plugin.getCartridgeVersion())) {
								continue;
							}
							// The selector XPath is evaluated as a boolean against the plugin's
							// DOM. With no selector, every plugin that passes the cartridge
							// filters is selected.
							if (xpath != null) {
								selected = xpath.booleanValueOf(plugin.getDomNode());
							} else {
								selected = true;
							}
							if (selected) {
								automationPluginDeployment.setConcurrency(automationPluginDeployment.new AutomationPluginConcurrency(policy.concurrencyPolicy.getName(),
										policy.concurrencyPolicy.getScope(), policy.concurrencyPolicy.getConcurrencyLevel().intValue(), policy.policyUri));
							}

						}
					}
				} catch (Exception e) {
					// An error in one policy is recorded and the loop moves on to the next policy.
					// The buffer is no longer empty, so the block below then fails the OK records.
					errorMessageBuff.append(e.getClass().getName() + ": " + e.getMessage());
				}
			}
		}

		if (errorMessageBuff.length() > 0) {
			String errorMessages = errorMessageBuff.toString();
			for (AutomationPluginDeployment plugin : plugins) {
				if (plugin.getStatus() == PluginDeployStatus.OK) {
					plugin.setStatus(PluginDeployStatus.FAIL);
					plugin.addDeploymentMessage(errorMessages);
				}
			}
		}
	}

	/**
	 * Resolves each URI through the catalog, parses it, validates it, and collects every policy it
	 * contains together with the file's URL. A file that fails at any step adds its message to
	 * errorMessageBuff and contributes no policies.
	 */
	private static Collection<AutomationConcurrencyPolicy> validatePolicies(StringBuilder errorMessageBuff, Collection<String> automationConcurrencyModelUris) {
		Collection<AutomationConcurrencyPolicy> policiesByName = new ArrayList<AutomationConcurrencyPolicy>();
		XmlOptions parseOptions = new XmlOptions().setLoadLineNumbers();
		for (String concurrencyModelFile : automationConcurrencyModelUris) {
			try {
				FileSystemManager fileSystem = MetaDataManager.getMetaData().getFileSystemManager();
				// safeResolveUri maps the catalog URI before the file system resolves it into a
				// file object.
				FileObject fileObject = fileSystem.resolveFile(CatalogModuleUriResolver.getSystemCatalogUriResolver().safeResolveUri(concurrencyModelFile));
				InputStream inputStream = fileObject.getContent().getInputStream();
				AutomationConcurrencyModelDocument concurrencyModel = null;
				try {
					concurrencyModel = AutomationConcurrencyModelDocument.Factory.parse(inputStream, parseOptions);
				} finally {
					// The stream is closed even when parsing throws.
					IOUtils.closeQuietly(inputStream);
				}

				boolean isValid = validateXmlObject(fileObject, concurrencyModel, errorMessageBuff);
				if (isValid) {
					for (AutomationConcurrencyPolicyType concurrencyPolicy : concurrencyModel.getAutomationConcurrencyModel().getAutomationConcurrencyPolicyArray()) {
						// The stored URL is what applyConcurrencyModel checks for the model URI
						// prefix when it chooses where the cartridge comes from.
						policiesByName.add(new AutomationConcurrencyPolicy(fileObject.getURL().toString(), concurrencyPolicy));
					}
				}
			} catch (Exception e) {
				errorMessageBuff.append(e.getMessage());
			}
		}
		return policiesByName;
	}

	private static Map<AutomationPluginDeployment, AutomationPlugIn> findAutomationPlugins(FileSystemManager modelFileSystemManager) throws OMSException {
		// A TreeMap orders records by AutomationPluginDeployment's own ordering; a record that
		// compares equal to an earlier one replaces it.
		Map<AutomationPluginDeployment, AutomationPlugIn> result = new TreeMap<AutomationPluginDeployment, AutomationPlugIn>();
		Collection<String> automationMapUris = ModelResourceEntityProvider.getAllAutomationMapUris();
		XmlOptions parseOptions = new XmlOptions().setLoadLineNumbers();
		// A map that fails to resolve or parse is logged, and its plugins are missing from the
		// result.
		for (String uri : automationMapUris) {
			try {
				FileObject automationMapFile = modelFileSystemManager.resolveFile(uri);
				result.putAll(parseAndValidateAutomationMap(parseOptions, uri, automationMapFile));
			} catch (Exception e) {
				LOG.error("Failed to load automationMap at uri[" + uri + "] due to [" + e.getMessage() + "]", e);
			}
		}

		return result;
	}

	// Find the Automation Plugin's custom xsd files.
	private static XmlObject[] findCustomAutomationXSD(FileObject automationMapFile, XmlOptions parseOptions) throws XmlException, IOException, FileSystemException {
		// Accepts only regular files whose extension is exactly "xsd". A failure to read the file
		// type counts as rejection.
		FileFilter fileXsdFilter = new FileFilter() {
			@Override
			public boolean accept(FileSelectInfo fileSelectInfo) {
				try {
					if (!fileSelectInfo.getFile().getType().equals(FileType.FILE)) {
						return false;
					}
					return fileSelectInfo.getFile().getName().getExtension().equals("xsd");
				} catch (FileSystemException e) {
					return false;
				}
			}
		};

		// The schemas are looked up next to the map file. A map with no parent folder is searched
		// from its own file object.
		FileObject parentFolder = automationMapFile.getParent();
		if (parentFolder == null) {
			parentFolder = automationMapFile;
		}
		FileObject[] customXSDs = parentFolder.findFiles(new FileFilterSelector(fileXsdFilter));
		if (customXSDs == null) {
			return null;
		}

		XmlObject[] parsedCustomXsds = new XmlObject[customXSDs.length];
		int idx = 0;
		for (FileObject customXsd : customXSDs) {
			// Each schema is parsed with line numbers so validation events can report positions.
			parsedCustomXsds[idx] = XmlObject.Factory.parse(customXsd.getURL(), new XmlOptions().setLoadLineNumbers());
			idx++;
		}
		return parsedCustomXsds;
	}

	// Reparse the automationMap with the plugin's custom xsd types added.
	private static XmlObject loadCustomAutomationXSD(FileObject automationMapFile, XmlObject automationMap, XmlOptions parseOptions) throws XmlException, IOException, FileSystemException {
		XmlObject[] customXsds = findCustomAutomationXSD(automationMapFile, parseOptions);
		if (customXsds != null && customXsds.length > 0) {
			LOG.info("Loading custom schemas for automationMap[" + automationMapFile.getURL() + "]");
			// The union of the custom schema types and the built-in automation map type system
			// lets custom elements inside the map be typed. The map is then re-parsed from its
			// serialized form against that union.
			SchemaTypeLoader combinedTypeLoader = XmlBeans.typeLoaderUnion(new SchemaTypeLoader[] { XmlBeans.loadXsd(customXsds, parseOptions), AutomationPlugIn.type.getTypeSystem() });
			XmlObject automationMapWithCustomXSD = combinedTypeLoader.parse(automationMap.newInputStream(), null, parseOptions);
			return automationMapWithCustomXSD;
		}
		// With no custom schemas, the document parsed with the built-in types is returned
		// unchanged.
		return automationMap;
	}

	/**
	 * Parses the map, validates it with any custom schemas applied, and builds one record for each
	 * task automator and each notification automator. Plugins are read from the built-in-typed
	 * document, not from the re-parsed one.
	 */
	private static Map<AutomationPluginDeployment, AutomationPlugIn> parseAndValidateAutomationMap(XmlOptions parseOptions, String uri, FileObject automationMapFile) throws XmlException, IOException,
			FileSystemException, BehaviorEvaluationException {
		Map<AutomationPluginDeployment, AutomationPlugIn> result = new TreeMap<AutomationPluginDeployment, AutomationPlugIn>();
		if (LOG.isDebugEnabled()) {
			LOG.debug("Parsing and validating automationMap[" + uri + "]");
		}
		InputStream inputStream = automationMapFile.getContent().getInputStream();
		AutomationMapDocument automationMap = null;
		try {
			automationMap = AutomationMapDocument.Factory.parse(inputStream, parseOptions);
		} finally {
			IOUtils.closeQuietly(inputStream);
		}

		XmlObject automationMapWithCustomXSD = loadCustomAutomationXSD(automationMapFile, automationMap, parseOptions);
		StringBuilder messageBuff = new StringBuilder();
		boolean isXmlValid = validateXmlObject(automationMapFile, automationMapWithCustomXSD, messageBuff);

		for (AutomationPlugIn plugin : automationMap.getAutomationMap().getTaskAutomatorArray()) {
			AutomationPluginDeployment deployResult = new AutomationPluginDeployment(plugin, automationMapFile);
			// The same validation text is attached to every record from this map; it is empty when
			// the map is valid.
			deployResult.addDeploymentMessage(messageBuff.toString());

			// An invalid map marks every one of its records FAIL, and
			// validateAndDeployAutomationPlugins later skips them.
			if (!isXmlValid) {
				deployResult.setStatus(PluginDeployStatus.FAIL);
			}
			result.put(deployResult, plugin);
		}
		for (AutomationPlugIn plugin : automationMap.getAutomationMap().getNotificationAutomatorArray()) {
			AutomationPluginDeployment deployResult = new AutomationPluginDeployment(plugin, automationMapFile);
			deployResult.addDeploymentMessage(messageBuff.toString());
			if (!isXmlValid) {
				deployResult.setStatus(PluginDeployStatus.FAIL);
			}
			result.put(deployResult, plugin);
		}
		return result;
	}

	/**
	 * Loads the class through the current thread's context class loader. Any exception, such as
	 * ClassNotFoundException, is logged and yields false.
	 */
	private static boolean isAutomationPluginClassAccessible(AutomationPlugIn plugin) {
		boolean isClassAccessible = false;
		try {
			Class pluginClass = Thread.currentThread().getContextClassLoader().loadClass(plugin.getClassName());
			isClassAccessible = (pluginClass != null);
		} catch (Exception x) {
			if (LOG.isErrorEnabled()) {
				LOG.error("Unable to load class[" + plugin.getClassName() + "]", x);
			}
			isClassAccessible = false;
		}

		return isClassAccessible;
	}

	/**
	 * Script location is chosen in the order url, file, fileUrl, resource. A resource under the
	 * resource folder becomes a path below the model root, e.g. "<folder>/a.groovy" becomes
	 * modelRoot + namespace + "/" + version + "/<folder>/a.groovy". Any other resource becomes a
	 * "cp:" URI. Non-scripted implementations yield null.
	 */
	private static String getAutomationPluginScriptUri(AutomationPlugIn plugin) {
		CachedScriptParameterType script;
		if (plugin.getImplement() instanceof AbstractScriptedAutomator) {
			script = ((AbstractScriptedAutomator) plugin.getImplement()).getScript();
		} else if (plugin.getImplement() instanceof AbstractScriptedSender) {
			script = ((AbstractScriptedSender) plugin.getImplement()).getScript();
		} else {
			script = null;
		}

		String result;
		if (script != null) {
			if (script.isSetUrl()) {
				result = script.getUrl();
			} else if (script.isSetFile()) {
				result = script.getFile();
			} else if (script.isSetFileUrl()) {
				result = script.getFileUrl();
			} else if (script.isSetResource()) {
				String resource = script.getResource();
				if (resource.startsWith(ModelResourceEntityProvider.getResourceFolderName() + "/")) {
					result = ModelResourceEntityProvider.getModelRootUri() + plugin.getCartridgeNamespace() + "/" + plugin.getCartridgeVersion() + "/" + resource;
				} else {
					result = "cp:" + resource;
				}
			} else {
				result = null;
			}
		} else {
			result = null;
		}

		return result;
	}

	/**
	 * A plugin that is not scripted always passes. A scripted one passes only when its resolved
	 * script file is readable. Any exception, such as one from a null URI, is logged and yields
	 * false.
	 */
	private static boolean isAutomationPluginScriptAccessible(AutomationPlugIn plugin) {
		boolean isScriptAccessible = false;
		try {
			CachedScriptParameterType script;
			if (plugin.getImplement() instanceof AbstractScriptedAutomator) {
				script = ((AbstractScriptedAutomator) plugin.getImplement()).getScript();
			} else if (plugin.getImplement() instanceof AbstractScriptedSender) {
				script = ((AbstractScriptedSender) plugin.getImplement()).getScript();
			} else {
				script = null;
			}

			if (script != null) {
				String scriptUri = getAutomationPluginScriptUri(plugin);
				FileObject scriptFile = CatalogModuleUriResolver.getSystemCatalogUriResolver().resolveAsFileObject(scriptUri);
				isScriptAccessible = scriptFile.isReadable();
			} else if (script == null) {
				isScriptAccessible = true;
			}

		} catch (Exception e) {
			if (LOG.isErrorEnabled()) {
				LOG.error("Unable to load script[" + getAutomationPluginScriptUri(plugin) + "]");
			}
			isScriptAccessible = false;
		}

		return isScriptAccessible;
	}

	/**
	 * Uses the factory-specific helper when a non-empty factory name is set, otherwise the default
	 * one. A null helper returns false without adding a message. An exception adds a message
	 * naming the destination and factory, ending with a line separator.
	 */
	private static boolean checkJMSDestination(JMSDestination destination, StringBuilder messageBuff) {
		String destinationName = destination.getJndiName();
		String factoryName = null;
		if (destination.isSetConnectionFactory()) {
			factoryName = destination.getConnectionFactory();
		}
		try {
			JMSHelper helper;
			if (StringUtils.isNotEmpty(factoryName)) {
				helper = JMSHelper.instance(factoryName, destinationName);
			} else {
				helper = JMSHelper.instance(destinationName);
			}
			if (helper == null) {
				return false;
			}
		} catch (Exception x) {
			String errorMessage = "Unable to connect to JMS destination[" + destinationName + "]";
			if (LOG.isErrorEnabled()) {
				LOG.error(errorMessage, x);
			}
			messageBuff.append(errorMessage);
			if (StringUtils.isNotEmpty(factoryName)) {
				messageBuff.append(" factory[" + factoryName + "]");
			}
			messageBuff.append(SystemUtils.LINE_SEPARATOR);
			return false;
		}
		return true;
	}

	/**
	 * A sender always has its "to" destination checked, and its "replyTo" only when one is set. An
	 * external receiver has its "from" source checked. The results are combined with AND. Every
	 * check runs even after one fails, so all messages reach messageBuff.
	 */
	private static boolean isAutomationPluginDestAccessible(AutomationPlugIn plugin, StringBuilder messageBuff) {
		boolean isDestAccessible = true;
		try {
			if (plugin.getImplement() instanceof MessageSender) {
				MessageSender messageSender = ((MessageSender) plugin.getImplement());
				boolean isToAccessible = false;
				boolean isReplyToAccessible;
				// Both sender checks run before the results are combined, so a failing "to" does
				// not skip the "replyTo" message.
				isToAccessible = checkJMSDestination(messageSender.getTo(), messageBuff);
				if (messageSender.isSetReplyTo()) {
					isReplyToAccessible = checkJMSDestination(messageSender.getReplyTo(), messageBuff);
				} else {
					isReplyToAccessible = true;
				}
				isDestAccessible = isReplyToAccessible && isToAccessible;
			}
			if (plugin.getReceive() instanceof ExternalReceiver) {
				ExternalReceiver receiver = (ExternalReceiver) plugin.getReceive();
				boolean isFromAccessible = checkJMSDestination(receiver.getJmsSource().getFrom(), messageBuff);
				isDestAccessible = isDestAccessible && isFromAccessible;
			}
		} catch (Exception x) {
			isDestAccessible = false;
			messageBuff.append(x.getMessage());
		}
		return isDestAccessible;
	}

	private static boolean validateXmlObject(FileObject xmlFileObject, XmlObject xmlObject, StringBuilder messageBuff) throws BehaviorEvaluationException, FileSystemException {
		ModelBehaviorEvaluator behaviorEvaluator = new ModelBehaviorEvaluator(XmlObject.type.getTypeSystem());
		if (!behaviorEvaluator.evaluateBehavior(xmlObject)) {
			messageBuff.append("Failed to validate " + xmlFileObject.getURL().toString() + ". ");
			for (ConstraintBehaviorEvent event : behaviorEvaluator.getEvents()) {
				for (String message : event.getMessagesWithoutLocation()) {
					messageBuff.append(SystemUtils.LINE_SEPARATOR);
					messageBuff.append(WordUtils.capitalizeFully(event.getSeverity().toString()) + " at line " + event.getLine() + ", col " + event.getColumn() + ". " + message);
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Returns the dispatch mode of the first non-failed record grouped under the cartridge, in the
	 * order grouping met them. A cartridge with no records, or with only failed ones, gets LEGACY.
	 */
	public static PluginDispatchMode getCartridgeDispatchMode(String cartridgeNamespace, String cartridgeVersion) {
		Collection pluginsForCartridge = (Collection) allFoundPluginsByCartridge.get(MetaDataManager.getMetaData().getCartridge(cartridgeNamespace, cartridgeVersion));
		if ((pluginsForCartridge == null) || CollectionUtils.isEmpty(pluginsForCartridge)) {
			return PluginDispatchMode.LEGACY;
		}

		for (Iterator iterator = pluginsForCartridge.iterator(); iterator.hasNext();) {
			AutomationPluginDeployment pluginDeployment = (AutomationPluginDeployment) iterator.next();
			if (pluginDeployment.getStatus() != PluginDeployStatus.FAIL) {
				return getPluginDispatchMode(pluginDeployment.getPluginJndiName());
			}
		}
		return PluginDispatchMode.LEGACY;
	}

	/**
	 * The result is cached per jndi name. With INTERNAL as the default, a deployed plugin gets
	 * INTERNAL and any other gets LEGACY. With LEGACY as the default, a deployed plugin gets
	 * LEGACY if its name is bound in JNDI and INTERNAL otherwise, while an undeployed one gets
	 * LEGACY. Any other default yields LEGACY.
	 */
	public static PluginDispatchMode getPluginDispatchMode(String pluginJndiName) {
		PluginDispatchMode automatorPluginDispatchMode = PluginDispatchMode.LEGACY;

		PluginDispatchMode cachedPluginDispatchMode = automationPluginDispatchMode.get(pluginJndiName);
		if (cachedPluginDispatchMode == null) {
			switch (AutomationDispatcher.getDefaultDispatchMode()) {
			case INTERNAL:
				if (getDeployedAutomationPluginConfigs().containsKey(pluginJndiName)) {
					automatorPluginDispatchMode = PluginDispatchMode.INTERNAL;
				}
				break;
			case LEGACY:
				if (getDeployedAutomationPluginConfigs().containsKey(pluginJndiName)) {
					if (externalPluginExists(pluginJndiName)) {
						automatorPluginDispatchMode = PluginDispatchMode.LEGACY;
					} else {
						automatorPluginDispatchMode = PluginDispatchMode.INTERNAL;
					}
				} else {
					automatorPluginDispatchMode = PluginDispatchMode.LEGACY;
				}
				break;
			default:
				break;
			}
			// The cached mode holds until refresh clears the cache. The refresh listener sets the
			// new default before that clearing, so the new default takes effect from the next
			// lookup.
			automationPluginDispatchMode.put(pluginJndiName, automatorPluginDispatchMode);
		} else {
			automatorPluginDispatchMode = cachedPluginDispatchMode;
		}
		return automatorPluginDispatchMode;
	}

	/**
	 * Treats any successful JNDI lookup of the name as a bound external deployment. Naming errors
	 * count as not found and are logged only at debug level, and the context is closed in every
	 * case.
	 */
	private static boolean externalPluginExists(String pluginJndiName) {
		boolean externalPluginExists = false;
		Context ectx = null;
		try {
			ectx = new InitialContext();
			ectx.lookup(pluginJndiName);
			externalPluginExists = true;
		} catch (NamingException x) {
			if (LOG.isDebugEnabled()) {
				LOG.debug(x.getLocalizedMessage(), x);
			}
		} finally {
			try {
				if (ectx != null) {
					ectx.close();
				}
			} catch (NamingException x) {
				if (LOG.isDebugEnabled()) {
					LOG.debug(x.getLocalizedMessage(), x);
				}
			}
		}
		return externalPluginExists;
	}

	private static Map<String, AutomationPluginDeployment> getDeployedAutomationPluginConfigs() {
		return deployedAutomationPlugins;
	}

	/**
	 * True only when the plugin is deployed, has a concurrency setting, and that setting has a
	 * level.
	 */
	public static boolean isSetAutomationConcurrency(String pluginJndiName) {
		AutomationPluginDeployment deployment = getDeployedAutomationPluginConfigs().get(pluginJndiName);
		if ((deployment != null) && (deployment.getConcurrency() != null) && deployment.getConcurrency().isSetConcurrencyLevel()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns null under the same conditions that make isSetAutomationConcurrency false; otherwise
	 * the deployment's concurrency setting derives the value from the order id.
	 */
	public static String getAutomationConcurrencyUnitOfOrderValue(String pluginJndiName, long orderId) {
		AutomationPluginDeployment deployment = getDeployedAutomationPluginConfigs().get(pluginJndiName);
		if ((deployment != null) && (deployment.getConcurrency() != null) && deployment.getConcurrency().isSetConcurrencyLevel()) {
			return deployment.getConcurrency().getAutomationConcurrencyUnitOfOrderValue(orderId);
		}
		return null;
	}

	/**
	 * On a cache miss, scans the deployed records for external receivers whose source has this
	 * jndi name and caches the list, even when it is empty. The list stays cached until the next
	 * refresh.
	 */
	public static Collection<AutomationPlugIn> getExternalReceiverPlugIns(String jmsJndiName) {
		Collection<AutomationPlugIn> matchingPlugins = externalReceiverPluginByJNDI.get(jmsJndiName);
		if (matchingPlugins == null) {
			matchingPlugins = new ArrayList<AutomationPlugIn>();
			Map automationPluginConfigs = getDeployedAutomationPluginConfigs();
			for (AutomationPluginDeployment deployment : (Collection<AutomationPluginDeployment>) automationPluginConfigs.values()) {
				AutomationPlugIn plugin = deployment.getPlugin();
				if (plugin.getReceive() instanceof ExternalReceiver) {

					ExternalReceiver externalReceiver = ((ExternalReceiver) plugin.getReceive());
					String jndiName = externalReceiver.getJmsSource().getFrom().getJndiName();
					if (jndiName.equals(jmsJndiName)) {
						matchingPlugins.add(plugin);
					}
				}
			}
			externalReceiverPluginByJNDI.put(jmsJndiName, matchingPlugins);
			return matchingPlugins;
		} else {
			return matchingPlugins;
		}
	}

	/**
	 * Cached per destination and selector pair, and built from the destination-only list. Plugins
	 * without a configured selector never match. Otherwise the selectors must be equal, except for
	 * two order-state selectors.
	 */
	public static Collection<AutomationPlugIn> getExternalReceiverPlugIns(String jmsJndiName, String messageSelector) {
		Collection<AutomationPlugIn> matchingPlugins;
		MultiKey key = new MultiKey(jmsJndiName, messageSelector);
		matchingPlugins = externalReceiverPluginsByJNDIAndSelector.get(key);
		if (matchingPlugins == null) {
			matchingPlugins = new ArrayList<AutomationPlugIn>();
			Collection<AutomationPlugIn> automationPluginConfigs = getExternalReceiverPlugIns(jmsJndiName);
			for (AutomationPlugIn plugin : automationPluginConfigs) {
				ExternalReceiver externalReceiver = ((ExternalReceiver) plugin.getReceive());
				String jndiName = externalReceiver.getJmsSource().getFrom().getJndiName();
				if (jndiName.equals(jmsJndiName)) {
					if (externalReceiver.getJmsSource().isSetMessagePropertySelector()) {
						String configSelectorValue = externalReceiver.getJmsSource().getMessagePropertySelector();
						if (StringUtils.equals(configSelectorValue, messageSelector)) {
							matchingPlugins.add(plugin);
						} else if (StringUtils.equals(StringUtils.strip(messageSelector), "OSS_EVENT_TYPE = 'javax.oss.order.OrderStateChangeEvent'"
								+ " AND OSS_ORDER_CURRENT_STATE ='closed.completed'")) {
							if (StringUtils.indexOf(configSelectorValue, "OSS_EVENT_TYPE = 'javax.oss.order.OrderStateChangeEvent'"
									+ " AND OSS_ORDER_CURRENT_STATE ='closed.completed'" + " AND OSS_API_CLIENT_ID  =") == 0) {
								matchingPlugins.add(plugin);
							}
						} else if (StringUtils.equals(StringUtils.strip(messageSelector), "OSS_EVENT_TYPE = 'javax.oss.order.OrderStateChangeEvent'"
								+ " AND OSS_ORDER_CURRENT_STATE = 'open.running.suspended.failed'")) {
							if (StringUtils.indexOf(configSelectorValue, "OSS_EVENT_TYPE = 'javax.oss.order.OrderStateChangeEvent'"
									+ " AND OSS_ORDER_CURRENT_STATE = 'open.running.suspended.failed'" + " AND OSS_API_CLIENT_ID  =") == 0) {
								matchingPlugins.add(plugin);
							}
						}
					}
				}
			}
			externalReceiverPluginsByJNDIAndSelector.put(key, matchingPlugins);
			return matchingPlugins;
		} else {
			return matchingPlugins;
		}
	}

	/**
	 * MultiKey equality depends on position, so callers must always pass namespace, version and
	 * mnemonic in this order.
	 */
	public static MultiKey createExternalReceiverKey(String cartridgeNamespace, String cartridgeVersion, String taskMnemonic) {
		MultiKey key = new MultiKey(cartridgeNamespace, cartridgeVersion, taskMnemonic);
		return key;
	}

	/**
	 * Each thread keeps its own instance per plugin. On a miss, this switches the thread to the
	 * provider's class loader and creates the class with its no-arg constructor. It then sets the
	 * environment provider, calls ejbCreate then ejbActivate, and caches the instance. The finally
	 * block restores the original loader, and a failure caches nothing, so the next call tries
	 * again.
	 */
	public static AbstractAutomator getLocalAutomator(String pluginJndiName, InitialContext namingContext, Controller controllerBean) throws ClassNotFoundException, InstantiationException, IllegalAccessException,
			AutomationException, RemoteException, CreateException {

		AbstractAutomator localAutomator = tlLocalAutomators.get(pluginJndiName);
		if (localAutomator == null) {
			AutomationPlugIn pluginConfig = getDeployedAutomationPluginConfigs().get(pluginJndiName).getPlugin();
			AutomatorEnvironmentProvider envProvider = new InnearEarAutomationEnvironmentProvider(pluginConfig, namingContext, controllerBean);

			ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
			try {
				Thread.currentThread().setContextClassLoader(envProvider.getContextClassLoader());

				Class pluginClass = Thread.currentThread().getContextClassLoader().loadClass(pluginConfig.getClassName());
				localAutomator = (AbstractAutomator) pluginClass.newInstance();
				localAutomator.setAutomatorEnvirnmentProvider(envProvider);
				localAutomator.ejbCreate();
				localAutomator.ejbActivate();
				tlLocalAutomators.put(pluginJndiName, localAutomator);
			} finally {
				Thread.currentThread().setContextClassLoader(originalClassLoader);
			}
		}
		return localAutomator;

	}

	/**
	 * Pairs a parsed policy with the URL of the file that held it; applyConcurrencyModel uses that
	 * URL to decide where a policy's cartridge comes from.
	 */
	static class AutomationConcurrencyPolicy {

		String policyUri;

		AutomationConcurrencyPolicyType concurrencyPolicy;

		public AutomationConcurrencyPolicy(String policyUri, AutomationConcurrencyPolicyType concurrencyPolicy) {
			this.policyUri = policyUri;
			this.concurrencyPolicy = concurrencyPolicy;
		}
	}

	/**
	 * FAIL keeps a record out of the deployed map (unless applyConcurrencyModel sets it after
	 * deployment) and makes the summary log at error level. WARN records are still deployed but
	 * keep their status. OK is set only after successful registration and can later be changed to
	 * FAIL by concurrency model errors.
	 */
	enum PluginDeployStatus {
		OK,
		FAIL,
		WARN;
	}
}
