/*
 * Runs XPath expressions over DOM nodes for XmlBeans' path selection, using Jaxen. The path is
 * kept from construction and compiled anew on each selectPath call. Prefixes are resolved through
 * a namespace context fixed to osm, m and s.
 */
package oracle.communications.ordermanagement.rule;

import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationModelType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xmlbeans.impl.store.PathDelegate;
import org.jaxen.JaxenException;
import org.jaxen.SimpleNamespaceContext;
import org.jaxen.XPath;
import org.jaxen.dom.DOMXPath;

public class JaxenXPathImpl implements PathDelegate.SelectPathInterface
{
    /**
     * The osm prefix takes its URI from the namespace of the generated OrchestrationModelType
     * schema type.
     */
    private static final String OSM_NS_URI = OrchestrationModelType.type.getName().getNamespaceURI();

    private String path;
    private final Map<String, String> nsPrefixMap = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;

		{
            put("osm", OSM_NS_URI);
            put("m", "http://xmlns.oracle.com/communications/ordermanagement/model");
            put("s", "http://xmlns.oracle.com/communications/ordermanagement");
        }
    };
    
    /**
     * Built once per instance from the map above. Any other prefix in a path is not resolved by
     * this context.
     */
    private final SimpleNamespaceContext nsContext = new SimpleNamespaceContext(nsPrefixMap);

    public JaxenXPathImpl(String path, String contextVar, Map namespaceMap, String defaultNS)
    {
        this.path = path;
    }

    /**
     * Evaluates the XPath expression against the given node using the fixed prefix mappings.
     */
    private List selectNodes(Object node)
    {
        try
        {
            XPath xpath = new DOMXPath(path);
            xpath.setNamespaceContext(nsContext);
            return xpath.selectNodes(node);
        }
        catch (JaxenException e)
        {
            String msg = String.format("Error evaluating xpath expression '%s'", path);
            // Jaxen errors from parsing or evaluating the path come out unchecked, with the path
            // text in the message.
            throw new RuntimeException(msg, e);
        }
    }

    @Override
    public List selectPath(Object node)
    {
        return selectNodes(node);
    }
}
