/*
 * Builds display information for a node from an information rule. It evaluates a label and a hint,
 * each from a locale-specific XPath, and adds the help definition for that locale. Nothing is
 * produced unless the inherited allExpressionsEqual check passes with true.
 */
package com.brivanex.oms.view.rule.def.base;

import com.brivanex.oms.view.rule.InformationRule;
import com.brivanex.oms.view.rule.ViewRuleContext;
import com.brivanex.oms.view.rule.def.HelpDef;
import com.brivanex.oms.view.rule.def.InformationRuleDef;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import oracle.communications.ordermanagement.rule.impl.AbstractViewRule;

import org.jaxen.Context;
import org.jaxen.XPath;
import org.w3c.dom.Node;

public class BaseInformationRule extends AbstractViewRule<InformationRuleDef> implements InformationRule { 

	
	/**
	 * Constructs the rule using the definition.
	 */
	public BaseInformationRule (InformationRuleDef ruleDef) {
		super(ruleDef);
	}
	
	protected InformationRuleDef getInformationRuleDef() {
		return getViewRuleDef();
	}

	public Map<String, Object> evalInformationRule(ViewRuleContext context, Node node) throws Exception {
		if(allExpressionsEqual(context, node, true)) {
			InformationRuleDef ruleDef = getInformationRuleDef();
			
			XPath labelXPath = ruleDef.getLabel(context.getLocale());
			XPath hintXPath = ruleDef.getHint(context.getLocale());
			HelpDef helpDef = ruleDef.getHelp(context.getLocale());
			
			// With no label, hint or help for the locale, control falls through to the shared
			// empty map.
			if((labelXPath != null) ||
					(hintXPath != null) ||
					(helpDef != null)) {

					Map<String, Object> result = new HashMap<String, Object>();
					
					if(labelXPath != null) {
						Context xpathContext = createXPathContext(labelXPath, context, node);
						
						String label = labelXPath.stringValueOf(xpathContext);
						
						// Null or empty results are left out, so a LABEL or HINT key in the map
						// always has text.
						if((label != null) && (label.length() > 0)) {
							result.put("LABEL", label);
						}
					}
					
					if(hintXPath != null) {
						Context xpathContext = createXPathContext(hintXPath, context, node);
						
						String hint = hintXPath.stringValueOf(xpathContext);
						
						if((hint != null) && (hint.length() > 0)) {
							result.put("HINT", hint);
						}
					}

					if(helpDef != null) {
						// Help is passed on as the definition object and is not evaluated.
						result.put("HELP", helpDef);
					}
					
					return result;
			}
		}
		
		// This map is immutable; the map built above is a new HashMap and may be empty if both
		// label and hint evaluate to nothing and no help is defined.
		return Collections.emptyMap();
	}

}
