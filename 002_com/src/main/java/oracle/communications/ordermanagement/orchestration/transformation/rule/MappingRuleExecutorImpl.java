/*
 * Runs a mapping rule against one pair of source and target order items, using mappers built by
 * the OrderTransformationFactory singleton. applyMappingRule first runs every rule item's mapper.
 * It then runs the rule's action mapper when something changed or the transformation context
 * demands it, and finally one special-property mapper per enabled modifier, ORing all results into
 * its return value. forwardMap and reverseMap find a rule item by name and delegate to its mapper
 * when that mapper also implements DataPropagationMapper. The context read from the factory may be
 * null, in which case only change-driven action mapping applies.
 */
package oracle.communications.ordermanagement.orchestration.transformation.rule;

import com.oracle.xmlns.communications.ordermanagement.model.AbstractMappingRuleItemType;
import com.oracle.xmlns.communications.ordermanagement.model.MappingRuleType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpecRef;

import oracle.communications.ordermanagement.orchestration.transformation.NoSuchEntityException;
import oracle.communications.ordermanagement.orchestration.transformation.OrderItem;
import oracle.communications.ordermanagement.orchestration.transformation.OrderItems;
import oracle.communications.ordermanagement.orchestration.transformation.OrderTransformationFactory;
import oracle.communications.ordermanagement.orchestration.transformation.TransformationException;
import oracle.communications.ordermanagement.orchestration.transformation.sequence.MappedOrderItem;
import oracle.communications.ordermanagement.orchestration.transformation.sequence.MappedOrderItemImpl;
import oracle.communications.ordermanagement.orchestration.transformation.sequence.TransformationContext;
import oracle.communications.ordermanagement.orchestration.transformation.sequence.TransformationContextImpl;

public class MappingRuleExecutorImpl implements MappingRuleExecutor {

	@Override
	public MappedOrderItem createTargetOrderItem(OrderItemSpecRef targetOrderItemSpecRef, MappingRuleType mappingRule, OrderItem sourceOrderItem) throws TransformationException {
		// Only the spec ref and the rule's target parameter spec shape the new item, and the
		// source item is unused.
		return new MappedOrderItemImpl(targetOrderItemSpecRef, mappingRule.getTargetOrderItemParameterSpec());
	}

	@Override
	public boolean applyMappingRule(MappingRuleType mappingRule, OrderItem sourceOrderItem, MappedOrderItem targetOrderItem) throws TransformationException {
		OrderTransformationFactory factory = OrderTransformationFactory.instance();
		TransformationContextImpl context = factory.getTransformationContext();
		boolean somethingChanged = false;
		for (AbstractMappingRuleItemType ruleItem : mappingRule.getMappingRuleItemArray()) {
			// A new mapper is made for each rule item on every call, in the rule's item order.
			Mapper mapper = factory.makeRuleItemMapper(mappingRule, ruleItem);
			// The non-short-circuit |= makes every mapper run, even after an earlier one has
			// reported a change.
			somethingChanged |= mapper.map(sourceOrderItem, targetOrderItem);
		}
		
		// A target whose change count is still 0 is marked changed and treated as changed, so the
		// action mapper below always runs for it, even when no rule item mapped anything.
		if (targetOrderItem.getChangeCount() == 0) {
			targetOrderItem.changed();
			somethingChanged = true;
		}

		boolean applyActionMapping = somethingChanged;
		// When this call changed nothing and the change count is already above 0, action mapping
		// runs only if the context carries ALWAYS_PERFORM_ACTION_MAPPING.
		if (!applyActionMapping && context != null && context.hasModifier(TransformationContext.Modifiers.ALWAYS_PERFORM_ACTION_MAPPING)) {
			applyActionMapping = true;
		}

		if (applyActionMapping) {
			Mapper actionMapper = factory.makeActionMapper(mappingRule);
			somethingChanged |= actionMapper.map(sourceOrderItem, targetOrderItem);
		}
		
		if (context != null) {
			// A modifier is applied only if it is listed in MAP_SPECIAL_PROPERTY and also set on
			// the context, each through a mapper the factory builds for that modifier.
			for (TransformationContext.Modifiers specialMapping: TransformationContextImpl.MAP_SPECIAL_PROPERTY) {
				if (context.hasModifier(specialMapping)) {
					somethingChanged |= factory.makeSpecialPropertyMapper(specialMapping).map(sourceOrderItem, targetOrderItem);
				}
			}
		}

		return somethingChanged;
	}

	/* (non-Javadoc)
	 * @see oracle.communications.ordermanagement.orchestration.transformation.rule.MappingRuleExecutor#forwardMap(com.oracle.xmlns.communications.ordermanagement.model.MappingRuleType, java.lang.String, java.lang.String)
	 */
	@Override
	public String forwardMap(MappingRuleType mappingRule, String mappingRuleItemName, String attributeValue) throws TransformationException {
		return getDataPropagationMapper(mappingRule, mappingRuleItemName).forwardMap(attributeValue);
	}

	/* (non-Javadoc)
	 * @see oracle.communications.ordermanagement.orchestration.transformation.rule.MappingRuleExecutor#reverseMap(com.oracle.xmlns.communications.ordermanagement.model.MappingRuleType, java.lang.String, java.lang.String)
	 */
	@Override
	public String reverseMap(MappingRuleType mappingRule, String mappingRuleItemName, String attributeValue) throws TransformationException {
		return getDataPropagationMapper(mappingRule, mappingRuleItemName).reverseMap(attributeValue);
	}


	private DataPropagationMapper getDataPropagationMapper(MappingRuleType mappingRule, String mappingRuleItemName) throws TransformationException {
		// Linear search over the rule items for the one with the given name
		for (AbstractMappingRuleItemType mappingRuleItem : mappingRule.getMappingRuleItemArray()) {
			// The first item with a matching name decides the outcome, and later items with the
			// same name are never checked. A null item name never matches, while a null
			// mappingRuleItemName fails with a NullPointerException.
			if (mappingRuleItemName.equals(mappingRuleItem.getName())) {
				Mapper mapper = OrderTransformationFactory.instance().makeRuleItemMapper(mappingRule, mappingRuleItem);
				// Only mappers that also implement DataPropagationMapper can convert values. Any
				// other kind of matching item is an error, not a reason to keep searching.
				if (mapper instanceof DataPropagationMapper) {
					return DataPropagationMapper.class.cast(mapper);
				}
				else {
					throw new TransformationException("Data propagation is not supported by Mapping Rule Item \"" + mappingRuleItemName + "\" in Mapping Rule " + OrderItems.getUniversalName(mappingRule.getName(), mappingRule.getNamespace()));
				}
			}
		}
		// Reached only when no item has the requested name, which includes a rule with no items.
		throw new NoSuchEntityException("Mapping Rule Item \"" + mappingRuleItemName + "\" in Mapping Rule " + OrderItems.getUniversalName(mappingRule.getName(), mappingRule.getNamespace()));
	}

}
