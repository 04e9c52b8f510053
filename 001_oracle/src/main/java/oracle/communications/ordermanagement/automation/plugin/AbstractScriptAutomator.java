/*
 * Runs a configured script as an automation step. String input is wrapped in a StreamSource and
 * passed to the Source overload. That overload wires the script plugin implementation to this
 * automator as its resource provider, gives it the config for the context, primes the script
 * runner and then runs the script. The script's DOM output is discarded, and the implementation is
 * reset afterwards whether or not the run fails.
 */
package oracle.communications.ordermanagement.automation.plugin;

import com.brivanex.oms.automation.AutomationContext;
import com.brivanex.oms.automation.AutomationException;
import com.brivanex.oms.automation.plugin.AbstractAutomator;

import java.io.StringReader;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

public abstract class AbstractScriptAutomator extends AbstractAutomator implements ScriptExecutionStrategyProvider {

    private static final long serialVersionUID = -4013852348321578765L;

    public AbstractScriptAutomator() {
    }

    @Override
    public final void run(String inputXML, AutomationContext automationContext) throws AutomationException {
        // Wrapping rather than parsing leaves all parsing of the XML text to the script runner.
        Source request = new StreamSource(new StringReader(inputXML));
        run(request, automationContext);
    }

    @Override
    public final void run(Source inputXML, AutomationContext context) throws AutomationException {

        AbstractScriptPluginImplementation scriptPluginImpl = getScriptPluginImplementation();
        ScriptRunner scriptRunner = getScriptRunner();

        // Run the script. The result is not handed back to the automator framework.
        try {
            scriptPluginImpl.setScriptResourceProvider(this);

            scriptPluginImpl.setScriptPluginConfig(getScriptPluginConfig(context));

            scriptRunner.initialRunner(scriptPluginImpl, inputXML, context);

            Result scriptResult = new DOMResult();
            scriptRunner.runScript(scriptPluginImpl, inputXML, scriptResult, context);
        } finally {
            getScriptPluginImplementation().reset();
        }
    }

}
