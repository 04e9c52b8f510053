/*
 * Drives history-related requests against a started example server and checks their responses.
 * Each server test first calls ServerStart.ensureStarted. It then runs its body as omsadmin
 * through ServerStart.runAs, looks up the controller bean by its portable JNDI name, fills a
 * request object with order and history IDs, and casts what processRequest returns to the matching
 * response type. The first test needs an order left at its manual task, the second a completed
 * order from ExampleOrders.complete, and the unknown-order test none; the component-log test uses
 * no server. The orders helper turns a result table's rows into their order IDs, keeping each ID
 * at its row's position.
 */
package com.brivanex.oms.handler.orderprocesshistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivanex.oms.behavior.BehaviorUtils;
import com.brivanex.oms.handler.OrderNotFoundException;
import com.brivanex.oms.j2ee.example.ExampleCartridge;
import com.brivanex.oms.j2ee.example.ExampleOrders;
import com.brivanex.oms.j2ee.example.ServerStart;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.filter.Query;
import com.brivanex.oms.model.lists.LazyOrderListRow;
import com.brivanex.oms.model.lists.Row;
import com.brivanex.oms.model.lists.RowElement;
import com.brivanex.oms.model.order.Status;
import com.brivanex.oms.request.GetNextTaskAtWorkstreamRequest;
import com.brivanex.oms.request.ListStatesNStatusesAndTransitionAccessRequest;
import com.brivanex.oms.request.ListStatesNStatusesRequest;
import com.brivanex.oms.request.OrderDataHistoryRequest;
import com.brivanex.oms.request.OrderProcessHistoryDetailsRequest;
import com.brivanex.oms.request.OrderProcessHistoryRequest;
import com.brivanex.oms.request.OrderStateHistoryRequest;
import com.brivanex.oms.request.QueryRequest;
import com.brivanex.oms.request.RetrieveRowdataRequest;
import com.brivanex.oms.request.WorklistRequest;
import com.brivanex.oms.response.GetNextTaskAtWorkstreamResponse;
import com.brivanex.oms.response.ListStatesNStatusesAndTransitionAccessResponse;
import com.brivanex.oms.response.ListStatesNStatusesResponse;
import com.brivanex.oms.response.OrderDataHistoryNode;
import com.brivanex.oms.response.OrderDataHistoryResponse;
import com.brivanex.oms.response.OrderProcessHistoryDetailsResponse;
import com.brivanex.oms.response.OrderProcessHistoryResponse;
import com.brivanex.oms.response.OrderStateHistoryResponse;
import com.brivanex.oms.response.OrderStateTransaction;
import com.brivanex.oms.response.QueryResponse;
import com.brivanex.oms.response.RetrieveRowdataResponse;
import com.brivanex.oms.response.TaskTransition;
import com.brivanex.oms.response.WorklistResponse;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.InitialContext;

import oracle.communications.ordermanagement.model.datadictionary.Header;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponentState;
import oracle.communications.ordermanagement.request.GetActivityLogRequest;
import oracle.communications.ordermanagement.request.GetActivityLogRequest.ActivityLogType;
import oracle.communications.ordermanagement.response.GetActivityLogResponse;
import oracle.communications.ordermanagement.response.activitylog.AbstractActivityLog;
import oracle.communications.ordermanagement.response.activitylog.OrderComponentLog;
import oracle.communications.ordermanagement.security.ControllerLocal;
import oracle.communications.ordermanagement.security.UserSessionLocal;

import org.junit.Test;

/**
 * The history requests on an order of the example cartridge, through the controller bean (and the
 * user session for the worklist, as the web client's user has it): while the order is at its
 * manual task, its task states and statuses and the worklist and order query that list it (with
 * columns of the query fields customer and quantity, whose values RetrieveRowdata reads); once
 * the manual task is accepted and completed (next) and the automator has completed the automated
 * task (success), so that the order is completed, its process history (the tasks, their states and
 * statuses), its process flow, its order state history, its data history and its activity log.
 * Component state changes of an order at one time are each logged. An unknown order has no history.
 */
public class OrderHistoryRequestsTest {

