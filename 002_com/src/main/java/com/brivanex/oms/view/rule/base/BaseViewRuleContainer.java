/*
 * Holds the view rules of a business object, grouped by rule type, together with the definitions
 * they were built from. addRuleDef skips disabled definitions, has ViewRuleFactory build the rule,
 * and files both rule and definition under the rule's interface class in two parallel multi-value
 * maps. An overriding definition first clears earlier entries of its type unless one of them is
 * final. Rules can also be added directly without a definition, and the typed getters read the
 * rule map back as read-only collections, recreating the maps lazily whenever they are null.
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
import com.brivanex.oms.view.rule.def.base.ViewRuleFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import oracle.communications.ordermanagement.rule.XMLRule;
import oracle.communications.ordermanagement.rule.def.XMLRuleDef;

import org.apache.commons.collections4.map.MultiValueMap;

/**
 * This class implements the object structure containing Business object rules. 
 *   
 */

public class BaseViewRuleContainer implements ViewRuleContainer
{
  /**
   * Both maps are keyed by a rule interface class and hold a collection per key; as transient
   * fields they are not written with serialized state, which is why every public method calls
   * initRuleCollections before use.
   */
  private transient MultiValueMap allRules;
  /**
   * Definitions under the same keys as allRules; the override check in addRule reads only this
   * map.
   */
  private transient MultiValueMap allRuleDefs;
  
  /**
   * Creates only the maps that are null, so existing content survives repeated calls.
   */
  private void initRuleCollections()
  {
    if (this.allRules == null) this.allRules = new MultiValueMap();
    if (this.allRuleDefs == null) this.allRuleDefs = new MultiValueMap();
  }
  
  /**
   * Relies on its caller having run initRuleCollections, since it uses both maps directly.
   */
  private void addRule(XMLRuleDef viewRuleDef, XMLRule viewRule)
  {
    Class viewRuleClass = null;
    
    // The first matching interface in this fixed order decides the key, so a rule implementing
    // both CalculateRule and ConstraintRule is filed only as a calculate rule; anything matching
    // none of the nine types is rejected with a RuntimeException before either map changes.
    if (viewRule instanceof CalculateRule)
      viewRuleClass = CalculateRule.class;
    else if (viewRule instanceof ConstraintRule)
      viewRuleClass = ConstraintRule.class;
    else if (viewRule instanceof ReadOnlyRule)
      viewRuleClass = ReadOnlyRule.class;
    else if (viewRule instanceof RelevantRule)
      viewRuleClass = RelevantRule.class;
    else if (viewRule instanceof LookupRule)
	  viewRuleClass = LookupRule.class;
    else if (viewRule instanceof StyleRule)
      viewRuleClass = StyleRule.class;
    else if (viewRule instanceof EventRule)
      viewRuleClass = EventRule.class;
    else if (viewRule instanceof InformationRule)
      viewRuleClass = InformationRule.class;
    else if (viewRule instanceof InstanceDeclarationRule)
      viewRuleClass = InstanceDeclarationRule.class;
	else
	  throw new RuntimeException("Unknown rule class for rule " + viewRule);
    
    // an overriding rule replaces existing rules of the same class unless one of them is final
    if (viewRuleDef.override())
    {
      // Example: with non-final constraint definitions A and B already stored, an overriding C
      // leaves only C; if A were final, C would be added next to A and B. When no definitions of
      // the type exist, nothing is removed.
      boolean foundFinalRule = false;
      Collection viewRules = this.allRuleDefs.getCollection(viewRuleClass);
      if (viewRules != null)
      {
        for (Iterator it = viewRules.iterator(); it.hasNext(); )
        {
          XMLRuleDef existingRuleDef = (XMLRuleDef) it.next();
          if (existingRuleDef.isFinal())
            foundFinalRule = true;
        }
        if (!foundFinalRule)
        {
          // remove existing rules with same class:
          this.allRules.remove(viewRuleClass);
          // Rules and definitions are removed together so both maps stay aligned per type.
          this.allRuleDefs.remove(viewRuleClass);
        }
      }
    }
    
    this.allRuleDefs.put(viewRuleClass, viewRuleDef);
    this.allRules.put(viewRuleClass, viewRule);
  }
  
  public XMLRule addRuleDef(XMLRuleDef viewRuleDef)
  {
    // Disabled definitions return null and leave both maps untouched; otherwise the factory-built
    // rule is stored and also returned to the caller.
    if (viewRuleDef.isEnabled())
    {
      this.initRuleCollections();
      
      XMLRule viewRule = ViewRuleFactory.instance().createViewRule(viewRuleDef);
      this.addRule(viewRuleDef, viewRule);
      
      return viewRule;
    }
    else
      return null;
  }
  
  public void addRuleDefs(Collection<XMLRuleDef> viewRuleDefs)
  {
    if (viewRuleDefs != null)
    {
      this.initRuleCollections();
      
      // Definitions are added in iteration order, which matters because an overriding definition
      // removes only those added before it; a null collection is ignored.
      for (XMLRuleDef ruleDef: viewRuleDefs)
      {
        this.addRuleDef(ruleDef);
      }
    }
  }
  
