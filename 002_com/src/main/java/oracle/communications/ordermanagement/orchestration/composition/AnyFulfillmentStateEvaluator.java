/*
 * Decides whether at least one fulfillment state in a list, or one of its ancestors, is among the
 * patterns.
 */
package oracle.communications.ordermanagement.orchestration.composition;

import java.util.List;
import java.util.Set;

import oracle.communications.ordermanagement.util.evaluator.AnyConditionEvaluator;

public class AnyFulfillmentStateEvaluator extends AnyConditionEvaluator<FulfillmentState>
{
    public AnyFulfillmentStateEvaluator(Set<FulfillmentState> patterns)
    {
        super(patterns);
    }

    @Override
    public boolean evaluate(List<FulfillmentState> source)
    {
        //Check if any element present in the List is the Pattern element or is Ancestor
        for (FulfillmentState element : source)
        {
            // Returns at the first hit in any chain, so an empty list, or a list whose chains
            // never reach a pattern, yields false.
            for (FulfillmentState current = element; current != null; current = current.getParent())
            {
                if (getPatterns().contains(current))
                {
                    return true;
                }
            }
        }
        
        return false;
    }
}
