/*
 * Static helpers that turn expression model objects into compiled XQueryExpression instances. The
 * public overloads accept a raw string or either of two abstract expression types. Each abstract
 * type is accepted only in its XQuery variant; its xquery element is serialised to text and
 * compiled with the given namespace map. Any other variant raises UnsupportedOperationException.
 */
package oracle.communications.ordermanagement.orchestration.generation;

import com.metasolv.oms.orderModel.x2002.x06.x25.XqueryExpressionType;
import com.oracle.xmlns.communications.ordermanagement.model.AbstractExpressionRuleType;
import com.oracle.xmlns.communications.ordermanagement.model.AbstractExpressionType;
import com.oracle.xmlns.communications.ordermanagement.model.XqueryExpressionRuleType;

import java.util.Map;

import net.sf.saxon.trans.XPathException;

import oracle.communications.ordermanagement.rule.impl.XQueryExpression;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

/**
 * Basic XQueryExpressionFactory. The method <code>getXQueryExpression</code> will return a valid
 * XQueryExpression based on the input.
 *
 *
 */
public final class XQueryExpressionFactory {

    public static XQueryExpression getXQueryExpression(final String expression, final Map<String, Object> namespaces) throws XPathException {
        return new XQueryExpression(expression, namespaces);
    }

    
    private static XQueryExpression getXQueryExpression(final XqueryExpressionType expression, Map<String, Object> namespaces)
            throws XPathException {

        // Serialises the element's child nodes rather than the element itself, so the query text
        // is the element's content.
        final String s = XMLHelper.asXML(expression.getDomNode().getChildNodes(), false);

        return getXQueryExpression(s, namespaces);

    }

    public static XQueryExpression getXQueryExpression(final AbstractExpressionRuleType expression) throws XPathException {

        // Same as the two-argument form, with a null namespace map.
        return XQueryExpressionFactory.getXQueryExpression(expression, (Map<String, Object>) null);

    }

    public static XQueryExpression getXQueryExpression(final AbstractExpressionRuleType expression, final Map<String, Object> namespaces) throws XPathException {

        if (expression instanceof XqueryExpressionRuleType) {

            return XQueryExpressionFactory.getXQueryExpression(((XqueryExpressionRuleType) expression).getXquery(), namespaces);

        } else {

            // Only inline XQuery is handled; every other rule subtype is rejected here.
            throw new UnsupportedOperationException("imported queries are not supported");

        }

    }

    public static XQueryExpression getXQueryExpression(final AbstractExpressionType expression) throws XPathException {

        return XQueryExpressionFactory.getXQueryExpression(expression, (Map<String, Object>)null);

    }

    public static XQueryExpression getXQueryExpression(final AbstractExpressionType expression, final Map<String, Object> namespaces) throws XPathException {

        // Fully qualified because a different XqueryExpressionType class is imported from another
        // package.
        if (expression instanceof com.oracle.xmlns.communications.ordermanagement.model.XqueryExpressionType) {

            return XQueryExpressionFactory.getXQueryExpression(((com.oracle.xmlns.communications.ordermanagement.model.XqueryExpressionType) expression).getXquery(), namespaces);

        } else {

            // Unlike the rule variant, this message names the rejected class.
            throw new UnsupportedOperationException("imported queries are not supported " + expression.getClass().getName());

        }

    }

    /**
     * Private, so the class is used only through its static methods.
     */
    private XQueryExpressionFactory() {
        super();
    }
}
