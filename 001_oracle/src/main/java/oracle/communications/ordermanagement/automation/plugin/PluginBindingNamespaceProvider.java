/*
 * Declares accessors for the namespaces used for a plugin's context, invocation target and
 * outbound message.
 */
package oracle.communications.ordermanagement.automation.plugin;

public interface PluginBindingNamespaceProvider
{

        public String getContextNamespace();

        public String getInvocationTargetNamespace();
        
        public String getOutboundMessageNamespace();
        
}
