/*
 * Drives one script plugin run in two calls: initialRunner resets the plugin and builds a log
 * prefix from the order and task context, then runScript gives the plugin its context, input and
 * result, loads the script and runs it. The prefix stays in the runner between calls and is
 * returned by getCurrentLogID.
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
	 * Overwritten by each initialRunner call, so a runner holds only the prefix of its latest run.
	 */
	private String logID;
	
	@Override
	public void initialRunner(final AbstractScriptPluginImplementation scriptPluginImplementation, final Source inputXML, 
										final AutomationContext automationContext) {
		
		//reset state for new run
		scriptPluginImplementation.reset();
		// Cleared first so a non-order context, or a failure before the assignment below, leaves
		// an empty prefix rather than the previous run's.
		logID = "";
		
		try {
			if (automationContext instanceof OrderContext) {
				StringBuilder builder = new StringBuilder("[");
				builder.append("order ID=");
				builder.append(((OrderContext)automationContext).getOrderId());
				// Task details appear only when the context is both an order and a task context,
				// giving for example "[order ID=42 hist. ID=7 task mnemonic=abc] " with its
				// trailing space.
				if (automationContext instanceof TaskContext) {
					builder.append(" hist. ID=");
					builder.append(((TaskContext)automationContext).getOrderHistoryId()).append(" task mnemonic=");
					builder.append(((TaskContext)automationContext).getTaskMnemonic());
				}
				builder.append("] ");
				logID = builder.toString();
			}
		}
		catch (Exception ignore) {
			scriptPluginImplementation.getLog().warn(ignore);
		}
	
		if (scriptPluginImplementation.getLog().isDebugEnabled()) {
			scriptPluginImplementation.getLog().debug(logID + "scriptReceiver run(...) called with input: " + inputXML);
		}
	}
	
	@Override
	public void runScript(final AbstractScriptPluginImplementation scriptPluginImplementation, final Source inputXML, final Result result,
                        final AutomationContext automationContext) throws AutomationException {

		scriptPluginImplementation.setAutomationContext(automationContext);
		scriptPluginImplementation.setInputXML(inputXML);
		scriptPluginImplementation.setResult(result);
		
		try {
			scriptPluginImplementation.loadScriptResource(automationContext);
		}
		catch (IllegalArgumentException e) {
			final String err = "Unable to load script resource; error=" + e.getMessage();
			scriptPluginImplementation.getLog().error(logID + err, e);
			scriptPluginImplementation.completeTaskOnException(automationContext);
			return;
		} catch (IOException e) {
			final String err = "Unable to load script resource; error=" + e.getMessage();
			scriptPluginImplementation.getLog().error(logID + err, e);
			scriptPluginImplementation.completeTaskOnException(automationContext);
			return;
		}
		
		scriptPluginImplementation.logConfig();
		
		scriptPluginImplementation.runCommonFunctionality();
	}

	@Override
	public String getCurrentLogID() {
		return logID;
	}
}
