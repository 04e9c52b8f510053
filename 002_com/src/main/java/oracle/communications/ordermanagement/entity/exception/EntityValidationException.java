/*
 * Validation-error subtype of EntityManagerException whose constructors pass the code, message and
 * either a cause or format parameters straight to the parent, so getMessage translates it the same
 * way.
 */
package oracle.communications.ordermanagement.entity.exception;

/**
 * Exception for invalid input (e.g. invalid element name, duplicates etc)
 */
public class EntityValidationException extends EntityManagerException {

    private static final long serialVersionUID = 4109488978103513244L;

    public EntityValidationException(String errorCode, String message, Throwable t) {
        super(errorCode, message, t);
    }

    public EntityValidationException(String errorCode, String message, String... params) {
        super(errorCode, message, params);
    }

}
