/*
 * Marker interface with no members for the rules that XMLRuleContainer holds.
 */
package oracle.communications.ordermanagement.rule;

public interface XMLRule
{
}
