/*
 * Computes target values by evaluating a configured mapping expression, with the source values
 * passed to the evaluator under the key "value". Each result item is turned into a string: strings
 * are kept as is, other items are normalized, and node results are rejected. The collection and
 * single-value overloads evaluate the forward expression with the source element as the context
 * node, and they may return any number of values. forwardMap and reverseMap instead evaluate the
 * forward or reverse expression against a fresh empty document, with one input value, and they
 * require exactly one result.
 */
package oracle.communications.ordermanagement.orchestration.transformation.rule;

import com.oracle.xmlns.communications.ordermanagement.model.AbstractExpressionRuleType;
import com.oracle.xmlns.communications.ordermanagement.model.MappingRuleType;
import com.oracle.xmlns.communications.ordermanagement.model.TransformValueMappingRuleItemType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.communications.ordermanagement.orchestration.transformation.OrderTransformationFactory;
import oracle.communications.ordermanagement.orchestration.transformation.TransformationException;
import oracle.communications.ordermanagement.rule.XMLRuleException;
import oracle.communications.ordermanagement.rule.XQueryHelper;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.w3c.dom.Node;

/**
 * Value mapper that calculates the target value by evaluating a mapping expression against the source value.
 */
public class ValueExpressionMapper extends TransformValueMapper
{
	//
	// Fields
	//
	
	private static final String VALUE = "value";
	
	
	//
	// Interface: TransformValueMapper
	//
	
	public ValueExpressionMapper(MappingRuleType rule, TransformValueMappingRuleItemType ruleItem) {
		super(rule, ruleItem);
	}
	
	/**
	 * Binds the whole collection at once, so one evaluation sees every source value together and
	 * may yield zero, one or several target values.
	 */
	@Override
	protected Collection<String> calculateTargetValue(Collection<String> sourceValues)
			throws TransformationException {
		return this.calculateTargetValue(getRuleItem().getValueMapping().getValueMappingExpression().getMappingExpression(),
				                         getSource().getElement(),
				                         sourceValues);
	}

	@Override
	protected Collection<String> calculateTargetValue(String sourceValue)
			throws TransformationException {
		// A null source becomes an empty collection, so the expression sees no values rather than
		// a single null entry.
		Collection<String> values = (sourceValue == null) ? Collections.EMPTY_LIST : Collections.singletonList(sourceValue);
		return calculateTargetValue(values);
	}
	
	/**
     * Calculates the target value(s) by evaluating the value mapping expression against the source value.
     * @param mappingExpression mapping expression
     * @param targetNode target node
     * @param attributeValues source values
     * @return target value(s)
     * @throws TransformationException in case calculation fails
     */
    private List<String> calculateTargetValue(AbstractExpressionRuleType mappingExpression, Node targetNode, Collection<String> attributeValues)
        throws TransformationException {
		// The source values are handed to the evaluator under the key held in VALUE, so the
		// expression can refer to them by that name.
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put(VALUE, attributeValues);

		// Calculate the target value(s)
		List<String> result = new ArrayList<String>();
		try {
			List<Object> xqueryResult = getModel().getXqueryExpressionRuleHelper().evaluateList(mappingExpression, targetNode, parameters);
            for (Object item: xqueryResult) {
        	    // Strings are copied directly. Every other item goes through XQueryHelper
        	    // normalization first.
        	    if (item instanceof String) {
        	    	result.add((String) item);
        	    } else {
            		Object converted = XQueryHelper.normalizeQueryResult(item);
            		// Target values must be plain text, so a node result fails the whole
            		// evaluation, and the node's XML is included in the message.
            		if (converted instanceof Node)
    					throw new TransformationException("Expected simple types in mapping expression result for " + this + " but found node " + XMLHelper.asXML((Node)converted, false));
            		else
            			result.add(converted.toString());
        	    }
            }
		} catch (XMLRuleException e) {
			// Wraps the evaluation failure with this mapper's description so the caller can tell
			// which rule failed.
			throw new TransformationException("Failed to evaluate mapping expression for " + this, e);
		}		
		// Results keep the order in which the evaluator returned them. An expression that yields
		// nothing gives an empty list.
		return result;
    }

	@Override
	public String forwardMap(String attributeValue) throws TransformationException {
		// The context is a brand-new empty document, so the result can depend only on the passed
		// value. A null attributeValue is still passed as a one-element set holding null, unlike
		// calculateTargetValue(String).
		List<String> result = calculateTargetValue(getRuleItem().getValueMapping().getValueMappingExpression().getMappingExpression(),
		                                           OrderTransformationFactory.instance().getDocumentBuilder().newDocument(),
                                                   Collections.singleton(attributeValue));
		// Exactly one value is accepted, so an empty result or a result such as [a, b] throws.
		if (result.size() == 1) {
			return result.get(0);
		} else {
			throw new TransformationException("Forward data propagation expects a single value, not " + result + ". " + this);
		}
	}

	@Override
	public String reverseMap(String attributeValue) throws TransformationException {
		AbstractExpressionRuleType reverseMappingExpression = getRuleItem().getValueMapping().getValueMappingExpression().getReverseMappingExpression();
		// The reverse expression is optional in the rule item. Without it, reverse propagation
		// fails before any evaluation.
		if (reverseMappingExpression == null)
			throw new TransformationException("No reverse mapping expression is specified for " + this);
		
		List<String> result = calculateTargetValue(reverseMappingExpression,
                	   							   OrderTransformationFactory.instance().getDocumentBuilder().newDocument(),
												   Collections.singleton(attributeValue));
		// Uses the same single-result rule as forwardMap.
		if (result.size() == 1) {
			return result.get(0);
		} else {
			throw new TransformationException("Reverse data propagation expects a single value, not " + result + ". " + this);
		}
	}
}