  @Test
  public void anOrderAtItsManualTaskIsListedWithItsTaskStatesAndStatuses() throws Exception {
    // ensureStarted comes before the JNDI lookup inside runAs, because the controller bean is
    // looked up on the running server.
    ServerStart.ensureStarted();
    // runAs takes a lambda that returns a value, hence the return null at its end when nothing is
    // needed back.
    ServerStart.runAs("omsadmin", () -> {
      ControllerLocal controller = InitialContext.doLookup(ControllerLocal.PORTABLE_JNDI_NAME);
      long order = ExampleOrders.create("ExampleSource", "7", true);
      // The history ID of the manual task is what both state requests below are keyed on, together
      // with the order ID.
      long hist = ExampleOrders.manualTask(order);

      ListStatesNStatusesRequest states = new ListStatesNStatusesRequest("omsadmin", 0);
      states.setOrderID(order);
      states.setOrderHistID(hist);
      ListStatesNStatusesResponse task = (ListStatesNStatusesResponse) controller.processRequest(states);
      assertEquals("ExampleManualTask", task.getTask().getMnemonic());
      // received is the manual task's state before it is accepted.
      assertEquals("received", task.getState().getMnemonic());
      assertEquals("ExampleProcess", task.getProcess().getMnemonic());
      assertEquals("ref-ExampleSource", task.getReference());
      ListStatesNStatusesAndTransitionAccessRequest access = new ListStatesNStatusesAndTransitionAccessRequest("omsadmin", 0);
      access.setOrderID(order);
      access.setOrderHistID(hist);
      // The transition-access request also carries the cartridge ID, and its first completion
      // status is expected to be next, the status the manual task is completed with.
      access.setCartrdigeID(ExampleCartridge.ID);
      ListStatesNStatusesAndTransitionAccessResponse transitions =
          (ListStatesNStatusesAndTransitionAccessResponse) controller.processRequest(access);
      // Only the first element of the completion statuses is checked, so further statuses after it
      // do not affect the test.
      assertEquals("next", ((Status) transitions.getCompletionStatuses().iterator().next()).getMnemonic());
      assertTrue(transitions.isTaskInUserWorkgroups());

      GetNextTaskAtWorkstreamRequest next = new GetNextTaskAtWorkstreamRequest(0, "omsadmin");
      next.setOrderID(order);
      next.setOrderHistID(hist);
      next.setParentHistID(-1);
      next.setRetryNumber(0);
      GetNextTaskAtWorkstreamResponse workstream = (GetNextTaskAtWorkstreamResponse) controller.processRequest(next);
      // The message text is compared exactly, with the assertion message as the reason shown on
      // failure.
      assertEquals("the example process is no workstream", "Workstream is completed.", workstream.getMessage());

      // The worklist goes through the user session rather than the controller, with the session's
      // own preferences attached, and the new order must be among its rows.
      UserSessionLocal session = BehaviorUtils.getOMSSession();
      WorklistRequest worklist = new WorklistRequest("omsadmin", 1);
      worklist.setPreferences(session.getPreferences());
      assertTrue(orders(((WorklistResponse) session.processRequest(worklist)).getTable().getRows()).contains(order));
      // The selected headers are copied, the flexible headers for /customer and /quantity are
      // appended in that order, and the list is set back, so the query built next ends its columns
      // with customer then quantity.
      List<Header> columns = new ArrayList<Header>(session.getPreferences().getQueryPreferences().getSelectedHeaders());
      for (String path : new String[] {"/customer", "/quantity"}) {
        columns.add(session.getUserInfo().getFlexibleHeader(MnemonicPath.buildFromString(path), ExampleCartridge.ID));
      }
      session.getPreferences().getQueryPreferences().setSelectedHeaders(columns);
      // The query is created over every cartridge the metadata holds.
      Query query = session.getUserInfo().createQuery(new ArrayList<>(MetaDataManager.getMetaData().getCartridges()));
      QueryRequest search = new QueryRequest("omsadmin", 0, query);
      search.setPreferences(session.getPreferences());
      List<Row> rows = ((QueryResponse) controller.processRequest(search)).getTable().getRows();
      // orders(rows) keeps the rows' positions, so the index of the order ID is the index of its
      // row; if the order were missing, indexOf gives -1 and get throws.
      LazyOrderListRow row = (LazyOrderListRow) rows.get(orders(rows).indexOf(order));
      RetrieveRowdataRequest rowdata = new RetrieveRowdataRequest("omsadmin", 1, row.getTable(), row);
      // The row-data table is read at the same index as the query result, so both tables are taken
      // to list the rows in the same order.
      List<RowElement> values = ((RetrieveRowdataResponse) controller.processRequest(rowdata)).getTable().getRows()
          .get(rows.indexOf(row)).getElements();
      // The last two elements are the two appended columns; the quantity created as "7" reads back
      // as 7.0.
      assertEquals("[Alice, 7.0]", Arrays.asList(values.get(values.size() - 2).getValue(), values.get(values.size() - 1).getValue())
          .toString());
      // The session taken for the worklist is disconnected once the row data is checked.
      BehaviorUtils.disconnectOMS(session);
      return null;
    });
  }

