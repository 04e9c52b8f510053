/*
 * Checked exception that carries a message and, in its second constructor, the Throwable that
 * caused it.
 */
package oracle.communications.ordermanagement.validation;

public class BehaviorEvaluationException extends Exception {
    private static final long serialVersionUID = -9181190882082520101L;

    public BehaviorEvaluationException(String message) {
        super(message);
    }

    public BehaviorEvaluationException(String message, Throwable cause) {
        super(message, cause);
    }

}
