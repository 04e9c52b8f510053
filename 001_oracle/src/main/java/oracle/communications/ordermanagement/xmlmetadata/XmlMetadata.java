package oracle.communications.ordermanagement.xmlmetadata;

/**
 * Interface for metadata structures that provide access to the underlying XML-beans for entity specifications.
 */
public interface XmlMetadata {
	/**
	 * This is the standard namespace URI for XML Schema instance attributes such as xsi:type.
	 */
	String XSI_NAMESPACE="http://www.w3.org/2001/XMLSchema-instance";
}
