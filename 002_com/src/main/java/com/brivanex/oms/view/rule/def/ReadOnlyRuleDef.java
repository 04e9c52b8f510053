/*
 * Adds no members to ViewRuleDef; only its type distinguishes these rule definitions.
 */
package com.brivanex.oms.view.rule.def;

import oracle.communications.ordermanagement.rule.def.ViewRuleDef;

public interface ReadOnlyRuleDef extends ViewRuleDef {

}
