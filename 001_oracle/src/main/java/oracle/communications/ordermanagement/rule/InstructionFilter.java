/*
 * Decides whether a traced XQuery instruction is passed on or ignored.
 */
package oracle.communications.ordermanagement.rule;

import net.sf.saxon.trace.InstructionInfo;

public interface InstructionFilter
{
    public boolean accept(InstructionInfo instructionInfo);
}
