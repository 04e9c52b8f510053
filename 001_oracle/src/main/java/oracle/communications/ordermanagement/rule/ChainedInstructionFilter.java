/*
 * Combines several instruction filters into one that accepts an instruction only if every one of
 * them does.
 */
package oracle.communications.ordermanagement.rule;

import java.util.ArrayList;
import java.util.Collection;

import net.sf.saxon.trace.InstructionInfo;

public class ChainedInstructionFilter implements InstructionFilter
{
    private final Collection<InstructionFilter> instructionFilters;
    
    public ChainedInstructionFilter(InstructionFilter firstFilter, InstructionFilter secondFilter)
    {
        instructionFilters = new ArrayList<InstructionFilter>();
        instructionFilters.add(firstFilter);
        instructionFilters.add(secondFilter);
    }
    
    public ChainedInstructionFilter(InstructionFilter[] filters)
    {
        instructionFilters = new ArrayList<InstructionFilter>();
        for(InstructionFilter filter : filters)
        {
            instructionFilters.add(filter);
        }
    }

    /**
     * The given collection is kept, not copied, so later changes to it change what this filter
     * checks.
     */
    public ChainedInstructionFilter(Collection<InstructionFilter> filters)
    {
        instructionFilters = filters;
    }
    
    @Override
    public boolean accept(InstructionInfo instructionInfo)
    {
        // Filters run in the collection's iteration order and stop at the first rejection, so
        // later filters are not called. With no filters, every instruction is accepted.
        for(InstructionFilter filter : instructionFilters)
        {
            if(!filter.accept(instructionInfo))
            {
                return false;
            }
        }
        return true;
    }
}
