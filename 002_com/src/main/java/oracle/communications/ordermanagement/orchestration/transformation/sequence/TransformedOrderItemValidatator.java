package oracle.communications.ordermanagement.orchestration.transformation.sequence;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.orchestration.transformation.OrderItems;
import oracle.communications.ordermanagement.orchestration.transformation.OrderTransformationFactoryImpl;
import oracle.communications.ordermanagement.orchestration.transformation.TransformationException;
import oracle.communications.ordermanagement.orchestration.transformation.ValidationException;
import oracle.communications.ordermanagement.orchestration.transformation.model.AttributeMetadata;
import oracle.communications.ordermanagement.orchestration.transformation.model.OrderTransformationModel;

/**
 * The validator class to validate input order item based on the order item
 * specification and if required apply the default name to the order item if it
 * is not set in the transformation sequence.
 *
 */
public class TransformedOrderItemValidatator {

	/**
	 * The model comes from the factory singleton when the validator is built, not from the
	 * executor.
	 */
	private final OrderTransformationModel model;

	public TransformedOrderItemValidatator() {
		this.model = OrderTransformationFactoryImpl.instance().getModel();
	}

	/**
	 * LineIds seen by this instance; because it is never cleared, uniqueness holds for the whole
	 * life of the validator.
	 */
	private final Set<String> orderItemLineIds = new HashSet<String>();

	/**
	 * This method will validate the transformed order item against given order
	 * item specification and throw the exception if any attribute is not valid.
	 * 
	 * @param orderItem
	 *            {@link MappedOrderItem}
	 * @throws TransformationException
	 *             Throws as the exception if the there is a validation error.
	 * 
	 */
	public void
			validateTransformedOrderItem(final MappedOrderItem orderItem)
					throws TransformationException {
		// The attribute metadata and the parameter spec name stay null when the item has no
		// recognition property.
		Map<String, ? extends AttributeMetadata> attributeMetadata = null;
		String targetOrderItemParameterSpecName = null;
		MappedOrderItemProperty mappedLineIDProperty = null;
		MappedOrderItemProperty mappedDynamicProperty = null;
		final String recognition = model
				.getSpecialOrderItemProperty(OrderTransformationModel.SpecialOrderItemProperty.RECOGNITION,
						orderItem.getOrderItemSpecRef());

		MappedOrderItemProperty recognitionProperty = orderItem
				.getProperty(recognition);
		if (recognitionProperty != null) {
			attributeMetadata = model
					.getAttributeMetadata(recognitionProperty.getValue());
			// The first part of the recognition value's universal name is the parameter spec name,
			// which is also used in messages and as the default name.
			targetOrderItemParameterSpecName = OrderItems
					.splitUniversalName(recognitionProperty.getValue())[0];
		}

		final String dynamicParameters = model
				.getSpecialOrderItemProperty(OrderTransformationModel.SpecialOrderItemProperty.DYNAMIC,
						orderItem.getOrderItemSpecRef());
		mappedDynamicProperty = orderItem.getProperty(dynamicParameters);
		final String lineID = model
				.getSpecialOrderItemProperty(OrderTransformationModel.SpecialOrderItemProperty.LINE_ID,
						orderItem.getOrderItemSpecRef());
		mappedLineIDProperty = orderItem.getProperty(lineID);
		// Dynamic attributes are validated only when the dynamic property and the recognition
		// metadata are both present.
		if (mappedDynamicProperty != null && attributeMetadata != null) {
			final AttributeMetadataValidator attributeMetadataValidator = new AttributeMetadataValidator(
					orderItem, targetOrderItemParameterSpecName,
					dynamicParameters);
			attributeMetadataValidator.atttributeMetaDataValidation(
					attributeMetadata, mappedDynamicProperty.getElement());
		}
		// The LineId check always runs, even for items that are not recognized.
		validateOrderLineIDProperty(mappedLineIDProperty,
				targetOrderItemParameterSpecName);
		// The default name is applied only after validation succeeds, so items that fail are left
		// as they were.
		applyDefaultName(orderItem, targetOrderItemParameterSpecName);
	}

	private void
			applyDefaultName(final MappedOrderItem orderItem,
					final String parameterSpecName)
					throws TransformationException {
		final String existingName = orderItem.getName();
		// A name that is set and not empty is kept as it is.
		if (existingName == null || existingName.isEmpty()) {
			final String propertyName = model
					.getSpecialOrderItemProperty(OrderTransformationModel.SpecialOrderItemProperty.NAME,
							orderItem.getOrderItemSpecRef());
			if (propertyName != null) {
				// The name is the spec name plus the action, for example "Spec [ADD]". Without
				// recognition, the spec name is null and the text becomes "null".
				String defaultName = parameterSpecName;
				final String action = model
						.getSpecialOrderItemPropertyValue(
								OrderTransformationModel.SpecialOrderItemProperty.ACTION, orderItem);
				if (action != null) {
					defaultName += " [" + action + "]";
				}
				orderItem.addProperty(propertyName)
						.mapAttributeValue(defaultName, propertyName,
								MappedOrderItemProperty.NO_MODIFIERS);
			}
		}
	}

	/**
	 * This will validate that each transformed order item has its LineId
	 * attribute set and that each of those order items has a unique value for
	 * its LineId attribute.
	 * 
	 * @param mappedLineIDProperty
	 *            {@link MappedOrderItemProperty}
	 * @param targetOrderItemParameterSpecName
	 *            {@link String}.
	 * @throws ValidationException
	 *             Throws as the exception if there is any validation error
	 */
	private void validateOrderLineIDProperty(
			final MappedOrderItemProperty mappedLineIDProperty,
			String targetOrderItemParameterSpecName)
					throws ValidationException {
		if (mappedLineIDProperty != null) {
			String lineIDValue = mappedLineIDProperty.getValue();
			// A value that is only whitespace counts as missing; a null value would throw
			// NullPointerException here.
			if (lineIDValue.isEmpty() || lineIDValue.trim().isEmpty()) {
				throw new ValidationException(
						"LineId value is required for target OrderItem orderItemParameterSpec: "
								+ targetOrderItemParameterSpecName + ".");
			}
			// A set returns false from add on a repeat, so the second item with the same LineId is
			// rejected.
			if (!orderItemLineIds.add(lineIDValue)) {
				throw new ValidationException("Duplicate LineId's : "
						+ lineIDValue
						+ " exist among the transformed OrderItems for this transformation.");
			}
		} else {
			throw new ValidationException(
					"LineId value is required for target OrderItem orderItemParameterSpec: "
							+ targetOrderItemParameterSpecName + ".");
		}
	}
}
