package oracle.communications.ordermanagement.orchestration.transformation.sequence;

import com.oracle.xmlns.communications.ordermanagement.model.NumericType;

import java.text.NumberFormat;
import java.util.Locale;

import oracle.communications.ordermanagement.orchestration.transformation.ValidationException;
import oracle.communications.ordermanagement.orchestration.transformation.model.AttributeMetadata;
import oracle.communications.ordermanagement.util.validation.NumericFormatHolder;
import oracle.communications.ordermanagement.util.validation.NumericValidationUtil;
import oracle.communications.ordermanagement.util.validation.exception.InvalidDataValueException;

import org.w3c.dom.Element;

/**
 * Validates a numeric attribute value first against the mask, or against digits only when no mask
 * is set, and then against the maximum length.
 */
class NumericValidator extends AbstractOtmValidator {
	@Override
	public void validate(final AttributeMetadata attributeMetaData,
			final Element element, final String attributePath)
			throws ValidationException {
		// A new holder is built on every call, so the parser always follows the JVM default locale
		// in effect at validation time.
		final NumericFormatHolder formatHolder = new NumericFormatHolder();
		formatHolder.setLocale(Locale.getDefault());
		formatHolder.setLocaleNumberParser(NumberFormat
				.getNumberInstance(formatHolder.getLocale()));

		final NumericType numericType = (NumericType) attributeMetaData
				.getDataType();
		final String paramValue = element.getTextContent();
		String mask = numericType.getMask();
		try {
			/**
			 * This is to check for the basic validation of the numeric type
			 * element containing digits only.
			 * */
			NumericValidationUtil.parse(paramValue, mask, formatHolder);
		} catch (InvalidDataValueException ex) {
			// A mask that is null or empty counts as no mask, so the message names the expected
			// format only when one exists.
			if (mask != null && !"".equals(mask)) {
				throw new ValidationException(getValidationErrorMessage()
						+ attributePath + " value: " + paramValue
						+ " should be of format " + mask);
			} else {
				/**
				 * If no mask is mentioned in the spec and the input is not only
				 * digits throw exception.
				 * */
				throw new ValidationException(getValidationErrorMessage()
						+ attributePath + " value: " + paramValue
						+ " should be Numeric Type");
			}

		}
		/**
		 * This is to check if the length is greater than the max length in the
		 * spec.
		 * */
		if ((mask == null || "".equals(mask)) && numericType.getLength() > 0) {
			// The length check runs only without a mask and only when the spec length is positive;
			// a length of 0 or less means no limit.
			if (element.getTextContent().length() > numericType.getLength()) {
				throw new ValidationException(getValidationErrorMessage()
						+ attributePath + " value length: "
						+ paramValue.length()
						+ " is greater than maxLength: "
						+ numericType.getLength());
			}
		}
	}
}
