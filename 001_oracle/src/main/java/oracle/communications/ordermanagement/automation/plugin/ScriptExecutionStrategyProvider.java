package oracle.communications.ordermanagement.automation.plugin;

import com.brivanex.oms.automation.AutomationContext;

/**
 *Interface definition for operations that can be performed by a strategy provider.
 */
public interface ScriptExecutionStrategyProvider extends ScriptResourceProvider{



	/**
	 * Returns the automator as defined by the AutomationMap for an event-automator.
	 */
	public AbstractScriptPluginImplementation getScriptPluginImplementation();

	/**
	 * Returns the worker that will actually process the script resource.
	 */
	public ScriptRunner getScriptRunner();

	/**
	 * Returns the ScriptPluginConfig for the given automation context
	 * @param automationContext
	 * @return ScriptPluginConfig
	 */
	public ScriptPluginConfig getScriptPluginConfig(AutomationContext automationContext);

}
