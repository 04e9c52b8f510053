/*
 * Presentation rule definition: an appearance code, inline styles and CSS classes for value and
 * label, XPath tests for new lines and secret fields, and layout and location definitions.
 */
package com.brivanex.oms.view.rule.def;

import oracle.communications.ordermanagement.rule.def.ViewRuleDef;

import org.jaxen.XPath;

public interface StyleRuleDef extends ViewRuleDef {

	int getAppearance();
	
	String getValueStyle();
	
	String getValueCSSClassName();
	
	String getLabelStyle();
	
	String getLabelCSSClassName();
	
	XPath getNewLineExpression();
	
	LayoutDef getLayout();
	
	LocationDef getLocationDef();

	XPath getSecretFieldExpression();
	
}
