/*
 * Accepts the element's text only if it equals the code of one of the lookup entries in the
 * attribute's data type. The match is exact and case-sensitive. A missing entry array or a failed
 * match raises a ValidationException naming the rejected value.
 */
package oracle.communications.ordermanagement.orchestration.transformation.sequence;

import com.oracle.xmlns.communications.ordermanagement.model.LookupType;
import com.oracle.xmlns.communications.ordermanagement.model.SimpleElementType;

import oracle.communications.ordermanagement.orchestration.transformation.ValidationException;
import oracle.communications.ordermanagement.orchestration.transformation.model.AttributeMetadata;

import org.w3c.dom.Element;

class LookUpValidator extends AbstractOtmValidator {

	@Override
	public void validate(AttributeMetadata attributeMetaData, Element element, String attributePath) throws ValidationException {
		SimpleElementType simpleElementType = attributeMetaData.getDataType();
		// The data type must be a LookupType, or this cast throws ClassCastException.
		LookupType lookupType = (LookupType) simpleElementType;
		LookupType.LookupEntry[] lookupEntries = lookupType.getLookupEntryArray();
		String lookUpCode = element.getTextContent();
		boolean found = false;
		// A null entry array counts as no allowed codes, so every value is rejected.
		if(lookupEntries != null) {
			for (LookupType.LookupEntry lookupEntry : lookupEntries) {
				if(lookUpCode != null && (lookUpCode.equals(lookupEntry.getCode()))) {
					found = true;
					break;
				}
			}
		}
		if(!found) {
			throw new ValidationException(getValidationErrorMessage() + attributePath + " value: " + lookUpCode
					+ " is not one of the allowed lookup codes");
		}
	}

}
