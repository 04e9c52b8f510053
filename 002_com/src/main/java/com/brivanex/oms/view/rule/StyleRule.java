/*
 * Style rule marker with appearance levels; DEFAULT_APPEARANCE is -1, outside the 0 to 2 range of
 * the others.
 */
package com.brivanex.oms.view.rule;

import oracle.communications.ordermanagement.rule.XMLRule;

public interface StyleRule extends XMLRule 
{
	// appearance values
	int MINIMAL_APPEARANCE = 0;
	int COMPACT_APPEARANCE = 1;
	int FULL_APPEARANCE = 2;
	int DEFAULT_APPEARANCE = -1;
}
