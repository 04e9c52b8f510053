/*
 * Indexes a fixed list of mapping rules into bit sets, so that choosing the rules for an order
 * item, provider function, action or transformation stage becomes a series of bit-set
 * intersections. The constructor gives each rule its list position and records that position under
 * every key the rule filters on. It then folds each wildcard set into every specific set of its
 * kind and precomputes the rules for each stage, limited by each sequence's target order item
 * spec. The query methods copy a starting set and narrow it with keep (AND), where a missing map
 * entry empties the result. Results are MappingRules views that iterate in bit order, which is the
 * input order of the rules.
 */
package oracle.communications.ordermanagement.orchestration.transformation.model;

import com.oracle.xmlns.communications.ordermanagement.model.MappingRuleType;
import com.oracle.xmlns.communications.ordermanagement.model.ProviderFunctionRefType;
import com.oracle.xmlns.communications.ordermanagement.model.RelationshipHandlerType;
import com.oracle.xmlns.communications.ordermanagement.model.TransformationSequenceType;
import com.oracle.xmlns.communications.ordermanagement.model.TransformationStageType;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.orchestration.transformation.OrderItem;
import oracle.communications.ordermanagement.orchestration.transformation.TransformationException;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Effectively pre-compiles enough information to filter an arbitrary set of {@link MappingRuleType}
 * quickly and such that the result preserves the input's order.
 */
public class MappingRuleFilter {

    /**
     * Null sentinel: passing it as the provider function to getMappingRules skips the provider
     * function filter.
     */
    private static final ProviderFunctionRefType ANY_PROVIDER_FUNCTION = null;
    /**
     * Private copy of the input rules; a rule's position here is its bit index in every
     * MappingRules of this filter.
     */
    private final List<MappingRuleType> allRules;
    private final Map<MappingRuleType, Integer> indexForRule = new HashMap<MappingRuleType, Integer>();
    private final Map<EntityKey, MappingRules> rulesForSourceParameterSpec = new HashMap<EntityKey, MappingRules>();
    private final Map<EntityKey, MappingRules> rulesForTargetParameterSpec = new HashMap<EntityKey, MappingRules>();
    /**
     * Rules with no source order item filter; after construction, every
     * rulesForSourceOrderItemSpec entry also contains them.
     */
    private final MappingRules rulesForAnySourceOrderItemSpec;
    private final Map<EntityKey, MappingRules> rulesForSourceOrderItemSpec = new HashMap<EntityKey, MappingRules>();
    /**
     * Rules with no source action filter; they are also merged into every rulesForAction entry.
     */
    private final MappingRules rulesForAnyAction;
    private final Map<String, MappingRules> rulesForAction = new HashMap<String, MappingRules>();
    /**
     * Rules with no provider function filter; they are also merged into every
     * rulesForProviderFunction entry.
     */
    private final MappingRules rulesForAnyProviderFunction;
    private final Map<EntityKey, MappingRules> rulesForProviderFunction = new HashMap<EntityKey, MappingRules>();
    /**
     * Rules whose relationship type the stage handles, limited to rules that can target the
     * sequence's order item spec; a stage left with no rules has no entry.
     */
    private final Map<TransformationStageType, MappingRules> rulesForStage = new HashMap<TransformationStageType, MappingRules>();
    /**
     * Rules whose UseForOrderItemSelection is set and true.
     */
    private final MappingRules rulesForContextSelection;

