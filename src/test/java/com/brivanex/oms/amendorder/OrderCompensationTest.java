package com.brivanex.oms.amendorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivanex.oms.behavior.BehaviorUtils;
import com.brivanex.oms.handler.order.UpdateOrderProxy;
import com.brivanex.oms.j2ee.example.ExampleOrders;
import com.brivanex.oms.j2ee.example.ServerStart;
import com.brivanex.oms.request.CancelOrderRequest;
import com.brivanex.oms.request.OrderProcessCompensationHistoryRequest;
import com.brivanex.oms.request.OrderProcessHistoryDetailsRequest;
import com.brivanex.oms.response.CancelOrderResponse;
import com.brivanex.oms.response.FalloutOrderResponse;
import com.brivanex.oms.response.OrderProcessCompensationHistoryResponse;
import com.brivanex.oms.response.OrderProcessHistoryDetailsResponse;
import com.metasolv.provisioning.ws.xmlbean.FalloutCompensationInfoType;
import com.metasolv.provisioning.ws.xmlbean.FlowItemType;
import com.metasolv.provisioning.ws.xmlbean.GetOrderProcessHistoryResponseType;

import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;

import oracle.communications.ordermanagement.handler.systemerror.CompensationAndSystemErrorsTest;
import oracle.communications.ordermanagement.request.Request;
import oracle.communications.ordermanagement.security.ControllerLocal;
import oracle.communications.ordermanagement.security.UserSessionLocal;
import oracle.communications.ordermanagement.ws.WSAPIServletTest;

import org.junit.Test;

/**
 * The three compensations of the example's orders, each started by the start-compensation message
 * that AmendOrderMessageBean receives: a fallout redoes the completed manual task and the order goes
 * on, a cancellation undoes it and the order ends cancelled, and a revision amends its order's data
 * and redoes the manual task that completed with the data it changes (a second revision, while the
 * first one's redo is open, is queued until that redo completes); the process history details of a
 * compensation show its redo as the compensator of the task it redoes.
 */
public class OrderCompensationTest {

  private static final String STATES = "SELECT ORDER_SEQ_ID, STATE_ID FROM OM_HIST$ORDER_STATE ORDER BY ORD_TXN_START_DATE";

  @Test
  public void aFalloutAtTheAutomatedTaskRedoesTheManualTaskAndTheOrderGoesBackInProgress() throws Exception {
    final ServerStart server = ServerStart.ensureStarted();
    // the JMS server pauses consumption, as its administrator does, so that the automated task waits
    consumption("pauseConsumption");
    final long order = ExampleOrders.create("ExampleSource", "1", true);
    complete(order, "D", "next");
    final long automated = ((Number) server.query("SELECT HIST_SEQ_ID FROM OM_ORDER_FLOW WHERE ORDER_SEQ_ID = ?", order).get(0)[0])
        .longValue();
    short status = ServerStart.runAs("omsadmin", () -> {
      UserSessionLocal session = BehaviorUtils.getOMSSession();
      FalloutOrderResponse response = (FalloutOrderResponse) session.processRequest(
          CompensationAndSystemErrorsTest.fallout(order, automated, "ExampleFallout"));
      BehaviorUtils.disconnectOMS(session);
      return response.getFalloutStatus();
    });
    assertEquals(FalloutOrderResponse.FALLOUT_ACCEPTED, status);
    consumption("resumeConsumption");

    // in progress, amending, back in progress, completed by the automator
    redoneOrUndone(server, order, "R", 7, "[4, 5, 4, 7]");
    FalloutCompensationInfoType fallout = ServerStart.runAs("omsadmin", () -> {
      UserSessionLocal session = BehaviorUtils.getOMSSession();
      OrderProcessCompensationHistoryRequest history = new OrderProcessCompensationHistoryRequest(Request.WEB_CLIENT, "omsadmin");
      history.setOrderID(order);
      FalloutCompensationInfoType compensation = (FalloutCompensationInfoType) ((OrderProcessCompensationHistoryResponse) session
          .processRequest(history)).getCompensationArray()[0];
      BehaviorUtils.disconnectOMS(session);
      return compensation;
    });
    assertEquals("ExampleFallout", fallout.getFalloutName());
    assertEquals("ExampleAutomatedTask", fallout.getRaisedBy().getTask());
    assertEquals(automated, fallout.getRaisedBy().getHistId());
    // the redo (history id 5) is an item of its own, the compensator of the manual task
    assertEquals("[ExampleCreationTask 1, ExampleManualTask 2 compensatee 5 redo completed, ExampleAutomatedTask 4,"
        + " ExampleManualTask 5 compensator redo " + fallout.getCompensationId() + "]", details(order, fallout.getCompensationId()));
  }

