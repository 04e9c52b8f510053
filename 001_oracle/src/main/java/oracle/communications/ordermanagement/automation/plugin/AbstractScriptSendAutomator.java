/*
 * Runs a sender script and transmits its output. The flow mirrors the plain script automator, but
 * between priming the runner and running the script it does two more things: it registers the
 * transport subsystem's outbound message namespace with the template factory, and it hands over
 * any extra Java bindings. The script's DOM result is serialized to an XML string. The transport
 * subsystem then sends that string together with the runner's current log id, the context and the
 * same bindings. The plugin implementation is reset in a finally block on success or failure.
 */
package oracle.communications.ordermanagement.automation.plugin;

import com.brivanex.oms.automation.AutomationContext;
import com.brivanex.oms.automation.AutomationException;
import com.brivanex.oms.automation.plugin.AbstractSendAutomator;

import java.io.StringReader;
import java.util.Map;

import javax.jms.TextMessage;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

import oracle.communications.ordermanagement.util.xml.XMLHelper;

public abstract class AbstractScriptSendAutomator extends AbstractSendAutomator implements ScriptSenderExecutionStrategyProvider {

    private static final long serialVersionUID = -8933465075463220421L;

    public AbstractScriptSendAutomator() {
    }

    @Override
    public final void run(String inputXML, AutomationContext automationContext) throws AutomationException {
        Source request = new StreamSource(new StringReader(inputXML));
        run(request, automationContext);
    }

    @Override
    public final void run(Source inputXML, AutomationContext context) throws AutomationException {

        AbstractScriptPluginImplementation scriptPluginImpl = getScriptPluginImplementation();
        ScriptRunner scriptRunner = getScriptRunner();
        TransportSubSystem transportSubSystem = getTransportSubSystem();

        try {
            scriptPluginImpl.setScriptResourceProvider(this);

            scriptPluginImpl.setScriptPluginConfig(getScriptPluginConfig(context));

            scriptRunner.initialRunner(scriptPluginImpl, inputXML, context);

            // Get the namespace of the business object used to send a message and output it for use in the
            // bindings file and templates.
            scriptPluginImpl.getScriptTemplatesFactory().registerOutboundMessageNamespace(transportSubSystem.getOutboundMessageObjectNamespace());

            // Add in any JavaBindings from the transport subsystem
            Map<String, Object> addlJavaBindings =transportSubSystem.getJavaBindings();
            // A null map skips setAddlParams, but null is still passed on to sendRequest below.
            if (addlJavaBindings != null) {
                scriptPluginImpl.setAddlParams(addlJavaBindings);
            }

            DOMResult scriptResult = new DOMResult();
            // Run the sender script
            scriptRunner.runScript(getScriptPluginImplementation(), inputXML, scriptResult, context);

            // Starts as an empty string, so a script that yields no node still leads to a request
            // being sent, with an empty body.
            String transformedXML = "";
            if (scriptResult.getNode() != null) {
                transformedXML = XMLHelper.asXML(scriptResult.getNode(), false, true);
            }

            // Send the request
            transportSubSystem.sendRequest(scriptPluginImpl, scriptRunner.getCurrentLogID(), context,
                    transformedXML, addlJavaBindings);
        } finally {
            scriptPluginImpl.reset();
        }
    }


    /**
     * Final and inert: this automator sends through the transport subsystem in run, so this hook
     * only logs a warning and builds no message.
     */
    @Override
    protected final void makeRequest(String inputXML, AutomationContext automationContext, TextMessage textMessage)
            throws AutomationException {
        log.warn("Calling makeRequest in wrong sequence.");

    }

}
