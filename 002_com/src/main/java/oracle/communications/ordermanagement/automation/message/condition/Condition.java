package oracle.communications.ordermanagement.automation.message.condition;

/**
 * This interface declares the methods to be implemented by all condition classes which encapsulate some expression which needs to be
 * evaluated in order to determine whether some action related to a JMS Message should be taken.
 * 
 */
public interface Condition {

    /**
     * Evaluates the condition.
     * 
     * @return the result of the condition evaluation
     * 
     * @throws Exception if evaluation failed.
     * 
     * @see {@link #getResult()}
     */
    boolean evaluate()
        throws Exception;

    /**
     * Gets the result of the condition evaluation.
     * 
     * @return the result of condition evaluation
     * 
     * @see {@link #evaluate()}
     */
    Boolean getResult();

    /**
     * Used to obtain the condition name/class and result for logging purposes.
     * 
     * @return the colon-delimited condition data
     */
    String asLogString();
}
