package com.brivanex.oms.j2ee.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brivanex.oms.model.MetaDataManager;

import java.util.Arrays;

import org.junit.Test;

/**
 * The program's start through the lifecycle listener, with {@link ServerStart} in the
 * application server's part: the model is loaded, the default order realm is in place, and once
 * the server is RUNNING the JMS servers are resumed and the pollers run; at stop they are paused
 * again.
 */
public class LifecycleListenerStartTest {

  @Test
  public void startLoadsTheModelAndStartsThePollersOnceTheServerRuns() throws Exception {
    ServerStart server = new ServerStart();
    server.start();
    try {
      assertNotNull(MetaDataManager.getMetaData());
      assertFalse(server.query("SELECT REALM_ID FROM OM_PARTITIONING_REALM WHERE REALM_ID = 0").isEmpty());
      assertTrue(server.awaitDeferredStart(30000L));
      assertEquals(Arrays.asList("pauseConsumption", "resumeConsumption"), server.jmsServerRuntime.invoked);
    } finally {
      server.stop();
    }
    assertEquals("pauseConsumption", server.jmsServerRuntime.invoked.get(2));
  }
}
