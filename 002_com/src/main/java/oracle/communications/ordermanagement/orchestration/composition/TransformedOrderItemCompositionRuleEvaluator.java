/*
 * Item composition rule for transformed order items that also decides whether a given source sales
 * order item may contribute. It uses an XQuery boolean expression when one is configured,
 * otherwise a set of allowed parameter spec names, otherwise accepts the item. The parameter names
 * are built once in the constructor in {namespace}name form.
 */
package oracle.communications.ordermanagement.orchestration.composition;

import com.oracle.xmlns.communications.ordermanagement.model.AbstractExpressionRuleType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemParameterSpecRefType;
import com.oracle.xmlns.communications.ordermanagement.model.SourceOrderItemFilterType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.rule.XMLRuleException;
import oracle.communications.ordermanagement.rule.XQueryExpressionRuleHelper;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;

public class TransformedOrderItemCompositionRuleEvaluator extends
		ItemCompositionRuleEvaluator<TransformedOrderItemCompositionConditionEvaluator> {

	private static final Log LOG = LogFactory.getLog(TransformedOrderItemCompositionRuleEvaluator.class);
	/**
	 * Name of the external variable through which the item index reaches the expression.
	 */
	private final static String INDEX_PARAM = "transformedOrderItemIndex";
    private static XQueryExpressionRuleHelper helper = new XQueryExpressionRuleHelper();
    private final AbstractExpressionRuleType sourceOrderItemConditionExpression;
    private final Set<String> parameterTypes = new HashSet<String>();

	public TransformedOrderItemCompositionRuleEvaluator(String name, FulfillmentState target,
			List<TransformedOrderItemCompositionConditionEvaluator> evaluators,
			SourceOrderItemFilterType.SourceParameterSpecRefs sourceParameterSpecRefs,
			AbstractExpressionRuleType sourceOrderItemConditionExpression) {
		super(name, target, evaluators);
		 this.sourceOrderItemConditionExpression = sourceOrderItemConditionExpression;
		 
		 if(sourceParameterSpecRefs!=null){
			 OrderItemParameterSpecRefType[] parameterSpecTypes = sourceParameterSpecRefs.getSourceParameterSpecRefArray();
			 if(ArrayUtils.isNotEmpty(parameterSpecTypes))
		     {
		         for (OrderItemParameterSpecRefType specType : parameterSpecTypes)
		         {
		        	 StringBuilder fullNameBuilder = new StringBuilder();
		        	 // Namespace N and name P give {N}P; callers must pass
		        	 // orderItemParameterSpecName in this same form for the lookup to match.
		        	 fullNameBuilder.append("{").append(specType.getNamespace()).append("}").append(specType.getName());
		             parameterTypes.add(fullNameBuilder.toString());
		         }
		     }
		 }
	}
	
	public boolean evaluateSourceOrderItemCondition(Long salesOrderItemIndex, Node orderDataNode, String orderItemParameterSpecName){
		boolean isValid = false;
		// The expression takes precedence: when it is set, the parameter names are ignored even if
		// present.
		if(null!=sourceOrderItemConditionExpression){
			isValid = evaluateSourceOrderItemConditionExpression(salesOrderItemIndex,orderDataNode);
		}
		else if(!parameterTypes.isEmpty()){
			isValid = parameterTypes.contains(orderItemParameterSpecName);
		}
		else{
			// Neither filter is configured, so every source item qualifies.
			isValid = true;
		}
		return isValid;
	}
    
    private boolean evaluateSourceOrderItemConditionExpression(Long salesOrderItemIndex, Node orderDataNode)
    {    	
        if(null != sourceOrderItemConditionExpression)
        {
            try
            {
            	Map<String,Object> externalVariables =new HashMap<String,Object>();
				// The index is passed as a string; a null index becomes the text null through
				// String.valueOf.
				externalVariables.put(INDEX_PARAM, String.valueOf(salesOrderItemIndex));
				
                return helper.evaluateBoolean(sourceOrderItemConditionExpression, orderDataNode, externalVariables);
            }
            catch (XMLRuleException e)
            {
                // A failing expression is logged and the item is rejected rather than the error
                // propagating.
                LOG.error("Error evaluating SourceOrderItemConditionExpression", e);
                return false;
            }
        }
        else
        {
            return true;
        }
    }

}