  @Test
  public void aCancellationAfterTheAcceptedTaskUndoesItAndTheOrderEndsCancelled() throws Exception {
    ServerStart server = ServerStart.ensureStarted();
    final long order = ExampleOrders.create("ExampleSource", "1", true);
    CancelOrderResponse response = ServerStart.runAs("omsadmin", () -> {
      ControllerLocal controller = InitialContext.doLookup(ControllerLocal.PORTABLE_JNDI_NAME);
      controller.getOrderAsXML("omsadmin", order, ExampleOrders.manualTask(order), true);
      CancelOrderRequest cancel = new CancelOrderRequest(Request.WEB_CLIENT, "omsadmin");
      cancel.setOrderID(order);
      cancel.setImmediateCancelling(false);
      cancel.setInfiniteGracePeriod(true);
      return (CancelOrderResponse) controller.processRequest(cancel);
    });
    assertTrue("the cancellation waits for the accepted task", response.isInGracePeriod());
    complete(order, "D", "next");

    // in progress, cancelling pending, cancelling, cancelled
    redoneOrUndone(server, order, "U", 3, "[4, 6, 6, 3]");
  }

  @Test
  public void aRevisionOfAnAmendableOrderAmendsItsDataAndTheOrderGoesBackInProgress() throws Exception {
    ServerStart server = ServerStart.ensureStarted();
    String url = WSAPIServletTest.url("/wsapi");
    long order = Long.parseLong(WSAPIServletTest.value(WSAPIServletTest.soap(url, amendable("Carol", "Fibre"), true).body(), "Id"));
    String revision = WSAPIServletTest.soap(url, amendable("Carol", "Copper"), true).body();
    assertEquals(String.valueOf(order), WSAPIServletTest.value(revision, "matchedOrderID"));

    assertFalse("back in progress", ExampleOrders.await(server, "SELECT ORDER_SEQ_ID FROM OM_COMPENSATION_API_PKG.COMPENSATION"
        + " WHERE COMPLETION_DATE IS NOT NULL", order, 30000L).isEmpty());
    assertEquals("in progress, amending, back in progress", "[4, 5, 4]", states(server, order));
    String read = WSAPIServletTest.soap(url, "<ord:GetOrder><ord:orderId>" + order + "</ord:orderId></ord:GetOrder>", true).body();
    assertEquals("Copper", WSAPIServletTest.value(read, "service"));
  }

  @Test
  public void anOrderUpdateProcessingAQueuedAmendmentWithoutAStateChangeKeepsTheOrderState() throws Exception {
    ServerStart server = ServerStart.ensureStarted();
    long order = ExampleOrders.create("ExampleSource", "1", true);
    UpdateOrderProxy update = new UpdateOrderProxy(order, 2, "omsadmin");
    update.setProcessQueuedAmendment(false, order, "omsadmin", 0, 0, "no state change");
    try {
      update.execute();
    } finally {
      update.close();
    }
    assertEquals("[4]", states(server, order));
  }

