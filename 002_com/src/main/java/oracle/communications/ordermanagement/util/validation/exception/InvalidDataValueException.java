package oracle.communications.ordermanagement.util.validation.exception;

/**
 * 
 *Thrown when a data value is invalid.
 */
public class InvalidDataValueException extends RuntimeException {

    /**
     * Create a new InvalidDataValueException.
     * 
     * @param message
     *            Exception message.
     */
    public InvalidDataValueException(String message) {
        // Unchecked, so callers need not declare or catch it when a data value fails validation.
        super(message);
    }

    /**
     * Create a new InvalidDataValueException.
     */
    public InvalidDataValueException() {
        super();
    }

    /**
     * Keeps the underlying failure as the cause so its stack trace is not lost.
     */
    public InvalidDataValueException(String message, Throwable cause) {
        super(message, cause);
    }
}
