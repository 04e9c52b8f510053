/*
 * Collects XML rules in a lazily created multi-value map and returns them as one read-only
 * collection. Every stored rule goes under the single AbstractXMLRule key.
 */
package oracle.communications.ordermanagement.rule.impl;

import java.util.Collection;
import java.util.Collections;

import oracle.communications.ordermanagement.rule.XMLRule;
import oracle.communications.ordermanagement.rule.XMLRuleContainer;

import org.apache.commons.collections4.map.MultiValueMap;

public class BaseXMLRuleContainer implements XMLRuleContainer
{
    /**
     * Transient and lazily created, so initRuleCollections rebuilds it empty whenever it is null.
     */
    private transient MultiValueMap allRules;

    private void initRuleCollections()
    {
        if (allRules == null)
        {
            allRules = new MultiValueMap();
        }
    }    

    public void addRule (XMLRule viewRule)
    {
        if (viewRule != null)
        {
            initRuleCollections();
            // Null rules, and rules that are not AbstractXMLRule instances, are ignored without
            // error.
            if (viewRule instanceof AbstractXMLRule)
            {
                allRules.put(AbstractXMLRule.class, viewRule);
            }
        }
    }    

    @Override
    public Collection<XMLRule> getAllRules()
    {
        initRuleCollections();
        Collection<XMLRule> rules = allRules.values();
        if (rules != null)
        {
            // A read-only view, so callers cannot add or remove rules through it.
            return Collections.unmodifiableCollection(rules);
        }
        return Collections.emptyList();
    }
}
