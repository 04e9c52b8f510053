/*
 * Checks that _runAutomator gives run the input, makes the context's cartridge solution context
 * current only for the duration of run, and lets getPriority answer the priority it was passed.
 * After the call the system model is current again, whether run returns or throws. NoticeAutomator
 * stores what it sees inside run in package fields that the assertions read afterwards. For input
 * containing "refuse" it throws, with a message built from its "label" configuration entry.
 */
package com.brivanex.oms.automation.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.brivanex.oms.automation.AutomationContext;
import com.brivanex.oms.automation.AutomationException;
import com.brivanex.oms.automation.NotificationContextBean;
import com.brivanex.oms.j2ee.InMemoryNaming;

import oracle.communications.ordermanagement.context.SolutionContext;

import org.junit.Before;
import org.junit.Test;

/**
 * A cartridge's automator run as the automation-event handler runs it: created by the container
 * with its environment entries, then _runAutomator with the input, the context and the JMS
 * priority.
 */
public class AbstractAutomatorRunTest {

  /** An automator as a cartridge writes one: it records what run sees, and refuses some input. */
  public static class NoticeAutomator extends AbstractAutomator {
    private static final long serialVersionUID = 1L;
    String input;
    Long solutionContext;
    int priority;

    @Override
    public void run(String inputXML, AutomationContext context) throws AutomationException {
      input = inputXML;
      // Read inside run because the test is about the value during the call; by the time the
      // assertions run, the solution context is back at SYSTEM_MODEL_ID.
      solutionContext = SolutionContext.getSolutionContext();
      priority = getPriority();
      if (inputXML.contains("refuse")) {
        // With the java:comp/env/label binding made in create, the tests expect this message to
        // read "refused by notice".
        throw new AutomationException("refused by " + getConfig("label", "?"));
      }
    }
  }

  private NoticeAutomator automator;
  private AutomationContext context;

  @Before
  public void create() throws Exception {
    // The environment entries are bound before ejbCreate so that they are in place when the
    // automator is created, as a container would have them.
    InMemoryNaming.install();
    InMemoryNaming.bind("java:comp/env/pluginJndiName", "/automation/plugin/internal/notification/Broadband/1.0.0/notice");
    InMemoryNaming.bind("java:comp/env/label", "notice");
    automator = new NoticeAutomator();
    automator.ejbCreate();
    // The third argument, 12, is the solution context the first test expects run to see.
    context = new NotificationContextBean("notice", 7L, 12L, "Broadband", "1.0.0");
  }

  @Test
  public void runsInTheCartridgeSolutionContextWithTheMessagePriority() throws Exception {
    automator._runAutomator("<notice/>", context, 4);
    assertEquals("<notice/>", automator.input);
    assertEquals(Long.valueOf(12L), automator.solutionContext);
    assertEquals(4, automator.priority);
    // The solution context run saw must not stay current after _runAutomator returns.
    assertEquals(Long.valueOf(SolutionContext.SYSTEM_MODEL_ID), SolutionContext.getSolutionContext());
  }

  @Test
  public void failureReachesTheHandlerAndLeavesTheSolutionContext() throws Exception {
    try {
      automator._runAutomator("<refuse/>", context, 4);
      // Reached only if _runAutomator returns normally, which for "refuse" input means the
      // exception was swallowed.
      fail();
    } catch (AutomationException x) {
      assertEquals("refused by notice", x.getMessage());
    }
    // The same reset must also happen on the path where run throws.
    assertEquals(Long.valueOf(SolutionContext.SYSTEM_MODEL_ID), SolutionContext.getSolutionContext());
  }
}