    public MappingRuleFilter(Collection<MappingRuleType> allRules, Collection<TransformationSequenceType> allSequences) {

        // Must run before any MappingRules is created, because each one sizes its BitSet from
        // allRules.
        this.allRules = new ArrayList<MappingRuleType>(allRules);
        rulesForAnySourceOrderItemSpec = new MappingRules();
        rulesForAnyAction = new MappingRules();
        rulesForAnyProviderFunction = new MappingRules();
        rulesForContextSelection = new MappingRules();
        MappingRules rulesForAnyTargetOrderItemSpec = new MappingRules();
        Map<EntityKey, MappingRules> rulesForTargetOrderItemSpec = new HashMap<EntityKey, MappingRules>();
        Map<EntityKey, MappingRules> rulesForRelationship = new HashMap<EntityKey, MappingRules>();

        // The bound uses the parameter, which has the same size as the copy, so ruleIndex is each
        // rule's position in this.allRules.
        for (int ruleIndex = 0; ruleIndex < allRules.size(); ruleIndex++) {
            MappingRuleType rule = this.allRules.get(ruleIndex);
            indexForRule.put(rule, ruleIndex);
            add(rulesForSourceParameterSpec, new EntityKey(rule.getSourceOrderItemParameterSpec()), ruleIndex);
            add(rulesForTargetParameterSpec, new EntityKey(rule.getTargetOrderItemParameterSpec()), ruleIndex);
            // A rule with a filter is indexed under that spec; a rule without one goes into the
            // wildcard set.
            if (rule.isSetSourceOrderItemFilter()) {
                add(rulesForSourceOrderItemSpec, new EntityKey(rule.getSourceOrderItemFilter()), ruleIndex);
            }
            else {
                rulesForAnySourceOrderItemSpec.add(ruleIndex);
            }
            if (rule.isSetTargetOrderItemFilter()) {
                add(rulesForTargetOrderItemSpec, new EntityKey(rule.getTargetOrderItemFilter()), ruleIndex);
            }
            else {
                rulesForAnyTargetOrderItemSpec.add(ruleIndex);
            }
            // An empty or absent action array means the rule accepts any action; otherwise the
            // rule is indexed under each listed action.
            if (ArrayUtils.isEmpty(rule.getSourceActionFilterArray())) {
                rulesForAnyAction.add(ruleIndex);
            }
            else {
                for (String actionFilter : rule.getSourceActionFilterArray()) {
                    add(rulesForAction, actionFilter, ruleIndex);
                }
            }
            if (ArrayUtils.isEmpty(rule.getProviderFunctionFilterArray())) {
                rulesForAnyProviderFunction.add(ruleIndex);
            }
            else {
                for (ProviderFunctionRefType ref : rule.getProviderFunctionFilterArray()) {
                    add(rulesForProviderFunction, new EntityKey(ref), ruleIndex);
                }
            }
            add(rulesForRelationship, new EntityKey(rule.getRelationshipType()), ruleIndex);
            if (rule.isSetUseForOrderItemSelection() && rule.getUseForOrderItemSelection()) {
                rulesForContextSelection.add(ruleIndex);
            }
        }

        // Runs after all rules are indexed, so every specific set gains every wildcard rule.
        // Example: rule 0 filters spec A, rule 1 has no filter and rule 2 filters spec B; the
        // entries become A={0,1} and B={1,2}, and a spec with no entry falls back to {1}.
        for (MappingRules rules : rulesForSourceOrderItemSpec.values()) {
            add(rules, rulesForAnySourceOrderItemSpec);
        }
        for (MappingRules rules : rulesForTargetOrderItemSpec.values()) {
            add(rules, rulesForAnyTargetOrderItemSpec);
        }
        for (MappingRules rules : rulesForAction.values()) {
            add(rules, rulesForAnyAction);
        }
        for (MappingRules rules : rulesForProviderFunction.values()) {
            add(rules, rulesForAnyProviderFunction);
        }
        for (TransformationSequenceType sequence : allSequences) {
            // A target spec that no rule names falls back to the rules without a target filter,
            // which the merged entries already contain.
            MappingRules rulesForSequence = rulesForTargetOrderItemSpec.get(new EntityKey(sequence.getTargetOrderItemSpec()));
            if (rulesForSequence == null) {
                rulesForSequence = rulesForAnyTargetOrderItemSpec;
            }
            for (TransformationStageType stage : sequence.getTransformationStageArray()) {
                // Takes the union of the rules for every relationship the stage handles;
                // relationship types that no rule uses add nothing.
                for (RelationshipHandlerType ref : stage.getRelationshipHandlerArray()) {
                    MappingRules rules = rulesForRelationship.get(new EntityKey(ref.getRelationshipType()));
                    if (rules != null) {
                        add(rulesForStage, stage, rules);
                    }
                }
                MappingRules rules = rulesForStage.get(stage);
                if (rules != null) {
                    // Drops rules that cannot target this sequence's spec; an emptied stage is
                    // removed, so later lookups get null, which keep treats as matching nothing.
                    keep(rules, rulesForSequence);
                    if (rules.isEmpty()) {
                        rulesForStage.remove(stage);
                    }
                }
            }
        }
    }

