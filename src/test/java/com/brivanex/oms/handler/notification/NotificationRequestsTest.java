/*
 * Drives the web client's notification requests through the user session bean and checks each
 * answer against the example cartridge's jeopardy notification. The helpers definition, setStatus,
 * list and history each build one request for the signed-in omsadmin, send it with processRequest
 * and unwrap the typed response. Each test asks ServerStart.runAs for a session, sends its
 * requests and disconnects the session before returning. The listing test first creates an order,
 * waits for its active notification row, and only then opens a session to read, acknowledge and
 * read again.
 */
package com.brivanex.oms.handler.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivanex.oms.behavior.BehaviorUtils;
import com.brivanex.oms.handler.NotificationNotFoundException;
import com.brivanex.oms.handler.OrderNotFoundException;
import com.brivanex.oms.j2ee.example.ExampleCartridge;
import com.brivanex.oms.j2ee.example.ExampleOrders;
import com.brivanex.oms.j2ee.example.ServerStart;
import com.brivanex.oms.model.lists.NotificationHistoryRow;
import com.brivanex.oms.request.AcknowledgeNotificationRequest;
import com.brivanex.oms.request.NotificationHistoryRequest;
import com.brivanex.oms.request.NotificationlistRequest;
import com.brivanex.oms.response.NotificationHistoryResponse;
import com.brivanex.oms.response.NotificationlistResponse;

import java.util.Collections;
import java.util.List;

import oracle.communications.ordermanagement.model.notification.NotificationDefinition;
import oracle.communications.ordermanagement.request.GetNotificationDefinitionsRequest;
import oracle.communications.ordermanagement.request.Request;
import oracle.communications.ordermanagement.request.UpdateNotificationDefinitionsRequest;
import oracle.communications.ordermanagement.response.GetNotificationDefinitionsResponse;
import oracle.communications.ordermanagement.security.UserSessionLocal;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The notification requests of the web client, through the user session bean as the signed-in
 * omsadmin: the example's jeopardy notification definition is disabled and enabled again; the
 * jeopardy notification raised for an example order is in the order's notification list of the
 * user (of the workgroup it notifies) and its history, and, once acknowledged, leaves the list; an
 * acknowledgement of a notification that is not active and the history of an unknown order are
 * refused.
 */
public class NotificationRequestsTest {

  /** The example cartridge's jeopardy notification (cartridge.sql). */
  private static final long JEOPARDY_NOTIFICATION = 1;

  /**
   * Runs once before any test of the class, so every runAs call and database wait below finds the
   * server up.
   */
  @BeforeClass
  public static void start() throws Exception {
    ServerStart.ensureStarted();
  }

  /**
   * Returns the jeopardy definition as the server now stores it, chosen by id from the definitions
   * of the example cartridge. If none matches, the AssertionError fails the test with a message
   * instead of handing back null.
   */
  private static NotificationDefinition definition(UserSessionLocal session) throws Exception {
    GetNotificationDefinitionsRequest request = new GetNotificationDefinitionsRequest(Request.WEB_CLIENT, "omsadmin");
    request.setCartridgeId(ExampleCartridge.ID);
    for (NotificationDefinition definition : ((GetNotificationDefinitionsResponse) session.processRequest(request))
        .getNotificationDefinitions()) {
      if (definition.getID() == JEOPARDY_NOTIFICATION) {
        return definition;
      }
    }
    throw new AssertionError("no notification definition " + JEOPARDY_NOTIFICATION);
  }

  /**
   * The update carries only the notification id and the new status, and its response is not read,
   * so callers re-read the definition to see the result.
   */
  private static void setStatus(UserSessionLocal session, NotificationDefinition.Status status) throws Exception {
    UpdateNotificationDefinitionsRequest request = new UpdateNotificationDefinitionsRequest(Request.WEB_CLIENT, "omsadmin");
    request.setNotificationId(JEOPARDY_NOTIFICATION);
    request.setStatus(status);
    session.processRequest(request);
  }

  /**
   * Ends with ENABLED, so the definition is left enabled for the test below that expects the
   * jeopardy notification to be raised.
   */
  @Test
  public void aNotificationDefinitionIsDisabledAndEnabledAgain() throws Exception {
    ServerStart.runAs("omsadmin", () -> {
      UserSessionLocal session = BehaviorUtils.getOMSSession();
      setStatus(session, NotificationDefinition.Status.DISABLED);
      // The definition is fetched again after each update, so the assertion checks the stored
      // state rather than the request's.
      assertFalse(definition(session).isEnabled());
      setStatus(session, NotificationDefinition.Status.ENABLED);
      assertTrue(definition(session).isEnabled());
      BehaviorUtils.disconnectOMS(session);
      // runAs takes a callback that returns a value; this one has nothing to hand back.
      return null;
    });
  }

