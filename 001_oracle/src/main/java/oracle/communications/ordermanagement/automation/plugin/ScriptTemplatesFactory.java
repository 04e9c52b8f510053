package oracle.communications.ordermanagement.automation.plugin;

import com.brivanex.oms.util.scripting.BaseScriptTemplatesFactory;

/**
 * Builds script templates and keeps the Java binding namespaces a script may call into; factories
 * without Java binding support may ignore the registrations.
 */
public interface ScriptTemplatesFactory extends BaseScriptTemplatesFactory {
    
    /**
     * 
     * @return namespace provider.
     */
    public PluginBindingNamespaceProvider getPluginBindingNamespaceProvider();

    /**
     * Registers automator object java binding namespace.
     * @param namespace
     */
    public void registerInvocationTargetNamespace(String namespace);
    
    /**
     * Register context Java binding namespace.
     * 
     */
    public void registerContextNamespace(String namespace);    
    
    /**
     * Register outbound message java binding namespace.
     * 
     * @param namespace
     */
    public void registerOutboundMessageNamespace(String namespace);
}
