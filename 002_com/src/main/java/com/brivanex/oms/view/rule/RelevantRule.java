/*
 * Marker for relevance rules; it adds no members to XMLRule.
 */
package com.brivanex.oms.view.rule;

import oracle.communications.ordermanagement.rule.XMLRule;

public interface RelevantRule extends XMLRule 
{
}
