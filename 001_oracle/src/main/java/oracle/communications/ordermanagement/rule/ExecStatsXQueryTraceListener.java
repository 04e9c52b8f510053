/*
 * Times XQuery instructions during a Saxon trace and records the figures in execution-stats
 * collectors. Saxon calls open, then enter and leave in nested pairs, then close. Each hook first
 * runs the chained filter, which rejects every instruction while both the summary and detail
 * collectors are stopped. For an accepted instruction, enter starts a summary timer keyed by file
 * and position, pushes a per-module collector and, when detail stats run, pushes two detail
 * timers. leave pops these in reverse and counts the descendants of a node result. The parallel
 * stacks stay aligned only if enter and leave calls pair up.
 */
package oracle.communications.ordermanagement.rule;

import java.util.Deque;
import java.util.LinkedList;
import java.util.Set;

import net.sf.saxon.Controller;
import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Axis;
import net.sf.saxon.trace.InstructionInfo;
import net.sf.saxon.tree.iter.AxisIterator;

import oracle.communications.ordermanagement.util.stats.ExecutionStats;
import oracle.communications.ordermanagement.util.stats.ExecutionStatsCollector;
import oracle.communications.ordermanagement.util.stats.ExecutionStatsTimer;

import org.apache.commons.lang3.StringUtils;

public class ExecStatsXQueryTraceListener extends ExtendedXQueryTraceListener implements InstructionFilter
{
    private static final String UNKNOWN_NAME = "unknown";
    
    /**
     * A static collector shared by all listeners. leave feeds it the number of descendant nodes in
     * an instruction's node result, under the same file-and-location key the summary timer uses.
     */
    public static final ExecutionStatsCollector STATS_SEQUENCE =
        ExecutionStats.getCollector("xquery", XQueryHelper.class, "transform", "sequence");
    
    /**
     * enter pushes two detail timers while detailCollector is running, and leave pops two for
     * exactly those instructions, as recorded in detailTimersStarted.
     */
    private final Deque<ExecutionStatsTimer> timers = new LinkedList<ExecutionStatsTimer>();
    /**
     * Holds one flag per instrumented enter, telling leave whether two detail timers were pushed
     * for it. Detail collection may start or stop between the two calls.
     */
    private final Deque<Boolean> detailTimersStarted = new LinkedList<Boolean>();
    /**
     * Holds the saved outer value of currentItemTimer, one per instrumented enter. The outermost
     * saved value is null, and leave pops one entry to restore it.
     */
    private final Deque<ExecutionStatsTimer> summaryTimers = new LinkedList<ExecutionStatsTimer>();
    /**
     * Holds the module collector of each open instruction. enter reuses the top entry when the
     * next instruction is in the same file.
     */
    private final Deque<ModuleStatsCollector> moduleCollectors = new LinkedList<ModuleStatsCollector>();
    private final ExecutionStatsCollector summaryCollector;
    private final ExecutionStatsCollector detailCollector;
    /**
     * Holds the innermost summary timer; enclosing ones are kept in summaryTimers and restored
     * in leave.
     */
    private ExecutionStatsTimer currentItemTimer;
    private InstructionFilter instructionFilter;
    /**
     * Holds the XPathContext from each instrumented enter. leave pops it to read the receiver that
     * holds the instruction's output.
     */
    private final Deque<XPathContext> contextStack = new LinkedList<XPathContext>();
    
    /**
     * Pairs a display file name with the collector that times instructions inside that file.
     */
    class ModuleStatsCollector
    {
        String moduleName;
        ExecutionStatsCollector collector;
        public ModuleStatsCollector(String moduleName, ExecutionStatsCollector detailCollector)
        {
            this.moduleName = moduleName;
            this.collector = detailCollector;
        }
    }
    
    public ExecStatsXQueryTraceListener(
        String xqueryUri,
        ExecutionStatsCollector summaryCollector,
        ExecutionStatsCollector detailCollector)
    {
        super(xqueryUri);
        this.summaryCollector = summaryCollector;
        this.detailCollector = detailCollector;
    }
    
    public ExecStatsXQueryTraceListener(
        String xqueryUri,
        int[] constructTypes,
        ExecutionStatsCollector summaryCollector,
        ExecutionStatsCollector detailCollector)
    {
        super(xqueryUri, constructTypes);
        this.summaryCollector = summaryCollector;
        this.detailCollector = detailCollector;
    }

