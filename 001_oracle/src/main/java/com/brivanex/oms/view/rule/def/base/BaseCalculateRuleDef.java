/*
 * Holds the XPath expression of a calculation rule on top of the inherited view rule definition,
 * and adds that expression to the inherited string form.
 */
package com.brivanex.oms.view.rule.def.base;

import com.brivanex.oms.view.rule.def.CalculateRuleDef;

import oracle.communications.ordermanagement.rule.def.impl.AbstractViewRuleDef;
import oracle.communications.ordermanagement.rule.impl.NoNamespaceDOMXPath;

import org.jaxen.JaxenException;
import org.jaxen.XPath;

/**
 * Rule definition for calculation rules.
 */
public class BaseCalculateRuleDef extends AbstractViewRuleDef implements CalculateRuleDef {

    XPath calculationExpression = null;

    public XPath getCalculationExpression() {
        return calculationExpression;
    }

    /**
     * The field is assigned only after the NoNamespaceDOMXPath is built, so a JaxenException from
     * a bad expression leaves the previous expression in place.
     */
    public void setCalculationExpression(String calculationExpression) throws JaxenException {
        this.calculationExpression = new NoNamespaceDOMXPath(calculationExpression);
    }

    public String toString() {
        return super.toString() + " calculation[" + getCalculationExpression() + "]";
    }
}
