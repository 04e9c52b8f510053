package com.brivanex.oms.j2ee.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.brivanex.oms.model.MetaDataManager;

import java.util.Arrays;

import org.junit.Test;

/**
 * The program's start through the lifecycle listener, with {@link ServerStart} in the
 * application server's part.
 */
public class LifecycleListenerStartTest {

  @Test
  public void startLoadsTheModelAndResumesJmsOnceTheServerRuns() throws Exception {
    ServerStart server = new ServerStart();
    server.start();
    try {
      assertNotNull(MetaDataManager.getMetaData());
      assertFalse("the default order realm is stored", server.query("SELECT REALM_ID FROM OM_PARTITIONING_REALM").isEmpty());
      long deadline = System.currentTimeMillis() + 30000;
      while (server.jmsServerRuntime.invoked.size() < 2 && System.currentTimeMillis() < deadline) {
        Thread.sleep(100);
      }
      assertEquals(Arrays.asList("pauseConsumption", "resumeConsumption"), server.jmsServerRuntime.invoked);
    } finally {
      server.stop();
    }
    assertEquals("pauseConsumption", server.jmsServerRuntime.invoked.get(2));
  }
}