    private static void keep(MappingRules rules, MappingRules rulesToKeep) {
        keep(rules.bits, rulesToKeep);
    }

    private static void add(MappingRules rules, MappingRules rulesToAdd) {
        add(rules.bits, rulesToAdd);
    }

    /**
     * A null set to keep, such as a missing map entry, clears the result.
     */
    private static void keep(BitSet rules, MappingRules rulesToKeep) {
        if (rulesToKeep == null) {
            rules.clear();
        }
        else {
            rules.and(rulesToKeep.bits);
        }
    }

    /**
     * A null set to add contributes nothing.
     */
    private static void add(BitSet rules, MappingRules rulesToAdd) {
        if (rulesToAdd != null) {
            rules.or(rulesToAdd.bits);
        }
    }

    /**
     * Works on a copy, so rules is untouched; returns true when at least one rule in rules lies
     * outside rulesToKeep.
     */
    private boolean wouldChangeWithKeep(MappingRules rules, MappingRules rulesToKeep) {
        BitSet kept = new BitSet(allRules.size());
        add(kept, rules);
        keep(kept, rulesToKeep);
        return kept.cardinality() < rules.bits.cardinality();
    }

    /**
     * Starts from the rules whose source parameter spec equals the item's RECOGNITION property,
     * then narrows by provider function, source order item spec and action in turn, returning
     * early once the set is empty; a missing RECOGNITION value gives an empty result.
     */
    public Collection<MappingRuleType> getMappingRules(ProviderFunctionRefType providerFunction, OrderItem source, OrderTransformationModel model)
    throws TransformationException
    {
        MappingRules matched = new MappingRules();
        String parameterSpec = model.getSpecialOrderItemPropertyValue(OrderTransformationModel.SpecialOrderItemProperty.RECOGNITION, source);
        if (parameterSpec == null) {
            return matched;
        }
        add(matched, rulesForSourceParameterSpec.get(new EntityKey(parameterSpec)));
        if (matched.isEmpty()) {
            return matched;
        }
        if (providerFunction != ANY_PROVIDER_FUNCTION) {
            MappingRules providerFunctionFilter = rulesForProviderFunction.get(new EntityKey(providerFunction));
            // A provider function that no rule names matches only the rules without a provider
            // function filter.
            if (providerFunctionFilter == null) {
                providerFunctionFilter = rulesForAnyProviderFunction;
            }
            keep(matched, providerFunctionFilter);
            if (matched.isEmpty()) {
                return matched;
            }
        }
        MappingRules sourceOrderItemSpecFilter = rulesForSourceOrderItemSpec.get(new EntityKey(source.getOrderItemSpecRef()));
        if (sourceOrderItemSpecFilter == null) {
            sourceOrderItemSpecFilter = rulesForAnySourceOrderItemSpec;
        }
        keep(matched, sourceOrderItemSpecFilter);
        // If every matched rule accepts any action, the filter would remove nothing, so the ACTION
        // property is never read.
        if (!matched.isEmpty() && wouldChangeWithKeep(matched, rulesForAnyAction)) {
            String action = model.getSpecialOrderItemPropertyValue(OrderTransformationModel.SpecialOrderItemProperty.ACTION, source);
            // A missing action, or one that no rule lists, keeps only the rules without an action
            // filter.
            MappingRules actionFilter = (action == null ? rulesForAnyAction : rulesForAction.get(action));
            if (actionFilter == null) {
                actionFilter = rulesForAnyAction;
            }
            keep(matched, actionFilter);
        }
        return matched;
    }