    public ExecStatsXQueryTraceListener(
        String xqueryUri,
        Set<Integer> constructTypes,
        ExecutionStatsCollector summaryCollector,
        ExecutionStatsCollector detailCollector)
    {
        super(xqueryUri, constructTypes);
        this.summaryCollector = summaryCollector;
        this.detailCollector = detailCollector;
    }

    private String getCurrentDisplayFileName(InstructionInfo info)
    {
        // The instruction's system id is preferred. When it is null or empty, the listener's query
        // URI names the file instead.
        String longFileName = StringUtils.defaultIfEmpty(info.getSystemId(), getXqueryUri());
        if(longFileName.equals("*module with no systemId*"))
        {
            longFileName = "ANONYMOUS_MODULE";
        }
        // Colons become dots, so file:/a/b.xq reads file./a/b.xq before truncation.
        longFileName = StringUtils.replace(longFileName, ":", ".");
        String file = truncateURI(longFileName);
        return file;
    }
    
    private static String truncateURI(String uri)
    {
    	// For /x/y/orders.xq, the last slash is at index 4 and 4 > 8 is false, so orders.xq is
    	// returned. For /x/y/a.xq, 4 > 3 holds, so the full URI is kept. With no slash, the whole
    	// URI comes back in either branch.
    	int index = uri.lastIndexOf("/");
    	if(index > uri.length() - 6)
    	{
    		// the last path segment is shorter than 6 characters, keep the full URI
    	}
    	else
    	{
            return uri.substring(index + 1);
    	}
    	return uri;
    }
    
    @Override
    public void enter(InstructionInfo info, XPathContext context)
    {
        // Nothing is pushed unless the filter accepts the instruction and at least one collector
        // runs.
        if(acceptInstruction(info) && (summaryCollector.isRunning() || detailCollector.isRunning()))
        {
            StructuredQName qname = info.getObjectName();
            // for UNKNOWN_NAME objects skip
            if(qname != null)
            {
                String file = getCurrentDisplayFileName(info);
                String currentFileNameAndLocation = getOperationNameAndLocation(info, file);

                ModuleStatsCollector moduleCollector = moduleCollectors.peek();
                // A new module collector is made from the summary group and the file name only
                // when the stack is empty or its top belongs to another file. Otherwise the top
                // entry is pushed again, so nested instructions in one file share it.
                if(moduleCollector == null || !moduleCollector.moduleName.equals(file))
                {
                    moduleCollector = new ModuleStatsCollector(file, ExecutionStats.getCollector(summaryCollector.getGroup(), file));
                }

                // The enclosing instruction's timer is saved before the new one replaces it, so
                // leave can restore it. The outer timer keeps running, so outer times include
                // inner ones.
                summaryTimers.push(currentItemTimer);
                currentItemTimer = summaryCollector.startTimer(currentFileNameAndLocation);
                moduleCollectors.push(moduleCollector);
                moduleCollector.collector.start();
                // Recording this now lets leave pop exactly the timers pushed here, even if detail
                // collection starts or stops in between. The file-level timer goes in first and
                // the module-level timer second.
                detailTimersStarted.push(detailCollector.isRunning());
                if(detailTimersStarted.peek())
                {
                    timers.push(detailCollector.startTimer(currentFileNameAndLocation));
                    timers.push(moduleCollector.collector.startTimer(getLocation(info)));
                }
                // Saved so leave can reach the receiver that holds this instruction's result.
                contextStack.push(context);
            }
        }
    }

    private String getInstructionName(InstructionInfo info)
    {
        StructuredQName qname = info.getObjectName();
        if(qname == null)
        {
            return UNKNOWN_NAME;
        }
        
        final String name;
        // Local and standard function names use the short display name. Names in any other
        // namespace use the Clark form {uri}local, so equal local names from different namespaces
        // stay apart.
        if("http://www.w3.org/2005/xquery-local-functions".equals(qname.getURI())
            || "http://www.w3.org/2005/xpath-functions".equals(qname.getURI()))
        {
            name = StringUtils.defaultString(qname.getDisplayName(), UNKNOWN_NAME);
        }
        else
        {
            name = StringUtils.defaultString(qname.getClarkName(), UNKNOWN_NAME);
        }
        
        return name;
        
    }
    
