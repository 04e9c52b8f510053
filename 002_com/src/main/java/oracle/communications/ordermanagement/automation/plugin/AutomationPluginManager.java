/*
 * Discovers automation plugins declared in the model's automation map documents, checks each one,
 * registers the usable ones with the automation event dispatcher, and then answers runtime
 * questions about them. refresh drives the cycle: findAutomationPlugins parses and
 * schema-validates every map into AutomationPluginDeployment records, and
 * validateAndDeployAutomationPlugins walks each record through cartridge, class, script, JMS
 * destination and key checks before registering it. applyConcurrencyModel then attaches
 * concurrency policies to the records. The result maps are static and replaced as a whole on each
 * refresh, while the dispatch-mode and external-receiver lookup caches are cleared at that point
 * and refilled lazily by the query methods. Local automator instances are created once per thread
 * and JNDI name, and a model refresh discards them.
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

/**
 * Automation plugin deployer class
 */
public class AutomationPluginManager {

  /**
   * Name of the metadata parameter whose entries are added to the model's own concurrency model
   * URIs in applyConcurrencyModel.
   */
  private static final String AUTOMATION_CONCURRENCY_MODELS_PARAM = "AutomationConcurrencyModels";

  /**
   * Per-thread cache of instantiated automators keyed by plugin JNDI name, filled by
   * getLocalAutomator. The refresh listener replaces the whole map so that automators built from
   * an older model are no longer handed out on any thread.
   */
  private static ThreadLocalMap<String, AbstractAutomator> tlLocalAutomators = new ThreadLocalMap<String, AbstractAutomator>();

  /**
   * Every plugin found in the automation maps, including those that failed, keyed by its
   * deployment record. Starts empty and is reassigned, not mutated, by refresh. The TreeMap built
   * in findAutomationPlugins orders the keys by the deployment's own comparison.
   */
  private static Map<AutomationPluginDeployment, AutomationPlugIn> allFoundPlugins =
      Collections.emptyMap();

  /**
   * The same deployments grouped by the cartridge their namespace and version resolve to. Plugins
   * whose cartridge is unknown are left out; getCartridgeDispatchMode reads this map.
   */
  private static Map<CartridgeDef, Collection<AutomationPluginDeployment>> allFoundPluginsByCartridge =
      Collections.emptyMap();

  /**
   * Deployments that passed every check and were registered, keyed by the JNDI name built in
   * createPluginKey. Every runtime lookup (dispatch mode, concurrency, external receivers, local
   * automators) reads from here.
   */
  private static Map<String, AutomationPluginDeployment> deployedAutomationPlugins =
      Collections.emptyMap();

  /**
   * Lazily built cache from a JMS source JNDI name to the external receiver plugins listening on
   * it. It is cleared on refresh because its lists are derived from deployedAutomationPlugins.
   */
  private static final Map<String, Collection<AutomationPlugIn>> externalReceiverPluginByJNDI =
      new ConcurrentHashMap<String, Collection<AutomationPlugIn>>();

  /**
   * Lazily built cache keyed by (JMS JNDI name, message selector) holding the receivers whose
   * configured selector matches. It is cleared on refresh for the same reason as the cache above.
   */
  private static final Map<MultiKey, Collection<AutomationPlugIn>> externalReceiverPluginsByJNDIAndSelector =
      new ConcurrentHashMap<MultiKey, Collection<AutomationPlugIn>>();


  /**
   * Cache of the dispatch mode decided per plugin JNDI name in getPluginDispatchMode. It is
   * cleared on refresh, so a changed default dispatch mode only takes effect for names looked up
   * after the refresh.
   */
  private static final Map<String, PluginDispatchMode> automationPluginDispatchMode =
      new ConcurrentHashMap<String, PluginDispatchMode>();

  private static final Log LOG = LogFactory.getLog(AutomationPluginManager.class);
  private static final String FAILED_TO_GET_AUTOMATION_EVENT_DISPATCHER_MSG =
      "Failed to get automation event dispatcher due to ";

  /**
   * Outcome of a deployment record. FAIL makes validateAndDeployAutomationPlugins skip or stop a
   * plugin, and FAIL in any record makes the summary log at error level. WARN still registers the
   * plugin and keeps it in the deployed map, but the status is never raised to OK.
   */
  enum PluginDeployStatus {
    OK, FAIL, WARN
  };

  // Listens to external jms and forwards the messages to the local ejb context
  // (which runs the automators).
  private static final ExternalReceiverManager externalReceiverManager = new ExternalReceiverManager();

  static {
    // If a refresh is needed then invalidate the automation cache
    RefreshListenerRegistry refreshListenerRegistry = ListenerRegistryFactory
        .getRefreshListenerRegistry();
    // Without a registry no listener is installed, and refresh only runs when some other code
    // calls it.
    if (refreshListenerRegistry != null) {
      refreshListenerRegistry.addListener(new RefreshListener() {
        public void refresh() {
          // The default dispatch mode is re-read from metadata on every refresh, falling back to
          // INTERNAL when the parameter is absent.
          String paramValue =
              MetaDataManager.getMetaData().getParameter(AutomationDispatcher.DEFAULT_DISPATCH_MODE,
                  PluginDispatchMode.INTERNAL.name());
          // valueOf throws for any text that is not an enum constant name. The catch only logs, so
          // the previous default mode stays in force.
          try {
            AutomationDispatcher.setDefaultDispatchMode(PluginDispatchMode.valueOf(paramValue));
          } catch (Exception x) {
            LOG.warn("Invalid config param " + AutomationDispatcher.DEFAULT_DISPATCH_MODE + "["
                + paramValue + "].");
          }
          // Dropping the thread-local map before reloading means automators are rebuilt against
          // the new deployments the next time each thread asks for one.
          tlLocalAutomators = new ThreadLocalMap<String, AbstractAutomator>();
          AutomationPluginManager.refresh(MetaDataManager.getMetaData().getFileSystemManager());
        }
      });
    }
  }

