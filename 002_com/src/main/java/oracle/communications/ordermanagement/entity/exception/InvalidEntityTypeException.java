package oracle.communications.ordermanagement.entity.exception;

/**
 * Exception for invalid Entity types (i.e. Type that haven't been declared in the Commercial Model)
 */
public class InvalidEntityTypeException extends EntityManagerException {

    private static final long serialVersionUID = -6306836597993439020L;

    public InvalidEntityTypeException(String errorCode, String message, Throwable t) {
        super(errorCode, message, t);
    }

    /**
     * Params fill placeholders in the translated message for the error code.
     */
    public InvalidEntityTypeException(String errorCode, String message, String... params) {
        super(errorCode, message, params);
    }

}
