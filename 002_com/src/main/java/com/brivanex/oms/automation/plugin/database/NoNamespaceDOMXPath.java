/*
 * Compiles an XPath expression with Jaxen over DOM nodes while leaving namespaces out of matching.
 * Every instance walks the tree through one shared navigator. That navigator reports an empty
 * namespace URI for every element and attribute, exposes no namespace nodes and resolves no
 * prefix, so an unprefixed step such as "order/item" matches elements whatever namespace they were
 * declared in.
 */
package com.brivanex.oms.automation.plugin.database;

import java.util.Iterator;

import org.jaxen.BaseXPath;
import org.jaxen.JaxenConstants;
import org.jaxen.JaxenException;
import org.jaxen.dom.DocumentNavigator;

public class NoNamespaceDOMXPath extends BaseXPath {

    private static final long serialVersionUID = 1L;
    /**
     * Static and shared by every instance; the navigator keeps no per-expression state, so one
     * object serves all compiled expressions.
     */
    private static NoNamespaceDocumentNavigator navigator = new NoNamespaceDocumentNavigator();

    public NoNamespaceDOMXPath(String xpathExpr) throws JaxenException {
        super(xpathExpr, navigator);
    }

    /**
     * <p>
     * Navigator for DOM documents
     * </p>
     */
    static class NoNamespaceDocumentNavigator extends DocumentNavigator {

        private static final long serialVersionUID = 1L;

        @Override
        public String getElementNamespaceUri(Object object) {
            return "";
        }

        @Override
        public String getAttributeNamespaceUri(Object object) {
            return "";
        }

        @Override
        public String getAttributeName(Object object) {
            return super.getAttributeName(object);
        }

        @Override
        public String getAttributeQName(Object object) {
            // Returns the attribute's local name rather than its qualified name, so a prefixed
            // attribute such as "x:type" is compared as "type", consistent with the empty
            // namespace URI above.
            return super.getAttributeName(object);
        }

        @Override
        public Iterator getNamespaceAxisIterator(Object contextNode) {
            // An empty iterator means the namespace:: axis always selects nothing.
            return JaxenConstants.EMPTY_ITERATOR;
        }

        @Override
        public String getNamespacePrefix(Object namespaceNode) {
            return null;
        }

        @Override
        public boolean isNamespace(Object object) {
            return false;
        }

        @Override
        public String translateNamespacePrefixToUri(String prefix, Object context) {
            // Null leaves every prefix without a URI, matching the empty URIs reported for nodes.
            return null;
        }

    }

}
