/*
 * Validates a multi-instance group. It finds all instances and their key elements under the group
 * element's parent, using paths from the multi-instance definition. The number of instances must
 * equal the number of keys, and every key must be non-empty and unique. Nothing is checked when
 * the group type is null.
 */
package oracle.communications.ordermanagement.orchestration.transformation.sequence;

import com.oracle.xmlns.communications.ordermanagement.model.GroupType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.communications.ordermanagement.orchestration.transformation.OrderItems;
import oracle.communications.ordermanagement.orchestration.transformation.ValidationException;
import oracle.communications.ordermanagement.orchestration.transformation.model.AttributeMetadata;
import oracle.communications.ordermanagement.orchestration.transformation.model.GroupMetadataImpl;

import org.w3c.dom.Element;

class GroupValidator extends AbstractOtmValidator {

	@Override
	public void validate(AttributeMetadata attributeMetaData, Element element, String attributePath) throws ValidationException {
		GroupMetadataImpl groupMetaDataImpl = (GroupMetadataImpl) attributeMetaData;
		GroupType groupType = groupMetaDataImpl.getGroupType();
		if(groupType != null) {
			// The multi-instance definition is used without a null check. The caller in
			// AttributeMetadataValidator invokes this only for groups that have one.
			String instancePath = groupMetaDataImpl.getMultiInstanceDefinition().getInstancePath();
			String instanceKeyPath = groupMetaDataImpl.getMultiInstanceDefinition().getInstanceKeyPath();
			String relativePath = getRelativeInstancePath(instancePath);
			String relativeKeyPath = getRelativeInstanceKeyPath(instanceKeyPath, instancePath, relativePath);

			// Both searches start from the parent so that every sibling instance is counted, not
			// only this element. A count mismatch means some instance lacks a key or has more than
			// one.
			List<Element> instances = OrderItems.getElementsByPath((Element) element.getParentNode(), relativePath);
			List<Element> keys = OrderItems.getElementsByPath((Element) element.getParentNode(), relativeKeyPath);
			if(instances.size() != keys.size()) {
				throw new ValidationException("The number of instances( " + instances.size() + " )for Transformed OrderItem parameter: " + attributePath
						+ " does not match the number of keys( " + keys.size() + ") for key: " + instanceKeyPath);
			} else {
				Set<String> values = new HashSet<String>();
				// An empty or null key fails at once. Otherwise the set catches repeats, so keys
				// 1, 2, 1 fail on the third.
				for (Element key : keys) {
					String keyValue = key.getTextContent();
					if(keyValue != null && !(("").equals(keyValue))) {
						if(!values.add(keyValue)) {
							throw new ValidationException("Duplicate key values found for " + getValidationErrorMessage() + attributePath
									+ " key path: " + instanceKeyPath);
						}
					} else {
						throw new ValidationException("Empty/null key value found for " + getValidationErrorMessage() + attributePath
								+ "key path: " + instanceKeyPath);
					}
				}
			}
		}
	}

	/**
	 * Keeps the path from its last slash onward. For example, "/a/b/grp" gives "/grp". A path
	 * whose only slash is at index 0, such as "/grp", is returned whole.
	 */
	private String getRelativeInstancePath(String instancePath) {
		int index =  -1;
		index = instancePath.lastIndexOf("/");
		return ((index > 0) ? instancePath.substring(index) : instancePath);
	}
	
	/**
	 * Cuts the key path at the point where the relative instance path begins. For example,
	 * instance "/a/b/grp" (length 8) with relative "/grp" (length 4) gives substring(4) of
	 * "/a/b/grp/id", which is "/grp/id".
	 */
	private String getRelativeInstanceKeyPath(String instanceKeyPath, String instancePath, String relativeInstancePath) {
		return instanceKeyPath.substring(instancePath.length() - relativeInstancePath.length());
	}

}
