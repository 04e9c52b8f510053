/*
 * Collects timing statistics while Saxon runs an XQuery, as a trace listener called on entering
 * and leaving each accepted instruction. enter starts a summary timer for each instruction. When
 * the detail collector is running, it also starts a pair of detail timers: one under the
 * query-wide collector and one under the per-module collector. leave stops these timers in reverse
 * order through parallel stacks, which must stay in step with the nesting of enter and leave
 * calls. When an instruction's result is a node, leave also records how many descendant nodes it
 * holds. open starts a whole-query timer, and close stops any timers still on the stack.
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
   * Shared by all listeners; receives descendant-node counts keyed by file name and location.
   */
  public static final ExecutionStatsCollector STATS_SEQUENCE = ExecutionStats.getCollector("xquery", XQueryHelper.class,
                                                                                          "transform", "sequence");

  /**
   * Pairs a module file name with its per-module collector, so nested instructions in the same
   * file reuse one collector.
   */
  class ModuleStatsCollector
  {

    String moduleName;
    ExecutionStatsCollector collector;

    public ModuleStatsCollector(String moduleName, ExecutionStatsCollector detailCollector)
    {
      this.moduleName = moduleName;
      collector = detailCollector;
    }

  }

  /**
   * Detail timers: enter pushes two per instruction (query-wide, then module) and open pushes one.
   * leave pops them from the top.
   */
  private final Deque<ExecutionStatsTimer> timers = new LinkedList<ExecutionStatsTimer>();
  /**
   * One entry per named instruction entered, telling leave whether detail timers were pushed for
   * it.
   */
  private final Deque<Boolean> detailTimersStarted = new LinkedList<Boolean>();
  /**
   * Holds the enclosing instruction's summary timer while a nested one runs, so leave can make it
   * current again.
   */
  private final Deque<ExecutionStatsTimer> summaryTimers = new LinkedList<ExecutionStatsTimer>();

  private final Deque<ModuleStatsCollector> moduleCollectors = new LinkedList<ExecStatsXQueryTraceListener.ModuleStatsCollector>();

  private final ExecutionStatsCollector summaryCollector;
  private final ExecutionStatsCollector detailCollector;
  private ExecutionStatsTimer currentItemTimer;
  private InstructionFilter instructionFilter;

  /**
   * The context saved in enter, so leave can inspect the receiver that gathered the instruction's
   * output.
   */
  private final Deque<XPathContext> contextStack = new LinkedList<XPathContext>();

  public ExecStatsXQueryTraceListener(String xqueryUri, ExecutionStatsCollector summaryCollector,
                                      ExecutionStatsCollector detailCollector)
  {
    super(xqueryUri);
    this.summaryCollector = summaryCollector;
    this.detailCollector = detailCollector;
  }

  public ExecStatsXQueryTraceListener(String xqueryUri, int[] constructTypes,
                                      ExecutionStatsCollector summaryCollector, ExecutionStatsCollector detailCollector)
  {
    super(xqueryUri, constructTypes);
    this.summaryCollector = summaryCollector;
    this.detailCollector = detailCollector;
  }

  public ExecStatsXQueryTraceListener(String xqueryUri, Set<Integer> constructTypes,
                                      ExecutionStatsCollector summaryCollector, ExecutionStatsCollector detailCollector)
  {
    super(xqueryUri, constructTypes);
    this.summaryCollector = summaryCollector;
    this.detailCollector = detailCollector;
  }

  private String getCurrentDisplayFileName(InstructionInfo info)
  {
    // A null or empty system id falls back to the query URI. For example, "file:/x/y/main.xq"
    // becomes "file./x/y/main.xq" after the colon replacement and then "main.xq" after truncation.
    String longFileName = StringUtils.defaultIfEmpty(info.getSystemId(), getXqueryUri());
    if (longFileName.equals("*module with no systemId*"))
    {
      longFileName = "ANONYMOUS_MODULE";
    }
    // no colons in the operation name
    longFileName = StringUtils.replace(longFileName, ":", ".");
    return truncateURI(longFileName);
  }

  private static String truncateURI(String uri)
  {
    // The URI is cut to the part after the last slash only when that part has at least five
    // characters: "a/b/query.xq" gives "query.xq", but "a/b/x.q" stays whole. With no slash, the
    // string comes back whole.
    int index = uri.lastIndexOf("/");
    if (index <= uri.length() - 6)
    {
      return uri.substring(index + 1);
    }

    return uri;
  }

  @Override
  public void enter(InstructionInfo info, XPathContext context)
  {
    if (!acceptInstruction(info))
    {
      return;
    }

    // Nothing is pushed unless a collector is running. Whether the detail timers were pushed is
    // recorded, so leave pops them for exactly those instructions.
    if (summaryCollector.isRunning() || detailCollector.isRunning())
    {

      StructuredQName qname = info.getObjectName();
      if (qname != null)
      {

        String file = getCurrentDisplayFileName(info);
        String currentFileNameAndLocation = getOperationNameAndLocation(info, file);

        // The top of the module stack is reused when the instruction lies in the same file;
        // otherwise a collector is looked up under the summary group and file name. It is pushed
        // either way, so leave pops one entry per instruction.
        ModuleStatsCollector moduleCollector = moduleCollectors.peek();
        if (moduleCollector == null || !moduleCollector.moduleName.equals(file))
        {
          moduleCollector = new ModuleStatsCollector(file, ExecutionStats.getCollector(summaryCollector.getGroup(), file));
        }
        // The enclosing item timer is kept in summaryTimers and restored in leave.
        summaryTimers.push(currentItemTimer);
        currentItemTimer = summaryCollector.startTimer(currentFileNameAndLocation);
        moduleCollectors.push(moduleCollector);
        moduleCollector.collector.start();
        // The collector's state is recorded because it could change between enter and leave. leave
        // relies on this flag, not on the current state, to know whether two timers need popping.
        detailTimersStarted.push(detailCollector.isRunning());
        if (detailTimersStarted.peek())
        {
          // The query-wide timer is pushed first and the module timer second, so the module timer
          // sits on top.
          timers.push(detailCollector.startTimer(currentFileNameAndLocation));
          timers.push(moduleCollector.collector.startTimer(getLocation(info)));
        }
        contextStack.push(context);
      }
    }

  }

  private String getInstructionName(InstructionInfo info)
  {
    StructuredQName qname = info.getObjectName();

    if (qname == null)
    {
      return UNKNOWN_NAME;
    }
    String name;
    // Local and built-in functions are shown by their prefixed display name. Any other namespace
    // uses Clark notation, {uri}local, which keeps names from different namespaces apart.
    if (("http://www.w3.org/2005/xquery-local-functions".equals(qname.getURI()))
        || ("http://www.w3.org/2005/xpath-functions".equals(qname.getURI())))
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
    return file + getLocation(info);
  }

  private String getOperationNameAndLocation(InstructionInfo info, String file)
  {
    return file + getLocation(info);
  }

  @Override
  public void leave(InstructionInfo info)
  {
    if (!acceptInstruction(info))
    {
      return;
    }

    // The current instruction's summary timer is stopped before the enclosing one is restored from
    // summaryTimers.
    if (currentItemTimer != null)
    {
      currentItemTimer.stop();
      currentItemTimer = null;
    }

    StructuredQName qname = info.getObjectName();

    if (qname == null)
    {
      return;
    }
    currentItemTimer = summaryTimers.pop();
    String name = qname.getDisplayName();

    if (name != null)
    {
      // The module timer is on top, so it is stopped before the query-wide detail timer pushed
      // beneath it.
      if (detailTimersStarted.pop())
      {
        ExecutionStatsTimer moduleTimer = timers.pop();
        moduleTimer.stop();
        ExecutionStatsTimer localTimer = timers.pop();
        localTimer.stop();
      }
      moduleCollectors.pop();
    }
    SequenceReceiver receiver = contextStack.pop().getReceiver();
    if (receiver != null && receiver instanceof SequenceOutputter)
    {
      SequenceOutputter sequenceOutputter = (SequenceOutputter) receiver;
      if (sequenceOutputter.getSequence() instanceof NodeInfo)
      {
        NodeInfo contextNode = (NodeInfo) sequenceOutputter.getSequence();
        if (contextNode != null)
        {
          // record the number of descendant nodes produced
          AxisIterator it = contextNode.iterateAxis(Axis.DESCENDANT.getAxisNumber());
          long counter = 0;
          // Counts every descendant of the result node: an element with two children, each holding
          // one text node, gives 4. The count is stored through addMillis as the value for this
          // operation and location.
          while (it.next() != null)
          {
            counter++;
          }
          STATS_SEQUENCE.addMillis(getOperationNameAndLocation(info), counter);
        }
      }
    }

  }

  public void close()
  {
    // Stops whatever remains on the stack, including the whole-query timer pushed by open.
    while (!timers.isEmpty())
    {
      timers.pop().stop();
    }
  }

  public void endCurrentItem(Item item)
  {
  }

  public void open(Controller controller)
  {
    // The whole-query timer is pushed only when detail collection runs; otherwise close finds
    // nothing extra to stop.
    if (detailCollector.isRunning())
    {
      ExecutionStatsTimer localTimer = detailCollector.startTimer(getXqueryUri());
      timers.push(localTimer);
    }

  }

  public void startCurrentItem(Item item)
  {
  }

  @Override
  protected InstructionFilter getInstructionFilter()
  {
    // Built once and cached; it chains the parent's filter with this class's accept method.
    if (instructionFilter == null)
    {
      instructionFilter = new ChainedInstructionFilter(super.getInstructionFilter(), this);
    }
    return instructionFilter;
  }

  @Override
  public boolean accept(InstructionInfo instructionInfo)
  {
    // With neither collector running, every instruction is rejected here.
    if (!detailCollector.isRunning() && !summaryCollector.isRunning())
    {
      return false;
    }
    StructuredQName qname = instructionInfo.getObjectName();
    // Unnamed instructions and built-in XPath functions are skipped.
    return (qname != null && !"http://www.w3.org/2005/xpath-functions".equals(qname.getURI()));
  }


}
