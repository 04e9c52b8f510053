/*
 * Exposes every XMLRule a container holds as one collection.
 */
package oracle.communications.ordermanagement.rule;

import java.util.Collection;

public interface XMLRuleContainer
{
    public Collection<XMLRule> getAllRules();
}
