/*
 * Rule base class that keeps its typed definition and tests the definition's XPath expressions
 * against a DOM node. Each expression is evaluated as a boolean in a context built from the rule
 * context, the expression and the node. anyExpressionEquals stops at the first match, and
 * allExpressionsEqual is derived from it by negation.
 */
package oracle.communications.ordermanagement.rule.impl;

import com.brivanex.oms.view.rule.ViewRuleContext;

import oracle.communications.ordermanagement.rule.XMLRule;
import oracle.communications.ordermanagement.rule.def.ViewRuleDef;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jaxen.Context;
import org.jaxen.JaxenException;
import org.jaxen.XPath;
import org.w3c.dom.Node;

public class AbstractViewRule<ViewRuleDefType extends ViewRuleDef> extends BaseExternalInstanceContainer implements XMLRule
{
    private static Log LOG = LogFactory.getLog(AbstractViewRule.class);
    ViewRuleDefType ruleDef = null;

    public AbstractViewRule(ViewRuleDefType ruleDef)
    {
        super(ruleDef);
        this.ruleDef = ruleDef;
    }

    protected ViewRuleDefType getViewRuleDef()
    {
        return ruleDef;
    }

    /**
     * Returns false when the definition has no expressions. Evaluation stops at the first
     * expression whose boolean equals value, so later expressions are not evaluated.
     */
    protected boolean anyExpressionEquals(ViewRuleContext context, Node node, boolean value) throws JaxenException
    {
        if (!getViewRuleDef().getExpressions().isEmpty())
        {
            for (XPath xpath : getViewRuleDef().getExpressions())
            {
                Context xpathContext = createXPathContext(xpath, context, node);

                if (xpath.booleanValueOf(xpathContext) == value)
                {
                    if (LOG.isDebugEnabled())
                    {
                        LOG.debug(xpath.toString() + " evaluate to true.");
                    }
                    return true;
                }
            }
        }

        return false;
    }

    protected boolean allExpressionsEqual(ViewRuleContext context, Node node, boolean value) throws JaxenException
    {
        // All expressions equal value exactly when none equals the opposite, so an empty
        // expression list gives true. Example: results [true, false] with value true find the
        // false, so the result is false.
        return !anyExpressionEquals(context, node, !value);
    }
}