  @Test
  public void acknowledgingANotificationThatIsNotActiveIsRefused() throws Exception {
    ServerStart.runAs("omsadmin", () -> {
      UserSessionLocal session = BehaviorUtils.getOMSSession();
      AcknowledgeNotificationRequest request = new AcknowledgeNotificationRequest(Request.WEB_CLIENT, "omsadmin");
      request.setNotificationID(JEOPARDY_NOTIFICATION);
      // Order 999999 has no active jeopardy notification. The refusal expected is
      // NotificationNotFoundException, not an order-not-found one, and no notification history id
      // is given.
      request.setOrderID(999999);
      request.setOrderHistID(1);
      request.setAuthor("omsadmin");
      request.setMessage("seen");
      request.setDeactivate(true);
      try {
        session.processRequest(request);
        // fail throws an AssertionError, which the catch below does not take, so a request that
        // goes through fails the test.
        fail("the order has no such notification");
      } catch (NotificationNotFoundException expected) {
        // the handler's check
      }
      BehaviorUtils.disconnectOMS(session);
      return null;
    });
  }

  /** The rows of the order's notification list, as the user sees it; none when the list is empty. */
  private static List<?> list(UserSessionLocal session, long orderId) throws Exception {
    // This request's constructor takes the user before the client, the reverse of the other
    // requests in this class.
    NotificationlistRequest request = new NotificationlistRequest("omsadmin", Request.WEB_CLIENT);
    // The list table is built with the session's own preferences, as the user would see it.
    request.setPreferences(session.getPreferences());
    request.setOrderID(orderId);
    List<?> rows = ((NotificationlistResponse) session.processRequest(request)).getTable().getRows();
    // A null row list becomes an empty one, so callers can count rows, and 0 means no active
    // notification.
    return rows == null ? Collections.emptyList() : rows;
  }

  /**
   * Keeps only the jeopardy notification's history for the order; the listing test reads the raise
   * at index 0 and the acknowledgement at index 1.
   */
  private static List<NotificationHistoryRow> history(UserSessionLocal session, long orderId) throws Exception {
    NotificationHistoryRequest request = new NotificationHistoryRequest(Request.WEB_CLIENT, "omsadmin");
    request.setOrderID(orderId);
    request.setNotificationID(JEOPARDY_NOTIFICATION);
    return ((NotificationHistoryResponse) session.processRequest(request)).getNotificationHistoryTable().getRows();
  }

  @Test
  public void anOrdersJeopardyNotificationIsListedAndAcknowledged() throws Exception {
    // The returned server instance is needed for the database wait below.
    ServerStart server = ServerStart.ensureStarted();
    final long order = ExampleOrders.create("ExampleSource", "1", false);
    // A null answer means the jeopardy notification was never sent for the new order.
    assertNotNull("the jeopardy notification is sent", ExampleOrders.jeopardyNotified(order));
    // Waits for the order's row in the active notification table and takes column 1,
    // NOTIFICATION_HIST_SEQ_ID. Going through Number accepts whichever numeric type the driver
    // returns.
    final long histId = ((Number) ExampleOrders.await(server, "SELECT ORDER_SEQ_ID, NOTIFICATION_HIST_SEQ_ID"
        + " FROM OM_ACTIVE_NOTIFICATION", order, 60000).get(0)[1]).longValue();
    ServerStart.runAs("omsadmin", () -> {
      UserSessionLocal session = BehaviorUtils.getOMSSession();
      // One row means the notification is active and visible to omsadmin.
      assertEquals("the workgroup's user sees it", 1, list(session, order).size());
      List<NotificationHistoryRow> raised = history(session, order);
      assertEquals(1, raised.size());
      assertEquals("Create", raised.get(0).getAction());

      AcknowledgeNotificationRequest acknowledge = new AcknowledgeNotificationRequest(Request.WEB_CLIENT, "omsadmin");
      acknowledge.setNotificationID(JEOPARDY_NOTIFICATION);
      // The history id read from the database ties the acknowledgement to the raised notification.
      acknowledge.setNotificationHistID(histId);
      acknowledge.setOrderID(order);
      acknowledge.setOrderHistID(1);
      acknowledge.setAuthor("omsadmin");
      acknowledge.setMessage("on it");
      // Deactivating is what removes the notification from the active list checked just below.
      acknowledge.setDeactivate(true);
      session.processRequest(acknowledge);

      assertEquals("no longer active", 0, list(session, order).size());
      List<NotificationHistoryRow> acknowledged = history(session, order);
      // The acknowledgement adds a second history row: a Delete that carries the message and
      // author sent above.
      assertEquals(2, acknowledged.size());
      assertEquals("Delete", acknowledged.get(1).getAction());
      assertEquals("on it", acknowledged.get(1).getMessage());
      assertEquals("omsadmin", acknowledged.get(1).getAuthor());
      BehaviorUtils.disconnectOMS(session);
      return null;
    });
  }

  @Test
  public void theNotificationHistoryOfAnUnknownOrderIsRefused() throws Exception {
    ServerStart.runAs("omsadmin", () -> {
      UserSessionLocal session = BehaviorUtils.getOMSSession();
      try {
        // A history request for an unknown order is refused with OrderNotFoundException before any
        // rows are returned.
        history(session, 999999);
        fail("no such order");
      } catch (OrderNotFoundException expected) {
        // the handler's check
      }
      BehaviorUtils.disconnectOMS(session);
      return null;
    });
  }
}
