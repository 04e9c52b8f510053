package oracle.communications.ordermanagement.orchestration.transformation;

/**
 * Thrown when an entity (rule, sequence, relationship type, attribute metadata, ...) named by the
 * transformation model cannot be found.
 */
public class NoSuchEntityException extends TransformationException {

    private static final long serialVersionUID = -3396542812296870581L;

    /**
     * Takes a message only; there is no constructor with a cause.
     */
    public NoSuchEntityException(String message) {
        super(message);
    }
}
