package oracle.communications.ordermanagement.handler.resolvefailure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivanex.oms.j2ee.example.ExampleOrders;
import com.brivanex.oms.j2ee.example.ServerStart;

import javax.naming.InitialContext;

import oracle.communications.ordermanagement.request.FailOrderRequest;
import oracle.communications.ordermanagement.request.ResolveFailureRequest;
import oracle.communications.ordermanagement.response.ResolveFailureResponse;
import oracle.communications.ordermanagement.security.ControllerLocal;
import oracle.communications.ordermanagement.ws.WSAPIServletTest;

import org.junit.Test;

/**
 * A started order of the example cartridge, failed at order level with the web service's
 * FailOrder, is resolved with ResolveFailure through the controller bean: it has no failed task,
 * and it resumes in progress at its manual task. A task failed at task level (FailOrder with its
 * history id) and resolved with its history id is back in the do mode in its state.
 */
public class ResolveFailureTest {

  @Test
  public void aFailedOrderIsResolvedAndResumes() throws Exception {
    ServerStart server = ServerStart.ensureStarted();
    // The order is failed and resolved at order level below, so the order is created with no
    // history id in hand.
    final long id = ExampleOrders.create("ExampleSource", null, true);
    // FailOrder names no history id, so the whole order is failed, not one of its tasks.
    WSAPIServletTest.soap(WSAPIServletTest.url("/wsapi"), "<ord:FailOrder><ord:orderId>" + id
        + "</ord:orderId><ord:reason>no service</ord:reason></ord:FailOrder>", true);
    // The order must be failed (10) first, so that the later 4 shows the resolve moved it back to
    // in progress.
    assertEquals(10, state(server, id));

    // The controller request runs as omsadmin, the same user the request names.
    Object response = ServerStart.runAs("omsadmin", () -> {
      ResolveFailureRequest request = new ResolveFailureRequest(0, "omsadmin");
      // Only the order id is set, so the failure is resolved at order level, matching how it was
      // failed.
      request.setOrderID(id);
      request.setReason("service found");
      return InitialContext.<ControllerLocal>doLookup(ControllerLocal.PORTABLE_JNDI_NAME).processRequest(request);
    });
    // The response's text is the failure message, so an unexpected response shows what came back.
    assertTrue(String.valueOf(response), response instanceof ResolveFailureResponse);
    assertEquals(4, state(server, id));
    // Exactly one manual task row in the flow shows the order resumed at its manual task and
    // nowhere else.
    assertEquals(1, server.query("SELECT 1 FROM OM_ORDER_FLOW WHERE TASK_TYPE = 'M' AND ORDER_SEQ_ID = ?", id).size());
  }

  @Test
  public void aFailedTaskIsResolvedInItsState() throws Exception {
    ServerStart server = ServerStart.ensureStarted();
    final long id = ExampleOrders.create("ExampleSource", null, true);
    ServerStart.runAs("omsadmin", () -> {
      ControllerLocal controller = InitialContext.<ControllerLocal>doLookup(ControllerLocal.PORTABLE_JNDI_NAME);
      FailOrderRequest fail = new FailOrderRequest(0, "omsadmin");
      fail.setOrderID(id);
      // The history id of the manual task makes this a task-level failure.
      fail.setOrderHistID(ExampleOrders.manualTask(id));
      controller.processRequest(fail);
      ResolveFailureRequest resolve = new ResolveFailureRequest(0, "omsadmin");
      resolve.setOrderID(id);
      // The same history id is resolved, so the task is resolved in the state it failed in.
      resolve.setOrderHistID(ExampleOrders.manualTask(id));
      return controller.processRequest(resolve);
    });
    // failed at task level in the received state, resolved in it (to be accepted again), in the do mode
    assertEquals("1 D", server.query("SELECT STATE_ID || ' ' || EXECUTION_MODE FROM OM_ORDER_FLOW WHERE ORDER_SEQ_ID = ?", id)
        .get(0)[0]);
  }

  /** The order state of the order (OrderState.Type ordinal: 4 in progress, 10 failed). */
  private static int state(ServerStart server, long id) throws Exception {
    // The header row must exist, or get(0) throws. The value is read as a Number so the check does
    // not rest on the driver's numeric class.
    return ((Number) server.query("SELECT ORD_STATE_ID FROM OM_ORDER_HEADER WHERE ORDER_SEQ_ID = ?", id).get(0)[0]).intValue();
  }
}
