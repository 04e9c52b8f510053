package oracle.communications.ordermanagement.rule;

import com.metasolv.oms.orderModel.x2002.x06.x25.XqueryExpressionType;
import com.oracle.xmlns.communications.ordermanagement.model.AbstractExpressionRuleType;
import com.oracle.xmlns.communications.ordermanagement.model.AbstractExpressionType;
import com.oracle.xmlns.communications.ordermanagement.model.XqueryExpressionRuleType;

import java.util.Map;

import net.sf.saxon.trans.XPathException;

import oracle.communications.ordermanagement.rule.impl.XQueryExpression;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

/**
 * Xquery Rule expression factory. 
 */
public final class XQueryExpressionFactory {
    
    /** Creates an XQueryExpression.
     * @param expression the xquery expression.
     * @param namespaces map of namespace prefixes, with the namespace URI.
     * @return an evaluator for the xquery to be used on an XML document.
     */
    public static XQueryExpression getXQueryExpression(final String expression, final Map<String, Object> namespaces) throws XPathException {
        // A new evaluator is built on every call; nothing is cached here.
        return new XQueryExpression(expression, namespaces);
    }
    
    private static XQueryExpression getXQueryExpression(final XqueryExpressionType expression, final Map<String, Object> namespaces) throws XPathException {
        // Serializes the element's child nodes as XML text, so markup inside the element becomes
        // part of the query text.
        final String xqueryText = XMLHelper.asXML(expression.getDomNode().getChildNodes(), false);
        return getXQueryExpression(xqueryText, namespaces);
    }
    
    /** Creates an XQueryExpression without namespace mappings.
     * @param expression the xquery expression.
     * @return an evaluator for the xquery to be used on an XML document.
     */
    public static XQueryExpression getXQueryExpression(final AbstractExpressionRuleType expression) throws XPathException {
        // A null namespace map means the query is built with no prefix mappings.
        return getXQueryExpression(expression, null);
    }
    
    /** Creates an XQueryExpression.
     * @param expression the xquery expression.
     * @param namespaces map of namespace prefixes, with the namespace URI.
     * @return an evaluator for the xquery to be used on an XML document.
     */
    public static XQueryExpression getXQueryExpression(final AbstractExpressionRuleType expression, final Map<String, Object> namespaces) throws XPathException {
        if (expression instanceof XqueryExpressionRuleType) {
            final XqueryExpressionRuleType xqueryExpression = (XqueryExpressionRuleType)expression;
            return getXQueryExpression(xqueryExpression.getXquery(), namespaces);
        }
        // Any rule type other than an inline XQuery rule is rejected.
        throw new UnsupportedOperationException("imported queries are not supported");
    }

    /** Creates an XQueryExpression without namespace mappings.
     * @param expression the xquery expression.
     * @return an evaluator for the xquery to be used on an XML document.
     */
    public static XQueryExpression getXQueryExpression(final AbstractExpressionType expression) throws XPathException {
        // A null namespace map means the query is built with no prefix mappings.
        return getXQueryExpression(expression, null);
    }
    
    /** Creates an XQueryExpression.
     * @param expression the xquery expression.
     * @param namespaces map of namespace prefixes, with the namespace URI.
     * @return an evaluator for the xquery to be used on an XML document.
     */
    public static XQueryExpression getXQueryExpression(final AbstractExpressionType expression, final Map<String, Object> namespaces) throws XPathException {
        // Fully qualified because a different type named XqueryExpressionType is imported from the
        // older model package.
        if (expression instanceof com.oracle.xmlns.communications.ordermanagement.model.XqueryExpressionType) {
            final com.oracle.xmlns.communications.ordermanagement.model.XqueryExpressionType xqueryExpression =
                    (com.oracle.xmlns.communications.ordermanagement.model.XqueryExpressionType)expression;
            return getXQueryExpression(xqueryExpression.getXquery(), namespaces);
        }
        // A null expression fails the instanceof test and then throws NullPointerException here,
        // not UnsupportedOperationException.
        throw new UnsupportedOperationException("imported queries are not supported " + expression.getClass().getName());
    }

    /**
     * Only static factory methods; no instances.
     */
    private XQueryExpressionFactory() {}

}
