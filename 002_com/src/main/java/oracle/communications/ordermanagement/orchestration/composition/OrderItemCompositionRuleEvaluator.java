/*
 * Binds the generic item composition rule to plain order item condition evaluators without adding
 * behaviour.
 */
package oracle.communications.ordermanagement.orchestration.composition;

import java.util.List;

public class OrderItemCompositionRuleEvaluator extends
        ItemCompositionRuleEvaluator<OrderItemCompositionConditionEvaluator>
{
    public OrderItemCompositionRuleEvaluator(String name, FulfillmentState target,List<OrderItemCompositionConditionEvaluator> evaluators)
    {
        super(name, target, evaluators);
    }
}
