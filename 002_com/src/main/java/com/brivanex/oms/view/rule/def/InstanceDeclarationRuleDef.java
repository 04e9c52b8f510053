/*
 * Adds no members to XMLRuleDef; the type itself identifies these definitions.
 */
package com.brivanex.oms.view.rule.def;

import oracle.communications.ordermanagement.rule.def.XMLRuleDef;

public interface InstanceDeclarationRuleDef extends XMLRuleDef {
	
	// Marker interface.
}
