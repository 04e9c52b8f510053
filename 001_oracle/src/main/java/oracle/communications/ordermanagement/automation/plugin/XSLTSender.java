/*
 * Builds, when the bean is created, the objects an XSLT send automator hands to its base class: an
 * XSLT plugin implementation, a script runner, a JMS transport, a script resource provider and a
 * plugin config. The getters and URL helpers only return these objects or delegate to them.
 * Because of this, they give null until ejbCreate has run, so ejbCreate must come before any other
 * call.
 */
package oracle.communications.ordermanagement.automation.plugin;

import com.brivanex.oms.automation.AutomationContext;
import com.brivanex.oms.automation.AutomationException;
import com.brivanex.oms.util.io.Resource;

import java.io.IOException;
import java.net.URL;

import javax.ejb.CreateException;
import javax.xml.transform.dom.DOMSource;

public class XSLTSender extends AbstractScriptSendAutomator {
	private static final long serialVersionUID = 284173488926424770L;
	
	private XSLTPluginImplementation pluginImpl;
	private ScriptRunner pluginRunner;
	private JMSTransportSubSystemProvider jmsTransport;
	private ScriptSenderContextInvocation contextInvocation;
	private AutomatorScriptResourceProvider scriptResourceProvider;
	private ScriptPluginConfig config;

	@Override
	public void ejbCreate() throws CreateException {
		if (log.isDebugEnabled()) { 
			log.debug("Creating instance of XSLTSender");
		}
		super.ejbCreate();
		// Built first because both the plugin implementation and the JMS transport below take it
		// as an argument; moving it later would hand them null.
		this.contextInvocation = new ScriptSenderContextInvocationImpl(this); 
		pluginImpl = ScriptPluginImplementationFactoy.instance().createXsltPluginImplementation(log, this,contextInvocation);
		jmsTransport = new JMSTransportSubSystemProvider(this, contextInvocation);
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
	
	public ScriptSenderContextInvocation getScriptJMSSenderContextInvocation() {
        return contextInvocation;
    }
	
    /**
     * helper method to get XSLT script URL
     * @return XSLT script URL
     */
    protected final URL getXSLTURL(){
    	// Both URL helpers read from the plugin implementation returned by
    	// getScriptPluginImplementation, so they reflect whatever that object holds at call time.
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
	public TransportSubSystem getTransportSubSystem() throws AutomationException {
		return jmsTransport;
	}

	@Override
	public ScriptPluginConfig getScriptPluginConfig(AutomationContext context) {
		return config;
	}

	@Override
	public Resource getScriptResource(
			AbstractScriptPluginImplementation scriptImpl,
			AutomationContext context) throws IOException {
		// Passes the given implementation and context unchanged to the shared provider; an
		// IOException from it propagates to the caller.
		return scriptResourceProvider.getScriptResource(scriptImpl, context);
	}

	/**
	 * Returns the name of the preferred source class.
	 * @return DOMSource class name
	 */
	@Override
	public String getPreferredSourceClass() {
		return DOMSource.class.getName();
	}
}
