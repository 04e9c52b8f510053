/*
 * Builds an external XML element from a view rule context and named parameters.
 */
package com.brivanex.oms.view.rule;

import java.util.Map;

import org.w3c.dom.Element;

public interface ExternalInstanceAdapter 
{
	Element retrieveInstance(ViewRuleContext context, Map<String, Object> parameters) throws Exception;    
}
