package oracle.communications.ordermanagement.model.partitioning.validation;

/**
 * Exception describing a validation failure in the partitioning realm bean fields.
 * 
 *
 */
public class PartitioningRealmValidationException extends Exception {
	private static final long serialVersionUID = -5939129417278734127L;

	/**
	 * Wraps an underlying failure as the cause of a validation error.
	 */
	public PartitioningRealmValidationException(Throwable cause) {
		super(cause);
	}

	public PartitioningRealmValidationException(String message, Throwable cause) {
		super(message, cause);
	}

	public PartitioningRealmValidationException(String message) {
		super(message);
	}

}
