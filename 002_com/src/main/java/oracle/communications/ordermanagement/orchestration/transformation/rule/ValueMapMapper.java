/*
 * Translates a value by scanning the rule item's array of from/to pairs, where the first pair
 * whose value equals the input wins. calculateTargetValue uses the forward lookup and falls back
 * to an empty value or to no value, depending on whether a target default exists. forwardMap uses
 * the same lookup but throws when nothing matches. reverseMap scans the "to" side and returns the
 * matching "from" value.
 */
package oracle.communications.ordermanagement.orchestration.transformation.rule;

import com.oracle.xmlns.communications.ordermanagement.model.MappingRuleType;
import com.oracle.xmlns.communications.ordermanagement.model.TransformValueMappingRuleItemType;
import com.oracle.xmlns.communications.ordermanagement.model.ValueMapType;

import java.util.Collection;
import java.util.Collections;

import oracle.communications.ordermanagement.orchestration.transformation.TransformationException;

/**
 * Value mapper that calculates the target value by consulting a from/to map.
 */
public class ValueMapMapper extends TransformValueMapper
{
	public ValueMapMapper(MappingRuleType rule, TransformValueMappingRuleItemType ruleItem) {
		super(rule, ruleItem);
	}

	@Override
	protected Collection<String> calculateTargetValue(String sourceValue) throws TransformationException {
		String targetValue = null;
		ValueMapType[] valueMapping =  getRuleItem().getValueMapping().getValueMapArray();
		targetValue = mapValue(sourceValue, valueMapping);
		
        // Else use an empty value if a default is available
		if (targetValue == null) {
			// With no match and no target default, the empty collection means no target value. For
			// example, with the single pair A→1, source "A" gives [1] and source "Z" gives [].
			if (getTargetDefaultValue() == null)
				return Collections.emptyList();
			else
				targetValue = "";
		}
		
		// A successful lookup, or the default case, always yields exactly one value.
		return Collections.singleton(targetValue);
    }

	/**
	 * Map the given source value to target value using the given value map rules.
	 * @param sourceValue source value
	 * @param valueMapTypes value map rules
	 * @return target value
	 */
	private String mapValue(String sourceValue, ValueMapType[] valueMapTypes) {
		// A null source returns null, the same as no match, so callers cannot tell the two apart.
		if (sourceValue == null) 
			return null;
		
		String targetValue = null;
		// The comparison is an exact, case-sensitive equals. If several pairs share a from value,
		// only the first is used.
		for (ValueMapType valueMap : valueMapTypes) {
			if (sourceValue.equals(valueMap.getFrom())) {
				targetValue = valueMap.getTo();
				break;
			}
		}
		return targetValue;
	}

	@Override
	public String forwardMap(String attributeValue) throws TransformationException {
		String result = mapValue(attributeValue, getRuleItem().getValueMapping().getValueMapArray());
		// Unlike calculateTargetValue, forward propagation has no default fallback, so a null or
		// unmatched input is an error.
		if (result == null) {
			throw new TransformationException(
					"No match for from value \"" + attributeValue + "\" while forward mapping with "
							+ this);
		}
			
		return result;
	}

	@Override
	public String reverseMap(String attributeValue) throws TransformationException {
		String result = null;
		for (ValueMapType valueMap : getRuleItem().getValueMapping().getValueMapArray()) {
			// equals is called on the input, so attributeValue must not be null. If several pairs
			// share a to value, the first pair's from value is returned.
			if (attributeValue.equals(valueMap.getTo())) {
				result = valueMap.getFrom();
				break;
			}
		}
		if (result == null) {
			throw new TransformationException(
					"No match for to value \"" + attributeValue + "\" while reverse mapping with "
							+ this);
		}
		
		return result;
	}
}
