/*
 * Declares no members beyond ViewRuleDef; the type alone sets these rule definitions apart.
 */
package com.brivanex.oms.view.rule.def;

import oracle.communications.ordermanagement.rule.def.ViewRuleDef;

public interface RelevantRuleDef extends ViewRuleDef {

}
