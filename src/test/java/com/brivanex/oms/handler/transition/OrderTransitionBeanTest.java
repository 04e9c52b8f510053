/*
 * Four tests, each starting the example server and running as omsadmin, create fresh orders with
 * ExampleOrders and drive them through either the OMS user session or ControllerLocal, looked up
 * by its portable JNDI name. They read the results back from GetOrder XML, from the order query
 * table or with SQL on the server's database. The helpers build completion requests and pull
 * OrderState out of GetOrder's answer. awaitOrderState polls, because the next task's automator
 * finishes the order some time after the completing call returns. History id 2 is read as a new
 * started order's entry at ExampleManualTask.
 */
package com.brivanex.oms.handler.transition;

import static oracle.communications.ordermanagement.ws.WSAPIServletTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivanex.oms.behavior.BehaviorUtils;
import com.brivanex.oms.handler.InvalidProcessStatusException;
import com.brivanex.oms.handler.OrderNotFoundException;
import com.brivanex.oms.j2ee.example.ExampleCartridge;
import com.brivanex.oms.j2ee.example.ExampleOrders;
import com.brivanex.oms.j2ee.example.ServerStart;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.FixedHeaderDataType;
import com.brivanex.oms.model.filter.Query;
import com.brivanex.oms.model.lists.Row;
import com.brivanex.oms.request.AcceptOrderRequest;
import com.brivanex.oms.request.AssignOrderRequest;
import com.brivanex.oms.request.CancelOrderRequest;
import com.brivanex.oms.request.CompleteOrderRequest;
import com.brivanex.oms.request.GetNextOrderAtTaskRequest;
import com.brivanex.oms.request.QueryRequest;
import com.brivanex.oms.request.ReceiveOrderRequest;
import com.brivanex.oms.request.ResumeOrderRequest;
import com.brivanex.oms.request.SuspendOrderRequest;
import com.brivanex.oms.response.AcceptOrderResponse;
import com.brivanex.oms.response.AssignOrderResponse;
import com.brivanex.oms.response.CancelOrderResponse;
import com.brivanex.oms.response.GetNextOrderAtTaskResponse;
import com.brivanex.oms.response.QueryResponse;
import com.brivanex.oms.response.ReceiveOrderResponse;

import java.util.Collections;

import javax.naming.InitialContext;

import oracle.communications.ordermanagement.security.ControllerLocal;
import oracle.communications.ordermanagement.security.UserSessionLocal;

import org.junit.Test;

/**
 * Orders are worked through the session beans on the started example with its cartridge: an order
 * started at ExampleManualTask is taken with GetNextOrderAtTask (accepted) and completed with the
 * status next, which moves it to ExampleAutomatedTask, whose automator completes it (the order
 * completed in GetOrder and in the order query, its jeopardy timer stopped); a task is accepted,
 * assigned and received again; orders are aborted, suspended and resumed, and cancelled and
 * resumed, each in its order state (a cancel with a status is one of the task: its process
 * exception); a status that the task does not have, and an unknown order,
 * get the handlers' errors.
 */
public class OrderTransitionBeanTest {

  /**
   * The order is taken with accept set, so the response carries the accepted state and the history
   * id that the completion must name. The jeopardy timer rows are counted before and after, to
   * show that completion removes the timer.
   */
  @Test
  public void anOrderTakenAtItsManualTaskAndCompletedIsCompletedByTheAutomatorOfTheNextTask() throws Exception {
    ServerStart server = ServerStart.ensureStarted();
    ServerStart.runAs("omsadmin", () -> {
      // The session is disconnected at the end of the lambda.
      UserSessionLocal session = BehaviorUtils.getOMSSession();
      long id = ExampleOrders.create("ExampleSource", null, true);
      GetNextOrderAtTaskRequest next = new GetNextOrderAtTaskRequest(0, "omsadmin");
      next.setTask("ExampleManualTask");
      next.setCartridgeID(ExampleCartridge.ID);
      // Only orders in the received state at the task can be taken, and the order id is set. The
      // assertion below checks that the order handed back is the one just created.
      next.setStatesList(Collections.singletonList("received"));
      next.setAccept(true);
      next.setOrderID(id);
      GetNextOrderAtTaskResponse taken = (GetNextOrderAtTaskResponse) session.processRequest(next);
      assertEquals(id, taken.getOrderID().longValue());
      assertEquals("accepted", taken.getState().getMnemonic());
      String jeopardyTimer = "SELECT TIMER_MNEMONIC FROM OM_ORDER_JEOPARDY_PKG.TIMER WHERE ORDER_SEQ_ID = ?";
      // One timer row while the order is open; after completion the same query must return none.
      assertEquals("the example's jeopardy runs from creation to completion", 1, server.query(jeopardyTimer, id).size());

      // Completing the manual task with next moves the order on to ExampleAutomatedTask. The
      // automator's completion is awaited below rather than assumed done when this returns.
      session.processRequest(complete(id, taken.getOrderHistID(), "next"));

      // awaitOrderState returns the last state it read, so on a 30 s timeout this assertion shows
      // the state the order stopped in.
      assertEquals("closed.completed", awaitOrderState(id, taken.getOrderHistID(), "closed.completed"));
      assertTrue(server.query(jeopardyTimer, id).isEmpty());
      // The query spans all the user's cartridges with one row per order, so the row helper finds
      // a single row for this order. Its fixed-header state is the display form Completed, not
      // GetOrder's closed.completed.
      Query query = session.getUserInfo().createQuery(session.getUserInfo().getCartridges());
      query.setSingleRowPerOrder(true);
      QueryRequest listed = new QueryRequest("omsadmin", 1, query);
      listed.setPreferences(session.getPreferences());
      assertEquals("Completed", orderState((QueryResponse) session.processRequest(listed), id));
      BehaviorUtils.disconnectOMS(session);
      return null;
    });
  }