    private String getLocation(InstructionInfo info)
    {
        return "{" + info.getLineNumber() + "," + info.getColumnNumber() + "}/" + getInstructionName(info);
    }
    
    private String getOperationNameAndLocation(InstructionInfo info)
    {
        String file = getCurrentDisplayFileName(info);
        String currentFileNameAndLocation = file + getLocation(info);
        return currentFileNameAndLocation;
    }

    private String getOperationNameAndLocation(InstructionInfo info, String file)
    {
        String currentFileNameAndLocation = file + getLocation(info);
        return currentFileNameAndLocation;
    }
    
    @Override
    public void leave(InstructionInfo info)
    {
        if(acceptInstruction(info))
        {
            // The innermost summary timer is stopped and cleared before the saved outer one is
            // restored from summaryTimers.
            if(currentItemTimer != null)
            {
                currentItemTimer.stop();
                currentItemTimer = null;
            }
            StructuredQName qname = info.getObjectName();
            if(qname != null)
            {
                currentItemTimer = summaryTimers.pop();
                String name = qname.getDisplayName();
                if(name != null)
                {
                    // for UNKNOWN_NAME objects skip
                    if(detailTimersStarted.pop())
                    {
                        // stop both timers for leaves
                        timers.pop().stop();
                        timers.pop().stop();
                    }
                    // here we just cleanup the top element, we can use this cleanup
                    // in the enter method later on...
                    moduleCollectors.pop();
                }
                // The context saved by the matching enter supplies the receiver. Only a
                // SequenceOutputter whose collected sequence is a single node is measured.
                SequenceReceiver receiver = contextStack.pop().getReceiver();
                if(receiver != null && receiver instanceof SequenceOutputter)
                {
                    SequenceOutputter sequenceOutputter = (SequenceOutputter)receiver;
                    if(sequenceOutputter.getSequence() instanceof NodeInfo)
                    {
                        NodeInfo contextNode = (NodeInfo)sequenceOutputter.getSequence();
                        if(contextNode != null)
                        {
                            // Walks the descendant axis to its end and counts every node. A result
                            // node without children gives 0.
                            AxisIterator it = contextNode.iterateAxis(Axis.DESCENDANT.getAxisNumber());
                            long counter = 0;
                            while(it.next() != null)
                            {
                                ++counter;
                            }
                            // The count is stored under the file-and-location key, which is
                            // recomputed here from the instruction.
                            STATS_SEQUENCE.addMillis(getOperationNameAndLocation(info), counter);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void close()
    {
        // Stops every detail timer still on the stack, including the whole-query timer from open.
        // Summary timers and currentItemTimer are not touched here.
        while(!timers.isEmpty())
        {
            timers.pop().stop();
        }
    }

    @Override
    public void endCurrentItem(Item item)
    {
        // do nothing here
    }

    @Override
    public void open(Controller controller)
    {
        // A whole-query detail timer keyed by the query URI sits at the bottom of the timers stack
        // until close.
        if(detailCollector.isRunning())
        {
            ExecutionStatsTimer localTimer = detailCollector.startTimer(getXqueryUri());
            timers.push(localTimer);
        }
    }

    @Override
    public void startCurrentItem(Item item)
    {
        // do nothing here
    }

    @Override
    protected InstructionFilter getInstructionFilter()
    {
        // Built on first use and then reused. It chains the base construct-type filter with this
        // listener's accept, so an instruction must pass both. The base class's acceptInstruction
        // reaches it through this override.
        if(instructionFilter == null)
        {
            instructionFilter = new ChainedInstructionFilter(super.getInstructionFilter(), this);
        }
        return instructionFilter;
    }

    @Override
    public boolean accept(InstructionInfo instructionInfo)
    {
        // While neither collector runs, every instruction is rejected, so enter and leave do no
        // work.
        if(!detailCollector.isRunning() && !summaryCollector.isRunning())
        {
            return false;
        }
        else
        {
            StructuredQName qname = instructionInfo.getObjectName();
            // Unnamed instructions and calls into the standard function namespace are never timed,
            // while local and user-defined functions are.
            return qname != null && !"http://www.w3.org/2005/xpath-functions".equals(qname.getURI());
        }
    }
}