    /**
     * Starts from the context-selection rules, keeps those precomputed for the stage (none if the
     * stage has no entry), then applies the provider function filter with the wildcard fallback.
     */
    public Collection<MappingRuleType> getMappingRulesForContextSelection(TransformationStageType stage, ProviderFunctionRefType providerFunction) {
        MappingRules matched = new MappingRules();
        add(matched, rulesForContextSelection);
        if (matched.isEmpty()) {
            return matched;
        }
        keep(matched, rulesForStage.get(stage));
        if (!matched.isEmpty()) {
            MappingRules providerFunctionFilter = rulesForProviderFunction.get(new EntityKey(providerFunction));
            if (providerFunctionFilter == null) {
                providerFunctionFilter = rulesForAnyProviderFunction;
            }
            keep(matched, providerFunctionFilter);
        }
        return matched;
    }

    /**
     * existingRules must be a MappingRules from this filter: the cast fails for any other
     * collection, and its bits index this filter's allRules.
     */
    public Collection<MappingRuleType> getMappingRules(Collection<MappingRuleType> existingRules, OrderItem source, OrderTransformationModel model) throws TransformationException {
        MappingRules matched = (MappingRules) getMappingRules(ANY_PROVIDER_FUNCTION, source, model);
        keep(matched, (MappingRules) existingRules);
        return matched;
    }

    /**
     * Has the same precondition on existingRules; the result is empty when the stage has no entry.
     */
    public Collection<MappingRuleType> getMappingRules(Collection<MappingRuleType> existingRules, TransformationStageType stage) {
        MappingRules matched = new MappingRules();
        add(matched, (MappingRules) existingRules);
        keep(matched, rulesForStage.get(stage));
        return matched;
    }

    /**
     * Creates the entry for key on first use, then sets the bit for index.
     */
    private <T> void add(Map<T, MappingRules> map, T key, int index) {
        MappingRules rules = map.get(key);
        if (rules == null) {
            rules = new MappingRules();
            map.put(key, rules);
        }
        rules.add(index);
    }

    /**
     * Creates the entry on first use and ORs moreRules into it; a null moreRules leaves the entry
     * empty.
     */
    private <T> void add(Map<T, MappingRules> map, T key, MappingRules moreRules) {
        MappingRules rules = map.get(key);
        if (rules == null) {
            rules = new MappingRules();
            map.put(key, rules);
        }
        add(rules, moreRules);
    }

    /**
     * MappingRules (a subset thereof) implemented as a set of bits whose indexes correspond to
     * this MappingRuleFilter.allRules.
     */
    private class MappingRules extends AbstractCollection<MappingRuleType> implements Set<MappingRuleType> {

        /**
         * Bit i set means that allRules.get(i) is a member; as an inner class, it reads the
         * enclosing filter's allRules.
         */
        private final BitSet bits = new BitSet(allRules.size());

        public MappingRules() {
        }

        /**
         * Adds by index; add(Object) is inherited from AbstractCollection and throws
         * UnsupportedOperationException.
         */
        public void add(int index) {
            bits.set(index);
        }

        @Override
        public Iterator<MappingRuleType> iterator() {
            return new Iterator<MappingRuleType>() {
                // Visits the set bits in ascending order, which is the order of the constructor's
                // input.
                private int currentBit = bits.nextSetBit(0);

                @Override
                public boolean hasNext() {
                    return currentBit != -1;
                }

                @Override
                public MappingRuleType next() {
                    MappingRuleType rule = null;
                    if (currentBit != -1) {
                        rule = allRules.get(currentBit);
                        // The pre-increment moves past the bit just returned; nextSetBit gives -1
                        // once no bits remain, which ends hasNext.
                        currentBit = bits.nextSetBit(++currentBit);
                    }
                    if (rule == null) {
                        throw new IllegalArgumentException("no next() for MappingRules iterator");
                    }
                    return rule;
                }

                @Override
                public void remove() {
                    throw new UnsupportedOperationException();
                }
            };
        }

        @Override
        public int size() {
            // Size is the count of set bits; contains and the other queries come from
            // AbstractCollection, which iterates.
            return bits.cardinality();
        }
    }

}
