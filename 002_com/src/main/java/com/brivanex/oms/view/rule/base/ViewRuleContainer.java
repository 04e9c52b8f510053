/*
 * Declares typed read access on top of XMLRuleContainer: one getter per rule type, each returning
 * only the rules of that kind.
 */
package com.brivanex.oms.view.rule.base;

import com.brivanex.oms.view.rule.CalculateRule;
import com.brivanex.oms.view.rule.ConstraintRule;
import com.brivanex.oms.view.rule.EventRule;
import com.brivanex.oms.view.rule.InformationRule;
import com.brivanex.oms.view.rule.InstanceDeclarationRule;
import com.brivanex.oms.view.rule.LookupRule;
import com.brivanex.oms.view.rule.ReadOnlyRule;
import com.brivanex.oms.view.rule.RelevantRule;
import com.brivanex.oms.view.rule.StyleRule;

import java.util.Collection;

import oracle.communications.ordermanagement.rule.XMLRuleContainer;

/**
 * Object structure containing Business object rules, grouped by rule type. 
 *   
 */

public interface ViewRuleContainer extends XMLRuleContainer
{
  /**
   * In BaseViewRuleContainer each getter returns a read-only view, empty when no rule of that type
   * was added, and never null.
   */
  public Collection<ConstraintRule> getConstraintRules();
  public Collection<ReadOnlyRule> getReadOnlyRules();
  public Collection<RelevantRule> getRelevantRules();
  public Collection<CalculateRule> getCalculateRules();
  public Collection<LookupRule> getLookupRules();
  public Collection<StyleRule> getStyleRules();
  public Collection<EventRule> getEventRules();
  public Collection<InformationRule> getInformationRules();
  public Collection<InstanceDeclarationRule> getInstanceDeclarationRules();
}
