/*
 * Starts the server with a system property that names ClusteredHandlerFactory, then checks that
 * the handler factory proxy returns that class and that the controller answers a ping carrying an
 * order id. The property is set before ensureStarted so that it is already present when the
 * program starts. The second test needs no server: it feeds lists of ClusterMemberInfo to
 * updateRelativeWeights and checks the relative weight each member gets.
 */
package com.brivanex.oms.handler.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivanex.oms.j2ee.example.ServerStart;
import com.brivanex.oms.request.PingRequest;
import com.brivanex.oms.response.PingResponse;
import com.brivanex.oms.security.HandlerFactoryProxy;
import com.brivanex.oms.security.HandlerFactoryRegistry;

import java.util.Arrays;
import java.util.Collections;

import javax.management.ObjectName;
import javax.naming.InitialContext;

import oracle.communications.ordermanagement.security.ControllerLocal;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The started program with the clustered handler factory as its handler factory: the controller
 * runs a request for an order that this member owns here.
 */
public class ClusteredHandlerFactoryTest {

  private static ServerStart server;

  @BeforeClass
  public static void startWithTheClusteredFactory() throws Exception {
    // The key is the registry's class name plus ".HandlerFactory"; the value is the factory's
    // class name.
    System.setProperty(HandlerFactoryRegistry.class.getName() + ".HandlerFactory", ClusteredHandlerFactory.class.getName());
    server = ServerStart.ensureStarted();
  }

  @Test
  public void aRequestWithAnOrderIdRunsOnThisMember() throws Exception {
    assertTrue(HandlerFactoryProxy.getHandlerFactory() instanceof ClusteredHandlerFactory);
    PingRequest ping = new PingRequest("oms-internal", 1);
    // The order id is passed as a Long parameter under ORDER_ID; the test only needs a
    // PingResponse back.
    ping.setParameter("ORDER_ID", Long.valueOf(1301));
    ControllerLocal controller = InitialContext.doLookup(ControllerLocal.PORTABLE_JNDI_NAME);

    assertTrue(controller.processRequest(ping) instanceof PingResponse);
  }

  /** Members' cluster weights that all round down to zero, or that are all zero (every member failed). */
  @Test
  public void smallOrZeroWeightsGiveRelativeWeights() {
    ClusterMemberInfo one = new ClusterMemberInfo("one", 1, Collections.emptyMap());
    ClusterMemberInfo two = new ClusterMemberInfo("two", 2, Collections.emptyMap());
    // Weights 1 and 2 both come out as 1.
    ClusterMemberInfo.updateRelativeWeights(Arrays.asList(one, two));
    assertEquals(1, one.getRelativeWeight());
    assertEquals(1, two.getRelativeWeight());

    ClusterMemberInfo hundred = new ClusterMemberInfo("hundred", 100, Collections.emptyMap());
    // The same member one is reweighted against a new list: 1 and 100 give 1 and 20.
    ClusterMemberInfo.updateRelativeWeights(Arrays.asList(one, hundred));
    assertEquals(1, one.getRelativeWeight());
    assertEquals(20, hundred.getRelativeWeight());

    ClusterMemberInfo failed = new ClusterMemberInfo(new IllegalStateException("unreachable"));
    // A member built from an exception, listed twice, so every member has failed; its relative
    // weight is 0.
    ClusterMemberInfo.updateRelativeWeights(Arrays.asList(failed, failed));
    assertEquals(0, failed.getRelativeWeight());
  }
}
