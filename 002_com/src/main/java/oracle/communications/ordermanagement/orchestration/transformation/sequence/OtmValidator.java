package oracle.communications.ordermanagement.orchestration.transformation.sequence;

import oracle.communications.ordermanagement.orchestration.transformation.ValidationException;
import oracle.communications.ordermanagement.orchestration.transformation.model.AttributeMetadata;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Contract for validators of a single attribute on a transformed order item; implementations are
 * chosen by OtmValidatorContext.
 */
public interface OtmValidator {
	/**
	 * One logger shared by every implementation of this interface.
	 */
	static final Log LOG = LogFactory.getLog(OtmValidator.class);

	/**
	 * This method will validate the attribute on the order item based on the
	 * mapped attribute meta data.
	 *
	 * @param attributeMetadata
	 *            {@link AttributeMetadata}. Expecting SimpleAttributeMetadata
	 *            as group does not support it.
	 * @param paramElement
	 *            The element of the attribute which need to be validated
	 *            against the attribute meta data.
	 * @param attributePath
	 *            {@link String} This will be the attributes group path for the
	 *            nested attributes.
	 * @throws ValidationException
	 *             Throws as the exception if there is any validation error
	 */
	public void validate(final AttributeMetadata attributeMetadata,
			final Element paramElement, final String attributePath)
			throws ValidationException;

	/**
	 * Gives the validator the order item that owns the attribute being checked.
	 */
	public void setMappedOrderItem(final MappedOrderItem orderItem);

}
