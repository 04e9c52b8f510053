package oracle.communications.ordermanagement.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Define an <code>Exception</code> that can encapsulate multiple child <code>Throwables</code>, from async operations.
 * <p>
 * {@link MultiException}s should be inspected with appropriate nesting for application-specific behavior, in particular
 * the Throwables contained should be inspected according to an application's idea of severity etc.
 */
public class MultiException extends Exception {

    private static final long serialVersionUID = -1375809778867225456L;

    /**
     * Children are kept in insertion order, and that order is the order of the message lines and
     * stack frames built below.
     */
    private final ArrayList<Throwable> throwables = new ArrayList<Throwable>();

    /**
     * A lazily built read-only view of throwables. It is transient, so after deserialization it is
     * null and gets rebuilt on first access.
     */
    private transient List<Throwable> roThrowables;

    /**
     * Create an empty {@link MultiException}.
     */
    @SuppressWarnings("unused")
    public MultiException() {
    }

    /**
     * Create a {@link MultiException} initialised with the supplied {@link Throwable}s.
     * @param throwables list of initial the {@link Throwable}s to be encapsulated
     */
    @SuppressWarnings("unused")
    public MultiException(final List<Throwable> throwables) {
        // A null list gives an empty exception, and the elements are copied. Null elements inside
        // the list are still stored, and a null element would make getMessage and getStackTrace
        // throw.
        if (throwables != null) {
            this.throwables.addAll(throwables);
        }
    }

    /**
     * Override <code>Throwable#getMessage()</code>
     * @return [{@link Throwable} message]*
     */
    @Override
    public String getMessage() {
        // One line per child, each followed by the platform line separator. With no children this
        // returns an empty string, not null. A child with a null message contributes the text
        // "null".
        final StringBuilder builder = new StringBuilder();
        for (Throwable t : throwables) {
            builder.append(t.getMessage())
                .append(System.lineSeparator());
        }
        return builder.toString();
    }

    /**
     * Override <code>Throwable#getLocalizedMessage()</code>
     * @return [{@link Throwable} LocalizedMessage]*
     */
    @Override
    public String getLocalizedMessage() {
        final StringBuilder builder = new StringBuilder();
        for (Throwable t : throwables) {
            builder.append(t.getLocalizedMessage())
                .append(System.lineSeparator());
        }
        return builder.toString();
    }

    /**
     * Override <code>Throwable#getStackTrace()</code>
     * @return [StackTraceElements]
     */
    @Override
    public StackTraceElement[] getStackTrace() {
        // This exception's own frames come first, then each child's frames in turn, so a 3-frame
        // parent with two 2-frame children gives 7 frames.
        final List<StackTraceElement> stack = new ArrayList<StackTraceElement>();
        stack.addAll(Arrays.asList(super.getStackTrace()));
        for (Throwable t : throwables) {
            stack.addAll(Arrays.asList(t.getStackTrace()));
        }
        return stack.toArray(new StackTraceElement[stack.size()]);
    }

    /**
     * Add a {@link Throwable} to this {@link MultiException}.
     * @param throwable {@link Throwable} to add
     */
    @SuppressWarnings("unused")
    public void add(final Throwable throwable) {
        // Null is ignored, so only non-null children are ever added here.
        if (throwable != null) {
            throwables.add(throwable);
        }
    }

    /**
     * Provide access to the {@link Throwable}s added to this {@link MultiException} via <code>add</code>.
     * @return list of {@link Throwable} added to this {@link MultiException}.
     */
    public List<Throwable> getThrowables() {
         // The view is created once and tracks later adds, since it wraps the live list rather
         // than a copy.
         if (roThrowables == null) {
              roThrowables = Collections.unmodifiableList(throwables);
         }
         return roThrowables;
    }

    /**
     * Throw a MultiException if it contains at least one {@link Throwable}.
     * @throws MultiException if it contains at least one {@link Throwable}
     */
    @SuppressWarnings("unused")
    public void throwChecked() throws MultiException {
        // Nothing is thrown when the exception is empty, which lets callers always end an
        // aggregation step with this call.
        if (!throwables.isEmpty()) {
            throw this;
        }
    }

    /**
     * Wrap this {@link MultiException} in a {@link RuntimeException} if it contains at least one {@link Throwable}.
     * @throws RuntimeException if it contains at least one {@link Throwable}
     */
    @SuppressWarnings("unused")
    public void throwRuntime() throws RuntimeException {
        if (!throwables.isEmpty()) {
            // The cause is this exception, so the children stay reachable through getCause().
            throw new RuntimeException(this);
        }
    }

}
// End of MultiException
