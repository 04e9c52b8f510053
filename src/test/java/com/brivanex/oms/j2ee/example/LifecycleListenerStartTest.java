package com.brivanex.oms.j2ee.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brivanex.oms.model.MetaDataManager;

import java.util.Arrays;
import java.util.Set;

import javax.management.ObjectName;

import oracle.communications.ordermanagement.model.partitioning.PartitioningRealmMetaData;

import org.junit.Test;

/**
 * The program's start through the lifecycle listener, with {@link ServerStart} in the
 * application server's part: the model is loaded, the partitioning realms are loaded (the default
 * order realm among them), and once the server is RUNNING the rule/delay poller's timer is
 * registered and the JMS servers are resumed; at stop they are paused again, and no thread that the
 * start began (the external receivers' listeners among them) outlives the stop.
 */
public class LifecycleListenerStartTest {

  /**
   * Only threads that did not exist before the start are checked after the stop.
   */
  @Test
  public void startLoadsTheModelAndStartsThePollersOnceTheServerRuns() throws Exception {
    Set<Thread> before = Thread.getAllStackTraces().keySet();
    ServerStart server = new ServerStart();
    server.start();
    try {
      assertNotNull(MetaDataManager.getMetaData());
      assertNotNull(PartitioningRealmMetaData.getInstance().getRealm(PartitioningRealmMetaData.ORDER_DOMAIN_ID));
      assertTrue(server.awaitDeferredStart(30000L));
      assertTrue(server.mbeanServer.isRegistered(new ObjectName(
          "oracle.communications.ordermanagement:Name=RuleAndDelayTaskPollerTimer,Type=weblogicTimer")));
      // Before the stop, exactly one pause and then one resume have been recorded, the resume once
      // the server runs.
      assertEquals(Arrays.asList("pauseConsumption", "resumeConsumption"), server.jmsServerRuntime.invoked);
    } finally {
      server.stop();
    }
    // The stop records a third operation, a pause.
    assertEquals("pauseConsumption", server.jmsServerRuntime.invoked.get(2));
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      // Daemon threads are not checked. Each new thread gets up to 15 s to end by itself.
      if (!thread.isDaemon() && !before.contains(thread)) {
        thread.join(15000L);
        assertFalse(thread.getName() + " outlives the stop", thread.isAlive());
      }
    }
  }
}
