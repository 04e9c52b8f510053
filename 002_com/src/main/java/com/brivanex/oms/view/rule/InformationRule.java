/*
 * Information rule marker naming the LABEL, HINT and HELP kinds.
 */
package com.brivanex.oms.view.rule;

import oracle.communications.ordermanagement.rule.XMLRule;

public interface InformationRule extends XMLRule
{
	String LABEL = "LABEL";
	String HINT = "HINT";
	String HELP = "HELP";
}
