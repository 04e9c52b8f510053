/*
 * Accepts only the exact text "Yes" or "No". The match is case-sensitive, so "yes" or "true" raise
 * a ValidationException that begins with the base class's message prefix.
 */
package oracle.communications.ordermanagement.orchestration.transformation.sequence;

import oracle.communications.ordermanagement.orchestration.transformation.ValidationException;
import oracle.communications.ordermanagement.orchestration.transformation.model.AttributeMetadata;

import org.w3c.dom.Element;

class BooleanValidator extends AbstractOtmValidator {

	private static final String YES = "Yes";
	private static final String NO = "No";

	@Override
	public void validate(AttributeMetadata attributeMetaData, Element element, String attributePath) throws ValidationException {
		String paramValue = element.getTextContent();
		if(!YES.equals(paramValue) && !NO.equals(paramValue)) {
			throw new ValidationException(getValidationErrorMessage() + attributePath + " value should be Boolean Type");
		}
	}
}
