/*
 * Instance declaration definition that adds nothing to the inherited AbstractViewRuleDef state or
 * behaviour.
 */
package com.brivanex.oms.view.rule.def.base;

import com.brivanex.oms.view.rule.def.InstanceDeclarationRuleDef;

import oracle.communications.ordermanagement.rule.def.impl.AbstractViewRuleDef;

public class BaseInstanceDeclarationRuleDef extends AbstractViewRuleDef implements InstanceDeclarationRuleDef {
}