  @Test
  public void aSecondRevisionWhileTheFirstOnesRedoIsOpenIsQueuedAndAppliedOnceThatRedoCompletes() throws Exception {
    ServerStart server = ServerStart.ensureStarted();
    String url = WSAPIServletTest.url("/wsapi");
    long order = revisedAfterTheManualTask(url, "Fenwick");
    String redo = "SELECT ORDER_SEQ_ID, HIST_SEQ_ID FROM OM_ORDER_FLOW WHERE TASK_TYPE = 'M' AND EXECUTION_MODE = 'R' AND HIST_SEQ_ID > ?";
    long first = ((Number) ExampleOrders.await(server, redo, order, 30000L, 0).get(0)[1]).longValue();
    String second = WSAPIServletTest.soap(url, amendable("Fenwick", "Fibre"), true).body();
    assertEquals(String.valueOf(order), WSAPIServletTest.value(second, "matchedOrderID"));
    assertEquals("queued", WSAPIServletTest.value(second, "status"));

    // the first redo completes; the order, still amending, applies revision 2 and redoes the manual task again
    complete(order, "R", "next");
    assertFalse("the second redo", ExampleOrders.await(server, redo, order, 30000L, first).isEmpty());
    assertEquals("still amending", 5, ((Number) server.query("SELECT ORD_STATE_ID FROM OM_ORDER_HEADER WHERE ORDER_SEQ_ID = ?",
        order).get(0)[0]).intValue());
    redoneOrUndone(server, order, "R", 7, "[4, 5, 4, 7]");
    List<String> compensations = new ArrayList<String>();
    for (Object[] row : ExampleOrders.rows(server, "SELECT ORDER_SEQ_ID, COMPENSATION_TYPE, START_DATE IS NOT NULL,"
        + " COMPLETION_DATE IS NOT NULL, SKIPPED_AMENDING FROM OM_COMPENSATION_API_PKG.COMPENSATION ORDER BY COMPENSATION_ID", order)) {
      compensations.add(row[1] + " " + row[2] + " " + row[3] + " " + row[4]);
    }
    assertEquals("both started and completed", "[A true true N, A true true N]", compensations.toString());
    String read = WSAPIServletTest.soap(url, "<ord:GetOrder><ord:orderId>" + order + "</ord:orderId></ord:GetOrder>", true).body();
    assertEquals("Fibre", WSAPIServletTest.value(read, "service"));
  }

  @Test
  public void aRevisionAfterTheManualTaskCompletedRedoesItAndTheOrderGoesOn() throws Exception {
    ServerStart server = ServerStart.ensureStarted();
    long order = revisedAfterTheManualTask(WSAPIServletTest.url("/wsapi"), "Elsworth");

    // in progress, amending, back in progress once the redo of the manual task completed, completed by the automator
    redoneOrUndone(server, order, "R", 7, "[4, 5, 4, 7]");
    long compensation = ServerStart.runAs("omsadmin", () -> {
      ControllerLocal controller = InitialContext.doLookup(ControllerLocal.PORTABLE_JNDI_NAME);
      OrderProcessCompensationHistoryRequest history = new OrderProcessCompensationHistoryRequest(Request.WEB_CLIENT, "omsadmin");
      history.setOrderID(order);
      return ((OrderProcessCompensationHistoryResponse) controller.processRequest(history)).getCompensationArray()[0]
          .getCompensationId();
    });
    // the revision's history id is 5, the redo's 6
    assertEquals("[ExampleCreationTask 1, ExampleManualTask 2 compensatee 6 redo completed, ExampleAutomatedTask 4,"
        + " ExampleManualTask 6 compensator redo " + compensation + "]", details(order, compensation));
  }

  /**
   * The items of the order's process history details for the compensation (0 for none), as
   * omsadmin asks for them: each its task, id and roles (compensator: execution mode and
   * compensation; compensatee: compensator, its execution mode and state).
   */
  private static String details(final long order, final long compensation) throws Exception {
    GetOrderProcessHistoryResponseType details = ServerStart.runAs("omsadmin", () -> {
      ControllerLocal controller = InitialContext.doLookup(ControllerLocal.PORTABLE_JNDI_NAME);
      OrderProcessHistoryDetailsRequest request = new OrderProcessHistoryDetailsRequest(Request.WEB_CLIENT, "omsadmin");
      request.setOrderID(order);
      request.setCompensationID(compensation);
      return ((OrderProcessHistoryDetailsResponse) controller.processRequest(request)).getResponseDocument()
          .getGetOrderProcessHistoryResponse();
    });
    List<String> items = new ArrayList<String>();
    for (FlowItemType item : details.getProcessHistory().getItemArray()) {
      String roles = item.isSetCompensatorRole() ? " compensator " + item.getCompensatorRole().getExecutionMode() + " "
          + item.getCompensatorRole().getCompensationId() : "";
      roles += item.isSetCompensateeRole() ? " compensatee " + item.getCompensateeRole().getCompensatorId() + " "
          + item.getCompensateeRole().getExecutionMode() + " " + item.getCompensateeRole().getCompensatorState() : "";
      items.add(item.getTaskName() + " " + item.getId() + roles);
    }
    return items.toString();
  }

