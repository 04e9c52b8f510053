package oracle.communications.ordermanagement.util.coherence;

import com.tangosol.net.AbstractInvocable;

/**
 * An InvocationService agent which preserves the type of the result as type &lt;V&gt;
 * and executes at an elevated scheduling priority.
 *
 * @param <V> the serializable result
 */
public abstract class AbstractTypeSafeInvocable<V>
    extends AbstractInvocable
{
    /**
     * Instances are serialized to remote members, so this id must stay fixed for compatible nodes.
     */
    private static final long serialVersionUID = -195898773642475840L;

    /**
     * Returns the result of the Invocable to the invoking application.
     *
     * @param result  the result of the Invocable evaluation
     */
    protected void setTypeSafeResult(V result)
    {
        // The result is stored untyped; V only constrains what subclasses pass in.
        setResult(result);
    }

    /**
     * Returns the throwable, indicating a problem with evaluation, to the invoking application.
     *
     * @param throwable  the throwable encountered by the Invocable
     */
    protected void setThrowable(Throwable throwable)
    {
        // Uses the same result slot as a value, so the caller tells them apart by checking for a
        // Throwable, as the executor's observer does.
        setResult(throwable);
    }

    /**
     * Return an integer indicating the scheduling priority for this task.  Before
     * executing the task, the InvocationService (or other processor) assigns it a
     * processing priority, according to its available execution resources and the
     * scheduling priority indicated by the task.
     * 
     * @return  the scheduling priority
     */
    @Override
    public int getSchedulingPriority()
    {
        // Fixed priority for all subclasses; override to change it.
        return 2;
    }
}
