/*
 * Holds a named composition rule: a target fulfillment state, an ordered list of item condition
 * evaluators, and the union of property names those evaluators reference. The union is built once
 * in the constructor and exposed read-only.
 */
package oracle.communications.ordermanagement.orchestration.composition;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ItemCompositionRuleEvaluator<T extends OrderItemCompositionConditionEvaluator>
{
    private final String name;
    private final FulfillmentState target;
    private final List<T> conditionEvaluators;
    //Keep track of all the property names used by the order item conditions
    private final Set<String> orderItemConditionProperties;
    //Memoize toString
    private String toStringVal;

    public ItemCompositionRuleEvaluator(String name, FulfillmentState target, List<T>
    itemConditionEvaluators)
    {
        this.orderItemConditionProperties = new HashSet<String>();
        this.name = name;
        this.target = target;
        this.conditionEvaluators = itemConditionEvaluators;

        // Collect the property names referenced by the condition evaluators
        for (T conditionEvaluator : itemConditionEvaluators)
        {
            // Names repeated across evaluators collapse in the set; an evaluator with no
            // properties adds nothing.
            if (!conditionEvaluator.getPropertyNames().isEmpty())
            {
                orderItemConditionProperties.addAll(conditionEvaluator.getPropertyNames());
            }
        }
    }

    public String getName()
    {
        return name;
    }

    public Set<String> getOrderItemConditionProperties()
    {
        // A read-only view of the live set, not a copy.
        return Collections.unmodifiableSet(orderItemConditionProperties);
    }

    public String toString()
    {
        // Built once from the target followed by each evaluator on its own line; later changes to
        // the passed list do not show here.
        if (toStringVal == null)
        {
            StringBuilder sb = new StringBuilder();
            sb.append(target);
            for (T conditionEvaluator : conditionEvaluators)
            {
                sb.append("\n").append(conditionEvaluator.toString());
            }
            toStringVal = sb.toString();
        }
        return toStringVal;
    }

    public List<T> getConditionEvaluators()
    {
        return conditionEvaluators;
    }

    public FulfillmentState getTargetState()
    {
        return target;
    }
}
