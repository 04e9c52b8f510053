/*
 * Combines a fulfillment state condition with a check of order item property values, the property
 * check running only after the state condition passes.
 */
package oracle.communications.ordermanagement.orchestration.composition;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.util.evaluator.ConditionEvaluator;

public class OrderItemCompositionConditionEvaluator
{
    private final ConditionEvaluator<FulfillmentState> conditionEvaluator;
    /**
     * Expected values keyed by property name; may be null, which disables the property check.
     */
    private final Map<String, String> expectedPropertyValues;

    public OrderItemCompositionConditionEvaluator(ConditionEvaluator<FulfillmentState> conditionEvaluator,
            Map<String, String> expectedPropertyValues)
    {
        this.conditionEvaluator = conditionEvaluator;
        this.expectedPropertyValues = expectedPropertyValues;
    }

    public boolean evaluate(List<FulfillmentState> source, Map<String, String> actualPropertyValues)
    {
        if (conditionEvaluator.evaluate(source))
        {
            return evaluateOrderItemProperties(actualPropertyValues);
        }
        else
        {
            return false;
        }
    }

    private boolean evaluateOrderItemProperties(Map<String, String> actualPropertyValues)
    {
        // A null map on either side means the check passes.
        if (expectedPropertyValues == null || actualPropertyValues == null)
        {
            return true;
        }
        else
        {
            // True when every actual name-value pair appears in the expected map; expected
            // {a=1,b=2} with actual {a=1} passes, actual {a=3} fails, and an empty actual map
            // passes.
            return expectedPropertyValues.entrySet().containsAll(actualPropertyValues.entrySet());
        }
    }

    public Set<String> getPropertyNames()
    {
        // These names feed the union collected by ItemCompositionRuleEvaluator.
        if (expectedPropertyValues == null || expectedPropertyValues.isEmpty())
        {
            return Collections.emptySet();
        }
        else
        {
            return Collections.unmodifiableSet(expectedPropertyValues.keySet());
        }
    }

    public String toString()
    {
        return conditionEvaluator.toString();
    }
}
