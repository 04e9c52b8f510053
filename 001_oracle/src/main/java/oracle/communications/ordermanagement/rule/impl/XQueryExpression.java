/*
 * Holds an XQuery string together with the namespace map it is evaluated with, and sends each
 * evaluation to XQueryHelper with that string and map. The constructor settles the map once: the
 * predefined osm prefix is available unless the caller binds osm itself. The evaluate methods
 * differ in the result type they request and in whether external parameters are forwarded;
 * evaluateList, evaluateString, evaluateLong and evaluateBoolean without a parameters argument
 * pass null.
 */
package oracle.communications.ordermanagement.rule.impl;

import com.brivanex.oms.view.rule.ViewRuleContext;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerException;

import net.sf.saxon.trans.XPathException;

import oracle.communications.ordermanagement.rule.XQueryHelper;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.collections4.map.CompositeMap;
import org.apache.commons.collections4.map.SingletonMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;

public class XQueryExpression
{
    private static final Log log = LogFactory.getLog(XQueryExpression.class);
    private static final String OSM_NAMESPACE = "http://xmlns.oracle.com/communications/ordermanagement/model";
    private static final String OSM_PREFIX = "osm";
    /**
     * A single-entry read-only map that binds the prefix osm to the order management model
     * namespace. Every instance using the predefined namespaces shares it.
     */
    public static Map<String, Object> PREDEFINED_NAMESPACES = Collections.unmodifiableMap(new SingletonMap(OSM_PREFIX, OSM_NAMESPACE));

    private Map<String, Object> allNamespaces;
    private final String xQueryString;

    public XQueryExpression(String xquery, Map<String, Object> namespaces) throws XPathException
    {
        // A null query is rejected with NullPointerException before anything is stored.
        Validate.notNull(xquery, "XQuery expression is null.");

        if (log.isDebugEnabled())
        {
            log.debug("Compiling XQuery expression: xquery[\n" + StringUtils.trim(xquery) + "\n]");
        }

        xQueryString = xquery;

        // A null or empty map falls back to the predefined map alone. Example: a caller map {ns1:
        // urn:a} becomes a composite that resolves ns1 from the caller and osm from the predefined
        // map.
        if (MapUtils.isEmpty(namespaces))
        {
            this.allNamespaces = getPredefinedNamespaces();
        }
        else
        {
            // The caller's map is queried first. A caller that also defines osm keeps its own map.
            this.allNamespaces = namespaces.containsKey(OSM_PREFIX) ? namespaces : new CompositeMap(namespaces, getPredefinedNamespaces());
        }
    }

    public XQueryExpression(String xquery) throws XPathException
    {
        // Same as passing null namespaces, so only osm is bound.
        this(xquery, null);
    }

    public Node evaluate(Node nodeContext, ViewRuleContext executionContext) throws TransformerException
    {
        return XQueryHelper.evaluateXQuery(xQueryString, executionContext, nodeContext, allNamespaces);
    }

    public Node evaluate(Node nodeContext, ViewRuleContext executionContext, Map<String, Object> parameters) throws TransformerException
    {
        return XQueryHelper.evaluateXQuery(xQueryString, executionContext, nodeContext, allNamespaces, parameters);
    }

    public List<Node> evaluateList(Node nodeContext, ViewRuleContext executionContext) throws TransformerException
    {
        // Parameters are passed as null here; the overload below forwards them.
        return XQueryHelper.evaluateListAsNodes(null, xQueryString, executionContext, nodeContext, allNamespaces, null);
    }

    public List<Node> evaluateList(Node nodeContext, ViewRuleContext executionContext, Map<String, Object> parameters) throws TransformerException
    {
        return XQueryHelper.evaluateListAsNodes(null, xQueryString, executionContext, nodeContext, allNamespaces, parameters);
    }

    public List<Object> evaluateListAsObject(Node nodeContext, ViewRuleContext executionContext, Map<String, Object> namespaceMap, Map<String, Object> parameters)
            throws TransformerException
    {
        return XQueryHelper.evaluateList(xQueryString, executionContext, nodeContext, allNamespaces, parameters);
    }

    public String evaluateString(Node nodeContext, ViewRuleContext executionContext) throws TransformerException
    {
        try
        {
            return XQueryHelper.evaluateString(xQueryString, executionContext, nodeContext, allNamespaces, null);
        }
        catch (XPathException x)
        {
            // Only XPathException is caught, and it is logged with the query text, then rethrown
            // as is; the other methods here log nothing.
            log.error(xQueryString, x);
            throw x;
        }
    }

    public Long evaluateLong(Node nodeContext, ViewRuleContext executionContext) throws TransformerException
    {
        return XQueryHelper.evaluateLong(xQueryString, executionContext, nodeContext, allNamespaces, null);
    }

    public Boolean evaluateBoolean(Node nodeContext, ViewRuleContext executionContext) throws TransformerException
    {
        return XQueryHelper.evaluateBoolean(xQueryString, executionContext, nodeContext, allNamespaces, null);
    }

    @Override
    public String toString()
    {
        // Returns the raw query text, the same text that error logging records.
        return xQueryString;
    }

    public static Map<String, Object> getPredefinedNamespaces()
    {
        // Returns the shared read-only instance, not a copy.
        return PREDEFINED_NAMESPACES;
    }

}
