/*
 * Rule base class that passes its XML rule definition to the external-instance container
 * constructor and adds no behaviour of its own.
 */
package oracle.communications.ordermanagement.rule.impl;

import oracle.communications.ordermanagement.rule.XMLRule;
import oracle.communications.ordermanagement.rule.def.XMLRuleDef;

public class AbstractXMLRule<XMLRuleDefType extends XMLRuleDef> extends BaseExternalInstanceContainer implements XMLRule
{
    public AbstractXMLRule(XMLRuleDefType ruleDef)
    {
        super(ruleDef);
    }
}
