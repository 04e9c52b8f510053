package com.brivanex.oms.j2ee.example;

import com.brivanex.oms.behavior.BehaviorUtils;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.request.CreateOrderRequest;
import com.brivanex.oms.request.NodeChangeData;
import com.brivanex.oms.response.CreateOrderResponse;

import java.util.Collections;
import java.util.List;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.naming.InitialContext;

import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyManager;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyTimer;
import oracle.communications.ordermanagement.request.ThresholdChangeEventRequest;
import oracle.communications.ordermanagement.security.ControllerLocal;
import oracle.communications.ordermanagement.security.UserSessionLocal;

import org.apache.activemq.command.ActiveMQQueue;

/**
 * Orders of the example cartridge for the tests of the jobs that work on orders: created through
 * the controller bean as the example's user omsadmin, as a client of the order API creates them.
 */
public final class ExampleOrders {

  private ExampleOrders() {
  }

  /**
   * Creates an ExampleOrder from the source (ExampleSource, ExampleRuleSource) for the customer,
   * with the quantity unless it is null; started (its creation task completed, so that it enters
   * its process) when asked. Returns its order id.
   */
  public static long create(final String source, final String quantity, final boolean start) throws Exception {
    // The controller is called as omsadmin, the user named in the request.
    return ServerStart.runAs("omsadmin", () -> {
      ControllerLocal controller = InitialContext.doLookup(ControllerLocal.PORTABLE_JNDI_NAME);
      CreateOrderRequest request = new CreateOrderRequest(0, "omsadmin", source, "ExampleOrder", "ref-" + source);
      request.setCartridgeID(ExampleCartridge.ID);
      // The order data always holds customer Alice; quantity is added only when it is given.
      NodeChangeData root = new NodeChangeData("_root", null, null);
      NodeChangeData customer = new NodeChangeData("customer", null, null);
      customer.setValue("Alice");
      root.addChild(customer);
      if (quantity != null) {
        NodeChangeData amount = new NodeChangeData("quantity", null, null);
        amount.setValue(quantity);
        root.addChild(amount);
      }
      request.setOrderData(root);
      request.setStartOrder(start);
      return ((CreateOrderResponse) controller.processRequest(request)).getOrderID();
    });
  }

  /** The rows of the query, with the values of its parameters, whose first column is the order id. */
  public static List<Object[]> rows(ServerStart server, String sql, long orderId, Object... values) throws Exception {
    List<Object[]> rows = server.query(sql, values);
    // Rows are filtered here by the first column, which must be a number; the query itself may
    // return other orders' rows.
    rows.removeIf(row -> ((Number) row[0]).longValue() != orderId);
    return rows;
  }

  /** Waits until the order's rows of the query (with the values) are there (at most the given milliseconds); returns them. */
  public static List<Object[]> await(ServerStart server, String sql, long orderId, long millis, Object... values) throws Exception {
    long deadline = System.currentTimeMillis() + millis;
    List<Object[]> rows = rows(server, sql, orderId, values);
    // Polls every 200 ms. On timeout the empty list is returned and the caller decides whether
    // that fails.
    while (rows.isEmpty() && System.currentTimeMillis() < deadline) {
      Thread.sleep(200);
      rows = rows(server, sql, orderId, values);
    }
    return rows;
  }

  /**
   * Reports, as a threshold change event does, that the example's jeopardy (notification 1) of
   * the order is due the milliseconds after its timer started, so that the jeopardy timer's
   * callback raises it once the scheduler calls it then.
   */
  public static void jeopardyDue(final long orderId, final long millis) throws Exception {
    // The jeopardy's mnemonic is read from the model before switching to omsadmin.
    final String jeopardy = MetaDataManager.getMetaData().getNotificationDefinition(1).getMnemonic();
    ServerStart.runAs("omsadmin", () -> {
      UserSessionLocal session = BehaviorUtils.getOMSSession();
      ThresholdChangeEventRequest change = new ThresholdChangeEventRequest(1, "omsadmin");
      change.setOrderID(orderId);
      change.setJeopardyUpdates(Collections.singletonMap(jeopardy,
          new OrderJeopardyManager.ThresholdTypeNValue(OrderJeopardyTimer.ThresholdType.DURATION, millis)));
      session.processRequest(change);
      BehaviorUtils.disconnectOMS(session);
      return null;
    });
  }

  /**
   * Makes the example's jeopardy of the order due a second after its timer started and returns
   * the automation message of the jeopardy notification that it raises, taken on the automation
   * events queue ahead of the automation message bean (whose notifier plug-in would otherwise
   * deactivate the notification); null when none comes within a minute.
   */
  public static Message jeopardyNotified(long orderId) throws Exception {
    Connection connection = ServerStart.ensureStarted().connectionFactory.createConnection();
    try {
      MessageConsumer automation = connection.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(
          new ActiveMQQueue("oms_events?consumer.priority=127"), "MNEMONIC_PROPERTY = '"
              + MetaDataManager.getMetaData().getNotificationDefinition(1).getMnemonic() + "'");
      // The consumer is started before the jeopardy is made due, so its message cannot pass it by.
      connection.start();
      jeopardyDue(orderId, 1000L);
      // Waits at most 60 seconds; receive returns null when nothing comes.
      return automation.receive(60000);
    } finally {
      connection.close();
    }
  }

  /** The history id of the order's open manual task. */
  public static long manualTask(long orderId) throws Exception {
    // Throws when the order has no open manual task; if there are several, the first row is taken.
    return ((Number) ServerStart.ensureStarted().query("SELECT HIST_SEQ_ID FROM OM_ORDER_FLOW WHERE TASK_TYPE = 'M'"
        + " AND ORDER_SEQ_ID = ?", orderId).get(0)[0]).longValue();
  }

  /**
   * Creates a started ExampleOrder from ExampleSource and completes it as omsadmin: its manual task
   * accepted, as its user opens it, and completed (next), then its automated task completed by the
   * example's automator (success). Returns its order id once the order is completed.
   */
  public static long complete() throws Exception {
    final long orderId = create("ExampleSource", null, true);
    ServerStart.runAs("omsadmin", () -> {
      ControllerLocal controller = InitialContext.doLookup(ControllerLocal.PORTABLE_JNDI_NAME);
      // The task is accepted first, as opening it does, and only then completed with the "next"
      // status.
      controller.getOrderAsXML("omsadmin", orderId, manualTask(orderId), true);
      controller.completeOrderNoResponse("omsadmin", orderId, manualTask(orderId), "next", false);
      return null;
    });
    // Polls the order's header for up to 30 seconds; an order not completed by then fails with an
    // AssertionError.
    if (await(ServerStart.ensureStarted(), "SELECT ORDER_SEQ_ID FROM OM_ORDER_HEADER WHERE ORD_STATE_ID = 7", orderId, 30000L)
        .isEmpty()) {
      throw new AssertionError("order " + orderId + " was not completed");
    }
    return orderId;
  }
}
