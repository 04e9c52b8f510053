package com.brivanex.oms.view.rule.def.base;

import com.brivanex.oms.view.rule.StyleRule;
import com.brivanex.oms.view.rule.ViewRuleContext;
import com.brivanex.oms.view.rule.def.StyleRuleDef;

import oracle.communications.ordermanagement.rule.impl.AbstractViewRule;

import org.w3c.dom.Node;

/**
 * Implementation of the {@link StyleRule}.
 */
public class BaseStyleRule extends AbstractViewRule<StyleRuleDef> implements StyleRule
{

	/**
	 * The style applies only when every expression of the rule evaluates to true.
	 */
	public BaseStyleRule(StyleRuleDef ruleDef)
	{
		super(ruleDef);
	}

	public StyleRuleDef getStyleRuleDef()
	{
		return getViewRuleDef();
	}

	/**
	 * Check if all the expressions in this rule evaluate to <code>true</code>, and therefore this style rule
	 * should be applied.
	 * @see com.brivanex.oms.view.rule.StyleRule#evalStyleRule(com.brivanex.oms.view.rule.ViewRuleContext, Node)
	 */
	public boolean evalStyleRule(ViewRuleContext context, Node node) throws Exception
	{
		return allExpressionsEqual(context, node, true);
	}
}
