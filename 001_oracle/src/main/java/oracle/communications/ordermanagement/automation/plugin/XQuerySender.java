/*
 * Automator that runs XQuery scripts and sends the result over JMS. ejbCreate builds a sender
 * context invocation and gives that one object to both the XQuery plugin and the JMS transport
 * provider, then builds the runner, resource provider and config. The overridden getters return
 * these same instances, and the transport getter always returns the JMS provider, so every message
 * from this automator goes through JMS.
 */
package oracle.communications.ordermanagement.automation.plugin;

import com.brivanex.oms.automation.AutomationContext;
import com.brivanex.oms.automation.AutomationException;
import com.brivanex.oms.util.io.Resource;

import java.io.IOException;

import javax.ejb.CreateException;
import javax.xml.transform.sax.SAXSource;

/**
 * Class XQuerySender is an implementation of the Oracle Communications Order and Service Management 
 * Automator that runs XQuery scripts and sends the outbound message over the JMS transport sub-system.
 * 
 * 
 */
public class XQuerySender extends AbstractScriptSendAutomator {

	private static final long serialVersionUID = -754102344274901797L;


	private XQueryPluginImplementation pluginImpl;
	
	private ScriptRunner pluginRunner;
	
	private JMSTransportSubSystemProvider jmsTransport;

	private ScriptSenderContextInvocation contextInvocation;	

	private AutomatorScriptResourceProvider scriptResourceProvider;	
	
	private ScriptPluginConfig config;
	


	public void ejbCreate() throws CreateException {

		if (log.isDebugEnabled()) {
			log.debug("Creating instance of XQuerySender");
		}

		super.ejbCreate();

		// The same sender invocation goes to the plugin and to the JMS transport, so flags such as
		// setJMSMessageText that a script sets through it are held on the object the transport
		// also holds.
		contextInvocation = new ScriptSenderContextInvocationImpl(this);
		pluginImpl        = ScriptPluginImplementationFactoy.instance().createXQueryPluginImplementation(log,this,contextInvocation);
		// Built after contextInvocation because it takes it; also needs this automator, so
		// ejbCreate must finish before sends.
		jmsTransport      = new JMSTransportSubSystemProvider(this,contextInvocation);
		// One runner per automator instance; it keeps the log prefix from its latest initialRunner
		// call.
		pluginRunner      = new ScriptRunnerImpl();
		scriptResourceProvider = new AutomatorScriptResourceProvider();		
		config            = ScriptPluginImplementationFactoy.instance().createPluginConfig(log,this);	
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
	
	@Override
	public TransportSubSystem getTransportSubSystem() throws AutomationException {
		return jmsTransport;
	}
	
	@Override
	public ScriptPluginConfig getScriptPluginConfig(AutomationContext context) {
		// The context is ignored; every execution gets the config built in ejbCreate.
		return config;
	}

	@Override
	public Resource getScriptResource(AbstractScriptPluginImplementation scriptImpl,AutomationContext context) throws IOException {
		return scriptResourceProvider.getScriptResource(scriptImpl,context);
	}
	
	@Override
    public String getPreferredSourceClass() {
    	// The base automator is told to prefer a SAX source for the input XML.
    	return SAXSource.class.getName();
    }	

}
