package oracle.communications.ordermanagement.automation.plugin;

import com.brivanex.oms.automation.AutomationContext;
import com.brivanex.oms.util.io.Resource;

import java.io.IOException;

/**
 *Defines an abstraction for an entity that provides Resources  to the the Automation Plugins xslt and xquery
 */
public interface ScriptResourceProvider{
	/**
	 * Provides a resource for the script to be executed, provided an AutomationContext
	 * @return Resource
	 * @throws IOException
	 */
	 Resource getScriptResource(AbstractScriptPluginImplementation parent, AutomationContext automationContext) throws IOException;

}
