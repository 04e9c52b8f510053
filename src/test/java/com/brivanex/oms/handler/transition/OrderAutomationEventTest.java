package com.brivanex.oms.handler.transition;

import static oracle.communications.ordermanagement.ws.WSAPIServletTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivanex.oms.j2ee.example.ExampleOrders;
import com.brivanex.oms.j2ee.example.ServerStart;
import com.brivanex.oms.request.CompleteOrderRequest;
import com.brivanex.oms.request.ResumeOrderRequest;
import com.brivanex.oms.request.SuspendOrderRequest;

import javax.naming.InitialContext;

import oracle.communications.ordermanagement.security.ControllerLocal;

import org.junit.Test;

/**
 * The automation of the example's automated task through the event poller and the automation-event
 * message bean: an order whose suspension waits for its accepted task (a grace period without end)
 * is suspended when that task completes; the task event of the automated task it then enters is
 * refused by the message bean and kept in OM_JMS_EVENT as suspended. Resumed, the order's event is
 * taken by the event poller, and the automator completes the task and so the order.
 */
public class OrderAutomationEventTest {

  @Test
  public void theTaskEventOfASuspendedOrderIsPolledWhenTheOrderResumesAndItsAutomatorCompletesTheOrder() throws Exception {
    ServerStart server = ServerStart.ensureStarted();
    ServerStart.runAs("omsadmin", () -> {
      ControllerLocal controller = InitialContext.doLookup(ControllerLocal.PORTABLE_JNDI_NAME);
      long id = ExampleOrders.create("ExampleSource", null, true);
      // History 2 is the order's first task entry. Its OrderHistID is the one the completion
      // names.
      String accepted = controller.getOrderAsXML("omsadmin", id, 2, true);
      long histId = Long.parseLong(value(accepted, "OrderHistID"));

      SuspendOrderRequest suspend = new SuspendOrderRequest(0, "omsadmin");
      suspend.setOrderID(id);
      // Without an end to the grace period, the suspension waits for the accepted task, so the
      // order is still running.
      suspend.setInfiniteGracePeriod(true);
      controller.processRequest(suspend);
      assertEquals("open.running.in_progress", value(controller.getOrderAsXML("omsadmin", id, histId, false), "OrderState"));
      CompleteOrderRequest complete = new CompleteOrderRequest(0, "omsadmin");
      complete.setOrderID(id);
      complete.setOrderHistID(histId);
      complete.setStatusMnemonic("next");
      // Completing the accepted task lets the waiting suspension take effect.
      controller.processRequest(complete);
      assertEquals("open.not_running.suspended", value(controller.getOrderAsXML("omsadmin", id, histId, false), "OrderState"));
      // The automated task's event is kept by the message bean, which runs apart from this
      // request, so it is awaited.
      assertTrue(await(server, "SELECT EVENT_TYPE FROM OM_JMS_EVENT WHERE ORDER_SEQ_ID = ? AND STATUS = 'SUSPENDED'", id, true));

      ResumeOrderRequest resume = new ResumeOrderRequest(0, "omsadmin");
      resume.setOrderID(id);
      controller.processRequest(resume);
      // The poller and then the automator run after the resume returns, so completion is awaited
      // in the database before GetOrder is read.
      assertTrue(await(server, "SELECT ORDER_SEQ_ID FROM OM_ORDER_HEADER WHERE ORDER_SEQ_ID = ? AND ORD_STATE_ID = 7", id, true));
      assertEquals("closed.completed", value(controller.getOrderAsXML("omsadmin", id, histId, false), "OrderState"));
      // Once taken, the event leaves OM_JMS_EVENT, so no row is awaited.
      assertTrue(await(server, "SELECT EVENT_TYPE FROM OM_JMS_EVENT WHERE ORDER_SEQ_ID = ?", id, false));
      return null;
    });
  }

  /** Whether the query of the order finds rows (or none, as asked) within 30 s. */
  private static boolean await(ServerStart server, String query, long order, boolean rows) throws Exception {
    long deadline = System.currentTimeMillis() + 30000L;
    // The loop runs while the result is not yet as asked. The answer is the last check, false if
    // 30 s pass.
    while (server.query(query, order).isEmpty() == rows && System.currentTimeMillis() < deadline) {
      Thread.sleep(200);
    }
    return server.query(query, order).isEmpty() != rows;
  }
}
