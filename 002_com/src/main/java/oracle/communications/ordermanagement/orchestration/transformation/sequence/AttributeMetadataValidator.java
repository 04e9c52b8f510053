/*
 * Checks a transformed parameter XML tree against attribute metadata keyed by slash paths such as
 * "/a/b". The walk starts at the root with an empty path and recurses through the element tree. At
 * each level it first handles metadata entries that have no matching element: it adds their
 * default value to the mapped order item or fails if they are required. It then checks each child
 * element: the element must have metadata, it must respect cardinality, its value must pass the
 * required check and the validator chosen by OtmValidatorContext, and then its children are
 * checked in turn. The attributePath field is shared state that is written before each per-element
 * validation.
 */
package oracle.communications.ordermanagement.orchestration.transformation.sequence;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.orchestration.transformation.NoSuchEntityException;
import oracle.communications.ordermanagement.orchestration.transformation.OrderItems;
import oracle.communications.ordermanagement.orchestration.transformation.TransformationException;
import oracle.communications.ordermanagement.orchestration.transformation.ValidationException;
import oracle.communications.ordermanagement.orchestration.transformation.model.AttributeMetadata;
import oracle.communications.ordermanagement.orchestration.transformation.model.GroupMetadataImpl;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.w3c.dom.Element;

/**
 * 
 * AttributeMetadataValidator extract the useful attributes meta data like allowed values, 
 * maxoccurs, minoccurs, required, etc and validate against those
 *
 */

public class AttributeMetadataValidator {

	private final String targetOrderItemParameterSpecName;
	/**
	 * Holds the path of the element currently being checked. It is set in the walk and then read
	 * by transformedDynamicParameterValidation for messages and for group de-duplication, so it
	 * must be assigned before that call.
	 */
	private String attributePath = null;
	private final MappedOrderItem mappedOrderItem;
	/**
	 * Property path under which missing attributes' default values are added. It is also used as
	 * the prefix of their mapping path.
	 */
	private final String dynamicParametersProperty;

	public AttributeMetadataValidator(MappedOrderItem mappedOrderItem, String specName, String dynamicParametersProperty) {
		this.mappedOrderItem = mappedOrderItem;
		this.targetOrderItemParameterSpecName = specName;
		this.dynamicParametersProperty = dynamicParametersProperty;
	}

	public void atttributeMetaDataValidation(Map<String, ? extends AttributeMetadata> attributeMetadataMap, Element targetParamsTree) throws TransformationException {
		// An empty starting path makes top-level keys take the form "/name".
		transformedAttributesMetadataValidation(attributeMetadataMap, targetParamsTree, "");
	}

	public void transformedAttributesMetadataValidation(Map<String, ? extends AttributeMetadata> attributeMetadataMap, Element paramsList,
			String path) throws TransformationException {
		List<Element> childElements = XMLHelper.getChildElements(paramsList);
		Set<String> visitedPath = new HashSet<String>();
		Set<String> visitedGroups = new HashSet<String>();
		// Returns a fresh map of direct children only, so the removals in
		// unTransformedAttributesMetadataValidation never touch the caller's map. For example, at
		// path "/a" it picks "/a/b" but not "/a/b/c".
		Map<String, AttributeMetadata> childAttributeMetadata = getChildAttributesMetadata(attributeMetadataMap, path + "/");
		// Runs the default or required checks for the metadata children at this level that have
		// no matching element.
		if(!childAttributeMetadata.isEmpty()) {
			unTransformedAttributesMetadataValidation(childAttributeMetadata, childElements, path+"/");
		}
		for(Element child : childElements) {
			// Uses the local name, so namespace prefixes play no part in matching metadata keys.
			String pathConstruct = path + "/" + child.getLocalName();
			if(attributeMetadataMap.containsKey(pathConstruct)) {
				attributePath = pathConstruct;
				AttributeMetadata attributeMetaData = attributeMetadataMap.get(pathConstruct);
				// visitedPath makes cardinality be counted once per repeated name at this level.
				// Siblings are counted by node name under the common parent. For example, three
				// phone elements with maxOccurs 2 fail with count 3. Only multivalue attributes
				// are counted.
				if(visitedPath.add(pathConstruct) && attributeMetaData.supportsMultivalue()) {
					long instanceCount = XMLHelper.getChildElements((Element)child.getParentNode(), child.getNodeName()).size();
					if(instanceCount > attributeMetaData.getMaxOccurs() || instanceCount < attributeMetaData.getMinOccurs()) {
						throw new ValidationException(
								"Transformed OrderItem Parameter : " + OrderItems.getUniversalName(MappedOrderItemImpl.class.cast(mappedOrderItem).getParametersType(), MappedOrderItemImpl.class
										.cast(mappedOrderItem).getParametersNS())
										+ ": " + pathConstruct + " should be within cardinality : "
										+ attributeMetaData.getMinOccurs() + " and " + attributeMetaData.getMaxOccurs() + ".Current instance count is:" + instanceCount);
					}
				}
				// Values are checked before descending. visitedGroups is shared across siblings,
				// so a repeated group is validated once per level.
				transformedDynamicParameterValidation(attributeMetaData, child, visitedGroups);
				transformedAttributesMetadataValidation(attributeMetadataMap, child, pathConstruct);
			} else {
				// Any element with no metadata at its exact path is rejected.
				throw new ValidationException("Unexpected Transformed OrderItem Parameter :" + pathConstruct
						+ " based on targetOrderItemParameterSpec : " + targetOrderItemParameterSpecName + " Parameters List.");
			}
		}
	}

