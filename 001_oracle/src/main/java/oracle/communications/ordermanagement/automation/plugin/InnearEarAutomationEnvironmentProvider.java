/*
 * Supplies an automation plug-in with its environment. The constructor builds one
 * AutomatorConfigContext from the naming context and plug-in definition and keeps the naming
 * context and controller. The getters return these held objects, a document builder from
 * XMLHelper, or the model class loader of the plug-in's cartridge.
 */
package oracle.communications.ordermanagement.automation.plugin;

import com.metasolv.oms.automationMap.x2001.x11.x23.AutomationPlugIn;
import com.brivanex.oms.automation.AutomationException;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.security.Controller;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import oracle.communications.ordermanagement.util.xml.XMLHelper;

/**
 * Provides the Automation Plug-in's environment: its configuration context,
 * naming context, controller, document builder and cartridge class loader.
 */
public class InnearEarAutomationEnvironmentProvider implements AutomatorEnvironmentProvider {

  final AutomatorConfigContext configContext;
  final Controller controller;
  final InitialContext namingContext;

  /**
   * The plug-in configuration is constructed from the JNDI context and the plug-in definition.
   */
  public InnearEarAutomationEnvironmentProvider(AutomationPlugIn automationPlugin, InitialContext namingContext,
      Controller controller) {
    this.configContext = new AutomatorConfigContext(namingContext, automationPlugin);
    this.namingContext = namingContext;
    this.controller = controller;
  }

  @Override
  public Context getEnvironmentContext(InitialContext naming) throws NamingException {
    // The InitialContext argument is ignored; every call returns the config context built in the
    // constructor.
    return configContext;
  }

  @Override
  public Controller getController() throws AutomationException {
    return controller;
  }

  @Override
  public DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
    return XMLHelper.getDocumentBuilder(true, false, false);
  }
  
  @Override
  public InitialContext getNamingContext() throws NamingException {
    return namingContext;
  }

  @Override
  public ClassLoader getContextClassLoader() {
    String cartridgeNamespace = configContext.getAutomationPlugin().getCartridgeNamespace();
    String cartridgeVersion = configContext.getAutomationPlugin().getCartridgeVersion();
    // Looked up on each call, using the cartridge namespace and version of the plug-in held by the
    // config context.
    return MetaDataManager.getMetaData().getModelClassLoader(cartridgeNamespace, cartridgeVersion);
  }

}
