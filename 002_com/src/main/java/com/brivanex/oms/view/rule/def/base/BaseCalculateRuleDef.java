/*
 * Stores a calculate rule's expression, parsed once from text into a NoNamespaceDOMXPath when set
 * and returned unchanged by the getter.
 */
package com.brivanex.oms.view.rule.def.base;

import com.brivanex.oms.view.rule.def.CalculateRuleDef;

import oracle.communications.ordermanagement.rule.def.impl.AbstractViewRuleDef;
import oracle.communications.ordermanagement.rule.impl.NoNamespaceDOMXPath;

import org.jaxen.JaxenException;
import org.jaxen.XPath;

public class BaseCalculateRuleDef extends AbstractViewRuleDef implements CalculateRuleDef {
	
	/**
	 * Null until setCalculationExpression succeeds.
	 */
	XPath calculationExpression = null;
	
	@Override
	public XPath getCalculationExpression() {
		return calculationExpression;
	}
	
	/**
	 * A syntax error throws JaxenException from the constructor before the assignment, so the
	 * previous expression stays in place.
	 */
	public void setCalculationExpression(String calculationExpression) throws JaxenException {
		
		this.calculationExpression = new NoNamespaceDOMXPath(calculationExpression);
		
	}

	@Override
	public String toString() {
		return super.toString() + " calculation[" + getCalculationExpression() + "]";
	}

}
