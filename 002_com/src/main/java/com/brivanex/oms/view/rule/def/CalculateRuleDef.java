/*
 * View rule definition exposing the XPath used to calculate a value.
 */
package com.brivanex.oms.view.rule.def;

import oracle.communications.ordermanagement.rule.def.ViewRuleDef;

import org.jaxen.XPath;

public interface CalculateRuleDef extends ViewRuleDef {

	XPath getCalculationExpression();
	
}
