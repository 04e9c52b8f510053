/*
 * Runs XMLBeans schema validation on the whole document and turns each reported error into a
 * message tagged with the file URL. The boolean returned by document.validate is passed back
 * unchanged.
 */
package oracle.communications.ordermanagement.system.health.adapter.partitioningrealm.validation;

import com.oracle.xmlns.communications.ordermanagement.partitioningRealms.PartitioningRealmModelDocument;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.XmlValidationError;

/**
 * Schema Validator class
 */
public class PartitioningRealmsSchemaValidator extends AbstractPartitioningRealmsDocumentValidator {

	private static final Log LOG = LogFactory.getLog(PartitioningRealmsSchemaValidator.class);
	
	@Override
	protected boolean doValidation(String url, PartitioningRealmModelDocument document) {
		return checkSchema(url, document);
	}
	
	private boolean checkSchema(String url, PartitioningRealmModelDocument document) {
		boolean isValid = true;
		if (LOG.isDebugEnabled()) {
			LOG.debug("Checking XML schema validation in file " + url);
		}
		ArrayList<XmlValidationError> validationErrors = new ArrayList<XmlValidationError>();
		XmlOptions xmlOptions = new XmlOptions();
		// Registering the list as the error listener makes validate fill it with
		// XmlValidationError entries instead of discarding the details.
		xmlOptions.setErrorListener(validationErrors);
		isValid = document.validate(xmlOptions);
		
		if (!isValid) {
			for (XmlValidationError es : validationErrors) {
				// Errors are copied only when validation failed, and each listener entry becomes
				// one message.
				addErrorMessage("XML Validation Error: [" + url + "] " + es.toString());
			}
		}
		return isValid;
	}
}
