/*
 * Hands the whole document, rather than one realm at a time, to the subclass's doValidation and
 * returns its result unchanged; the subclass records its own error messages.
 */
package oracle.communications.ordermanagement.system.health.adapter.partitioningrealm.validation;

import com.oracle.xmlns.communications.ordermanagement.partitioningRealms.PartitioningRealmModelDocument;

public abstract class AbstractPartitioningRealmsDocumentValidator extends AbstractPartitioningRealmModelValidator {

	@Override
	public boolean validate(String url, PartitioningRealmModelDocument document) {
		return doValidation(url, document);
	}
	
	protected abstract boolean doValidation(String url, PartitioningRealmModelDocument document);
}
