package com.brivanex.oms.handler.reports;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.j2ee.example.ExampleOrders;
import com.brivanex.oms.j2ee.example.ServerStart;
import com.brivanex.oms.model.lists.BaseRow;
import com.brivanex.oms.model.lists.BaseRowElement;
import com.brivanex.oms.request.CompletedOrderRequest;
import com.brivanex.oms.request.CompletedTaskRequest;
import com.brivanex.oms.request.OrderReportRequest;
import com.brivanex.oms.request.OrderVolumeRequest;
import com.brivanex.oms.request.PendingOrderRequest;
import com.brivanex.oms.response.ReportResponse;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.naming.InitialContext;

import oracle.communications.ordermanagement.security.ControllerLocal;

import org.junit.Test;

/**
 * The online reports on the orders of the example cartridge, through the controller bean, for
 * all order types, sources and cartridges ("(All)"): with an order at its manual task and a
 * completed one, the pending orders by task and state, the completed orders, the completed tasks
 * and the order volume of the last hour. A report needs its period.
 */
public class ReportRequestsTest {

  @Test
  public void theReportsCountTheExampleCartridgesPendingAndCompletedOrdersAndTasks() throws Exception {
    ServerStart.ensureStarted();
    // The order is created before any run, so the first volume report has an order to count even
    // before one completes.
    ExampleOrders.create("ExampleSource", null, true);
    // before any order completes, the volume report counts the received one all the same
    ServerStart.runAs("omsadmin", () -> {
      ControllerLocal controller = InitialContext.doLookup(ControllerLocal.PORTABLE_JNDI_NAME);
      OrderVolumeRequest volume = all(new OrderVolumeRequest(0, "omsadmin"));
      volume.setUnit(1);
      // This is the same period as in the run below: from 59 min 59 s ago to a minute from now.
      volume.setFrom(new Timestamp(System.currentTimeMillis() - 3600000L + 1000L));
      volume.setTo(new Timestamp(System.currentTimeMillis() + 60000L));
      List<List<Object>> volumes = rows(controller, volume);
      // has() takes counts as minimums, so orders of other tests in the same server do not break
      // this.
      assertTrue(volumes.toString(), has(volumes, "Example cartridge", "Received", 1L));
      return null;
    });
    ExampleOrders.complete();
    ServerStart.runAs("omsadmin", () -> {
      ControllerLocal controller = InitialContext.doLookup(ControllerLocal.PORTABLE_JNDI_NAME);
      // the first hour of the volume report ends a second from now: the database's dates are whole
      // seconds (DATE), and an order created in the last half second is rounded up to the next one
      Timestamp from = new Timestamp(System.currentTimeMillis() - 3600000L + 1000L);
      Timestamp to = new Timestamp(System.currentTimeMillis() + 60000L);

      PendingOrderRequest pending = all(new PendingOrderRequest(0, "omsadmin"));
      // At this summary level the row holds cartridge, task and state, which is what the assertion
      // reads.
      pending.setSummaryLevel(3);
      assertTrue(has(rows(controller, pending), "Example cartridge", "Example manual task", "Received", 1L));

      CompletedOrderRequest orders = all(new CompletedOrderRequest(0, "omsadmin"));
      orders.setFrom(from);
      orders.setTo(to);
      // The texts are matched as the start of a value, anywhere in the row.
      assertTrue(has(rows(controller, orders), "Example", "Example cartridge", "Example order", "Example source", 1L));

      CompletedTaskRequest tasks = all(new CompletedTaskRequest(0, "omsadmin"));
      // Each of these is -1, as the cartridge version is in all().
      tasks.setResponsibilityID(-1);
      tasks.setTaskID(-1);
      tasks.setTaskType("-1");
      tasks.setFrom(from);
      tasks.setTo(to);
      List<List<Object>> completedTasks = rows(controller, tasks);
      // The example order passes all three tasks before it completes, so each one must be counted.
      for (String task : new String[] {"Example creation task", "Example manual task", "Example automated task"}) {
        assertTrue(task + " in " + completedTasks, has(completedTasks, "Example cartridge", task, "Example order", 1L));
      }

      OrderVolumeRequest volume = all(new OrderVolumeRequest(0, "omsadmin"));
      volume.setUnit(1);
      volume.setFrom(from);
      volume.setTo(to);
      List<List<Object>> volumes = rows(controller, volume);
      // Both counts are minimums: received is counted before completion as well as after.
      assertTrue(volumes.toString(), has(volumes, "Example cartridge", "Received", 2L) && has(volumes, "Example cartridge", "Completed", 1L));
      return null;
    });
  }

  @Test
  public void aReportOfCompletedOrdersNeedsItsPeriod() throws Exception {
    ServerStart.ensureStarted();
    ServerStart.runAs("omsadmin", () -> {
      ControllerLocal controller = InitialContext.doLookup(ControllerLocal.PORTABLE_JNDI_NAME);
      CompletedOrderRequest orders = all(new CompletedOrderRequest(0, "omsadmin"));
      // Only the end of the period is set, so the missing start gives a ParameterException.
      orders.setTo(new Timestamp(System.currentTimeMillis()));
      try {
        controller.processRequest(orders);
        fail("a report without its start was made");
      } catch (ParameterException expected) {
        // the period has no start
      }
      return null;
    });
  }

  /** The request for all order types, sources and cartridges. */
  private static <T extends OrderReportRequest> T all(T request) throws Exception {
    request.setOrderTypeMnemonic("(All)");
    request.setOrderSourceMnemonic("(All)");
    request.setNamespaceMnemonic("(All)");
    request.setNamespaceVersionID(-1);
    return request;
  }

  /** The values of the report's rows (a duration or state as its text). */
  private static List<List<Object>> rows(ControllerLocal controller, OrderReportRequest request) throws Exception {
    List<List<Object>> rows = new ArrayList<List<Object>>();
    for (BaseRow row : ((ReportResponse) controller.processRequest(request)).getTable().getRows()) {
      List<Object> values = new ArrayList<Object>();
      for (BaseRowElement element : row.getElements()) {
        Object value = element.getValue();
        // Counts and texts are kept as they are; any other value (a duration, a state) is compared
        // by its text. Null stays null.
        values.add(value instanceof Long || value instanceof String || value == null ? value : value.toString());
      }
      rows.add(values);
    }
    return rows;
  }

  /**
   * Whether a row holds the texts (a state's text as the start of its description) and, as its
   * first number, at least the count.
   */
  private static boolean has(List<List<Object>> rows, Object... expected) {
    for (List<Object> row : rows) {
      boolean matches = true;
      for (Object value : expected) {
        if (value instanceof Long) {
          // The first Long in the row is taken as its count. It is compared with >=, so other
          // orders only raise it.
          Object count = row.stream().filter(v -> v instanceof Long).findFirst().orElse(null);
          matches &= count != null && (Long) count >= (Long) value;
        } else {
          // Each expected text may match any value of the row, in any order.
          matches &= row.stream().anyMatch(v -> v instanceof String && ((String) v).startsWith((String) value));
        }
      }
      if (matches) {
        return true;
      }
    }
    return false;
  }
}
