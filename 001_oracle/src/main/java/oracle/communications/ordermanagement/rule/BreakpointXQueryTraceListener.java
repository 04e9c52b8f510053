/*
 * Adds nothing to ExtendedXQueryTraceListener: each constructor passes its arguments straight up,
 * so tracing and instruction filtering behave exactly as they do there.
 */
package oracle.communications.ordermanagement.rule;

import java.util.Set;

public class BreakpointXQueryTraceListener extends ExtendedXQueryTraceListener
{
    public BreakpointXQueryTraceListener(String xqueryUri)
    {
        super(xqueryUri);
    }

    public BreakpointXQueryTraceListener(String xqueryUri, int[] constructTypes)
    {
        super(xqueryUri, constructTypes);
    }

    /**
     * The set is handed to the base class, which builds a construct-type filter from it.
     */
    public BreakpointXQueryTraceListener(String xqueryUri, Set<Integer> timedLocationTypes)
    {
        super(xqueryUri, timedLocationTypes);
    }
}
