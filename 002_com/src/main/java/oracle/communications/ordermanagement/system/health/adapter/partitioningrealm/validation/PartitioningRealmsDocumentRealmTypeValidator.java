/*
 * Checks a whole document's declared realm type in two ways. Every default-named realm in the
 * document must have the type that DefaultPartitioningRealm assigns to its name. The document's
 * own type must also match the type this instance was built with. Because this class extends the
 * document-level base, it has no per-realm message helper, so each message is built by hand with
 * the URL appended.
 */
package oracle.communications.ordermanagement.system.health.adapter.partitioningrealm.validation;

import com.oracle.xmlns.communications.ordermanagement.partitioningRealms.PartitioningRealmModelDocument;
import com.oracle.xmlns.communications.ordermanagement.partitioningRealms.PartitioningRealmType;
import com.oracle.xmlns.communications.ordermanagement.partitioningRealms.RealmType;

import oracle.communications.ordermanagement.model.partitioning.DefaultPartitioningRealm;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Validator to check if the realm type declared in the document corresponds to the expected type
 */
public class PartitioningRealmsDocumentRealmTypeValidator extends AbstractPartitioningRealmsDocumentValidator {
	
	private static final Log LOG = LogFactory.getLog(PartitioningRealmsDocumentRealmTypeValidator.class);

	
	/**
	 * The expected realm type for the configuration being checked; checkDocumentRealmType compares
	 * it with == against the document's type.
	 */
	private final RealmType.Enum realmType;
	
	public PartitioningRealmsDocumentRealmTypeValidator(RealmType.Enum realmType) {
		this.realmType = realmType;
	}
	
	@Override
	protected boolean doValidation(String url, PartitioningRealmModelDocument document) {
		// Both checks always run; each adds an error message when it fails.
		boolean isValid = checkDefaultRealmType(url, document);
		isValid = checkDocumentRealmType(url, document) && isValid;
		return isValid;
	}
	
	private boolean checkDefaultRealmType(String url, PartitioningRealmModelDocument document) {
		boolean isValid = true;
		if (LOG.isDebugEnabled()) {
			LOG.debug("Checking default realm type in file " + url);
		}
		// Read once outside the loop. A document with no default-named realm passes this check
		// whatever its type.
		RealmType.Enum documentRealmType = document.getPartitioningRealmModel().getRealmType();
		for (PartitioningRealmType realm : document.getPartitioningRealmModel().getPartitioningRealmArray()) {
			if (DefaultPartitioningRealm.isDefaultMnemonic(realm.getName())) {
				// Any default realm whose type differs from the document's fails the check.
				if (DefaultPartitioningRealm.getDefaultRealmType(realm.getName()) != documentRealmType) {
					isValid = false;
					addErrorMessage("Invalid realm type " + documentRealmType + " for default realm " + realm.getName() + " in file with URL " + url);
				}
			}
		}
		return isValid;
	}
	
	private boolean checkDocumentRealmType(String url, PartitioningRealmModelDocument document) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Checking document realm type in file " + url);
		}
		RealmType.Enum documentRealmType = document.getPartitioningRealmModel().getRealmType();
		boolean isValid = (realmType == documentRealmType);
		if (!isValid) {
			// The expected type is lower-cased to name the kind of configuration in the message,
			// while the document's type is printed unchanged.
			addErrorMessage("Invalid realm type " + documentRealmType + " for " + realmType.toString().toLowerCase() + " configuration in file with URL " + url);
		}
		return isValid;
	}
}