  /**
   * Rebuilds all plugin state from the given file system. Each step depends on the one before:
   * grouping needs the found plugins, deployment fills the map the caches are built from, and the
   * listeners and notification refresh need the deployed set. An OMSException from discovery or
   * the notification refresh is logged and swallowed, so callers cannot tell that the refresh was
   * partial.
   */
  public static void refresh(FileSystemManager modelFileSystemManager) {
    try {
      // 1 - Find all automation plugins defined in the models
      allFoundPlugins = findAutomationPlugins(modelFileSystemManager);

      // The grouping is built in a local map and published with one assignment, so readers of
      // allFoundPluginsByCartridge see either the old grouping or the complete new one.
      Map<CartridgeDef, Collection<AutomationPluginDeployment>> newAllFoundPluginsByCartridge =
          new HashMap<CartridgeDef, Collection<AutomationPluginDeployment>>();
      MetaData metaData = MetaDataManager.getMetaData();
      for (AutomationPluginDeployment deployment : allFoundPlugins.keySet()) {
        String cartridgeNamespace = deployment.getPlugin().getCartridgeNamespace();
        String cartridgeVersion = deployment.getPlugin().getCartridgeVersion();
        CartridgeDef cartridge = metaData.getCartridge(cartridgeNamespace, cartridgeVersion);
        // A plugin whose namespace and version name no loaded cartridge is left out of the
        // grouping. validateAndDeployAutomationPlugins later marks it FAIL for the same reason.
        if (cartridge != null) {
          Collection<AutomationPluginDeployment> plugins = newAllFoundPluginsByCartridge.get(cartridge);
          if (plugins == null) {
            plugins = new ArrayList<AutomationPluginDeployment>();
            newAllFoundPluginsByCartridge.put(cartridge, plugins);
          }
          plugins.add(deployment);
        }
      }
      allFoundPluginsByCartridge = newAllFoundPluginsByCartridge;

      // 2 - Validate them and deploy them to the current runtime
      deployedAutomationPlugins = validateAndDeployAutomationPlugins(allFoundPlugins);

      // Remove references to previously loaded automation plugins
      externalReceiverPluginByJNDI.clear();
      // Both receiver caches and the dispatch-mode cache are emptied only after
      // deployedAutomationPlugins has been replaced, so their next fill is computed from the new
      // deployments.
      externalReceiverPluginsByJNDIAndSelector.clear();

      automationPluginDispatchMode.clear();

      // Start listeners for external jms automators
      try {
        // Only registered deployments are passed, so plugins that failed any check get no external
        // JMS listener. Any failure here is rethrown unchecked and escapes refresh, unlike
        // discovery errors.
        externalReceiverManager.startListening(deployedAutomationPlugins.values());
      } catch (Exception x) {
        LOG.fatal("Failed to start external JMS receiver listeners");
        throw new RuntimeException(x);
      }

      // 3 - Update notification definitions
      // this informs the model about any new notifications defined via automation maps'
      // <notificationAutomator>, and about the task automators registered in step 2
      ((BaseMetaData) MetaDataManager.getMetaData()).refreshNotificationDefinitions();
      ((BaseMetaData) MetaDataManager.getMetaData()).refreshTaskPluginRegsitrations();

    } catch (OMSException e) {
      // Reached when plugin discovery or the notification and task registration refresh throws.
      // The new plugin maps may already be installed at that point.
      LOG.error("Failed to find automation plugins due to [" + e.getMessage() + "]", e);
    }
  }

  /** Stops the listeners that the last refresh started for the external receivers. */
  public static void stopListening() {
    // Delegates to the shared receiver manager that refresh started listening with.
    externalReceiverManager.stopListening();
  }

  /**
   * Unregisters every plugin found by the last refresh, including those whose deployment failed,
   * since allFoundPlugins keeps failed records as well.
   */
  public static void unRegisterAllAutomationPlugins() throws OMSException {
    AutomationPluginManager.unRegisterAutomationPlugins(allFoundPlugins.values());
  }

  /**
   * Each plugin is handled on its own: an OMSException for one is logged as a warning and the loop
   * continues with the rest.
   */
  private static void unRegisterAutomationPlugins(Collection<AutomationPlugIn> plugins) {
    for (AutomationPlugIn plugin : plugins) {
      try {
        AutomationPluginManager.unRegisterAutomationPlugin(plugin);
      } catch (OMSException x) {
        LOG.warn(x.getMessage(), x);
      }
    }
  }

  /**
   * Rebuilds the same AutomatorInfo from the plugin's DOM element and cartridge coordinates that
   * registration used, and asks the event dispatcher to drop it. Naming and remote failures are
   * wrapped in OMSException with a common message prefix.
   */
  private static void unRegisterAutomationPlugin(AutomationPlugIn plugin) throws OMSException {

    EventDispatcherLocal eventRegistery = null;

    try {
      eventRegistery = AutomationEventInjector.getEventDispatcher();

      AutomatorInfo automatorInfo =
          AutomatorInfoBuilder.initAutomatorInfo((Element) plugin.getDomNode(),
              plugin.getCartridgeNamespace(), plugin.getCartridgeVersion());
      RegisterEventHandler.unregisterEvent(eventRegistery, automatorInfo);
    } catch (RemoteException | NamingException e) {
      throw new OMSException(FAILED_TO_GET_AUTOMATION_EVENT_DISPATCHER_MSG + e.getMessage(), e);
    }
  }

  /**
   * Registers the plugin's AutomatorInfo with the automation event dispatcher. On a server that is
   * not primary the call does nothing and returns normally, so the caller still records the plugin
   * as deployed.
   */
  private static void registerAutomationPlugin(AutomationPlugIn plugin) throws OMSException {
    // Registration is a cluster-wide side effect and is done only from the primary server; other
    // servers still keep the deployment locally.
    if (HandlerFactoryProxy.getHandlerFactory().isPrimaryServer()) {
      EventDispatcherLocal eventRegistery = null;
      try {
        eventRegistery = AutomationEventInjector.getEventDispatcher();
        AutomatorInfo automatorInfo =
            AutomatorInfoBuilder.initAutomatorInfo((Element) plugin.getDomNode(),
                plugin.getCartridgeNamespace(), plugin.getCartridgeVersion());
        RegisterEventHandler.registerEvent(eventRegistery, automatorInfo);

      } catch (RemoteException | NamingException e) {
        throw new OMSException(FAILED_TO_GET_AUTOMATION_EVENT_DISPATCHER_MSG + e.getMessage(), e);
      }
    }
  }

