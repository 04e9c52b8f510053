/*
 * Accepts trace instructions whose Saxon construct type is in a set of integer codes.
 */
package oracle.communications.ordermanagement.rule;

import java.util.HashSet;
import java.util.Set;

import net.sf.saxon.trace.InstructionInfo;

public class ConstructTypeFilter implements InstructionFilter
{
    private final Set<Integer> constructTypes;
    
    public ConstructTypeFilter()
    {
        // default set of Saxon construct type codes to trace
        this(new int[] {2009,
                        2065,
                        155,
                        2006,
                        147,
                        2041});
    }
    
    public ConstructTypeFilter(int[] constructTypes)
    {
        this.constructTypes = new HashSet<Integer>();
        for(int type : constructTypes)
        {
            this.constructTypes.add(type);
        }
    }
    
    /**
     * The given set is kept as it is, so later changes to it change what passes.
     */
    public ConstructTypeFilter(Set<Integer> constructTypes)
    {
        this.constructTypes = constructTypes;
    }
    
    @Override
    public boolean accept(InstructionInfo instructionInfo)
    {
        // An empty set accepts every instruction. For example, new ConstructTypeFilter(new int[0])
        // lets everything through, while the no-argument constructor lets through only its listed
        // codes.
        return constructTypes.isEmpty() || constructTypes.contains(instructionInfo.getConstructType());
    }
}
