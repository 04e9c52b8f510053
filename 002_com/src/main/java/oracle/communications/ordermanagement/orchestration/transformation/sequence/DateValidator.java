/*
 * Checks that the element's text parses with XMLDateFormat. A parse failure becomes a
 * ValidationException that quotes the value and the format's pattern.
 */
package oracle.communications.ordermanagement.orchestration.transformation.sequence;

import oracle.communications.ordermanagement.orchestration.transformation.ValidationException;
import oracle.communications.ordermanagement.orchestration.transformation.model.AttributeMetadata;
import oracle.communications.ordermanagement.util.date.XMLDateFormat;
import oracle.communications.ordermanagement.util.validation.exception.InvalidDataValueException;

import org.w3c.dom.Element;

class DateValidator extends AbstractOtmValidator {

	@Override
	public void validate(AttributeMetadata attributeMetaData, Element element, String attributePath) throws ValidationException {
		// A new formatter is created per call, so no formatter state is carried between
		// validations.
		XMLDateFormat dateFormat = new XMLDateFormat();
		String paramValue = element.getTextContent();
		try {
			// The parsed value is thrown away. Only the exception signals an invalid value.
			dateFormat.parseDate(paramValue);
		} catch (InvalidDataValueException e) {
			throw new ValidationException(getValidationErrorMessage() + attributePath + " value: " + paramValue + " should be Date Type of format " + dateFormat.toPattern());
		}
	}

}