  /**
   * Validates and deploys all of the given plugins.
   * 
   * @param plugins The plugins to be deployed
   * @return The registered plugin deployments, keyed by their jndi name.
   */
  private static Map<String, AutomationPluginDeployment> validateAndDeployAutomationPlugins(
      Map<AutomationPluginDeployment, AutomationPlugIn> plugins) {

    // An empty or null input yields an empty map with no validation, concurrency application or
    // summary logging.
    if (MapUtils.isEmpty(plugins)) {
      return Collections.emptyMap();
    }

    if (LOG.isInfoEnabled()) {
      LOG.info("Validating and deploying " + plugins.size() + " automation plugins - RUNNING");
    }
    Map<String, AutomationPluginDeployment> result = new HashMap<String, AutomationPluginDeployment>();
    // Checks run in a fixed order for each record: cartridge, class, script, JMS destinations,
    // key, and task mnemonic for external receivers, then registration. The first failing check
    // records a message and the remaining checks are skipped.
    for (AutomationPluginDeployment deployResult : plugins.keySet()) {
      AutomationPlugIn plugin = deployResult.getPlugin();
      String uri = deployResult.getAutomationMapFile().getName().getURI();
      SolutionContext sctx = null;
      // Records already marked FAIL by schema validation in parseAndValidateAutomationMap get no
      // further checks and are never registered.
      if (deployResult.getStatus() == PluginDeployStatus.FAIL) {
        continue;
      }
      try {
        CartridgeDef cartridge =
            MetaDataManager.getMetaData().getCartridge(plugin.getCartridgeNamespace(),
                plugin.getCartridgeVersion());
        // An unknown cartridge is recorded as a failure before a solution context is entered. The
        // finally block then receives a null context.
        if (cartridge == null) {
          deployResult.setStatus(PluginDeployStatus.FAIL);
          deployResult.addDeploymentMessage("Unkown cartridge[" + plugin.getCartridgeNamespace()
              + ":" + plugin.getCartridgeVersion() + "] for plugin from automationMap[" + uri + "]");
          continue;
        }
        // The class, script, task lookups and registration below run inside the cartridge's
        // solution context. The finally block exits it whatever the outcome.
        sctx = SolutionContext.enterSolutionContext(cartridge.getID());

        // The accessibility checks nest, so a class that cannot be loaded reports only the class
        // message, and a missing script reports only the script message.
        boolean isClassAccessible = isAutomationPluginClassAccessible(plugin);
        if (isClassAccessible) {
          boolean isScriptAccessible = isAutomationPluginScriptAccessible(plugin);
          if (isScriptAccessible) {
            StringBuilder buff = new StringBuilder();
            boolean isDestAccessible = isAutomationPluginDestAccessible(plugin, buff);
            if (!isDestAccessible) {
              deployResult.setStatus(PluginDeployStatus.FAIL);
              deployResult.addDeploymentMessage(buff.toString());
            }

            // A destination failure has already set FAIL and the collected JMS messages; such a
            // plugin gets no key and no registration.
            if (isDestAccessible) {

              // A null key means the receiver type is unsupported; createPluginKey has already
              // marked the record FAIL, so the block below is skipped.
              String key = createPluginKey(deployResult, plugin, uri, cartridge);
              if (key != null) {
                // The plugin's own JNDI name is overwritten with the computed key. Registration
                // and every later lookup by name use this value.
                plugin.setPluginJndiName(key);

                // For an external receiver the task mnemonic is checked first as given, then
                // capitalised with "Task" appended; for example "provision" is looked up again as
                // "ProvisionTask". If neither exists the record becomes WARN but the plugin is
                // still registered.
                if (plugin.getReceive() instanceof ExternalReceiver) {
                  String taskMnemonic =
                      InnerEarExternalReceiverDispatcher.getMnemonicFromPlugin(plugin);
                  if (taskMnemonic != null) {
                    Task task =
                        MetaDataManager.getMetaData().getTask(taskMnemonic, cartridge.getID());
                    if (task == null) {
                      String capitalizedTaskMnenomonic =
                          WordUtils.capitalize(taskMnemonic) + "Task";
                      Task capitalizedTask =
                          MetaDataManager.getMetaData().getTask(capitalizedTaskMnenomonic,
                              cartridge.getID());
                      if (capitalizedTask == null) {
                        deployResult.setStatus(PluginDeployStatus.WARN);
                        deployResult.addDeploymentMessage("Invalid task[" + taskMnemonic
                            + "], cartridge[" + cartridge.getMnemonic() + ":"
                            + cartridge.getVersion() + "] from automationMap[" + uri + "]");
                      }
                    }
                  }
                }

                // lets try to register the plugin listener now.
                try {
                  // The key goes into the result only after registration returns without throwing.
                  // A registration exception sets FAIL and the plugin is left out of the deployed
                  // map.
                  registerAutomationPlugin(plugin);

                  deployResult.setPluginJndiName(key);
                  result.put(key, deployResult);
                  // A WARN set by the task check is kept, and the plugin stays in the result. Only
                  // records without a warning are raised to OK and get the deployment-source
                  // message.
                  if (deployResult.getStatus() != PluginDeployStatus.WARN) {
                    deployResult.setStatus(PluginDeployStatus.OK);

                    // The source note is added only for maps that do not come from the model's own
                    // resource scheme.
                    if ((uri != null) && !uri.startsWith(ModelResourceEntityProvider.getModelScheme())) {
                      deployResult.addDeploymentMessage("Deployed from " + uri);
                    }
                    if (LOG.isDebugEnabled()) {
                      LOG.debug("Activated plugin[" + plugin.getPluginJndiName()
                          + "] from automationMap[" + uri + "] cartridge[" + cartridge.getMnemonic()
                          + ":" + cartridge.getVersion() + "]");
                      LOG.debug(XMLHelper.prettyPrintXML(plugin.getDomNode()));
                    }
                  }
                } catch (Exception x) {
                  if (LOG.isErrorEnabled()) {
                    LOG.error("Registration failed for plugin[" + plugin.getPluginJndiName() + "].",
                        x);
                  }
                  deployResult.setStatus(PluginDeployStatus.FAIL);
                  deployResult.addDeploymentMessage("Registration failure. " + x.getMessage());
                }
              }
            }
          } else if (!isScriptAccessible) {
            deployResult.setStatus(PluginDeployStatus.FAIL);
            deployResult.addDeploymentMessage("Unable to load script["
                + getAutomationPluginScriptUri(plugin) + "] from file["
                + CatalogModuleUriResolver.getSystemCatalogUriResolver()
                    .resolveAsFileObject(getAutomationPluginScriptUri(plugin)) + "]");
          }
        } else if (!isClassAccessible) {
          deployResult.setStatus(PluginDeployStatus.FAIL);
          deployResult.addDeploymentMessage("Unable to load class[" + plugin.getClassName()
              + "]  automationMap[" + uri + "]");
        }
      } catch (Exception e) {
        deployResult.setStatus(PluginDeployStatus.FAIL);
        deployResult.addDeploymentMessage("Failed to deploy due to [" + e.getMessage()
            + "] from, automationMap[" + uri + "]");
        LOG.error("Failed to load automationPlugin[" + plugin.getPluginJndiName()
            + "] from automationMap[" + uri + "] cartridge[" + plugin.getCartridgeNamespace() + ":"
            + plugin.getCartridgeVersion() + "] due to [" + e.getMessage() + "]", e);
      } finally {
        // exitSolutionContext is also reached with a null context when the cartridge lookup failed
        // or threw before the context was entered.
        SolutionContext.exitSolutionContext(sctx);
      }
    }

    // Concurrency policies are applied to every record, not only the registered ones. When policy
    // validation fails, only the records that are OK at this point are turned into failures.
    applyConcurrencyModel(plugins.keySet());

    if (LOG.isInfoEnabled()) {
      LOG.info("Validating and deploying " + plugins.size() + " automation plugins - COMPLETE");
    }

    // The summary runs after applyConcurrencyModel so that failures caused by the concurrency
    // policies show up in the table.
    logPluginDeploymentSummary(plugins);

    return result;
  }

/**
 * write the automation plugin deployment to the log appropriate to the success of the operations 
 * - errors if something failed and info if ok
 */
private static void logPluginDeploymentSummary(
    Map<AutomationPluginDeployment, AutomationPlugIn> plugins) {
  // A single FAIL record switches the whole summary table to error level. WARN records alone keep
  // it at info level.
  boolean hasPluginDeploymentFailed = hasPluginDeploymentFailed(plugins.keySet());

    if (hasPluginDeploymentFailed) {
      if (LOG.isErrorEnabled()) {
        LOG.error("Deployment of one or more plugins failed. "
            + "Check below table to find failed plugins and take corrective action.");
        LOG.error(AutomationPluginDeployment.getPluginDeploySummary(plugins.keySet(), new StringBuilder())
            .toString());
      }
    } else {

      if (LOG.isInfoEnabled()) {
        LOG.info(AutomationPluginDeployment.getPluginDeploySummary(plugins.keySet(), new StringBuilder())
            .toString());
      }
    }

}

/**
 * Has any plugin in the given plugins bean failed to deploy?
 */
private static boolean hasPluginDeploymentFailed(Collection<AutomationPluginDeployment> pluginKeySet) {
  // Returns on the first FAIL found; an empty collection yields false.
  for (AutomationPluginDeployment deployResult : pluginKeySet) {
      if (deployResult.getStatus() == PluginDeployStatus.FAIL) {
        return true;
      }
    }
    return false;
  }

