/*
 * Automator that runs XQuery scripts without an outbound send step. ejbCreate builds its
 * collaborators once: a receiver context invocation, an XQuery plugin using it as invocation
 * target, a script runner, a script resource provider and a plugin config. The overridden getters
 * hand these same instances to the base automator, so they return null until ejbCreate has run.
 */
package oracle.communications.ordermanagement.automation.plugin;

import com.brivanex.oms.automation.AutomationContext;
import com.brivanex.oms.automation.plugin.Automator;
import com.brivanex.oms.util.io.Resource;

import java.io.IOException;

import javax.ejb.CreateException;
import javax.xml.transform.sax.SAXSource;

/**
 * Class XQueryReceiver is an implementation of the Oracle Communications Order and Service Management 
 * {@link Automator} interface.  This Automator is the base for the XQuery scripts executions.
 * 
 * 
 */
public class XQueryReceiver extends AbstractScriptAutomator implements
        Automator {
    
	private static final long serialVersionUID = 8421108553407611012L;

	private XQueryPluginImplementation pluginImpl;
	
	private ScriptRunner pluginRunner;

	private ScriptReceiverContextInvocation contextInvocation;
	
	private AutomatorScriptResourceProvider scriptResourceProvider;
	
	private ScriptPluginConfig config;
	

    public void ejbCreate() throws CreateException {
        if (log.isDebugEnabled()) {
            log.debug("Creating instance of XQueryReceiver");
        }

        // The base setup runs before the collaborators are built.
        super.ejbCreate();
		
		// Built before the plugin because the plugin takes it as invocation target, and its class
		// name becomes the plugin's automator binding namespace.
		contextInvocation      = new ScriptReceiverContextInvocationImpl(this);
		pluginImpl             = ScriptPluginImplementationFactoy.instance().createXQueryPluginImplementation(log,this,contextInvocation);
		// One runner per automator instance; it keeps the log prefix from its latest initialRunner
		// call.
		pluginRunner           = new ScriptRunnerImpl();
		scriptResourceProvider = new AutomatorScriptResourceProvider();		
		config                 = ScriptPluginImplementationFactoy.instance().createPluginConfig(log,this);
	}
	
	@Override
	public AbstractScriptPluginImplementation getScriptPluginImplementation() {
		return pluginImpl;
	}

	@Override
	public ScriptRunner getScriptRunner() {
		return pluginRunner;
	}

	public ScriptReceiverContextInvocation getScriptReceiverContextInvocation()  {
		return contextInvocation;
	}

	@Override
	public ScriptPluginConfig getScriptPluginConfig(AutomationContext context) {
		return config;
	}

	@Override
	public Resource getScriptResource(AbstractScriptPluginImplementation scriptImpl,AutomationContext context) throws IOException {
		// Delegates to the provider built in ejbCreate, passing the plugin and context through
		// unchanged.
		return scriptResourceProvider.getScriptResource(scriptImpl,context);
	}

	@Override
    public String getPreferredSourceClass() {
    	// The base automator is told to prefer a SAX source for the input XML.
    	return SAXSource.class.getName();
    }
}
