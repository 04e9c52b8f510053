package oracle.communications.ordermanagement.orchestration.transformation.rule;

import oracle.communications.ordermanagement.orchestration.transformation.TransformationException;

/**
 * Interface to support the conversion of data in the forward and reverse direction.
 */
public interface DataPropagationMapper {
	/**
	 * Converts a value from the source attribute's form into the target attribute's form.
	 */
	public String forwardMap(String attributeValue) throws TransformationException;
	/**
	 * Converts a value from the target attribute's form back into the source attribute's form.
	 */
	public String reverseMap(String attributeValue) throws TransformationException;
}
