package com.brivanex.oms.view.rule.def.base;

import com.brivanex.oms.view.rule.def.ReadOnlyRuleDef;

import oracle.communications.ordermanagement.rule.def.impl.AbstractViewRuleDef;

/**
 * Implementation of the {@link ReadOnlyRuleDef}.
 */
public class BaseReadOnlyRuleDef extends AbstractViewRuleDef implements ReadOnlyRuleDef
{
	// nothing to add
}
