package com.brivanex.oms.view.rule;

/**
 * Thrown when a view rule cannot be evaluated, for example because its definition is incomplete.
 */
public class ViewRuleFailedException extends Exception {

	private static final long serialVersionUID = -7183352012264512973L;

	/**
	 * Checked, so callers of rule evaluation must catch or declare it.
	 */
	public ViewRuleFailedException(String message) {
		super(message);
	}
}
