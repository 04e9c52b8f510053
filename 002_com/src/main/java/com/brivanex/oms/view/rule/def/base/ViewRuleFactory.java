/*
 * Turns a view rule definition into its matching rule object through one shared factory instance.
 * The definition's type is tested against each supported definition interface in a fixed order,
 * and the first match picks the Base rule class, which is built from the cast definition.
 */
package com.brivanex.oms.view.rule.def.base;

import com.brivanex.oms.view.rule.def.CalculateRuleDef;
import com.brivanex.oms.view.rule.def.ConstraintRuleDef;
import com.brivanex.oms.view.rule.def.EventRuleDef;
import com.brivanex.oms.view.rule.def.InformationRuleDef;
import com.brivanex.oms.view.rule.def.InstanceDeclarationRuleDef;
import com.brivanex.oms.view.rule.def.LookupRuleDef;
import com.brivanex.oms.view.rule.def.ReadOnlyRuleDef;
import com.brivanex.oms.view.rule.def.RelevantRuleDef;
import com.brivanex.oms.view.rule.def.StyleRuleDef;

import oracle.communications.ordermanagement.rule.XMLRule;
import oracle.communications.ordermanagement.rule.def.XMLRuleDef;

public final class ViewRuleFactory
{
	static ViewRuleFactory instance = new ViewRuleFactory();
	private ViewRuleFactory()
	{
	}

	public static ViewRuleFactory instance()
	{
		return instance;
	}
	
	public XMLRule createViewRule(XMLRuleDef viewRuleDef)
	{
		XMLRule result = null;
		// Order matters when a definition implements more than one of these interfaces: the
		// earliest test wins, so calculate beats constraint, and so on down the chain.
		if(viewRuleDef instanceof CalculateRuleDef) result = new BaseCalculateRule((CalculateRuleDef)viewRuleDef);
		else if(viewRuleDef instanceof ConstraintRuleDef) result = new BaseConstraintRule((ConstraintRuleDef)viewRuleDef);
		else if(viewRuleDef instanceof LookupRuleDef) result = new BaseLookupRule((LookupRuleDef)viewRuleDef);
		else if(viewRuleDef instanceof ReadOnlyRuleDef) result = new BaseReadOnlyRule((ReadOnlyRuleDef)viewRuleDef);
		else if(viewRuleDef instanceof RelevantRuleDef) result = new BaseRelevantRule((RelevantRuleDef)viewRuleDef);
		else if(viewRuleDef instanceof StyleRuleDef) result = new BaseStyleRule((StyleRuleDef)viewRuleDef);
		else if(viewRuleDef instanceof EventRuleDef) result = new BaseEventRule((EventRuleDef)viewRuleDef);
		else if(viewRuleDef instanceof InformationRuleDef) result = new BaseInformationRule((InformationRuleDef)viewRuleDef);
		else if(viewRuleDef instanceof InstanceDeclarationRuleDef) result = new BaseInstanceDeclarationRule((InstanceDeclarationRuleDef)viewRuleDef);
		else
		{
			// Unmatched types end here with an Error rather than an Exception; a null definition
			// fails every instanceof test and then throws NullPointerException on getClass.
			throw new NoClassDefFoundError("Unsupported ViewRuleDef class[" + viewRuleDef.getClass().getName() + "]");
		}
		return result;
	}
}
