/*
 * Pairs a fulfillment state condition with an optional XQuery boolean expression evaluated against
 * order data. The state condition runs first; the expression is consulted only when that passes,
 * and its absence counts as passing. Expression errors are logged and treated as false.
 */
package oracle.communications.ordermanagement.orchestration.composition;

import com.oracle.xmlns.communications.ordermanagement.model.AbstractExpressionRuleType;

import java.util.List;

import oracle.communications.ordermanagement.rule.XMLRuleException;
import oracle.communications.ordermanagement.rule.XQueryExpressionRuleHelper;
import oracle.communications.ordermanagement.util.evaluator.ConditionEvaluator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;

public class OrderCompositionConditionEvaluator
{    
    private static final Log LOG = LogFactory.getLog(OrderCompositionConditionEvaluator.class);
    private final ConditionEvaluator<FulfillmentState> conditionEvaluator;
    /**
     * One helper instance is shared by every evaluator of this class.
     */
    private static XQueryExpressionRuleHelper helper = new XQueryExpressionRuleHelper();
    private final AbstractExpressionRuleType orderCompositionConditionExpression;

    public OrderCompositionConditionEvaluator(ConditionEvaluator<FulfillmentState> conditionEvaluator, AbstractExpressionRuleType orderCompositionConditionExpression)
    {
        this.conditionEvaluator = conditionEvaluator;
        this.orderCompositionConditionExpression = orderCompositionConditionExpression;
    }

    public boolean evaluate(List<FulfillmentState> source, Node orderDataNode)
    {
        // Short-circuits so order data is never queried when the states already fail.
        if (conditionEvaluator.evaluate(source))
        {            
            return evaluateOrderConditionExpression(orderDataNode);            
        }
        else
        {
            return false;
        }
    }
    
    private boolean evaluateOrderConditionExpression(Node orderDataNode)
    {
        if(null != orderCompositionConditionExpression)
        {
            try
            {
                // No external variables are passed, so the expression sees only the order data
                // node.
                return helper.evaluateBoolean(orderCompositionConditionExpression, orderDataNode, null);
            }
            catch (XMLRuleException e)
            {
                LOG.error("Error evaluating OrderCompositionConditionExpression", e);
                return false;
            }
        }
        else
        {
            return true;
        }
    }
    
    public String toString()
    {
        // The expression is left out of the text form.
        return conditionEvaluator.toString();
    }
}
