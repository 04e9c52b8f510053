/*
 * Evaluates a constraint against a DOM node and builds a ConstraintResult when it fires. The
 * inherited anyExpressionEquals check with false decides this. The context then creates a result
 * at the definition's severity, and each message XPath for the context locale is evaluated for the
 * node and added in order. When the locale has no messages, the text of the rule's own expressions
 * is listed instead.
 */
package com.brivanex.oms.view.rule.def.base;

import com.brivanex.oms.view.rule.ConstraintContext;
import com.brivanex.oms.view.rule.ConstraintResult;
import com.brivanex.oms.view.rule.ConstraintRule;
import com.brivanex.oms.view.rule.def.ConstraintRuleDef;

import java.util.Collection;
import java.util.Iterator;

import oracle.communications.ordermanagement.rule.impl.AbstractViewRule;

import org.jaxen.Context;
import org.jaxen.JaxenException;
import org.jaxen.XPath;
import org.w3c.dom.Node;

public class BaseConstraintRule extends AbstractViewRule<ConstraintRuleDef> implements ConstraintRule { 

	/**
	 * Constructs the rule using the definition.
	 */
	public BaseConstraintRule (ConstraintRuleDef constraintDef) {
		super(constraintDef);
	}
	
	protected ConstraintRuleDef getConstraintRuleDef () {
		return getViewRuleDef();
	}

	public ConstraintResult evalConstraintRule(ConstraintContext context, Node node) throws Exception {
		if(anyExpressionEquals(context, node, false)) {
			ConstraintResult result = context.createConstraintResult(getConstraintRuleDef().getSeverity());
			
			Collection<XPath> messages = getConstraintRuleDef().getMessages(context.getLocale());
			
			// Only the first message actually added gets the severity prefix; for example,
			// messages A and B give "<severity>: A" and "B".
			String prefix = result.getSeverityAsString() + ": ";
			if(!messages.isEmpty()) {
				Iterator<XPath> messageIt = messages.iterator();
				while(messageIt.hasNext()) {
					XPath messageXPath = messageIt.next();
					Context xpathContext = createXPathContext(messageXPath, context, node);
					try {
						result.addMessage(prefix + messageXPath.stringValueOf(xpathContext));
						prefix = "";
					} catch(JaxenException x) {
						result.addMessage(x);
					}
				}
			} else {
				// Without messages, the rule's expressions are reported instead
				Iterator<XPath> messageIt = getViewRuleDef().getExpressions().iterator();
				while(messageIt.hasNext()) {
					result.addMessage(prefix + messageIt.next().toString());
					prefix = "";
				}
			}
				
			return result;
		}
		// Null means the constraint did not fire.
		return null;
	}
	
	public int getSeverity() {
		return getConstraintRuleDef().getSeverity();
	}
	
}
