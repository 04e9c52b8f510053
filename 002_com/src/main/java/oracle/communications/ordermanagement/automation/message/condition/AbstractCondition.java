package oracle.communications.ordermanagement.automation.message.condition;

/**
 * The template class for {@link Condition Condition} implementations.
 * 
 */
abstract class AbstractCondition
        implements Condition {

    /**
     * Stays null until a subclass calls setResult, so getResult and asLogString report null for a
     * condition that was never evaluated.
     */
    private Boolean result;
    private final String name;

    protected AbstractCondition(final String name) {
        this.name = name;
    }

    protected void setResult(final boolean result) {
        this.result = result;
    }

    // implementation of Condition interface
    @Override
    public Boolean getResult() {
        return result;
    }

    @Override
    public String asLogString() {
        return name + ":" + result;
    }

    @Override
    public boolean evaluate()
        throws Exception {
        evaluateCondition();
        // Unboxes the stored Boolean, so a subclass that returns from evaluateCondition without
        // calling setResult makes this throw NullPointerException.
        return getResult();
    }
    
    // subclass to implement the actual condition evaluation
    /**
     * This method should implement the actual condition evaluation.
     * 
     * @throws Exception if evaluation failed
     * @see {@link #evaluate()}
     */
    protected abstract void evaluateCondition()
        throws Exception;
}
