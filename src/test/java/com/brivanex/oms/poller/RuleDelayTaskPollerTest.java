package com.brivanex.oms.poller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.j2ee.example.ExampleOrders;
import com.brivanex.oms.j2ee.example.ServerStart;

import java.util.List;

import oracle.communications.ordermanagement.util.jmx.JMXHelper;

import org.junit.Test;

/**
 * The rule and delay task poller as the start runs it (its start delay and interval from the
 * settings): an order of the example's rule process passes its rule task and, after its delay,
 * its delay task, and completes; an order whose rule is false goes on to the manual task instead.
 * A start that fails leaves no timer behind.
 */
public class RuleDelayTaskPollerTest {

  /** The tasks an order has passed or is at, in history order: task type, and the state its history row ends in. */
  private static final String HISTORY = "SELECT ORDER_SEQ_ID, TASK_TYPE, HIST_ORDER_STATE_ID FROM OM_HIST$ORDER_HEADER"
      + " ORDER BY ORDER_SEQ_ID, HIST_SEQ_ID";

  @Test
  public void anOrderPassesItsRuleAndDelayTasksAndCompletes() throws Exception {
    ServerStart server = ServerStart.ensureStarted();
    long order = ExampleOrders.create("ExampleRuleSource", "3", true);

    List<Object[]> completed = ExampleOrders.await(server,
        "SELECT ORDER_SEQ_ID FROM OM_ORDER_HEADER WHERE ORD_STATE_ID = 7", order, 30000);

    assertFalse("the order completes", completed.isEmpty());
    StringBuilder tasks = new StringBuilder();
    for (Object[] row : ExampleOrders.rows(server, HISTORY, order)) {
      tasks.append(row[1]);
    }
    assertEquals("creation, rule, delay", "CRD", tasks.toString());
  }

  @Test
  public void anOrderWhoseRuleIsFalseGoesToTheManualTask() throws Exception {
    ServerStart server = ServerStart.ensureStarted();
    long order = ExampleOrders.create("ExampleRuleSource", "0", true);

    List<Object[]> manual = ExampleOrders.await(server,
        "SELECT ORDER_SEQ_ID FROM OM_ORDER_FLOW WHERE TASK_TYPE = 'M'", order, 30000);

    assertEquals(1, manual.size());
  }

  /** A start whose listener registration fails removes its timer, so the next start fails the same way, not on the timer's name. */
  @Test
  public void aFailedStartLeavesNoTimerBehind() throws Exception {
    ServerStart.ensureStarted();
    RuleDelayTaskPoller poller = new RuleDelayTaskPoller(JMXHelper.WLRuntimeMBeanServerAccess.OTHER) {
      @Override
      protected void registerAdditionalNotificationListeners() throws OMSException {
        throw new OMSException("no data source MBean");
      }
    };
    poller.setTimerName("oracle.communications.ordermanagement:Name=FailingPollerTimer,Type=weblogicTimer");

    for (int start = 0; start < 2; start++) {
      try {
        poller.start();
        fail("the start fails");
      } catch (OMSException e) {
        assertEquals("no data source MBean", e.getCause().getMessage());
      }
    }
  }
}
