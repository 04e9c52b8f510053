/*
 * Evaluates a constraint rule against a DOM node. When the rule's expressions signal a violation,
 * it builds a ConstraintResult at the definition's severity that carries localized messages;
 * otherwise it returns null.
 */
package com.brivanex.oms.view.rule.def.base;

import com.brivanex.oms.view.rule.ConstraintContext;
import com.brivanex.oms.view.rule.ConstraintResult;
import com.brivanex.oms.view.rule.ConstraintRule;
import com.brivanex.oms.view.rule.def.ConstraintRuleDef;

import java.util.Collection;
import java.util.Iterator;

import oracle.communications.ordermanagement.rule.impl.AbstractViewRule;

import org.jaxen.Context;
import org.jaxen.JaxenException;
import org.jaxen.XPath;
import org.w3c.dom.Node;

public class BaseConstraintRule extends AbstractViewRule<ConstraintRuleDef>
                                implements ConstraintRule {

    public BaseConstraintRule(
        ConstraintRuleDef ruleDef
    ) {
        super(ruleDef);
    }

    protected ConstraintRuleDef getConstraintRuleDef() {
        return getViewRuleDef();
    }

    public ConstraintResult evalConstraintRule(
        ConstraintContext context,
        Node node
    ) throws Exception {
        // A result is produced only when the inherited anyExpressionEquals check against false
        // holds for this node; every other case falls through to return null.
        if (anyExpressionEquals(context, node, false)) {
            ConstraintResult result =
                context.createConstraintResult(
                    getConstraintRuleDef().getSeverity());

            Collection<XPath> messages =
                getConstraintRuleDef().getMessages(context.getLocale());

            // Only the first message that is added successfully gets the severity prefix; for
            // example, messages A and B become "<severity>: A" and "B".
            String prefix = result.getSeverityAsString() + ": ";

            if (!messages.isEmpty()) {
                for (Iterator<XPath> messageIt = messages.iterator(); messageIt.hasNext();) {
                    XPath messageXPath = messageIt.next();
                    Context xpathContext =
                        createXPathContext(
                            messageXPath,
                            context,
                            node
                        );
                    try {
                        result.addMessage(
                            prefix + messageXPath.stringValueOf(xpathContext));
                        prefix = "";
                    } catch (JaxenException x) {
                        // A failed evaluation records the exception itself and leaves the prefix
                        // in place, so the next message still receives it.
                        result.addMessage(x);
                    }
                }
            } else {
                // When there are no messages for the locale, the text of each rule expression
                // stands in as a message, with the same first-only prefix.
                for (Iterator<XPath> messageIt = getViewRuleDef().getExpressions().iterator();
                     messageIt.hasNext();) {
                    result.addMessage(prefix + messageIt.next().toString());
                    prefix = "";
                }
            }
            return result;
        }
        return null;
    }
}
