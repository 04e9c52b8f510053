/*
 * Keeps one list of error messages per validator instance. Subclasses append to it through
 * addErrorMessage, and getErrorMessages returns that same list rather than a copy, so callers see
 * later additions.
 */
package oracle.communications.ordermanagement.system.health.adapter.partitioningrealm.validation;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractPartitioningRealmModelValidator implements PartitioningRealmConfigurationValidator {
	
	private final List<String> errorMessages = new ArrayList<String>();
	
	@Override
	public List<String> getErrorMessages() {
		return errorMessages;
	}
	
	protected void addErrorMessage(String errorMessage) {
		errorMessages.add(errorMessage);
	}
}
