package oracle.communications.ordermanagement.rule.impl;

import com.brivanex.oms.view.rule.ViewRuleContext;

import java.util.Map;

import net.sf.saxon.Configuration;

import oracle.communications.ordermanagement.rule.def.ExternalInstanceCache;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Retrieves external data instances for a view rule, either as a DOM element or through a Saxon
 * configuration, reusing entries from the given cache.
 */
public interface ExternalInstanceContainer
{
    /**
     * @param context  Context
     * @param node  Node where view rule is applied
     * @param cache Cache for external instances
     * @param instanceName  Name of instance
     * @param parameters  Optional parameters
     * @return  DOM element of a retrieved external data instance
     * @throws Exception
     */
    Element getExternalInstance(ViewRuleContext context, Node node, ExternalInstanceCache cache, String instanceName, Map<String, Object> parameters) throws Exception;

    /**
     * @param context  Context
     * @param node  Node where view rule is applied
     * @param cache Cache for external instances
     * @param instanceName  Name of instance
     * @param parameters  Optional parameters
     * @param configuration Configuration
     * @return  DOM element of a retrieved external instance
     * @throws Exception
     */
    Element getExternalInstanceForSaxon(ViewRuleContext context, Node node, ExternalInstanceCache cache, String instanceName, Map<String, Object> parameters, Configuration configuration)
            throws Exception;
}
