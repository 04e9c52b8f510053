/*
 * Wraps a relevant rule definition; evalRelevantRule returns the inherited allExpressionsEqual
 * check against true for the given context and node.
 */
package com.brivanex.oms.view.rule.def.base;

import com.brivanex.oms.view.rule.RelevantRule;
import com.brivanex.oms.view.rule.ViewRuleContext;
import com.brivanex.oms.view.rule.def.RelevantRuleDef;

import oracle.communications.ordermanagement.rule.impl.AbstractViewRule;

import org.w3c.dom.Node;

/**
 * Implementation of the {@link RelevantRule}.
 */
public class BaseRelevantRule extends AbstractViewRule<RelevantRuleDef> implements RelevantRule
{

	public BaseRelevantRule(RelevantRuleDef viewRuleDef)
	{
		super(viewRuleDef);
	}

	/**
	 * @see com.brivanex.oms.view.rule.RelevantRule#evalRelevantRule(com.brivanex.oms.view.rule.ViewRuleContext, Node)
	 */
	public boolean evalRelevantRule(ViewRuleContext context, Node node) throws Exception
	{
		return allExpressionsEqual(context, node, true);
	}
}
