package oracle.communications.ordermanagement.orchestration.transformation;

import oracle.communications.ordermanagement.orchestration.transformation.sequence.TransformationContext;

/**
 * Maps one source property to a target property value for a mapping switched on by a
 * TransformationContext.Modifiers value. The activating modifier is passed in, so one
 * implementation can serve several modifiers and branch on that argument.
 */
public interface SpecialPropertyMapping
{

	/**
	 * This method maps a property (Parameter Spec) for a source order item to a
	 * new value. The value returned by this method will then be mapped to a
	 * property on the target order item. Whether actual mapping occured, and
	 * what the new value is, depends on the implementation of this method.
	 * Note that unlike other mappings no value_mapping is done (and passed to this method)
	 * 
	 * @param context
	 *            An instance of {@link TransformationContext} that may be used
	 *            to access data about the orders while transforming order
	 *            items.
	 * @param modifier The modifier used to activate this mapping
	 * @param sourceParameterValue
	 *            The value configured for the property on the source order
	 *            item.
	 * @param sourceOrderItem
	 *            The order item on which to configure the property.
	 * @param targetOrderItem
	 *            The (created/updated) target order item that will be mapped
	 *            from sourceOrderItem.
	 * @return The property value to configure on the target order item.
	 * @throws TransformationException
	 */
	String mapSpecialProperty(TransformationContext context, TransformationContext.Modifiers modifier, String sourceParameterValue, OrderItemRef sourceOrderItem, OrderItemRef targetOrderItem) throws TransformationException;
}
