/*
 * View rule definition supplying, for a locale, a label XPath, a hint XPath and help content.
 */
package com.brivanex.oms.view.rule.def;

import java.util.Locale;

import oracle.communications.ordermanagement.rule.def.ViewRuleDef;

import org.jaxen.XPath;

public interface InformationRuleDef extends ViewRuleDef {

	XPath getLabel(Locale locale);
	XPath getHint(Locale locale);
	HelpDef getHelp(Locale locale);
	
}
