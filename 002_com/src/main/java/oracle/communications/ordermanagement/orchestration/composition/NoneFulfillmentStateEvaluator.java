/*
 * Decides that no fulfillment state in a list, nor any ancestor of one, is among the patterns.
 */
package oracle.communications.ordermanagement.orchestration.composition;

import java.util.List;
import java.util.Set;

import oracle.communications.ordermanagement.util.evaluator.NoneConditionEvaluator;

public class NoneFulfillmentStateEvaluator extends NoneConditionEvaluator<FulfillmentState>
{
    public NoneFulfillmentStateEvaluator(Set<FulfillmentState> patterns)
    {
        super(patterns);
    }

    @Override
    public boolean evaluate(List<FulfillmentState> source)
    {
        //Check if none of elements present in the list are the elements present in pattern
        for (FulfillmentState element : source)
        {
            boolean contains = false;
            // Stops the walk at the first pattern on the chain; one such element makes the whole
            // result false, while an empty list yields true.
            for (FulfillmentState current = element; current != null; current = current.getParent())
            {
                if (getPatterns().contains(current))
                {
                    contains = true;
                    break;
                }
            }
            if(contains) {
                return false;
            }
        }
        
        return true;
    }
}
