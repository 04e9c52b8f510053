package oracle.communications.ordermanagement.orchestration.transformation;

/**
 * Reports a failure of the order transformation (mapping rules, transformation sequences and the
 * order items they produce).
 */
public class TransformationException extends Exception {

    private static final long serialVersionUID = -1852283014767432216L;

    public TransformationException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying exception as the cause, so its stack trace stays with the report.
     */
    public TransformationException(String message, Throwable cause) {
        super(message, cause);
    }
}
