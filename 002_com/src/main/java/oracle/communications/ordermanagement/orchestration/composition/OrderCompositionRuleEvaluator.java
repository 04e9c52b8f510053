/*
 * Applies a named order-level composition rule: all condition evaluators must pass, in list order,
 * for the target fulfillment state to be returned.
 */
package oracle.communications.ordermanagement.orchestration.composition;

import java.util.List;

import org.w3c.dom.Node;

public class OrderCompositionRuleEvaluator
{
    private final String name;
    private final FulfillmentState target;
    private final List<OrderCompositionConditionEvaluator> conditionEvaluators;
    //Memoize toString
    private String toStringVal;
    
    public OrderCompositionRuleEvaluator(String name, FulfillmentState target, List<OrderCompositionConditionEvaluator> evaluators)
    {
        this.name = name;
        this.target = target;
        this.conditionEvaluators = evaluators;
    }
    
    public String getName()
    {
        return name;
    }

    /**
     * Returns null at the first failing evaluator without running later ones, and an empty
     * evaluator list returns the target; callers must treat null as the rule not applying.
     */
    public FulfillmentState evaluateSource(List<FulfillmentState> source, Node orderDataNode)
    {
        for (OrderCompositionConditionEvaluator evaluator : conditionEvaluators)
        {
            if (!evaluator.evaluate(source, orderDataNode))
            {
                return null;
            }
        }
        return target;
    }
    
    public String toString(){        
        // Cached after the first call, listing the target then each condition evaluator line by
        // line.
        if(toStringVal==null)
        {
            StringBuilder sb = new StringBuilder();
            sb.append(target);
            for(OrderCompositionConditionEvaluator conditionEvaluator:conditionEvaluators)
            {
                sb.append("\n").append(conditionEvaluator.toString());
            }
            toStringVal = sb.toString();
        }        
        return toStringVal;
    }
}
