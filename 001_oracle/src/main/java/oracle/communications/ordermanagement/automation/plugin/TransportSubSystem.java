package oracle.communications.ordermanagement.automation.plugin;

import com.brivanex.oms.automation.AutomationContext;
import com.brivanex.oms.automation.AutomationException;

import java.util.Map;

/**
 * Delivery channel for outbound messages produced by a script, plus the bindings and namespace a
 * script needs to build them.
 */
public interface TransportSubSystem {

    /**
     * Sends request to external system.
     * 
     * @param plugin 
     * @param destination
     * @param context
     * @param messageText
     * @param outPropsMap
     * @throws AutomationException
     */
    public void sendRequest(AbstractScriptPluginImplementation plugin, 
            String destination, AutomationContext context, String messageText,
            Map<String, Object> outPropsMap) throws AutomationException;

    /**
     * Returns map of the java bindings to be applied to the script engine in current transport sub system.
     * 
     */
    public Map<String, Object> getJavaBindings() throws AutomationException;

    /**
     * @return Returns the java bindings namespace of the object to construct the outbound message.
     * @throws AutomationException
     */
    public String getOutboundMessageObjectNamespace() throws AutomationException;

}
