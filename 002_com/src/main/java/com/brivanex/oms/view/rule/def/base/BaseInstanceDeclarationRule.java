/*
 * Rule object for instance declarations: it only passes its definition to AbstractXMLRule and adds
 * no behaviour of its own.
 */
package com.brivanex.oms.view.rule.def.base;

import com.brivanex.oms.view.rule.InstanceDeclarationRule;
import com.brivanex.oms.view.rule.def.InstanceDeclarationRuleDef;

import oracle.communications.ordermanagement.rule.impl.AbstractXMLRule;

public class BaseInstanceDeclarationRule extends AbstractXMLRule<InstanceDeclarationRuleDef> implements InstanceDeclarationRule {
	
	public BaseInstanceDeclarationRule(InstanceDeclarationRuleDef ruleDef) {
		super(ruleDef);
	}
}
