/*
 * Checks an attribute element's text against its TextType: first the length limit, then the
 * optional mask, reporting the first failure as a ValidationException that names the attribute
 * path.
 */
package oracle.communications.ordermanagement.orchestration.transformation.sequence;

import com.oracle.xmlns.communications.ordermanagement.model.TextType;

import oracle.communications.ordermanagement.orchestration.transformation.ValidationException;
import oracle.communications.ordermanagement.orchestration.transformation.model.AttributeMetadata;
import oracle.communications.ordermanagement.util.validation.StringValidationUtil;
import oracle.communications.ordermanagement.util.validation.exception.InvalidDataValueException;

import org.w3c.dom.Element;

class TextValidator extends AbstractOtmValidator {

	@Override
	public void validate(final AttributeMetadata attributeMetaData,
			final Element element, final String attributePath)
			throws ValidationException {

		final TextType textType = (TextType) attributeMetaData.getDataType();
		final String paramValue = element.getTextContent();
		// The limit is compared directly, so a length of 0 admits only empty content; for example
		// 6 characters against length 5 gives "value length : 6 is greater than maxLength : 5.".
		if (element.getTextContent().length() > textType.getLength()) {
			throw new ValidationException(getValidationErrorMessage()
					+ attributePath + " value length : "
					+ paramValue.length()
					+ " is greater than maxLength : " + textType.getLength()
					+ ".");
		}

		final String mask = textType.getMask();
		// Only a null mask skips the check; an empty mask is still passed to checkMask.
		if (mask != null) {
			try {
				StringValidationUtil.checkMask(paramValue, mask);
			} catch (InvalidDataValueException ex) {
				throw new ValidationException(getValidationErrorMessage()
						+ attributePath + " value: " + paramValue
						+ " should be of format " + mask);
			}
		}
	}
}
