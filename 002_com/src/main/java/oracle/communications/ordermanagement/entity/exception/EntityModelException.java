/*
 * Model-error subtype of EntityManagerException. Its varargs constructor passes an empty message
 * and no cause, so readable text depends on the error code mapping to a message key.
 */
package oracle.communications.ordermanagement.entity.exception;

import java.util.Arrays;

/**
 * Exception for error in the Commercial model
 */
public class EntityModelException extends EntityManagerException {

    private static final long serialVersionUID = -768819480454561284L;

    public EntityModelException(String errorCode, String message, Throwable t) {
        super(errorCode, message, t);
    }

    public EntityModelException(String errorCode, String... params) {
        super(errorCode, "", Arrays.asList(params), null);
    }
}
