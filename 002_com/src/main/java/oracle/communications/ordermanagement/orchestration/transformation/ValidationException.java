package oracle.communications.ordermanagement.orchestration.transformation;

/**
 * Thrown when a transformed order item or one of its properties fails validation.
 */
public class ValidationException extends TransformationException {

    private static final long serialVersionUID = 6094526532377720734L;

    /**
     * Message only; code that catches TransformationException also catches this.
     */
    public ValidationException(String message) {
        super(message);
    }
}