  @Test
  public void aCompletedOrderHasItsProcessStateDataAndActivityHistory() throws Exception {
    ServerStart.ensureStarted();
    ServerStart.runAs("omsadmin", () -> {
      ControllerLocal controller = InitialContext.doLookup(ControllerLocal.PORTABLE_JNDI_NAME);
      // ExampleOrders.complete yields the ID of an order that has already gone through all three
      // tasks.
      long order = ExampleOrders.complete();

      OrderProcessHistoryRequest process = new OrderProcessHistoryRequest(0, "omsadmin");
      process.setOrderID(order);
      OrderProcessHistoryResponse history = (OrderProcessHistoryResponse) controller.processRequest(process);
      List<String> completed = new ArrayList<String>();
      // The transition list is untyped, so each entry is cast; keeping only transitions into the
      // completed state drops each task's earlier states and leaves one entry per task in list
      // order.
      for (Object row : history.getTaskTransitionList()) {
        TaskTransition transition = (TaskTransition) row;
        if ("completed".equals(transition.getStateID().getMnemonic())) {
          completed.add(transition.getTask().getMnemonic() + " " + transition.getStatus().getMnemonic());
        }
      }
      assertEquals("[ExampleCreationTask success, ExampleManualTask next, ExampleAutomatedTask success]", completed.toString());
      // A completed order is expected to carry a completion date in its summary.
      assertNotNull(history.getOrderSummary().getCompletionDate());

      OrderProcessHistoryDetailsRequest details = new OrderProcessHistoryDetailsRequest(0, "omsadmin");
      details.setOrderID(order);
      details.setCompensationID(0);
      // The process flow comes back as an XML document and is checked as text.
      String flow = ((OrderProcessHistoryDetailsResponse) controller.processRequest(details)).getResponseDocument().xmlText();
      // indexOf gives -1 for a task that is absent, which also breaks the expected ordering; the
      // whole flow is the failure message.
      assertTrue(flow, flow.indexOf("ExampleCreationTask") < flow.indexOf("ExampleManualTask")
          && flow.indexOf("ExampleManualTask") < flow.indexOf("ExampleAutomatedTask"));
      // With limit -1, split keeps trailing empty pieces, so pieces minus one counts every link:
      // "x<ord:link>y<ord:link>" splits into three pieces, that is two links, one between each
      // pair of the three tasks.
      assertEquals("a link from each task to the next", 2, flow.split("<ord:link>", -1).length - 1);

      OrderStateHistoryRequest states = new OrderStateHistoryRequest(0, "omsadmin");
      states.setOrderID(order);
      List<String> entered = new ArrayList<String>();
      for (OrderStateTransaction transaction : ((OrderStateHistoryResponse) controller.processRequest(states)).getStateTransactionList()) {
        entered.add(transaction.getOrderState());
      }
      // The states are listed in the order the order entered them, from not started through in
      // progress to completed.
      assertEquals("[open.not_running.not_started, open.running.in_progress, closed.completed]", entered.toString());

      // This request's first constructor argument is 1, against 0 for the XML-client request
      // below; both use history ID 1 and domain 0.
      OrderDataHistoryRequest data = new OrderDataHistoryRequest(1, "omsadmin");
      data.setOrderID(order);
      data.setOrderHistID(1);
      data.setRequestedDomainId(0L);
      // The first node of the data history is expected to be the customer field, and its first
      // change holds the customer's value.
      OrderDataHistoryNode customer = (OrderDataHistoryNode) ((OrderDataHistoryResponse) controller.processRequest(data))
          .getOrderHistoryList().get(0);
      assertEquals("/customer", customer.getFieldPath());
      assertEquals("Alice", ((com.brivanex.oms.response.OrderDataHistoryChange) customer.getChangeHistory().get(0)).getValue().toString());
      // the XML client without a field path filter gets the whole data history too
      OrderDataHistoryRequest xmlData = new OrderDataHistoryRequest(0, "omsadmin");
      xmlData.setOrderID(order);
      xmlData.setOrderHistID(1);
      xmlData.setRequestedDomainId(0L);
      assertFalse("no data history for the XML client",
          ((OrderDataHistoryResponse) controller.processRequest(xmlData)).getOrderHistoryList().isEmpty());

      // Three log types are requested at once; the set of types found across the returned logs
      // must equal the set requested.
      GetActivityLogRequest activities = new GetActivityLogRequest("omsadmin", 1, EnumSet.of(ActivityLogType.PROCESS_HISTORY,
          ActivityLogType.ORDER_STATE_HISTORY, ActivityLogType.ORDER_DATA_HISTORY), order, 1, 0);
      EnumSet<ActivityLogType> logged = EnumSet.noneOf(ActivityLogType.class);
      for (AbstractActivityLog log : ((GetActivityLogResponse) controller.processRequest(activities)).getActivityLogs()) {
        logged.add(log.getActivityLogType());
      }
      assertEquals(EnumSet.of(ActivityLogType.PROCESS_HISTORY, ActivityLogType.ORDER_STATE_HISTORY,
          ActivityLogType.ORDER_DATA_HISTORY), logged);
      // a field path list that names no field: no data history
      activities.setFieldPathList(new ArrayList<Object>());
      // Clearing the set keeps the first call's types from satisfying the second assertion.
      logged.clear();
      for (AbstractActivityLog log : ((GetActivityLogResponse) controller.processRequest(activities)).getActivityLogs()) {
        logged.add(log.getActivityLogType());
      }
      assertEquals(EnumSet.of(ActivityLogType.PROCESS_HISTORY, ActivityLogType.ORDER_STATE_HISTORY), logged);
      return null;
    });
  }

