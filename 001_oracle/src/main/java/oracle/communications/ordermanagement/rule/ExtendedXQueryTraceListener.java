/*
 * Writes Saxon's XQuery trace only for instructions that an InstructionFilter accepts, and labels
 * the output with the query URI. enter and leave both go through acceptInstruction, which is final
 * and always asks getInstructionFilter. Subclasses can therefore override getInstructionFilter to
 * widen or narrow what is traced. Constructors without an explicit filter use a construct-type
 * filter, which holds the default codes when no types are given.
 */
package oracle.communications.ordermanagement.rule;

import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trace.InstructionInfo;
import net.sf.saxon.trace.Location;
import net.sf.saxon.trace.XQueryTraceListener;

public class ExtendedXQueryTraceListener extends XQueryTraceListener
{
    private final String xqueryUri;
    private final InstructionFilter instructionFilter;
    
    public ExtendedXQueryTraceListener(String xqueryUri)
    {
        // Uses the default construct-type codes of ConstructTypeFilter.
        this(xqueryUri, new ConstructTypeFilter());
    }

    public ExtendedXQueryTraceListener(String xqueryUri, int[] constructTypes)
    {
        this.xqueryUri = xqueryUri;
        this.instructionFilter = new ConstructTypeFilter(constructTypes);
    }

    public ExtendedXQueryTraceListener(String xqueryUri, Set<Integer> constructTypes)
    {
        this.xqueryUri = xqueryUri;
        this.instructionFilter = new ConstructTypeFilter(constructTypes);
    }

    public ExtendedXQueryTraceListener(String xqueryUri, InstructionFilter instructionFilter)
    {
        this.xqueryUri = xqueryUri;
        this.instructionFilter = instructionFilter;
    }

    @Override
    protected String tag(int construct)
    {
        switch (construct)
        {
            // Function calls get the tag function-call, and every other construct keeps the
            // element name the base class gives it.
            case Location.FUNCTION_CALL:
            {
                return "function-call";
            }           
            default:
                return super.tag(construct);
        }
    }    
    
    @Override
    public void enter(InstructionInfo info, XPathContext context)
    {
        // enter and leave apply the same test, so an accepted instruction produces matched opening
        // and closing entries as long as the filter gives the same answer both times.
        if(acceptInstruction(info))
        {
            super.enter(info, context);
        }
    }

    @Override
    public void leave(InstructionInfo info)
    {
        if(acceptInstruction(info))
        {
            super.leave(info);
        }
    }

    protected String getXqueryUri()
    {
        return xqueryUri;
    }

    @Override
    protected String getOpeningAttributes()
    {
        // For a query URI of orders.xq, this yields xqueryUri="orders.xq" on the trace's opening
        // element.
        return "xqueryUri=\"" + xqueryUri + "\"";
    }

    protected InstructionFilter getInstructionFilter()
    {
        return instructionFilter;
    }
    
    protected final boolean acceptInstruction(InstructionInfo instructionInfo)
    {
        return getInstructionFilter().accept(instructionInfo);
    }
}
