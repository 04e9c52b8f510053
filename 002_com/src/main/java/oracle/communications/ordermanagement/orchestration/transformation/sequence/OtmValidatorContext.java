package oracle.communications.ordermanagement.orchestration.transformation.sequence;

import com.oracle.xmlns.communications.ordermanagement.model.BooleanType;
import com.oracle.xmlns.communications.ordermanagement.model.DateTimeType;
import com.oracle.xmlns.communications.ordermanagement.model.DateType;
import com.oracle.xmlns.communications.ordermanagement.model.LookupType;
import com.oracle.xmlns.communications.ordermanagement.model.NumericType;
import com.oracle.xmlns.communications.ordermanagement.model.SimpleElementType;
import com.oracle.xmlns.communications.ordermanagement.model.TextType;

import oracle.communications.ordermanagement.orchestration.transformation.model.AttributeMetadata;
import oracle.communications.ordermanagement.orchestration.transformation.model.GroupMetadataImpl;

/**
 * Picks the validator that matches the kind of attribute metadata and its simple element type.
 */
public class OtmValidatorContext {
	private final SimpleElementType simpleElementType;
	private final AttributeMetadata attributeMetadata;

	public OtmValidatorContext(final AttributeMetadata attributeMetadata) {
		this.attributeMetadata = attributeMetadata;
		// The data type is read once, here; a group's metadata may give no simple type, which is
		// why group metadata is checked before it.
		this.simpleElementType = attributeMetadata.getDataType();
	}

	/**
	 * This method creates the instance of OtmValidator based on the attribute
	 * meta data which will be used to validate specific attribute.
	 *
	 * @return {@link OtmValidator} will be created based on the simple element
	 *         type.
	 */
	public OtmValidator getValidator() {
		// Stays null when the simple type is absent or matches none of the known types, so callers
		// must handle a null result.
		OtmValidator validator = null;
		// Group metadata wins over any simple type, because it is tested first.
		if (attributeMetadata instanceof GroupMetadataImpl) {
			// Group attribute meta data handling
			validator = new GroupValidator();
		} else if (simpleElementType != null) {
			// Simple attribute meta data handling.

			if (simpleElementType instanceof TextType) {
				validator = new TextValidator();
			} else if (simpleElementType instanceof BooleanType) {
				validator = new BooleanValidator();
			} else if (simpleElementType instanceof DateType) {
				validator = new DateValidator();
			} else if (simpleElementType instanceof DateTimeType) {
				validator = new DateTimeValidator();
			} else if (simpleElementType instanceof LookupType) {
				validator = new LookUpValidator();
			} else if (simpleElementType instanceof NumericType) {
				validator = new NumericValidator();
			}
		}
		return validator;
	}
}
