/*
 * Wraps a read-only rule definition; evalReadOnlyRule returns the inherited allExpressionsEqual
 * check against true for the given context and node.
 */
package com.brivanex.oms.view.rule.def.base;

import com.brivanex.oms.view.rule.ReadOnlyRule;
import com.brivanex.oms.view.rule.ViewRuleContext;
import com.brivanex.oms.view.rule.def.ReadOnlyRuleDef;

import oracle.communications.ordermanagement.rule.impl.AbstractViewRule;

import org.w3c.dom.Node;

/**
 * Implementation of the {@link com.brivanex.oms.view.rule.ReadOnlyRule}.
 */
public class BaseReadOnlyRule extends AbstractViewRule<ReadOnlyRuleDef> implements ReadOnlyRule
{

	public BaseReadOnlyRule(ReadOnlyRuleDef viewRuleDef)
	{
		super(viewRuleDef);
	}

	/**
	 * @see com.brivanex.oms.view.rule.ReadOnlyRule#evalReadOnlyRule(com.brivanex.oms.view.rule.ViewRuleContext, Node)
	 */
	public boolean evalReadOnlyRule(ViewRuleContext context, Node node) throws Exception
	{
		return allExpressionsEqual(context, node, true);
	}
}