  /**
   * Builds the JNDI name under which a plugin is registered, chosen by receiver type. It returns
   * null, after marking the record FAIL with a message naming the receiver class, for any receiver
   * that is neither internal nor external.
   */
  private static String createPluginKey(AutomationPluginDeployment deployResult,
      AutomationPlugIn plugin, String uri, CartridgeDef cartridge) {
    String key;
    if (plugin.getReceive() instanceof InternalReceiver) {
      InternalReceiver internalReceiver = (InternalReceiver) plugin.getReceive();

      // An internal receiver with an event set is a notification automator and gets a notification
      // name. Without an event it is a task automator keyed by cartridge namespace, version, task
      // mnemonic and the execution mode derived from the configured modes.
      if (internalReceiver.isSetEvent()) {
        // <notificationAutomator>
        key = AutomatorInfoBuilder.createPluginNotificationJndiName(plugin);
      } else {
        // <taskAutomator>
        key =
            AutomatorInfoBuilder.createPluginInternalReceiverJndiName(
                plugin.getCartridgeNamespace(), plugin.getCartridgeVersion(),
                internalReceiver.getMnemonic(),
                TaskExecutionMode.fromAutomationExecutionModes(internalReceiver
                    .getExecutionModes()));
      }
    } else if (plugin.getReceive() instanceof ExternalReceiver) {

      // The external name is derived from the plugin's current JNDI name value together with its
      // cartridge namespace and version.
      key =
          PluginDdBuilderNDeployerWebLogic.createExternalReceiverPluginJndiName(
              plugin.getCartridgeNamespace(), plugin.getCartridgeVersion(),
              plugin.getPluginJndiName());
    } else {
      key = null;
      deployResult.setStatus(PluginDeployStatus.FAIL);
      deployResult.addDeploymentMessage("Unsupported receiver type["
          + plugin.getReceive().getClass().getName() + "] from automationMap[" + uri + "] plugin["
          + plugin.getPluginJndiName() + "] cartridge[" + cartridge.getMnemonic() + ":"
          + cartridge.getVersion() + "]");
    }
    return key;
  }

  private static CartridgeDef getCartridgeFromModelUri(String uri, MetaData metaData) {
    if (StringUtils.startsWith(uri, "osmmodel:")) {
      String[] components = StringUtils.split(uri, "/");
      @SuppressWarnings("unused")
      String scheme = components[0];
      String cartridgeNamespace = components[1];
      String cartridgeVersion = components[2];
      return metaData.getCartridge(cartridgeNamespace, cartridgeVersion);
    }
    return null;
  }

