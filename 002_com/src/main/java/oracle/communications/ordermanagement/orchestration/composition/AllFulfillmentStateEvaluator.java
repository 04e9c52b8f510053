/*
 * Decides whether every fulfillment state in a list falls under the patterns, counting a state as
 * matching when it or any ancestor reached through getParent is among them.
 */
package oracle.communications.ordermanagement.orchestration.composition;

import java.util.List;

import oracle.communications.ordermanagement.util.evaluator.AllConditionEvaluator;

public class AllFulfillmentStateEvaluator extends AllConditionEvaluator<FulfillmentState>
{
    public AllFulfillmentStateEvaluator(FulfillmentState pattern)
    {
        super(pattern);
    }

    @Override
    public boolean evaluate(List<FulfillmentState> source)
    {
        //Check if all elements present in the List are the Pattern element or are Ancestors
        for (FulfillmentState element : source)
        {
            boolean contains = false;
            // Walks from the element up its parent chain; for a pattern P and a source state C
            // whose parent is P, the walk finds P at the second step. An empty list yields true.
            for (FulfillmentState current = element; current != null; current = current.getParent())
            {
                if (getPatterns().contains(current))
                {
                    contains = true;
                    break;
                }
            }
            if(!contains) {
                return false;
            }
        }
        
        return true;
    }
}