  /**
   * An amendable order of the customer with the service Voice, created over the web service (the
   * URL), whose manual task completes and which a revision with the service Copper then amends,
   * while the automated task waits, and the revision with it.
   */
  private static long revisedAfterTheManualTask(String url, String customer) throws Exception {
    consumption("pauseConsumption");
    long order = Long.parseLong(WSAPIServletTest.value(WSAPIServletTest.soap(url, amendable(customer, "Voice"), true).body(), "Id"));
    complete(order, "D", "next");
    WSAPIServletTest.soap(url, amendable(customer, "Copper"), true);
    consumption("resumeConsumption");
    return order;
  }

  /** Pauses or resumes (the operation) the JMS server's consumption, as its administrator does. */
  private static void consumption(String operation) throws Exception {
    MBeanServer runtime = InitialContext.doLookup("java:comp/env/jmx/runtime");
    runtime.invoke(new ObjectName("com.bea:Name=oms_jms_server,Type=JMSServerRuntime"), operation, null, null);
  }

  /** Accepts and completes, in the status, the order's manual task in the execution mode, once it is there, as omsadmin. */
  private static void complete(final long order, String mode, final String status) throws Exception {
    final String task = "SELECT ORDER_SEQ_ID, HIST_SEQ_ID FROM OM_ORDER_FLOW WHERE TASK_TYPE = 'M' AND EXECUTION_MODE = ?";
    final long hist = ((Number) ExampleOrders.await(ServerStart.ensureStarted(), task, order, 30000L, mode).get(0)[1]).longValue();
    ServerStart.runAs("omsadmin", () -> {
      ControllerLocal controller = InitialContext.doLookup(ControllerLocal.PORTABLE_JNDI_NAME);
      controller.getOrderAsXML("omsadmin", order, hist, true);
      controller.completeOrderNoResponse("omsadmin", order,
          ((Number) ExampleOrders.rows(ServerStart.ensureStarted(), task, order, mode).get(0)[1]).longValue(), status, false);
      return null;
    });
  }

  /**
   * Completes the redo or undo (the execution mode) of the order's manual task and checks that the
   * order reaches the order state, having entered the states given.
   */
  private static void redoneOrUndone(ServerStart server, long order, String mode, int state, String states) throws Exception {
    complete(order, mode, "next");
    assertFalse("state " + state, ExampleOrders.await(server, "SELECT ORDER_SEQ_ID FROM OM_ORDER_HEADER WHERE ORD_STATE_ID = ?",
        order, 30000L, state).isEmpty());
    assertEquals(states, states(server, order));
  }

  /** The order states the order entered, in order, after it was created. */
  private static String states(ServerStart server, long order) throws Exception {
    List<Object> states = new ArrayList<Object>();
    for (Object[] row : ExampleOrders.rows(server, STATES, order)) {
      states.add(row[1]);
    }
    return states.subList(1, states.size()).toString();
  }

  /**
   * A started order of the amendable source for the customer (its order key and its reference)
   * and service, by specification.
   */
  private static String amendable(String customer, String service) {
    return "<ord:CreateOrderBySpecification><ord:specification><ord:cartridge><ord:name>ExampleCartridge</ord:name>"
        + "<ord:version>1.0.0</ord:version></ord:cartridge><ord:type>ExampleOrder</ord:type><ord:source>ExampleAmendableSource"
        + "</ord:source></ord:specification><ord:reference>" + customer + "</ord:reference><ord:startOrder>true</ord:startOrder><ord:data><_root><customer>" + customer
        + "</customer><service>" + service + "</service></_root></ord:data></ord:CreateOrderBySpecification>";
  }
}
