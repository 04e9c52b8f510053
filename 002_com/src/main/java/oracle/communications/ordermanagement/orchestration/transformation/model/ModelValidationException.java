/*
 * Unchecked exception for a failed model validation, whose reported message can carry accumulated
 * prefixes.
 */
package oracle.communications.ordermanagement.orchestration.transformation.model;

/**
 * Exception thrown when model validation fails. Its message may carry a prefix.
 */
public class ModelValidationException extends RuntimeException {

    private static final long serialVersionUID = 4279824328638062234L;
    private String messagePrefix;

    public ModelValidationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ModelValidationException(String message) {
        super(message);
    }

    public void addPrefixToMessage(String prefix) {
        // Each new prefix goes in front of the earlier ones: adding "a: " and then "b: " gives "b:
        // a: ".
        messagePrefix = (messagePrefix == null ? prefix : prefix + messagePrefix);
    }

    @Override
    public String getMessage() {
        // With no prefix added, this returns the plain message.
        return (messagePrefix == null ? super.getMessage() : messagePrefix + super.getMessage());
    }

}
