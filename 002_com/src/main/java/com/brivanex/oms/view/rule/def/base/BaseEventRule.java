/*
 * Turns an event rule into a one-entry map keyed by the event name. Its value map carries the
 * action, the allow-mouse-scroll flag as a Boolean and a CHECK entry.
 */
package com.brivanex.oms.view.rule.def.base;

import com.brivanex.oms.view.rule.EventRule;
import com.brivanex.oms.view.rule.ViewRuleContext;
import com.brivanex.oms.view.rule.def.EventRuleDef;

import java.util.HashMap;
import java.util.Map;

import oracle.communications.ordermanagement.rule.impl.AbstractViewRule;

import org.w3c.dom.Node;

public class BaseEventRule extends AbstractViewRule<EventRuleDef> implements EventRule { 

	
	/**
	 * Constructs the rule using the definition.
	 */
	public BaseEventRule (EventRuleDef ruleDef) {
		super(ruleDef);
	}
	
	public EventRuleDef getEventRuleDef() {
		return getViewRuleDef();
	}

	public Map<String, Map<String, Object>> evalEventRule(ViewRuleContext context, Node node) throws Exception {
		Map<String, Map<String, Object>> result = new HashMap<String, Map<String, Object>>();
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("action", getEventRuleDef().getAction());
		values.put("allow-mouse-scroll", new Boolean(getEventRuleDef().isAllowMouseScroll()));
		// CHECK is the string "true" or "false", set from the inherited allExpressionsEqual check.
		// The entry is present either way, so the event is reported whether or not the check
		// passes.
		if(allExpressionsEqual(context, node, true)) {
			values.put("CHECK", "true");
		} else {
			values.put("CHECK", "false");
		}
		
		result.put(getEventRuleDef().getEvent(), values);
		
		return result;
	}

}
