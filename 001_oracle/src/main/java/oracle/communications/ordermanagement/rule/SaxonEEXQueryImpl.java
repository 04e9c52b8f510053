/*
 * Compiles and runs XQuery for XmlBeans' query delegation with a Saxon Enterprise configuration.
 * The constructor compiles once and declares the context variable as external. Each execQuery call
 * builds a Saxon document from the DOM node, binds it as both the context item and that variable,
 * and adds the caller's bindings. It then returns the results, with Saxon nodes turned into DOM
 * views. Each instance has its own configuration, used both to compile and to run.
 */
package oracle.communications.ordermanagement.rule;

import com.saxonica.config.EnterpriseConfiguration;
import com.saxonica.expr.ee.StaticQueryContextEE;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;

import net.sf.saxon.dom.NodeOverNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.XQueryExpression;

import oracle.communications.ordermanagement.util.xml.SaxonActivator;

import org.apache.xmlbeans.XmlRuntimeException;
import org.apache.xmlbeans.XmlTokenSource;
import org.apache.xmlbeans.impl.store.QueryDelegate;
import org.w3c.dom.Node;

public class SaxonEEXQueryImpl implements QueryDelegate.QueryInterface
{
    private XQueryExpression xquery;
    private String contextVar;

    private EnterpriseConfiguration config = new EnterpriseConfiguration();

    public SaxonEEXQueryImpl(String query, String contextVar, Integer boundary)
    {
        // The configuration is passed to SaxonActivator and set up before the static context is
        // made from it, so the compile below sees these settings.
        SaxonActivator.activate(config);
        config.setDOMLevel(2);
        config.setTreeModel(0);
        StaticQueryContextEE staticQCtx = new StaticQueryContextEE(config);
        this.contextVar = contextVar;

        // With contextVar this and boundary 0, the query $this/a becomes declare variable $this
        // external;$this/a. A nonzero boundary inserts the declaration after the first boundary
        // characters of the query. A null boundary throws NullPointerException on unboxing.
        String xqueryStr = (boundary == 0) ?
            String.format("declare variable $%s external;%s", contextVar, query) :
            String.format("%sdeclare variable $%s external;%s", query.substring(0, boundary), contextVar, query.substring(boundary));

        try
        {
            xquery = staticQCtx.compileQuery(xqueryStr);
        }
        catch (TransformerException e)
        {
            // Compile errors surface as XmlBeans' unchecked XmlRuntimeException.
            throw new XmlRuntimeException(e);
        }
    }
    @Override
    public List execQuery(Object node, Map variableBindings)
    {

        try
        {
            // The node must be a DOM Node; otherwise a ClassCastException escapes unwrapped.
            Node contextNode = (Node)node;
            NodeInfo contextItem = config.buildDocument(new DOMSource(contextNode));

            DynamicQueryContext dynQCtx = new DynamicQueryContext(config);
            dynQCtx.setContextItem(contextItem);

            // The same built document serves as both the context item and the external variable
            // declared at compile time.
            dynQCtx.setParameter(contextVar, contextItem);

            if(variableBindings != null)
            {
                Iterator iterator = variableBindings.entrySet().iterator();
                while (iterator.hasNext())
                {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    String key = (String) entry.getKey();
                    Object value = entry.getValue();
                    // XmlBeans values are bound as their DOM nodes and strings as they are. Values
                    // of any other type are skipped without error, and a null map adds nothing.
                    if(value instanceof XmlTokenSource)
                    {
                        Node paramObject = ((XmlTokenSource) value).getDomNode();
                        dynQCtx.setParameter(key, paramObject);
                    }
                    else if(value instanceof String)
                    {
                        dynQCtx.setParameter(key, value);
                    }
                }
            }

            List saxonNodes = xquery.evaluate(dynQCtx);

            // replace Saxon nodes by DOM views of them
            ListIterator iterator = saxonNodes.listIterator();
            while (iterator.hasNext())
            {
                Object o = iterator.next();
                // Only node results are replaced, in place in the list Saxon returned; atomic
                // values stay as Saxon gave them.
                if(o instanceof NodeInfo)
                {
                    Node n = NodeOverNodeInfo.wrap((NodeInfo)o);
                    iterator.set(n);
                }
            }

            return saxonNodes;
        }
        catch (TransformerException e)
        {
            // Query errors are rethrown unchecked, with the context variable name in the message.
            String msg = String.format("Error binding %s", contextVar);
            throw new RuntimeException(msg, e);
        }
    }
}
