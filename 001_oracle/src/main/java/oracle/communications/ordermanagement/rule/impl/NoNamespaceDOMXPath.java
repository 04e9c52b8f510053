/*
 * Jaxen XPath over DOM that treats every element and attribute as having no namespace, so name
 * tests match on the local name alone. All instances share one static navigator that reports empty
 * namespace URIs, an empty namespace axis and no prefix mappings.
 */
package oracle.communications.ordermanagement.rule.impl;

import java.util.Iterator;

import org.jaxen.BaseXPath;
import org.jaxen.JaxenConstants;
import org.jaxen.JaxenException;
import org.jaxen.dom.DocumentNavigator;

/**
 * XPath over DOM nodes that ignores namespaces.
 */
public class NoNamespaceDOMXPath extends BaseXPath
{
   private static final long serialVersionUID = 1L;

   /**
    * Holds no per-expression state, so one instance serves every expression.
    */
   private static NoNamespaceDocumentNavigator navigator = new NoNamespaceDocumentNavigator();

    /**
     * <p>Construct given an XPath expression string.</p>
     *
     * @param xpathExpr the XPath expression
     *
     * @throws JaxenException if there is a syntax error while
     *         parsing the expression
     */
    public NoNamespaceDOMXPath(String xpathExpr) throws JaxenException
    {
        super(xpathExpr, navigator);
    }

    static class NoNamespaceDocumentNavigator extends DocumentNavigator
    {
        private static final long serialVersionUID = 1L;

        public NoNamespaceDocumentNavigator()
        {
        }

        public String getElementNamespaceUri(Object object)
        {
            // An empty URI for every element lets an unprefixed step such as order/item match
            // elements whether or not they carry a namespace.
            return "";
        }

        public String getAttributeNamespaceUri(Object object)
        {
            return "";
        }

        @Override
        public String getAttributeName(Object object)
        {
            return super.getAttributeName(object);
        }

        public String getAttributeQName(Object object)
        {
            // Returns the local name instead of a prefixed name, so attribute names never carry a
            // prefix.
            return super.getAttributeName(object);
        }

        public Iterator getNamespaceAxisIterator(Object object)
        {
            return JaxenConstants.EMPTY_ITERATOR;
        }

        public String getNamespacePrefix(Object object)
        {
            return null;
        }

        public boolean isNamespace(Object object)
        {
            return false;
        }

        public String translateNamespacePrefixToUri(String prefix,
                Object context)
        {
            return null;
        }
    }
}
