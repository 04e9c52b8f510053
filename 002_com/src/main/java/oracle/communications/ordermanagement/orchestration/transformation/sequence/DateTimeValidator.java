/*
 * Checks that the element's text parses with XMLDateTimeFormat. A parse failure becomes a
 * ValidationException that quotes the value and the expected pattern.
 */
package oracle.communications.ordermanagement.orchestration.transformation.sequence;

import oracle.communications.ordermanagement.orchestration.transformation.ValidationException;
import oracle.communications.ordermanagement.orchestration.transformation.model.AttributeMetadata;
import oracle.communications.ordermanagement.util.date.XMLDateTimeFormat;
import oracle.communications.ordermanagement.util.validation.exception.InvalidDataValueException;

import org.w3c.dom.Element;

class DateTimeValidator extends AbstractOtmValidator {

	@Override
	public void validate(AttributeMetadata attributeMetaData, Element element, String attributePath) throws ValidationException {
		// A new formatter is created per call, so no formatter state is carried between
		// validations.
		XMLDateTimeFormat dateTimeFormat = new XMLDateTimeFormat();
		String paramValue = element.getTextContent();
		try {
			// The parsed value is discarded. Only whether parsing succeeds matters.
			dateTimeFormat.parseDate(paramValue);
		} catch (InvalidDataValueException e) {
			throw new ValidationException(getValidationErrorMessage() + attributePath + " value: " + paramValue + " should be DateTime Type of format "
					+ dateTimeFormat.toPattern());
		}
	}
}
