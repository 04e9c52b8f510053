/*
 * Holds an ordered list of compiled XPath expressions for a view rule definition. String
 * expressions are compiled through NoNamespaceDOMXPath and appended, callers get a read-only view
 * of the list, and toString prints the list after the class name.
 */
package oracle.communications.ordermanagement.rule.def.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import oracle.communications.ordermanagement.rule.def.ViewRuleDef;
import oracle.communications.ordermanagement.rule.impl.NoNamespaceDOMXPath;

import org.jaxen.JaxenException;
import org.jaxen.XPath;

public class AbstractViewRuleDef extends AbstractXMLRuleDef implements ViewRuleDef {

    private final Collection<XPath> expressions = new ArrayList<XPath>();

    public Collection<XPath> getExpressions() {
        return Collections.unmodifiableCollection(expressions);
    }

    public void addExpression(String xpathExpression)
            throws JaxenException {
        // Compiling here means a malformed expression throws JaxenException and nothing is added
        // to the list.
        XPath xpath = new NoNamespaceDOMXPath(xpathExpression);
        addExpression(xpath);
    }

    public void addExpression(XPath xpath) {
        expressions.add(xpath);
    }

    @Override
    public String toString() {
        return getClass().getName() + " expressions[" + getExpressions() + "]";
    }

}
