/*
 * Evaluates a calculate rule against a DOM node. When the inherited allExpressionsEqual check
 * passes with true, the definition's calculation XPath runs in a context built for that node, and
 * its string value is returned.
 */
package com.brivanex.oms.view.rule.def.base;

import com.brivanex.oms.view.rule.CalculateRule;
import com.brivanex.oms.view.rule.ViewRuleContext;
import com.brivanex.oms.view.rule.def.CalculateRuleDef;

import oracle.communications.ordermanagement.rule.impl.AbstractViewRule;

import org.jaxen.Context;
import org.jaxen.XPath;
import org.w3c.dom.Node;

public class BaseCalculateRule extends AbstractViewRule<CalculateRuleDef> implements CalculateRule { 

	/**
	 * Constructs the rule using the definition.
	 */
	public BaseCalculateRule (CalculateRuleDef ruleDef) {
		super(ruleDef);
	}
	
	private CalculateRuleDef getCalculateRuleDef() {
		return getViewRuleDef();
	}

	/**
	 * Returns null when the check fails or no calculation is defined, so callers can tell a rule
	 * that does not apply from one that yields an empty string.
	 */
	public String evalCalculateRule(ViewRuleContext context, Node node) throws Exception {
		if(allExpressionsEqual(context, node, true)) {
			XPath calculationXPath = getCalculateRuleDef().getCalculationExpression();
			if(calculationXPath != null) {
				Context xpathContext = createXPathContext(calculationXPath, context, node);
				
				String result = calculationXPath.stringValueOf(xpathContext);
				
				return result == null ? "" : result;
			}
		}
		
		return null;
	}

	
}
