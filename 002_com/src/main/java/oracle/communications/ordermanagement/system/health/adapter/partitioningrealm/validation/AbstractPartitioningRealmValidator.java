/*
 * Runs a per-realm check over every realm in a partitioning realm model document and builds error
 * messages tagged with the realm name and the file URL. Subclasses implement doValidateRealm, and
 * validate returns false if any realm fails.
 */
package oracle.communications.ordermanagement.system.health.adapter.partitioningrealm.validation;

import com.oracle.xmlns.communications.ordermanagement.partitioningRealms.PartitioningRealmModelDocument;
import com.oracle.xmlns.communications.ordermanagement.partitioningRealms.PartitioningRealmType;

public abstract class AbstractPartitioningRealmValidator extends AbstractPartitioningRealmModelValidator {
	
	
	@Override
	public boolean validate(String url, PartitioningRealmModelDocument document) {
		boolean isValid = true;
		for (PartitioningRealmType realm : document.getPartitioningRealmModel().getPartitioningRealmArray()) {
			// doValidateRealm comes before && so every realm is still checked and records its
			// errors even after an earlier realm failed.
			isValid = doValidateRealm(url, realm) && isValid;
		}
		return isValid;
	}
	
	protected void addErrorMessage(String errorMessage, PartitioningRealmType realm, String url) {
		StringBuilder messageBuilder = new StringBuilder();
		messageBuilder.append(errorMessage);
		messageBuilder.append(" for partitioning realm ").append(realm.getName());
		messageBuilder.append(" in file with URL ").append(url);
		addErrorMessage(messageBuilder.toString());
	}
	
	protected abstract boolean doValidateRealm(String url, PartitioningRealmType realm);
}
