/*
 * Supplies a target value that does not come from a source property. The value is either the
 * string result of the rule item's XQuery expression, evaluated against the source element, or the
 * item's fixed value. It fills the hooks that AbstractRuleItemMapper declares: the source property
 * ref is null and the target ref comes from the rule item.
 */
package oracle.communications.ordermanagement.orchestration.transformation.rule;

import com.oracle.xmlns.communications.ordermanagement.model.AbstractExpressionRuleType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityToAttributeMappingRuleItemType;
import com.oracle.xmlns.communications.ordermanagement.model.MappingPropertyRefType;
import com.oracle.xmlns.communications.ordermanagement.model.MappingRuleType;

import oracle.communications.ordermanagement.orchestration.transformation.TransformationException;
import oracle.communications.ordermanagement.rule.XMLRuleException;

/**
 * Maps a fixed value or the result of an XQuery expression against the source OrderItem into a target OrderItem
 */
public class EntityToAttributeMapper extends AbstractRuleItemMapper {
	private final EntityToAttributeMappingRuleItemType ruleItem;

	public EntityToAttributeMapper(MappingRuleType rule, EntityToAttributeMappingRuleItemType ruleItem) {
		super(rule);
		this.ruleItem = ruleItem;
	}

	@Override
	protected Object calculateTargetValue() throws TransformationException {
		String result;
		// When an expression is set, the fixed value is ignored, so the expression takes
		// precedence if both are present.
		if (ruleItem.isSetValueExpression()) {
			result = evaluateExpression(ruleItem.getValueExpression());
		}
		else {
			result = ruleItem.getValue().getStringValue();
		}
		return result;
	}

	@Override
	protected MappingPropertyRefType getSourcePropertyRef() {
		// There is no source property, because the value is derived from the whole source item or
		// from a constant.
		return null;
	}

	@Override
	protected MappingPropertyRefType getTargetPropertyRef() {
		return getRuleItem().getTargetPropertyRef();
	}

	/* (non-Javadoc)
	 * @see oracle.communications.ordermanagement.orchestration.transformation.rule.AbstractRuleItemMapper#getRuleItem()
	 */
	@Override
	public EntityToAttributeMappingRuleItemType getRuleItem() {
		return ruleItem;
	}

	private String evaluateExpression(AbstractExpressionRuleType expression) throws TransformationException {
		try {
			// The expression is evaluated through the model's XQuery helper, with the source
			// item's element as input and null as the third argument.
			return getModel().getXqueryExpressionRuleHelper().evaluateString(expression, getSource().getElement(), null);
		}
		catch (XMLRuleException e) {
			// The message identifies the mapper through its toString, so the rule and item appear
			// in the error.
			throw new TransformationException("Failed to evaluate mapping expression for " + this, e);
		}
	}
}