	private Map<String, AttributeMetadata> getChildAttributesMetadata(Map<String, ? extends AttributeMetadata> attributeMetadataMap, String path) {
		Map<String, AttributeMetadata> childAttributeMetadata = new HashMap<String, AttributeMetadata>();
		for (String attributeMetadata : attributeMetadataMap.keySet()) {			
			// Keeps keys that start with the prefix and have no further slash. For example, with
			// prefix "/a/", "/a/x" is kept but "/a/x/y" is not.
			if(attributeMetadata.startsWith(path) && !(attributeMetadata.substring(path.length()).contains("/"))) {
				childAttributeMetadata.put(attributeMetadata, attributeMetadataMap.get(attributeMetadata));
			}
		}
		return childAttributeMetadata;
	}

	private void transformedDynamicParameterValidation(AttributeMetadata attributeMetadata, Element parameter, Set<String> visitedGroups)
			throws ValidationException, NoSuchEntityException {
		OtmValidatorContext context = new OtmValidatorContext(attributeMetadata);
		if(!attributeMetadata.isGroup()) {
			String parameterValue = parameter.getTextContent();
			// An empty leaf fails only if it is required. An empty optional leaf skips the type
			// validator altogether.
			if(attributeMetadata.isRequired() && parameterValue.isEmpty()) {
				throw new ValidationException(
						"Transformed OrderItem parameter: " + attributePath + " is Required field based on targetOrderItemParameterSpec : " + targetOrderItemParameterSpecName
								+ " Parameters.");
			} else if(!parameterValue.isEmpty()) {
				// The context may supply no validator, in which case the type is not checked. The
				// item is set first because the validator's error message reads it.
				OtmValidator validator = context.getValidator();
				if(null != validator) {
					validator.setMappedOrderItem(mappedOrderItem);
					validator.validate(attributeMetadata, parameter, attributePath);
				}
			}
		} else if(attributeMetadata instanceof GroupMetadataImpl){
		OtmValidator validator = context.getValidator();
		GroupMetadataImpl groupMetaDataImpl = (GroupMetadataImpl)attributeMetadata;
			// Only groups with a multi-instance definition are checked, and only on their first
			// occurrence. The validator inspects all instances from the parent, so checking each
			// sibling would repeat the same work.
			if(null != validator && groupMetaDataImpl.getMultiInstanceDefinition() != null && visitedGroups.add(attributePath)) {
				validator.setMappedOrderItem(mappedOrderItem);
				validator.validate(attributeMetadata, parameter, attributePath);
			}
		}

	}

	public void unTransformedAttributesMetadataValidation(Map<String, ? extends AttributeMetadata> attributeMetadataMap, List<Element> childElements,
			String path) throws TransformationException {
		for(Element child : childElements) {
			// Drops the entries that have a matching element. This mutates the passed map, which
			// the walk supplies as a fresh copy.
			if(attributeMetadataMap.containsKey(path+child.getLocalName())) {
				attributeMetadataMap.remove(path+child.getLocalName());
			}			
		}
		for(String attributeMetadataPath : attributeMetadataMap.keySet()) {		
			AttributeMetadata attributeMetadata = attributeMetadataMap.get(attributeMetadataPath);
			// Each remaining entry either gets its default or fails if it is required. Entries
			// with neither are ignored. For example, if "/a/x" has default 5 and no x element
			// exists, a new property at dynamicParametersProperty receives 5 under path
			// dynamicParametersProperty+"/a/x".
			if(attributeMetadata.hasDefaultValue()){
				MappedOrderItemProperty parameter = mappedOrderItem.addProperty(dynamicParametersProperty);
				parameter.mapAttributeValue(attributeMetadata.getDefaultValue(), dynamicParametersProperty+attributeMetadataPath, MappedOrderItemProperty.TARGET_DEFAULT_MODIFIER);
			} else if(attributeMetadata.isRequired()) {
				throw new ValidationException(
						"Transformed OrderItem parameter: " + attributeMetadataPath + " is Required field based on targetOrderItemParameterSpec : " + targetOrderItemParameterSpecName
								+ " Parameters.");
			}
		}

	}

}
