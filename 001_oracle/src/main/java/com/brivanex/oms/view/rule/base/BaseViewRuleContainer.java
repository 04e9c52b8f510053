/*
 * Holds view rules grouped by rule kind, keyed by the rule interface class, in two multi-value
 * maps: one for rule objects and one for the definitions they were built from. addRuleDef and
 * addRuleDefs skip disabled definitions, have ViewRuleFactory build each rule, and file the rule
 * and its definition under one kind, where an overriding definition can clear earlier entries of
 * that kind. Ready-made rules can also be added without a definition. The getters return read-only
 * views, and every public method first creates the maps if they are null.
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

import org.apache.commons.collections.map.MultiValueMap;

public class BaseViewRuleContainer implements ViewRuleContainer {
    /**
     * Maps each rule kind class to every rule object filed under it; it is transient and may be
     * null, so it is created on demand.
     */
    private transient MultiValueMap allRules;
    /**
     * Maps each rule kind class to the definitions filed by the private addRule; rules added
     * without a definition never appear here, so this map can hold fewer entries than allRules.
     */
    private transient MultiValueMap allRuleDefs;

    /**
     * Creates a map only when it is null, so repeated calls keep existing rules.
     */
    private void initRuleCollections() {
        if (allRules == null) {
            allRules = new MultiValueMap();
        }
        if (allRuleDefs == null) {
            allRuleDefs = new MultiValueMap();
        }
    }

    /**
     * Files a factory-built rule and its definition under a single kind, chosen by the first
     * interface the rule matches in the order below; a rule implementing both CalculateRule and
     * StyleRule, for example, is filed only under CalculateRule.
     */
    private void addRule(XMLRuleDef viewRuleDef, XMLRule viewRule) {
        Class viewRuleClass = null;
        if (viewRule instanceof CalculateRule) {
            viewRuleClass = CalculateRule.class;
        } else if (viewRule instanceof ConstraintRule) {
            viewRuleClass = ConstraintRule.class;
        } else if (viewRule instanceof ReadOnlyRule) {
            viewRuleClass = ReadOnlyRule.class;
        } else if (viewRule instanceof RelevantRule) {
            viewRuleClass = RelevantRule.class;
        } else if (viewRule instanceof LookupRule) {
            viewRuleClass = LookupRule.class;
        } else if (viewRule instanceof StyleRule) {
            viewRuleClass = StyleRule.class;
        } else if (viewRule instanceof EventRule) {
            viewRuleClass = EventRule.class;
        } else if (viewRule instanceof InformationRule) {
            viewRuleClass = InformationRule.class;
        } else if (viewRule instanceof InstanceDeclarationRule) {
            viewRuleClass = InstanceDeclarationRule.class;
        } else {
            // A rule matching none of the nine kinds is rejected before either map changes, so a
            // failed add leaves the stored rules as they were.
            throw new RuntimeException("Unknown rule class for rule " + viewRule);
        }


        // An overriding rule replaces the existing rules of its kind unless one of them is final
        if (viewRuleDef.override()) {
            boolean foundFinalRule = false;
            Collection viewRules = allRuleDefs.getCollection(viewRuleClass);
            if (viewRules != null) {
                for (Iterator it = viewRules.iterator(); it.hasNext();) {
                    XMLRuleDef existingRuleDef = (XMLRuleDef) it.next();
                    if (existingRuleDef.isFinal()) {
                        foundFinalRule = true;
                    }
                }
                // Example: existing non-final Calculate definitions A and B, then overriding C,
                // leaves only C; if B is final, A, B and C are all kept, so the override simply
                // adds.
                if (!foundFinalRule) {
                    // Removing the key drops every rule of this kind, including rules added
                    // through the public addRule without a definition.
                    allRules.remove(viewRuleClass);
                    allRuleDefs.remove(viewRuleClass);
                }
            }
        }

        allRuleDefs.put(viewRuleClass, viewRuleDef);
        allRules.put(viewRuleClass, viewRule);
    }

    /**
     * Returns the built rule, or null for a disabled definition, which changes nothing.
     */
    public XMLRule addRuleDef(XMLRuleDef viewRuleDef) {
        if (viewRuleDef.isEnabled()) {
            initRuleCollections();
            
            XMLRule viewRule  = ViewRuleFactory.instance().createViewRule(viewRuleDef);

            addRule(viewRuleDef, viewRule);
            
            return viewRule;
        }
        
        return null;
    }

    /**
     * Adds definitions in iteration order, which matters because an overriding definition only
     * clears entries added before it; a null collection is ignored.
     */
    public void addRuleDefs(Collection<XMLRuleDef> ruleDefs) {
        if (ruleDefs == null) {
            return;
        }

        initRuleCollections();

        for (XMLRuleDef viewRuleDef : ruleDefs) {
            addRuleDef(viewRuleDef);
        }
    }

    /**
     * Unlike the private overload, files a ready-made rule under every kind it implements and
     * records no definition, so override checks never count it as final.
     */
    public void addRule(XMLRule viewRule) {
        if (viewRule == null) {
            return;
        }

        initRuleCollections();

        // These are independent ifs, not else-if: a rule implementing two kinds is put under both
        // keys and so appears twice in getAllRules.
        if (viewRule instanceof CalculateRule) {
            allRules.put(CalculateRule.class, viewRule);
        }
        if (viewRule instanceof ConstraintRule) {
            allRules.put(ConstraintRule.class, viewRule);
        }
        if (viewRule instanceof ReadOnlyRule) {
            allRules.put(ReadOnlyRule.class, viewRule);
        }
        if (viewRule instanceof RelevantRule) {
            allRules.put(RelevantRule.class, viewRule);
        }
        if (viewRule instanceof LookupRule) {
            allRules.put(LookupRule.class, viewRule);
        }
        if (viewRule instanceof StyleRule) {
            allRules.put(StyleRule.class, viewRule);
        }
        if (viewRule instanceof EventRule) {
            allRules.put(EventRule.class, viewRule);
        }
        if (viewRule instanceof InformationRule) {
            allRules.put(InformationRule.class, viewRule);
        }
        if (viewRule instanceof InstanceDeclarationRule) {
            allRules.put(InstanceDeclarationRule.class, viewRule);
        }

    }

    /**
     * Each per-kind getter wraps the map's own collection as unmodifiable, so callers cannot add
     * or remove rules, and returns an empty list when the kind has no entries.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Collection<ConstraintRule> getConstraintRules() {
        initRuleCollections();
        // MultiValueMap is raw, so this typed view is an unchecked cast; only rules of the
        // matching kind are put under each key.
        Collection<ConstraintRule> rules = allRules.getCollection(ConstraintRule.class);
        if (rules != null) {
            return Collections.unmodifiableCollection(rules);
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<ReadOnlyRule> getReadOnlyRules() {
        initRuleCollections();
        Collection<ReadOnlyRule> rules = allRules.getCollection(ReadOnlyRule.class);
        if (rules != null) {
            return Collections.unmodifiableCollection(rules);
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<RelevantRule> getRelevantRules() {
        initRuleCollections();
        Collection<RelevantRule> rules = allRules.getCollection(RelevantRule.class);
        if (rules != null) {
            return Collections.unmodifiableCollection(rules);
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<CalculateRule> getCalculateRules() {
        initRuleCollections();
        Collection<CalculateRule> rules = allRules.getCollection(CalculateRule.class);
        if (rules != null) {
            return Collections.unmodifiableCollection(rules);
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<LookupRule> getLookupRules() {
        initRuleCollections();
        Collection<LookupRule> rules = allRules.getCollection(LookupRule.class);
        if (rules != null) {
            return Collections.unmodifiableCollection(rules);
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<StyleRule> getStyleRules() {
        initRuleCollections();
        Collection<StyleRule> rules = allRules.getCollection(StyleRule.class);
        if (rules != null) {
            return Collections.unmodifiableCollection(rules);
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<EventRule> getEventRules() {
        initRuleCollections();
        Collection<EventRule> rules = allRules.getCollection(EventRule.class);
        if (rules != null) {
            return Collections.unmodifiableCollection(rules);
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<InformationRule> getInformationRules() {
        initRuleCollections();
        Collection<InformationRule> rules = allRules.getCollection(InformationRule.class);
        if (rules != null) {
            return Collections.unmodifiableCollection(rules);
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<InstanceDeclarationRule> getInstanceDeclarationRules() {
        initRuleCollections();
        Collection<InstanceDeclarationRule> rules = allRules.getCollection(InstanceDeclarationRule.class);
        if (rules != null) {
            return Collections.unmodifiableCollection(rules);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Flattens the collections of all kinds into one; a rule filed under several kinds by the
     * public addRule appears once per kind.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Collection<XMLRule> getAllRules() {
        initRuleCollections();
        Collection<XMLRule> rules = allRules.values();
        if (rules != null) {
            return Collections.unmodifiableCollection(rules);
        } else {
            return Collections.emptyList();
        }
    }

}
