package oracle.communications.ordermanagement.automation.plugin;

import com.brivanex.oms.automation.AutomationContext;
import com.brivanex.oms.util.io.Resource;

import java.io.IOException;
import java.net.URL;

import javax.ejb.CreateException;
import javax.xml.transform.dom.DOMSource;

/**
 * Automation bean that runs an XSLT script on received data. All collaborators are built once per
 * bean instance in ejbCreate, and the getters hand back those same objects.
 */
public class XSLTReceiver extends AbstractScriptAutomator {
	private static final long serialVersionUID = -2476066089690616664L;
	
	private XSLTPluginImplementation pluginImpl;
	private ScriptRunner pluginRunner;
	private ScriptReceiverContextInvocation contextInvocation;
	private AutomatorScriptResourceProvider scriptResourceProvider;
	private ScriptPluginConfig config;
	
	@Override
	public void ejbCreate() throws CreateException {
		if (log.isDebugEnabled()) { 
			log.debug("Creating instance of XSLTReceiver");
		}
		// The superclass is initialised first because the plugin implementation and config below
		// are built from this bean and its log.
		super.ejbCreate();
		// The context invocation must exist before the plugin implementation, which is created
		// with it.
		this.contextInvocation = new ScriptReceiverContextInvocationImpl(this); 
		pluginImpl = ScriptPluginImplementationFactoy.instance().createXsltPluginImplementation(log, this,contextInvocation);
		pluginRunner = new ScriptRunnerImpl();
		scriptResourceProvider = new AutomatorScriptResourceProvider();
		config = ScriptPluginImplementationFactoy.instance().createPluginConfig(log, this);
	}

	@Override
	public AbstractScriptPluginImplementation getScriptPluginImplementation() {
        return pluginImpl;
    }

	@Override
	public ScriptRunner getScriptRunner() {
		return pluginRunner;
	}

	/**
	 * Returns null until ejbCreate has run.
	 */
	public ScriptReceiverContextInvocation getScriptReceiverContextInvocation() {
        return contextInvocation;
    }
	
    /**
     * helper method to get already transformed data
     * @deprecated replaced by getTransformationResult
     * @return resulting XML string
     */
    @Deprecated
    final protected String getTransfomedData() {
    	return getTransformationResult();
    }
    
    /**
     * helper method to get already transformed data
     * @return resulting XML string
     */
    public final String getTransformationResult(){
		// Result of a transformation already run by the plugin implementation. This helper does
		// not run the script itself.
		return getScriptPluginImplementation().getTransformationResultAsString();
    }
    
    /**
     * helper method to get XSLT script URL
     * @return XSLT script URL
     */
    protected final URL getXSLTURL(){
    	return getScriptPluginImplementation().getScriptURL();
    }
    
    /**
     * helper method to access original order configuration file 
     * @return order file URL
     */
    protected final URL getFileUrl(){
    	return getScriptPluginImplementation().getFileUrl();
    }

	@Override
	public ScriptPluginConfig getScriptPluginConfig(AutomationContext context) {
		return config;
	}

	@Override
	public Resource getScriptResource(
			AbstractScriptPluginImplementation scriptImpl,
			AutomationContext context) throws IOException {
		return scriptResourceProvider.getScriptResource(scriptImpl, context);
	}
	
	/**
	 * Returns the name of the preferred source class.
	 * @return DOMSource class name
	 */
	@Override
	public String getPreferredSourceClass() {
		// Scripts are fed a DOM source, so input is handed over as a DOM tree rather than a
		// stream.
		return DOMSource.class.getName();
	}

}
