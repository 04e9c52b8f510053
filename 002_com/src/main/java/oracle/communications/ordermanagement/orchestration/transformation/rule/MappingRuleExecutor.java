/*
 * Contract for applying a mapping rule: create the target item, run the rule's items against a
 * source item, and convert single attribute values forward or backward through a named rule item.
 */
package oracle.communications.ordermanagement.orchestration.transformation.rule;

import com.oracle.xmlns.communications.ordermanagement.model.MappingRuleType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpecRef;

import oracle.communications.ordermanagement.orchestration.transformation.OrderItem;
import oracle.communications.ordermanagement.orchestration.transformation.TransformationException;
import oracle.communications.ordermanagement.orchestration.transformation.sequence.MappedOrderItem;

/**
 * An implementation of the algorithms to apply the content of a MappingRule to an OrderItem.
 */
public interface MappingRuleExecutor {
	/**
	 * MappingRuleExecutorImpl builds the target from the spec ref and the rule's target parameter
	 * spec only.
	 */
	public MappedOrderItem createTargetOrderItem(OrderItemSpecRef targetOrderItemSpecRef, MappingRuleType mappingRule, OrderItem sourceOrderItem) throws TransformationException;

	/**
	 * Returns whether the target changed.
	 */
	public boolean applyMappingRule(MappingRuleType mappingRule, OrderItem sourceOrderItem, MappedOrderItem targetOrderItem) throws TransformationException;

	/**
	 * Converts one value through the rule item with the given name, and reverseMap converts in the
	 * opposite direction.
	 */
	public String forwardMap(MappingRuleType mappingRule, String mappingRuleItemName, String attributeValue) throws TransformationException;

	public String reverseMap(MappingRuleType mappingRule, String mappingRuleItemName, String attributeValue) throws TransformationException;
}
