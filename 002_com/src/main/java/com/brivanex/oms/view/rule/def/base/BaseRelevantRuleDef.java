package com.brivanex.oms.view.rule.def.base;

import com.brivanex.oms.view.rule.def.RelevantRuleDef;

import oracle.communications.ordermanagement.rule.def.impl.AbstractViewRuleDef;

/**
 * Implementation of the {@link RelevantRuleDef}.
 */
public class BaseRelevantRuleDef extends AbstractViewRuleDef implements RelevantRuleDef
{
	// nothing to add
}
