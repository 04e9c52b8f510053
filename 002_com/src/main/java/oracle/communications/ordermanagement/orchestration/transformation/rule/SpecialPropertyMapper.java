/*
 * Copies one special order item property, such as the line id or the name, from the source item
 * into the target property that the model designates for it, but only when that target property is
 * missing or empty. The constructor turns the context modifier into the model's property kind and
 * captures the factory's model and transformation context at construction time. map reads the
 * source value through the model and lets the context rewrite it when a context exists. It adds
 * the target property only once a non-empty value is available.
 */
package oracle.communications.ordermanagement.orchestration.transformation.rule;

import oracle.communications.ordermanagement.orchestration.transformation.OrderItem;
import oracle.communications.ordermanagement.orchestration.transformation.OrderTransformationFactory;
import oracle.communications.ordermanagement.orchestration.transformation.TransformationException;
import oracle.communications.ordermanagement.orchestration.transformation.model.OrderTransformationModel;
import oracle.communications.ordermanagement.orchestration.transformation.sequence.MappedOrderItem;
import oracle.communications.ordermanagement.orchestration.transformation.sequence.MappedOrderItemProperty;
import oracle.communications.ordermanagement.orchestration.transformation.sequence.TransformationContext;
import oracle.communications.ordermanagement.orchestration.transformation.sequence.TransformationContextImpl;

/**
 * A helper class to support mapping special properties from the source OrderItem into the target OrderItem 
 */
public class SpecialPropertyMapper implements Mapper {
	private final TransformationContext.Modifiers specialMapping;
	private final OrderTransformationModel.SpecialOrderItemProperty specialProperty;
	private final OrderTransformationModel model;
	private final TransformationContextImpl context;

	public SpecialPropertyMapper(TransformationContext.Modifiers specialMapping) {
		this.specialMapping = specialMapping;

		model = OrderTransformationFactory.instance().getModel();
		context = OrderTransformationFactory.instance().getTransformationContext();

		// Only four modifiers are accepted; any other, including ALWAYS_PERFORM_ACTION_MAPPING,
		// throws IllegalArgumentException.
		switch (specialMapping) {
		case MAP_ORDER_ITEM_ID:
			specialProperty = OrderTransformationModel.SpecialOrderItemProperty.LINE_ID;
			break;
		case MAP_ORDER_ITEM_NAME:
			specialProperty = OrderTransformationModel.SpecialOrderItemProperty.NAME;
			break;
		case MAP_FULFILLMENT_PATTERN_MAPPING:
			specialProperty = OrderTransformationModel.SpecialOrderItemProperty.FULFILLMENT_PATTERN_MAPPING;
			break;
		case MAP_REQUESTED_DELIVERY_DATE:
			specialProperty = OrderTransformationModel.SpecialOrderItemProperty.REQUESTED_DELIVERY_DATE;
			break;
		default:
			throw new IllegalArgumentException("Invalid special mapping: " + specialMapping);
		}
	}

	@Override
	public boolean map(OrderItem source, MappedOrderItem target) throws TransformationException {
		// A null name means the target's spec has no such special property, so nothing is mapped
		// and false is returned.
		String targetPropertyName = model.getSpecialOrderItemProperty(specialProperty, target.getOrderItemSpecRef());
		if (targetPropertyName != null) {
			// We have a property that should be mapped - go ahead only if it's empty.
			MappedOrderItemProperty targetProperty = target.getProperty(targetPropertyName);
			if (targetProperty == null || targetProperty.getValue().isEmpty()) {
				String sourceValue = model.getSpecialOrderItemPropertyValue(specialProperty, source);
				// Without a context, the source value passes through unchanged.
				String targetValue = context == null ? sourceValue : context.mapSpecialProperty(specialMapping, sourceValue, source, target);
				// A null or empty value maps nothing, so it never overwrites or creates a
				// property.
				if (targetValue != null && !targetValue.isEmpty()) {
					if (targetProperty == null) {
						// The property is created only here, after a usable value exists, so no
						// empty property is left behind.
						targetProperty = target.addProperty(targetPropertyName);
					}
					// Returns true only when mapAttributeValue reports a result, with an empty
					// string and NO_MODIFIERS passed as its other arguments.
					return targetProperty.mapAttributeValue(targetValue, "", MappedOrderItemProperty.NO_MODIFIERS) != null;
				}
			}
		}
		return false;
	}

}