  @Test
  public void componentStateChangesOfAnOrderAtOneTimeAreEachLogged() {
    // as the orchestration plan gathers them into its set of order component logs
    Timestamp at = new Timestamp(System.currentTimeMillis());
    Set<OrderComponentLog> logs = new HashSet<OrderComponentLog>();
    // Both logs share ID and timestamp and differ only in their from and to states; the set keeps
    // both only if equals and hashCode tell them apart by those states.
    logs.add(new OrderComponentLog(1, at, OrderComponentState.CREATED, OrderComponentState.STARTED, null));
    logs.add(new OrderComponentLog(1, at, OrderComponentState.STARTED, OrderComponentState.COMPLETED, null));
    assertEquals(2, logs.size());
  }

  @Test
  public void anUnknownOrderHasNoHistory() throws Exception {
    ServerStart.ensureStarted();
    ServerStart.runAs("omsadmin", () -> {
      ControllerLocal controller = InitialContext.doLookup(ControllerLocal.PORTABLE_JNDI_NAME);
      OrderProcessHistoryRequest process = new OrderProcessHistoryRequest(0, "omsadmin");
      // 999999 is taken to be the ID of no order, and all three requests are sent for it.
      process.setOrderID(999999);
      OrderStateHistoryRequest states = new OrderStateHistoryRequest(0, "omsadmin");
      states.setOrderID(999999);
      ListStatesNStatusesRequest task = new ListStatesNStatusesRequest("omsadmin", 0);
      task.setOrderID(999999);
      task.setOrderHistID(1);
      // fail throws an AssertionError, which the catch for OrderNotFoundException does not
      // swallow, so any request that answers ends the test with its request name.
      for (com.brivanex.oms.request.Request request : new com.brivanex.oms.request.Request[] {process, states, task}) {
        try {
          controller.processRequest(request);
          fail(request.getRequestName() + " answered for an unknown order");
        } catch (OrderNotFoundException expected) {
          // the order is not found
        }
      }
      return null;
    });
  }

  private static List<Long> orders(List<Row> rows) {
    List<Long> orders = new ArrayList<Long>();
    // A null row list counts as empty, and the helper then returns an empty list.
    for (Row row : rows == null ? new ArrayList<Row>() : rows) {
      orders.add(row.getOrderID());
    }
    return orders;
  }
}
