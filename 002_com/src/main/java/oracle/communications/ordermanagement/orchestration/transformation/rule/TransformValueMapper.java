/*
 * Base for rule items that transform the values of a source property into a target property, and
 * it also serves DataPropagationMapper's single-value conversions. calculateTargetValue gathers
 * the source elements and substitutes the source default for missing or empty values. It then
 * hands the strings to calculateTargetValue(String), which subclasses override to do the actual
 * conversion. The static factory picks the subclass from the rule item's value mapping.
 */
package oracle.communications.ordermanagement.orchestration.transformation.rule;

import com.oracle.xmlns.communications.ordermanagement.model.MappingPropertyRefType;
import com.oracle.xmlns.communications.ordermanagement.model.MappingRuleType;
import com.oracle.xmlns.communications.ordermanagement.model.TransformValueMappingRuleItemType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import oracle.communications.ordermanagement.orchestration.transformation.TransformationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * An abstract implementation of a TransformValueMappingRuleItem 
 */
public abstract class TransformValueMapper extends AbstractRuleItemMapper implements DataPropagationMapper {
	private static final Log LOG = LogFactory.getLog(TransformValueMapper.class);

	private final TransformValueMappingRuleItemType ruleItem;

	public TransformValueMapper(MappingRuleType rule, TransformValueMappingRuleItemType ruleItem) {
		super(rule);
		this.ruleItem = ruleItem;
	}

	/* (non-Javadoc)
	 * @see oracle.communications.ordermanagement.orchestration.transformation.rule.AbstractRuleItemMapper#getRuleItem()
	 */
	@Override
	public TransformValueMappingRuleItemType getRuleItem() {
		return ruleItem;
	}

	@Override
	protected MappingPropertyRefType getSourcePropertyRef() {
		return getRuleItem().getSourcePropertyRef();
	}

	@Override
	protected MappingPropertyRefType getTargetPropertyRef() {
		return getRuleItem().getTargetPropertyRef();
	}

	@Override
	protected Object calculateTargetValue() throws TransformationException {
		Collection<Element> values = getSourceValues();
		// With no source elements, the source default is converted as a single value, or null is
		// returned when neither a source nor a target default exists. For example, no source
		// default with a target default of "1" calls calculateTargetValue(null), so subclasses
		// must accept null.
		if (values.isEmpty()) {
			String singleValue = getSourceDefaultValue();
			if (singleValue == null && getTargetDefaultValue() == null) {
				return null;
			}
			else {
				return calculateTargetValue(singleValue);
			}
		}
		else {
			List<String> source = new ArrayList<String>();
			String sourceDefault = null;
			// The source default is fetched at most once, on the first empty text, and then
			// reused. For example, texts "", "5", "" with default "0" give ["0", "5", "0"]; with
			// no default, the empty strings are kept as they are.
			boolean calculatedSourceDefault = false;
			for (Element value : values) {
				String sourceValue = value.getTextContent();
				if (sourceValue.isEmpty()) {
					if (! calculatedSourceDefault) {
						sourceDefault = getSourceDefaultValue();
						calculatedSourceDefault = true;
					}
					if (sourceDefault != null) {
						sourceValue = sourceDefault;
					}
				}
				source.add(sourceValue);
			}
			return calculateTargetValue(source);
		}
	}

	/**
	 * Flattens the per-value results in source order, so a value that maps to several strings
	 * contributes all of them.
	 */
	protected Collection<String> calculateTargetValue(Collection<String> sourceValues) throws TransformationException {
		List<String> result = new ArrayList<String>();
		for(String value : sourceValues) {
			result.addAll(calculateTargetValue(value));
		}
		return result;
	}

	/**
	 * Maps every value to nothing unless a subclass overrides it.
	 */
	protected Collection<String> calculateTargetValue(String sourceValue) throws TransformationException {
		return Collections.emptyList();
	}

	public static TransformValueMapper makeTransformValueMappingRuleItemExecutor(MappingRuleType rule, TransformValueMappingRuleItemType ruleItem) {
		TransformValueMapper result = null;
		// An expression takes precedence over unit conversion, and a value map is the fallback
		// when neither is set.
		if (ruleItem.getValueMapping().isSetValueMappingExpression()) {
			result = new ValueExpressionMapper(rule, ruleItem);
		}
		else if (ruleItem.getValueMapping().isSetUnitOfMeasureConversion()) {
			result = new UnitOfMeasureMapper(rule, ruleItem);
			// The unit-of-measure mapper is still used when the flag is present but false, and
			// that mismatch is only logged at debug level.
			if (LOG.isDebugEnabled() && ! ruleItem.getValueMapping().getUnitOfMeasureConversion()) {
				LOG.debug("Inconsistent metadata for " + result + ". Unit of measure is set, but has value false");
			}
		}
		else {
			result = new ValueMapMapper(rule, ruleItem);
		}

		return result;
	}
}
