package oracle.communications.ordermanagement.automation.plugin;

import com.brivanex.oms.automation.AutomationContext;
import com.brivanex.oms.automation.AutomationException;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

/**
 * Contract for preparing and running one script execution. Callers invoke initialRunner before
 * runScript so the log identifier and plugin state belong to the current execution.
 */
public interface ScriptRunner {
    
    /**
     * Runs the script with given input {@link Source} and injects execution result into {@link Result}.
     * 
     * 
     * @param plugin
     * @param inputXML   
     * @param result
     * @param context
     * @throws AutomationException
     */
    public void runScript(AbstractScriptPluginImplementation plugin,Source inputXML,Result result,
            AutomationContext context) throws AutomationException;    
    
    /**
     * Prepares {@link Automator} environment before the script execution. Performs the following actions:
     * <ul>
     * <li>Reset {@link Automator} state.</li>
     * <li>Setup logging id and print the input xml into log if debug level logging is enabled.</li>
     * <ul>
     * 
     * @param plugin
     * @param inputXML
     * @param context
     */
    public void initialRunner(AbstractScriptPluginImplementation plugin, Source inputXML, AutomationContext context);
    
    /**
     * Returns logging identifier of current execution or null, if was not set by {@link #initialRunner(AbstractScriptPluginImplementation, Source, AutomationContext)} 
     */
    public String getCurrentLogID();
    
}
