/*
 * Decides whether a node is relevant purely from the inherited allExpressionsEqual check against
 * true; the definition contributes only its expressions, and no result object is built.
 */
package com.brivanex.oms.view.rule.def.base;

import com.brivanex.oms.view.rule.RelevantRule;
import com.brivanex.oms.view.rule.ViewRuleContext;
import com.brivanex.oms.view.rule.def.RelevantRuleDef;

import oracle.communications.ordermanagement.rule.impl.AbstractViewRule;

import org.w3c.dom.Node;

public class BaseRelevantRule extends AbstractViewRule implements RelevantRule {

    public BaseRelevantRule(RelevantRuleDef ruleDef) {
        super(ruleDef);
    }

    public boolean evalRelevantRule(ViewRuleContext context, Node node) throws Exception {
        return allExpressionsEqual(context, node, true);
    }
}
