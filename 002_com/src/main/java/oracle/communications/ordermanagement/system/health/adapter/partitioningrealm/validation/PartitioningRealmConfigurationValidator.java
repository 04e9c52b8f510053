package oracle.communications.ordermanagement.system.health.adapter.partitioningrealm.validation;

import com.oracle.xmlns.communications.ordermanagement.partitioningRealms.PartitioningRealmModelDocument;

import java.util.List;

/**
 * Interface for a partitioning realm configuration validator.
 */
public interface PartitioningRealmConfigurationValidator {

	/**
	 * Validate partitioning realm model document. Error messages (if any) can be accessed by calling
	 * the Validator's <code>getErrorMessages</code> method.
	 * 
	 * @param url URL of partitioning realm file  
	 * @param document The partitioning realm model document to be validated.
	 * @return true if partitioning realm are valid and validation can continue, false otherwise.
	 */
	public boolean validate(String url, PartitioningRealmModelDocument document);
	
	/**
	 * Get error messages detailing any validation errors.
	 * @return Error messages detailing any validation errors detected.
	 */
	public List<String> getErrorMessages();
}
