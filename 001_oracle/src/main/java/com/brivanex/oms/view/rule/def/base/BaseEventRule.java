/*
 * Turns an event rule into a nested map for the view. The outer key is the definition's event, and
 * the inner map carries the action, the mouse-scroll flag as a Boolean, and a CHECK entry.
 */
package com.brivanex.oms.view.rule.def.base;

import com.brivanex.oms.view.rule.EventRule;
import com.brivanex.oms.view.rule.ViewRuleContext;
import com.brivanex.oms.view.rule.def.EventRuleDef;

import java.util.HashMap;
import java.util.Map;

import oracle.communications.ordermanagement.rule.impl.AbstractViewRule;

import org.w3c.dom.Node;

public class BaseEventRule extends AbstractViewRule<EventRuleDef>
                           implements EventRule {
    public BaseEventRule(
        EventRuleDef ruleDef
    ) {
        super(ruleDef);
    }

    public EventRuleDef getEventRuleDef() {
        return getViewRuleDef();
    }

    public Map evalEventRule(
        ViewRuleContext context,
        Node node
    ) throws Exception {
        Map result = new HashMap();
        Map values = new HashMap();
        values.put("action", getEventRuleDef().getAction());
        values.put("allow-mouse-scroll",
                   new Boolean(getEventRuleDef().isAllowMouseScroll()));
        // CHECK is the string "true" only when the inherited allExpressionsEqual check against
        // true holds; the entry is always present, and is "false" otherwise.
        if (allExpressionsEqual(context, node, true)) {
            values.put("CHECK", "true");
        } else {
            values.put("CHECK", "false");
        }
        result.put(getEventRuleDef().getEvent(), values);
        return result;
    }
}
