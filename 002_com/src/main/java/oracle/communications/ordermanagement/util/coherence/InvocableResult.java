package oracle.communications.ordermanagement.util.coherence;

/**
 * This class encapsulates the result of a Invocable evaluating.  The Invocable result is either
 * its defined value of type <V> or a Throwable.
 *
 * @param <V> the generic type of the InvocableResult
 */
public class InvocableResult<V>
{
    /**
     * At most one of value and throwable is non-null; both may be null, e.g. when a member left.
     */
    private final V value;
    private final Throwable throwable;
    /**
     * Constructs an InvocableResult instance with an actual value.
     * 
     * @param value the value - may be null.
     */
    public InvocableResult(V value)
    {
        this.value = value;
        this.throwable = null;
    }

    /**
     * Constructs an InvocableResult instance with a Throwable and no value.
     * 
     * @param throwable the Throwable - may be null.
     */
    public InvocableResult(Throwable throwable)
    {
        this.value = null;
        this.throwable = throwable;
    }

    /**
     * Method to determine if this result has a value.
     * 
     * @return true if the value is not null.
     */
    public boolean hasValue()
    {
        // A null value with a null throwable also reports false, so this does not mean an error
        // occurred.
        return this.value != null;
    }

    /**
     * @return the value
     */
    public V getValue()
    {
        return value;
    }

    /**
     * @return the throwable
     */
    public Throwable getThrowable()
    {
        return throwable;
    }
}