  /**
   * Attaches concurrency policies to the matching deployments. The policies come from the model's
   * concurrency model files plus the URIs listed in the AutomationConcurrencyModels parameter.
   * Policies are applied only if every file parsed and validated. Any error, whether in validation
   * or in applying a policy, marks every record that is currently OK as FAIL with the collected
   * messages.
   */
  private static void applyConcurrencyModel(Collection<AutomationPluginDeployment> plugins) {

    StringBuilder errorMessageBuff = new StringBuilder();

    // The provider's list is copied into a new ArrayList so the parameter entries can be appended
    // to it.
    Collection<String> automationConcurrencyModelUris =
        new ArrayList<String>(ModelResourceEntityProvider.getAllAutomationConcurrencyModelUris());
    automationConcurrencyModelUris.addAll(MetaDataManager.getMetaData().getParameterAsCollection(
        AUTOMATION_CONCURRENCY_MODELS_PARAM, ";,"));

    Collection<AutomationConcurrencyPolicy> validatedPolicies =
        validatePolicies(errorMessageBuff, automationConcurrencyModelUris);

    // One invalid file blocks all policies, including those from valid files.
    if (errorMessageBuff.length() == 0) {
      for (AutomationConcurrencyPolicy policy : validatedPolicies) {
        try {
          // Apply the concurrency policies on to the matching plugins
          for (TargetPluginsType targetPlugins : policy.concurrencyPolicy.getTargetPluginsArray()) {
            String cartridgeNamespace;
            String cartridgeVersion;
            // A policy that comes from a model file is scoped to that file's cartridge, and the
            // target's own namespace and version are ignored. If the cartridge cannot be resolved
            // both stay null, and the target then matches plugins of every cartridge.
            if (StringUtils.startsWith(policy.policyUri, "osmmodel:")) {
              CartridgeDef cartridgeDef =
                  getCartridgeFromModelUri(policy.policyUri, MetaDataManager.getMetaData());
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
            // Without a plugin selector every plugin that passes the cartridge filter is selected.
            XPath xpath;
            if (targetPlugins.isSetPluginSelector()) {
              xpath = XPathHelper.getXPath(targetPlugins.getPluginSelector());
            } else {
              xpath = null;
            }
            for (AutomationPluginDeployment automationPluginDeployment : plugins) {

              AutomationPlugIn plugin = automationPluginDeployment.getPlugin();
              // A blank namespace or version acts as a wildcard. With namespace "Cart" and a blank
              // version, plugins of every version of Cart match.
              if (((StringUtils.isNotBlank(cartridgeNamespace) == false)
                  || StringUtils.equals(cartridgeNamespace, plugin.getCartridgeNamespace()))
                  && ((StringUtils.isNotBlank(cartridgeVersion) == false) || StringUtils.equals(
                      cartridgeVersion, plugin.getCartridgeVersion()))) {
                boolean selected;
                if (xpath != null) {
                  selected = xpath.booleanValueOf(plugin.getDomNode());
                } else {
                  selected = true;
                }
                // A new concurrency object replaces any earlier one, so when several policies
                // select the same plugin the last one applied wins.
                if (selected) {
                  automationPluginDeployment.setConcurrency(automationPluginDeployment.new AutomationPluginConcurrency(
                      policy.concurrencyPolicy.getName(), policy.concurrencyPolicy.getScope(),
                      policy.concurrencyPolicy.getConcurrencyLevel().intValue(), policy.policyUri));
                }
              }
            }
          }

        } catch (Exception e) {
          errorMessageBuff.append(e.getClass().getName() + ": " + e.getMessage());
        }
      }
    }

    // Only records that are OK are changed here. WARN and already failed records keep their
    // status, and the error text is appended only to the records that are switched to FAIL.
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
   * Pairs a parsed concurrency policy with the URL of the file it came from. applyConcurrencyModel
   * uses that URL to decide whether the policy is scoped to a model cartridge.
   */
  static class AutomationConcurrencyPolicy {
    String policyUri;
    AutomationConcurrencyPolicyType concurrencyPolicy;

    public AutomationConcurrencyPolicy(String policyUri,
        AutomationConcurrencyPolicyType concurrencyPolicy) {
      this.policyUri = policyUri;
      this.concurrencyPolicy = concurrencyPolicy;
    }
  }

  /**
   * Parses and validates each concurrency model file and returns its policies in file order. A
   * file that fails to resolve, parse or validate adds text to errorMessageBuff and contributes no
   * policies. Processing continues with the next file either way.
   */
  private static Collection<AutomationConcurrencyPolicy> validatePolicies(
      StringBuilder errorMessageBuff, Collection<String> automationConcurrencyModelUris) {
    Collection<AutomationConcurrencyPolicy> policiesByName =
        new ArrayList<AutomationConcurrencyPolicy>();

    XmlOptions parseOptions = new XmlOptions().setLoadLineNumbers();

    for (String concurrencyModelFile : automationConcurrencyModelUris) {
      try {

        FileSystemManager fileSystem =
            MetaDataManager.getMetaData().getFileSystemManager();

        // Each URI is first resolved through the system catalog before the file system looks it
        // up, so catalog-mapped names also work.
        FileObject fileObject =
            fileSystem.resolveFile(CatalogModuleUriResolver.getSystemCatalogUriResolver()
                .safeResolveUri(concurrencyModelFile));

        InputStream inputStream = fileObject.getContent().getInputStream();
        AutomationConcurrencyModelDocument concurrencyModel = null;
        try {
          concurrencyModel =
              AutomationConcurrencyModelDocument.Factory.parse(inputStream, parseOptions);
        } finally {
          IOUtils.closeQuietly(inputStream);
        }

        // Validation messages go into the same buffer the caller checks. A file that fails
        // validation therefore blocks every policy, even though its own policies are simply
        // skipped here.
        boolean isValid = validateXmlObject(fileObject, concurrencyModel, errorMessageBuff);
        if (isValid) {
          // Extract policies from the model.
          for (AutomationConcurrencyPolicyType concurrencyPolicy : concurrencyModel
              .getAutomationConcurrencyModel()
              .getAutomationConcurrencyPolicyArray()) {
            // The file URL, not the configured URI, is recorded. applyConcurrencyModel tests this
            // URL for the model scheme.
            policiesByName.add(new AutomationConcurrencyPolicy(
                fileObject.getURL().toString(), concurrencyPolicy));
          }
        }
      } catch (Exception e) {
        errorMessageBuff.append(e.getMessage());
        continue;
      }
    }
    return policiesByName;
  }

  /**
   * Parses every automation map URI known to the model and merges their deployment records into
   * one sorted map. A map that fails to resolve or parse is logged and skipped, so one broken file
   * does not stop discovery of the others.
   */
  private static Map<AutomationPluginDeployment, AutomationPlugIn> findAutomationPlugins(FileSystemManager modelFileSystemManager)
      throws OMSException {
    Map<AutomationPluginDeployment, AutomationPlugIn> result =
        new TreeMap<AutomationPluginDeployment, AutomationPlugIn>();

    Collection<String> automationMapUris = ModelResourceEntityProvider.getAllAutomationMapUris();

    XmlOptions parseOptions = new XmlOptions().setLoadLineNumbers();

    for (String uri : automationMapUris) {
      try {
        FileObject automationMapFile = modelFileSystemManager.resolveFile(uri);

        // putAll into the TreeMap, so a record that compares equal to one from an earlier map
        // replaces that entry.
        result.putAll(parseAndValidateAutomationMap(parseOptions, uri, automationMapFile));
      } catch (Exception e) {
        LOG.error("Failed to load automationMap at uri[" + uri + "] due to [" + e.getMessage()
            + "]", e);
      }
    }

    return result;
  }

  /**
   * Collects and parses the .xsd files that the selector finds under the automation map's folder.
   * When the map has no parent, the map file itself is searched. A null from findFiles is passed
   * on as null, and an unreadable XSD throws to the caller.
   */
  private static XmlObject[] findCustomAutomationXSD(FileObject automationMapFile,
      XmlOptions parseOptions) throws XmlException, IOException, FileSystemException {

    FileFilter filter = new FileFilter() {

      @Override
      public boolean accept(final FileSelectInfo fileSelectInfo) {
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
    
    // getParent can return null for a file-system root.
    FileObject parentFolder = automationMapFile.getParent();
    
    if(parentFolder == null){
      parentFolder = automationMapFile;
    }
    
    FileObject[] customXSDs = parentFolder.findFiles(new FileFilterSelector(filter));
    if (customXSDs == null) {
      return null;
    }

    XmlObject[] parsedCustomXsds = new XmlObject[customXSDs.length];

    int idx = 0;
    for (FileObject customXsd : customXSDs) {
      // Each XSD is parsed with fresh options that keep line numbers; the parseOptions argument is
      // not used here.
      parsedCustomXsds[idx] =
          XmlObject.Factory.parse(customXsd.getURL(), new XmlOptions().setLoadLineNumbers());
      idx++;
    }
    return parsedCustomXsds;
  }

  /**
   * Returns the automation map re-parsed against its schema types joined with any custom XSDs
   * beside it, so that elements from those custom schemas can be validated. With no custom XSDs
   * the original object is returned unchanged.
   */
  private static XmlObject loadCustomAutomationXSD(FileObject automationMapFile, XmlObject automationMap,
      XmlOptions parseOptions) throws XmlException, IOException, FileSystemException {


    XmlObject[] customXsds = findCustomAutomationXSD(automationMapFile, parseOptions);

    // Both a null result and an empty array mean there are no custom schemas.
    if (customXsds == null || customXsds.length <= 0) {
      return automationMap;
    }

    LOG.info("Loading custom schemas for automationMap[" + automationMapFile.getURL() + "]");

    // The union places the custom types first and then the built-in automation map types. The map
    // is serialised and parsed again through that loader.
    SchemaTypeLoader combinedTypeLoader =
        XmlBeans.typeLoaderUnion(new SchemaTypeLoader[] {XmlBeans.loadXsd(customXsds, parseOptions),
            AutomationPlugIn.type.getTypeSystem()});
    return
        combinedTypeLoader.parse(automationMap.newInputStream(), null, parseOptions);
  }

  /**
   * Turns one automation map file into a deployment record for every task automator and
   * notification automator it declares. The file is parsed, then validated as a whole, possibly
   * against its custom schemas. Every record from the file carries the same validation text and is
   * marked FAIL if the file is invalid.
   */
  private static Map<AutomationPluginDeployment, AutomationPlugIn> parseAndValidateAutomationMap(XmlOptions parseOptions,
      String uri, FileObject automationMapFile) throws XmlException, IOException,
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

    // The re-parsed object is used only for validation. The plugin records below are still read
    // from the original parse.
    XmlObject automationMapWithCustomXSD =
        loadCustomAutomationXSD(automationMapFile, automationMap, parseOptions);

    StringBuilder messageBuff = new StringBuilder();
    boolean isXmlValid =
        validateXmlObject(automationMapFile, automationMapWithCustomXSD, messageBuff);

    // Task automators come first and notification automators second; both get the same treatment.
    for (AutomationPlugIn plugin : automationMap.getAutomationMap().getTaskAutomatorArray()) {
      AutomationPluginDeployment deployResult =
          new AutomationPluginDeployment(plugin, automationMapFile);
      // The message is added even when validation passed, in which case the buffer is empty.
      deployResult.addDeploymentMessage(messageBuff.toString());
      if (!isXmlValid) {
        deployResult.setStatus(PluginDeployStatus.FAIL);
      }
      result.put(deployResult, plugin);
    }

    for (AutomationPlugIn plugin : automationMap.getAutomationMap().getNotificationAutomatorArray()) {
      AutomationPluginDeployment deployResult =
          new AutomationPluginDeployment(plugin, automationMapFile);
      deployResult.addDeploymentMessage(messageBuff.toString());
      if (!isXmlValid) {
        deployResult.setStatus(PluginDeployStatus.FAIL);
      }
      result.put(deployResult, plugin);
    }
    return result;
  }

  /**
   * Tries to load the plugin class through the thread's context class loader. Any exception is
   * logged and reported as false.
   */
  private static boolean isAutomationPluginClassAccessible(AutomationPlugIn plugin) {
    boolean isClassAccessible = false;
    try {
      Class<AbstractAutomator> pluginClass =
          (Class<AbstractAutomator>) Thread.currentThread().getContextClassLoader()
              .loadClass(plugin.getClassName());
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
   * Works out where a scripted plugin's script lives. The first source set wins, in the order url,
   * file, fileUrl, resource. Non-scripted plugins, or scripts with none of these set, return null.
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
        // A resource under the model's resource folder is mapped into that cartridge's model tree.
        // With namespace Cart, version 1.0 and resource folder R, the resource "R/x.xq" becomes
        // the model root URI followed by "Cart/1.0/R/x.xq".
        if (resource.startsWith(ModelResourceEntityProvider.getResourceFolderName() + "/")) {
          result =
              ModelResourceEntityProvider.getModelRootUri() + plugin.getCartridgeNamespace() + "/"
                  + plugin.getCartridgeVersion() + "/" + resource;
        } else {
          // Any other resource is addressed through the "cp:" scheme.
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
   * Returns true for plugins without a script. For scripted ones it resolves the URI from
   * getAutomationPluginScriptUri through the system catalog and requires the file to be readable.
   * Any exception during resolution counts as inaccessible.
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
        FileObject scriptFile =
            CatalogModuleUriResolver.getSystemCatalogUriResolver().resolveAsFileObject(scriptUri);
        isScriptAccessible = scriptFile.isReadable();
      } else if (script == null) {
        isScriptAccessible = true;
      }
    } catch (Exception x) {
      if (LOG.isErrorEnabled()) {
        LOG.error("Unable to load script[" + getAutomationPluginScriptUri(plugin) + "]");
      }
      isScriptAccessible = false;
    }
    return isScriptAccessible;
  }

  /**
   * Reports whether a JMS helper can be obtained for the destination, using the named connection
   * factory when one is set and not empty. A null helper returns false with no message. An
   * exception returns false and appends a line naming the destination and factory.
   */
  private static boolean checkJMSDestination(JMSDestination destination, StringBuilder messageBuff) {
    String destinationName = destination.getJndiName();
    String factoryName = null;
    if (destination.isSetConnectionFactory()) {
      factoryName = destination.getConnectionFactory();
    }
    try {
      JMSHelper helper;
      // An empty factory attribute is treated the same as an absent one.
      if (StringUtils.isNotEmpty(factoryName)) {
        helper = JMSHelper.instance(factoryName, destinationName);
      } else {
        helper = JMSHelper.instance(destinationName);
      }

      if (helper == null) {
        return false;
      } else {
        return true;
      }
    } catch (Exception x) {
      // This message, not the exception text, goes into the deployment messages. The exception
      // itself is only logged.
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

  }

  /**
   * Checks every JMS destination a plugin uses. A message sender needs its "to" destination and,
   * if set, its reply-to destination. An external receiver also needs its "from" destination.
   * Plugins with neither kind return true. All applicable checks run, so each failing destination
   * adds its own message to the buffer.
   */
  private static boolean isAutomationPluginDestAccessible(AutomationPlugIn plugin,
      StringBuilder messageBuff) {
    boolean isDestAccessible = true;
    try {
      // outgoing
      if (plugin.getImplement() instanceof MessageSender) {
        MessageSender messageSender = (MessageSender) plugin.getImplement();
        // Both calls are made before their results are combined, so a failing "to" still lets the
        // reply-to failure be reported.
        boolean isToAccessible = checkJMSDestination(messageSender.getTo(), messageBuff);
        boolean isReplyToAccessible;
        if (messageSender.isSetReplyTo()) {
          isReplyToAccessible = checkJMSDestination(messageSender.getReplyTo(), messageBuff);
        } else {
          isReplyToAccessible = true;
        }
        isDestAccessible = isReplyToAccessible && isToAccessible;
      }

      // incoming
      if (plugin.getReceive() instanceof ExternalReceiver) {
        // The incoming check is combined with the outgoing result, so either side failing fails
        // the plugin.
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

  private static boolean validateXmlObject(FileObject xmlFileObject, XmlObject xmlObject,
      StringBuilder messageBuff) throws BehaviorEvaluationException, FileSystemException {

    ModelBehaviorEvaluator behaviorEvaluator =
        new ModelBehaviorEvaluator(XmlObject.type.getTypeSystem());

    if (!behaviorEvaluator.evaluateBehavior(xmlObject)) {
      messageBuff.append("Failed to validate " + xmlFileObject.getURL().toString() + ". ");
      for (ConstraintBehaviorEvent event : behaviorEvaluator.getEvents()) {
        for (String message : event.getMessagesWithoutLocation()) {
          messageBuff.append(SystemUtils.LINE_SEPARATOR);
          messageBuff.append(WordUtils.capitalizeFully(event.getSeverity().toString())
              + " at line " + event.getLine() + ", col " + event.getColumn() + ". " + message);
        }
      }
      return false;
    } else {
      return true;
    }

  }

  /**
   * Decides a cartridge's dispatch mode from its plugins: the first plugin in its group that did
   * not fail decides. A cartridge that is unknown, or has no plugins or only failed ones, gets
   * LEGACY.
   */
  public static PluginDispatchMode getCartridgeDispatchMode(String cartridgeNamespace,
      String cartridgeVersion) {

    // Lets see if there are internal or external automators that will handle the event for the
    // supplied cartridge.
    Collection<AutomationPluginDeployment> pluginsForCartridge =
        allFoundPluginsByCartridge.get(MetaDataManager.getMetaData().getCartridge(cartridgeNamespace,
            cartridgeVersion));
    // An unknown cartridge resolves to null. The HashMap lookup with a null key then returns null
    // and falls through to LEGACY.
    if ((pluginsForCartridge != null) && (CollectionUtils.isNotEmpty(pluginsForCartridge))) {
      for (AutomationPluginDeployment pluginDeployment : pluginsForCartridge) {
        if (pluginDeployment.getStatus() != PluginDeployStatus.FAIL) {
          return getPluginDispatchMode(pluginDeployment.getPluginJndiName());
        }
      }
    }
    return PluginDispatchMode.LEGACY;
  }


  /**
   * Returns the cached mode for the name, or computes and caches it. Under the INTERNAL default, a
   * deployed name is INTERNAL and any other name is LEGACY. Under the LEGACY default, a deployed
   * name stays LEGACY only if JNDI already binds that name, otherwise it is INTERNAL. Any other
   * default leaves LEGACY.
   */
  public static PluginDispatchMode getPluginDispatchMode(String pluginJndiName) {

    PluginDispatchMode automatorPluginDispatchMode = PluginDispatchMode.LEGACY;

    PluginDispatchMode cachedPluginDispatchMode =
        automationPluginDispatchMode.get(pluginJndiName);
    if (cachedPluginDispatchMode == null) {
      // Constants without a case here leave the LEGACY value the method started with.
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

      }

      // Every decision is cached, LEGACY ones included, until the next refresh clears the map.
      automationPluginDispatchMode.put(pluginJndiName, automatorPluginDispatchMode);

    } else {
      automatorPluginDispatchMode = cachedPluginDispatchMode;
    }

    return automatorPluginDispatchMode;
  }

  /**
   * Reports whether anything is bound under the name in a new initial context. A naming failure is
   * only logged at debug level and counts as absent, and the context is always closed.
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

  /**
   * Reads the field at call time, so callers see the map installed by the latest refresh.
   */
  private static Map<String, AutomationPluginDeployment> getDeployedAutomationPluginConfigs() {
    return deployedAutomationPlugins;
  }

  /**
   * True only for a registered plugin whose concurrency policy sets a concurrency level. An
   * unknown name, no policy, or a policy without a level all give false.
   */
  public static boolean isSetAutomationConcurrency(String pluginJndiName) {
    AutomationPluginDeployment deployment =
        getDeployedAutomationPluginConfigs().get(pluginJndiName);
    if ((deployment != null) && (deployment.getConcurrency() != null) && deployment.getConcurrency().isSetConcurrencyLevel()) {
      return true;
    }
    return false;
  }

  /**
   * Returns the unit-of-order value for the order from the plugin's concurrency policy, under the
   * same conditions as isSetAutomationConcurrency, and null otherwise.
   */
  public static String getAutomationConcurrencyUnitOfOrderValue(String pluginJndiName, long orderId) {
    AutomationPluginDeployment deployment =
        getDeployedAutomationPluginConfigs().get(pluginJndiName);
    if ((deployment != null) && (deployment.getConcurrency() != null) && deployment.getConcurrency().isSetConcurrencyLevel()) {
      return deployment.getConcurrency().getAutomationConcurrencyUnitOfOrderValue(orderId);
    }
    return null;
  }

  /**
   * Lists the deployed external receiver plugins whose JMS "from" destination has the given JNDI
   * name. The list is computed on first request and cached until refresh; a name with no receivers
   * caches an empty list.
   */
  public static Collection<AutomationPlugIn> getExternalReceiverPlugIns(String jmsJndiName) {
    Collection<AutomationPlugIn> matchingPlugins = externalReceiverPluginByJNDI.get(jmsJndiName);
    // Two threads can both miss and compute the list; the later put simply overwrites the earlier
    // one with an equal result.
    if (matchingPlugins == null) {
      matchingPlugins = new ArrayList<AutomationPlugIn>();
      Map<String, AutomationPluginDeployment> automationPluginConfigs =
          getDeployedAutomationPluginConfigs();
      for (AutomationPluginDeployment deployment : automationPluginConfigs.values()) {
        AutomationPlugIn plugin = deployment.getPlugin();
        if (plugin.getReceive() instanceof ExternalReceiver) {
          ExternalReceiver externalReceiver = (ExternalReceiver) plugin.getReceive();
          String jndiName = externalReceiver.getJmsSource().getFrom().getJndiName();
          if (jndiName.equals(jmsJndiName)) {
            matchingPlugins.add(plugin);
          }
        }
      }
      // The cached collection is the one returned, so callers share it with later lookups.
      externalReceiverPluginByJNDI.put(jmsJndiName, matchingPlugins);
    }
    return matchingPlugins;
  }

  /**
   * Narrows the JNDI-name list to receivers whose configured message property selector matches the
   * given selector, caching the result per name and selector pair. Receivers with no configured
   * selector never match here.
   */
  public static Collection<AutomationPlugIn> getExternalReceiverPlugIns(String jmsJndiName,
      String messageSelector) {
    MultiKey key = new MultiKey(jmsJndiName, messageSelector);
    Collection<AutomationPlugIn> matchingPlugins =
        externalReceiverPluginsByJNDIAndSelector.get(key);
    if (matchingPlugins == null) {
      matchingPlugins = new ArrayList<AutomationPlugIn>();
      Collection<AutomationPlugIn> automationPluginConfigs =
          getExternalReceiverPlugIns(jmsJndiName);
      for (AutomationPlugIn plugin : automationPluginConfigs) {

        ExternalReceiver externalReceiver = (ExternalReceiver) plugin.getReceive();
        String jndiName = externalReceiver.getJmsSource().getFrom().getJndiName();
        // The candidates already come from the JNDI-name lookup, so this name test repeats that
        // filter.
        if (jndiName.equals(jmsJndiName)) {
          if (externalReceiver.getJmsSource().isSetMessagePropertySelector()) {
            String configSelectorValue =
                externalReceiver.getJmsSource().getMessagePropertySelector();

            // An exact string match is tried first, with no trimming of either side.
            if (StringUtils.equals(configSelectorValue, messageSelector)) {
              matchingPlugins.add(plugin);
            }
            // For these order state selectors a configured selector that additionally
            // restricts on OSS_API_CLIENT_ID also matches.
            else if (StringUtils
                .equals(
                    StringUtils.strip(messageSelector),
                    "OSS_EVENT_TYPE = 'javax.oss.order.OrderStateChangeEvent' AND OSS_ORDER_CURRENT_STATE ='closed.completed'")) {
              // For these order state selectors, a configured selector that begins with the same
              // condition plus an OSS_API_CLIENT_ID restriction also matches. indexOf equal to 0
              // means a prefix match, and only the incoming selector is stripped of surrounding
              // whitespace.
              if (StringUtils
                  .indexOf(
                      configSelectorValue,
                      "OSS_EVENT_TYPE = 'javax.oss.order.OrderStateChangeEvent' AND OSS_ORDER_CURRENT_STATE ='closed.completed' AND OSS_API_CLIENT_ID  =") == 0) {
                matchingPlugins.add(plugin);
              }
            } else if (StringUtils
                .equals(
                    StringUtils.strip(messageSelector),
                    "OSS_EVENT_TYPE = 'javax.oss.order.OrderStateChangeEvent' AND OSS_ORDER_CURRENT_STATE = 'open.running.suspended.failed'")) {
              // The same prefix rule as above, for the failed-order state selector.
              if (StringUtils
                  .indexOf(
                      configSelectorValue,
                      "OSS_EVENT_TYPE = 'javax.oss.order.OrderStateChangeEvent' AND OSS_ORDER_CURRENT_STATE = 'open.running.suspended.failed' AND OSS_API_CLIENT_ID  =") == 0) {
                matchingPlugins.add(plugin);
              }
            }
          }
        }
      }
      // Empty results are cached as well, so later lookups of the same pair skip the scan.
      externalReceiverPluginsByJNDIAndSelector.put(key, matchingPlugins);
    }
    return matchingPlugins;
  }

  /**
   * Builds a three-part key; two keys are equal only when namespace, version and mnemonic are all
   * equal.
   */
  public static MultiKey createExternalReceiverKey(String cartridgeNamespace,
      String cartridgeVersion, String taskMnemonic) {
    return new MultiKey(cartridgeNamespace, cartridgeVersion, taskMnemonic);
  }

  /**
   * Returns this thread's automator for the plugin name, creating and caching it on first use. The
   * name must be a key of the deployed map, otherwise the config lookup yields null. Construction
   * runs under the class loader supplied by the environment provider, and the thread's original
   * loader is restored even if construction throws.
   */
  public static AbstractAutomator getLocalAutomator(String pluginJndiName,
      InitialContext namingContext, Controller controllerBean) throws ClassNotFoundException,
      InstantiationException, IllegalAccessException, AutomationException, RemoteException,
      CreateException {
    // Each thread keeps its own instance, so an automator is not shared between threads.
    AbstractAutomator localAutomator = tlLocalAutomators.get(pluginJndiName);

    // Two calls on the same thread for the same name reuse one instance until a model refresh
    // replaces the thread-local map.
    if (localAutomator == null) {
      AutomationPlugIn pluginConfig =
          getDeployedAutomationPluginConfigs().get(pluginJndiName).getPlugin();
      AutomatorEnvironmentProvider envProvider =
          new InnearEarAutomationEnvironmentProvider(pluginConfig, namingContext, controllerBean);

      // The previous context class loader is saved so the finally block can put it back for the
      // calling code.
      ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
      try {
        Thread.currentThread().setContextClassLoader(envProvider.getContextClassLoader());
        Class<?> pluginClass =
            Thread.currentThread().getContextClassLoader()
                .loadClass(pluginConfig.getClassName());
        // newInstance needs an accessible no-argument constructor; its exceptions pass to the
        // caller and nothing is cached.
        localAutomator = (AbstractAutomator) pluginClass.newInstance();
        localAutomator.setAutomatorEnvirnmentProvider(envProvider);
        // The environment provider is set before the lifecycle calls, which run in the order
        // create then activate. The automator is cached only after both return.
        localAutomator.ejbCreate();
        localAutomator.ejbActivate();
        tlLocalAutomators.put(pluginJndiName, localAutomator);
      } finally {
        // Restoring the loader in finally keeps the plugin's loader from leaking into the caller's
        // later class loading.
        Thread.currentThread().setContextClassLoader(originalClassLoader);
      }
    }

    return localAutomator;
  }
}