  public void addRule(XMLRule viewRule)
  {
    if (viewRule != null)
    {
      this.initRuleCollections();
      
      // Unlike the private addRule, these tests are independent, so a rule implementing several
      // rule interfaces is stored under each of them, no definition is recorded, and a rule
      // matching none is ignored rather than rejected.
      if (viewRule instanceof CalculateRule)
        this.allRules.put(CalculateRule.class, viewRule);
      if (viewRule instanceof ConstraintRule)
        this.allRules.put(ConstraintRule.class, viewRule);
      if (viewRule instanceof ReadOnlyRule)
        this.allRules.put(ReadOnlyRule.class, viewRule);
      if (viewRule instanceof RelevantRule)
        this.allRules.put(RelevantRule.class, viewRule);
      if (viewRule instanceof LookupRule)
		  this.allRules.put(LookupRule.class, viewRule);
      if (viewRule instanceof StyleRule)
        this.allRules.put(StyleRule.class, viewRule);
      if (viewRule instanceof EventRule)
        this.allRules.put(EventRule.class, viewRule);
      if (viewRule instanceof InformationRule)
        this.allRules.put(InformationRule.class, viewRule);
      if (viewRule instanceof InstanceDeclarationRule)
	      this.allRules.put(InstanceDeclarationRule.class, viewRule);
    }
  }
  
  public Collection<ConstraintRule> getConstraintRules()
  {
    this.initRuleCollections();
    
    // The unchecked cast holds because entries are only stored under an interface they implement;
    // the result is a read-only view of the live collection, or an empty list when no rule of this
    // type was added.
    Collection<ConstraintRule> rules = (Collection<ConstraintRule>) this.allRules.getCollection(ConstraintRule.class);
    if (rules != null)
      return Collections.unmodifiableCollection(rules);
    else
      return Collections.emptyList();
  }
  
  public Collection<ReadOnlyRule> getReadOnlyRules()
  {
    this.initRuleCollections();
    
    // Same pattern as getConstraintRules, keyed by ReadOnlyRule.
    Collection<ReadOnlyRule> rules = (Collection<ReadOnlyRule>) this.allRules.getCollection(ReadOnlyRule.class);
    if (rules != null)
      return Collections.unmodifiableCollection(rules);
    else
      return Collections.emptyList();
  }
  
  public Collection<RelevantRule> getRelevantRules()
  {
    this.initRuleCollections();
    
    Collection<RelevantRule> rules = (Collection<RelevantRule>) this.allRules.getCollection(RelevantRule.class);
    if (rules != null)
      return Collections.unmodifiableCollection(rules);
    else
      return Collections.emptyList();
  }
  
  public Collection<CalculateRule> getCalculateRules()
  {
    this.initRuleCollections();
    
    Collection<CalculateRule> rules = (Collection<CalculateRule>) this.allRules.getCollection(CalculateRule.class);
    if (rules != null)
      return Collections.unmodifiableCollection(rules);
    else
      return Collections.emptyList();
  }
  
  public Collection<LookupRule> getLookupRules()
  {
    this.initRuleCollections();
    
    Collection<LookupRule> rules = (Collection<LookupRule>) this.allRules.getCollection(LookupRule.class);
    if (rules != null)
      return Collections.unmodifiableCollection(rules);
    else
      return Collections.emptyList();
  }
  
  public Collection<StyleRule> getStyleRules()
  {
    this.initRuleCollections();
    
    // Same pattern, keyed by StyleRule; later additions show through the returned view.
    Collection<StyleRule> rules = (Collection<StyleRule>) this.allRules.getCollection(StyleRule.class);
    if (rules != null)
      return Collections.unmodifiableCollection(rules);
    else
      return Collections.emptyList();
  }
  
  public Collection<EventRule> getEventRules()
  {
    this.initRuleCollections();
    
    Collection<EventRule> rules = (Collection<EventRule>) this.allRules.getCollection(EventRule.class);
    if (rules != null)
      return Collections.unmodifiableCollection(rules);
    else
      return Collections.emptyList();
  }
  
  public Collection<InformationRule> getInformationRules()
  {
    this.initRuleCollections();
    
    Collection<InformationRule> rules = (Collection<InformationRule>) this.allRules.getCollection(InformationRule.class);
    if (rules != null)
      return Collections.unmodifiableCollection(rules);
    else
      return Collections.emptyList();
  }
  
  public Collection<InstanceDeclarationRule> getInstanceDeclarationRules()
  {
    this.initRuleCollections();
    
    // Same pattern, keyed by InstanceDeclarationRule.
    Collection<InstanceDeclarationRule> rules = (Collection<InstanceDeclarationRule>) this.allRules.getCollection(InstanceDeclarationRule.class);
    if (rules != null)
      return Collections.unmodifiableCollection(rules);
    else
      return Collections.emptyList();
  }
  
  public Collection<XMLRule> getAllRules()
  {
    this.initRuleCollections();
    
    // values() flattens the collections of all keys, so a rule stored under several types by
    // addRule(XMLRule) appears once per type.
    Collection<XMLRule> rules = (Collection<XMLRule>) this.allRules.values();
    if (rules != null)
      return Collections.unmodifiableCollection(rules);
    else
      return Collections.emptyList();
  }
}
