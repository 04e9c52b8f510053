package oracle.communications.ordermanagement.xmlmetadata;

import java.util.List;

import org.apache.xmlbeans.XmlError;

/**
 * Interface for types interested in observing events during the creation of XML metadata.
 */
public interface XmlMetadataCreationObserver {
	/**
	 * Called when an XML document is parsed, and validation results in one or more errors.
	 * 
	 * @param errors
	 *            the error list, must not be null
	 */
	void onXmlDocumentValidateError(List<XmlError> errors);
}
