/*
 * Drives one script execution for a plugin in two calls. initialRunner resets the plugin and
 * builds a log prefix from the order and task context. runScript then gives the plugin the
 * context, input and result, loads the script and runs it. The prefix stays in the logID field
 * between the two calls, so initialRunner must come before runScript for log lines to carry it. A
 * script that fails to load is logged and ends the task through the plugin rather than throwing.
 */
package oracle.communications.ordermanagement.automation.plugin;

import com.brivanex.oms.automation.AutomationContext;
import com.brivanex.oms.automation.AutomationException;
import com.brivanex.oms.automation.OrderContext;
import com.brivanex.oms.automation.TaskContext;

import java.io.IOException;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

public class ScriptRunnerImpl implements ScriptRunner {

    /**
     * Prefix put before every log message of the current execution. It is "" for a context that is
     * not an order context. It is null until initialRunner first runs, and then String.valueOf
     * writes "null" in front of the message.
     */
    private String logID;
    
    /* (non-Javadoc)
     * @see oracle.communications.ordermanagement.automation.plugin.ScriptRunner#runScript(oracle.communications.ordermanagement.automation.plugin.AbstractScriptPluginImplementation, javax.xml.transform.Source, javax.xml.transform.Result, com.brivanex.oms.automation.AutomationContext)
     */
    public void runScript(AbstractScriptPluginImplementation plugin,Source inputXML,Result result,AutomationContext context)
            throws AutomationException {

        // These must be set before loading: runCommonFunctionality takes no arguments, so it works
        // from what the plugin holds here.
        plugin.setAutomationContext(context);
        plugin.setInputXML(inputXML);
        plugin.setResult(result);
        
        //
        // If the script is not loaded, performing here is meaningless
        //
 
        try {
            // Both failure branches below log with the prefix, let the plugin end the task through
            // completeTaskOnException and return without running the script; any other exception
            // leaves this method unhandled.
            plugin.loadScriptResource(context);
        } catch (IllegalArgumentException e) {
            String err = new StringBuilder("Unable to load script resource; error=")
                .append(e.getMessage()).toString();
            plugin.getLog().error(
                    new StringBuilder(String.valueOf(logID)).append(err).toString(), e);
            plugin.completeTaskOnException(context);
            return;
        } catch (IOException e) {
            String err = new StringBuilder("Unable to load script resource; error=")
                .append(e.getMessage()).toString(); 
            plugin.getLog().error(
                    new StringBuilder(String.valueOf(logID)).append(err).toString(), e);
            plugin.completeTaskOnException(context);
            return;
        }

        // Runs only after the script resource loaded; config is logged first so it appears before
        // the script's own output.
        plugin.logConfig();
        plugin.runCommonFunctionality();

    }    
    
    /* (non-Javadoc)
     * @see oracle.communications.ordermanagement.automation.plugin.ScriptRunner#initialRunner(oracle.communications.ordermanagement.automation.plugin.AbstractScriptPluginImplementation, javax.xml.transform.Source, com.brivanex.oms.automation.AutomationContext)
     */
    public void initialRunner(AbstractScriptPluginImplementation plugin,Source inputXML,
            AutomationContext context) {
        plugin.reset();
        
        // Cleared first so a non-order context, or a getter that throws part way, leaves "" rather
        // than the previous execution's prefix, since logID is only assigned once the whole string
        // is built.
        logID = "";
        try {
            // TaskContext is tested inside the OrderContext branch, so task fields are added only
            // for a context that is both. Example: order 42, history 7, mnemonic "ship" gives
            // "[order ID=42 hist. ID=7 task mnemonic=ship] ".
            if (context instanceof OrderContext) {
                StringBuilder builder = new StringBuilder("[");
                builder.append("order ID=").append(((OrderContext)context).getOrderId());
                if (context instanceof TaskContext) {
                    builder.append(" hist. ID=").append(((TaskContext)context).getOrderHistoryId());
                    builder.append(" task mnemonic=").append(((TaskContext)context).getTaskMnemonic());
                }
                builder.append("] ");
                logID = builder.toString();
            }
        } catch (Exception ignore) {
            // The failure is only logged as a warning, so a broken context never stops the
            // execution; logID stays "".
            plugin.getLog().warn(ignore);
        }

        // Guarded so the message with the input source is only built when debug output is on.
        if (plugin.getLog().isDebugEnabled()) {
            plugin.getLog().debug(new StringBuilder(String.valueOf(logID)).append("scriptReceiver run(...) called with input: ").append(inputXML).toString());
        }
    }    
    
    
    
    public String getCurrentLogID() {
        return logID;
    }

}