  /**
   * Every case uses a freshly created order, so no state carries over between them; states are
   * read at history id 2 unless a call returns a newer one.
   */
  @Test
  public void ordersAreAbortedSuspendedResumedAndCancelled() throws Exception {
    ServerStart server = ServerStart.ensureStarted();
    ServerStart.runAs("omsadmin", () -> {
      ControllerLocal controller = InitialContext.doLookup(ControllerLocal.PORTABLE_JNDI_NAME);
      long aborted = ExampleOrders.create("ExampleSource", null, true);
      controller.abortOrder("omsadmin", aborted, "not wanted");
      assertEquals("closed.aborted", orderState(controller, aborted, 2));
      long abortedToo = ExampleOrders.create("ExampleSource", null, true);
      controller.abortOrder("omsadmin", abortedToo, null);
      // MAX ignores nulls, so it is null only when no state-history row of the order has a reason.
      // This shows that an abort with a null reason records none.
      assertNull("no reason given", server.query("SELECT MAX(ORD_TXN_REASON) FROM OM_HIST$ORDER_STATE WHERE ORDER_SEQ_ID = ?", abortedToo).get(0)[0]);

      long suspended = ExampleOrders.create("ExampleSource", null, true);
      SuspendOrderRequest suspend = new SuspendOrderRequest(0, "omsadmin");
      suspend.setOrderID(suspended);
      // Without an infinite grace period the order is suspended at once, whereas
      // OrderAutomationEventTest's suspension waits for the accepted task.
      controller.processRequest(suspend);
      assertEquals("open.not_running.suspended", orderState(controller, suspended, 2));
      ResumeOrderRequest resume = new ResumeOrderRequest(0, "omsadmin");
      resume.setOrderID(suspended);
      controller.processRequest(resume);
      assertEquals("open.running.in_progress", orderState(controller, suspended, 2));

      long cancelled = ExampleOrders.create("ExampleSource", null, true);
      // at once: without that, the cancel waits the example policy's grace period
      CancelOrderRequest cancel = new CancelOrderRequest(0, "omsadmin", cancelled);
      // Cancelling immediately skips the policy's grace period, so the state read right after is
      // already cancelled.
      cancel.setImmediateCancelling(true);
      controller.processRequest(cancel);
      assertEquals("open.not_running.cancelled", orderState(controller, cancelled, 2));
      // The same resume request is reused, pointed at the cancelled order.
      resume.setOrderID(cancelled);
      controller.processRequest(resume);
      // History id 4 is read as the entry of the restarted first task.
      String restarted = controller.getOrderAsXML("omsadmin", cancelled, 4, false);
      assertEquals("resumed, the cancelled order starts again from its creation task", "ExampleManualTask", value(restarted, "Task"));
      assertEquals("open.running.in_progress", value(restarted, "OrderState"));

      // with a status, the cancel is one of the task: the process exception back, the order goes on
      long back = ExampleOrders.create("ExampleSource", null, true);
      // Giving a status makes this a cancel of the task rather than of the order.
      CancelOrderRequest cancelTask = new CancelOrderRequest(0, "omsadmin", back,
          MetaDataManager.getMetaData().getStatus("back", ExampleCartridge.ID));
      long entered = ((CancelOrderResponse) controller.processRequest(cancelTask)).getOrderHistID();
      // The re-entered task gets a history id above the first task's 2.
      assertTrue("the task entered again: " + entered, entered > 2);
      assertEquals("open.running.in_progress", orderState(controller, back, entered));
      return null;
    });
  }

