/*
 * View rule definition giving a numeric severity and, per locale, the XPath expressions that
 * produce messages.
 */
package com.brivanex.oms.view.rule.def;

import java.util.Collection;
import java.util.Locale;

import oracle.communications.ordermanagement.rule.def.ViewRuleDef;

import org.jaxen.XPath;

public interface ConstraintRuleDef extends ViewRuleDef {

	int getSeverity();

	Collection<XPath> getMessages(Locale language);
	
}
