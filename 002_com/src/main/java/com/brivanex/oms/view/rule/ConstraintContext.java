/*
 * Factory for constraint results, built from a severity with optional messages, or from a
 * throwable alone.
 */
package com.brivanex.oms.view.rule;

public interface ConstraintContext extends ViewRuleContext 
{
	ConstraintResult createConstraintResult(int severity);
	ConstraintResult createConstraintResult(int severity, String message);
	ConstraintResult createConstraintResult(int severity, String [] messages);
	ConstraintResult createConstraintResult(Throwable t);	
}
