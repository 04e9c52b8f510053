/*
 * Produces display information for a node from an information rule. When the rule applies, its
 * localized label and hint XPaths are evaluated against the node and collected, together with any
 * help definition, into a map keyed LABEL, HINT and HELP.
 */
package com.brivanex.oms.view.rule.def.base;

import com.brivanex.oms.view.rule.InformationRule;
import com.brivanex.oms.view.rule.ViewRuleContext;
import com.brivanex.oms.view.rule.def.HelpDef;
import com.brivanex.oms.view.rule.def.InformationRuleDef;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import oracle.communications.ordermanagement.rule.impl.AbstractViewRule;

import org.jaxen.Context;
import org.jaxen.XPath;
import org.w3c.dom.Node;

public class BaseInformationRule extends AbstractViewRule<InformationRuleDef> implements InformationRule {

    public BaseInformationRule(InformationRuleDef ruleDef) {
        super(ruleDef);
    }

    protected InformationRuleDef getInformationRuleDef() {
        return getViewRuleDef();
    }


    public Map evalInformationRule(ViewRuleContext context, Node node) throws Exception {
        if (allExpressionsEqual(context, node, true)) {

            InformationRuleDef ruleDef = getInformationRuleDef();
            XPath labelXPath = ruleDef.getLabel(context.getLocale());
            XPath hintXPath = ruleDef.getHint(context.getLocale());
            HelpDef helpDef = ruleDef.getHelp(context.getLocale());

            if (labelXPath != null ||
                hintXPath != null || helpDef != null) {

                Map result = new HashMap();

                if (labelXPath != null) {
                    Context xpathContext = createXPathContext(labelXPath, context, node);
                    String label = labelXPath.stringValueOf(xpathContext);
                    // Null or empty evaluations are left out, so the returned map can be empty
                    // even though label or hint XPaths exist.
                    if (label != null && label.length() > 0) {
                        result.put("LABEL", label);
                    }
                }
                if (hintXPath != null) {
                    Context xpathContext = createXPathContext(hintXPath, context, node);
                    String hint = hintXPath.stringValueOf(xpathContext);
                    if (hint != null && hint.length() > 0) {
                        result.put("HINT", hint);
                    }
                }
                if (helpDef != null) {
                    // HELP holds the HelpDef object itself rather than evaluated text.
                    result.put("HELP" , helpDef);
                }
                return result;
            }
        }
        // This is reached when the rule does not apply or when no label, hint or help is defined
        // for the locale; the shared empty map is immutable, so callers must not add to it.
        return Collections.EMPTY_MAP;
    }
}