  /**
   * Each step names the history id returned by the step before. The final check shows that the ids
   * strictly increase and that the order ends back at its manual task in the received state.
   */
  @Test
  public void aTaskIsAcceptedAssignedAndReceivedAgainEachUnderANewHistoryId() throws Exception {
    ServerStart.ensureStarted();
    ServerStart.runAs("omsadmin", () -> {
      ControllerLocal controller = InitialContext.doLookup(ControllerLocal.PORTABLE_JNDI_NAME);
      long id = ExampleOrders.create("ExampleSource", null, true);
      AcceptOrderRequest accept = new AcceptOrderRequest(0, "omsadmin");
      accept.setOrderID(id);
      // 2 is the new order's received entry at ExampleManualTask.
      accept.setOrderHistID(2);
      long accepted = ((AcceptOrderResponse) controller.processRequest(accept)).getOrderHistID();
      AssignOrderRequest assign = new AssignOrderRequest(0, "omsadmin");
      assign.setOrderID(id);
      assign.setOrderHistID(accepted);
      assign.setAssignedToUserID("omsuser");
      long assigned = ((AssignOrderResponse) controller.processRequest(assign)).getOrderHistID();
      assertEquals("assigned", value(controller.getOrderAsXML("omsadmin", id, assigned, false), "State"));
      ReceiveOrderRequest receive = new ReceiveOrderRequest(0, "omsadmin");
      receive.setOrderID(id);
      receive.setOrderHistID(assigned);
      long received = ((ReceiveOrderResponse) controller.processRequest(receive)).getOrderHistID();

      // For example, ids 3, 4 and 5 pass, while a step that reused the id it was given would fail.
      assertTrue(2 < accepted && accepted < assigned && assigned < received);
      String order = controller.getOrderAsXML("omsadmin", id, received, false);
      assertEquals("ExampleManualTask", value(order, "Task"));
      assertEquals("received", value(order, "State"));
      return null;
    });
  }

  /**
   * Each refused call is followed by a check that nothing moved, or by a check that the error
   * names the bad order id.
   */
  @Test
  public void aStatusTheTaskDoesNotHaveAndAnUnknownOrderAreRefused() throws Exception {
    ServerStart.ensureStarted();
    ServerStart.runAs("omsadmin", () -> {
      ControllerLocal controller = InitialContext.doLookup(ControllerLocal.PORTABLE_JNDI_NAME);
      long id = ExampleOrders.create("ExampleSource", null, true);
      try {
        // success is not a status of ExampleManualTask, so the handler throws
        // InvalidProcessStatusException.
        controller.processRequest(complete(id, 2, "success"));
        fail("completed ExampleManualTask with success");
      } catch (InvalidProcessStatusException e) {
        assertTrue(e.getMessage(), e.getMessage().contains("not valid for task"));
      }
      // The refused completion left the order at its manual task.
      assertEquals("ExampleManualTask", value(controller.getOrderAsXML("omsadmin", id, 2, false), "Task"));
      try {
        // 999999 is taken to be an order id that does not exist in the example database.
        controller.processRequest(complete(999999, 2, "next"));
        fail("completed an unknown order");
      } catch (OrderNotFoundException e) {
        assertTrue(e.getMessage(), e.getMessage().contains("999999"));
      }
      try {
        controller.abortOrder("omsadmin", 999999, null);
        fail("aborted an unknown order");
      } catch (OrderNotFoundException e) {
        assertTrue(e.getMessage(), e.getMessage().contains("999999"));
      }
      return null;
    });
  }

  /**
   * Builds a completion of the given task entry with the given status mnemonic.
   */
  private static CompleteOrderRequest complete(long id, long histId, String status) {
    CompleteOrderRequest request = new CompleteOrderRequest(0, "omsadmin");
    request.setOrderID(id);
    request.setOrderHistID(histId);
    request.setStatusMnemonic(status);
    return request;
  }

  /**
   * Reads GetOrder's answer without accepting, so reading the state does not change the task.
   */
  private static String orderState(ControllerLocal controller, long id, long histId) throws Exception {
    return value(controller.getOrderAsXML("omsadmin", id, histId, false), "OrderState");
  }

  /** The order state that GetOrder answers once it is the one awaited, or after 30 s. */
  private static String awaitOrderState(long id, long histId, String awaited) throws Exception {
    // Polls every 200 ms for up to 30 s. The first read happens before the loop, so a state
    // already reached returns without sleeping.
    ControllerLocal controller = InitialContext.doLookup(ControllerLocal.PORTABLE_JNDI_NAME);
    long deadline = System.currentTimeMillis() + 30000L;
    String state = orderState(controller, id, histId);
    while (!awaited.equals(state) && System.currentTimeMillis() < deadline) {
      Thread.sleep(200);
      state = orderState(controller, id, histId);
    }
    return state;
  }

  /**
   * Scans the query table for the order's row. It returns null when the order is not listed, so
   * the caller's assertEquals fails showing null.
   */
  private static String orderState(QueryResponse response, long id) throws Exception {
    for (Object row : response.getTable().getRows()) {
      if (((Row) row).getOrderID() == id) {
        return String.valueOf(((Row) row).getFixedHeaderRowElement(FixedHeaderDataType.ORDER_STATE).getValue());
      }
    }
    return null;
  }
}
