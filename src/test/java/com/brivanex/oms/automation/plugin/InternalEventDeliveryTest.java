/*
 * Two tests drive internal events on the started program. The first builds a threshold change
 * request with the internal-event provider and files it in InternalEventRequestCache under a JMS
 * message ID. It then builds a text message with that ID and feeds the message to an
 * AutomationEventHandlerBean whose controller is a recording proxy. The second creates an example
 * order, sets its jeopardy due in seven days and sends an order jeopardy event through the real
 * controller as omsadmin. It then reads the order's timer row to check the span between the
 * timer's start and its jeopardy date.
 */
package com.brivanex.oms.automation.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.brivanex.oms.j2ee.example.ExampleOrders;
import com.brivanex.oms.j2ee.example.ServerStart;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.request.Request;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.jms.Connection;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;

import oracle.communications.ordermanagement.cluster.message.ClusterRequestContext;
import oracle.communications.ordermanagement.cluster.message.impl.InternalEventClusterRequestContextImpl;
import oracle.communications.ordermanagement.handler.internalevent.InternalEventRequestCache;
import oracle.communications.ordermanagement.handler.orderjeopardy.ThresholdChangeHandler;
import oracle.communications.ordermanagement.internalevent.InternalEventRequestProvider;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyManager;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyManagerFactory;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyTimer;
import oracle.communications.ordermanagement.request.OrderJeopardyEventRequestImpl;
import oracle.communications.ordermanagement.request.ThresholdChangeEventRequest;
import oracle.communications.ordermanagement.security.ControllerLocal;

import org.junit.Test;

/**
 * Internal events on the started program: the automation-event message bean finds the request
 * that a text message of the internal event sender carries (the sender keeps it under the
 * message's ID) and hands it to the controller, which runs the handler that the request names; an
 * order jeopardy event recalculates the threshold of the order's jeopardy from its definition
 * (the example's: a day) and reschedules its timer.
 */
public class InternalEventDeliveryTest {

  /**
   * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86 400 000.
   */
  private static final long DAY = 86400000L;

  @Test
  public void aThresholdChangeReachesItsHandlerThroughTheMessageBean() throws Exception {
    ServerStart server = ServerStart.ensureStarted();
    InternalEventRequestProvider provider = OrderJeopardyManagerFactory.getInstance().getInternalEventRequestProvider();
    ThresholdChangeEventRequest request = (ThresholdChangeEventRequest) provider.newInternalEventRequest(
        ThresholdChangeEventRequest.class.getName(), 1, "oms-internal");
    request.setOrderID(1201L);
    // One jeopardy update, keyed by the jeopardy's name: a DURATION threshold of 3 600 000 ms,
    // that is one hour.
    request.setJeopardyUpdates(Collections.singletonMap("new_line_web_late_line_Broadband",
        new OrderJeopardyManager.ThresholdTypeNValue(OrderJeopardyTimer.ThresholdType.DURATION, 3600000L)));
    TextMessage message = internalEventMessage(server, request.toXMLString(), "ID:internal-event-1");
    // Keyed by the ID that internalEventMessage set, "ID:internal-event-1", so the bean's lookup
    // from the message finds this very request object.
    InternalEventRequestCache.add(message.getJMSMessageID(), request, false);
    final List<Request> processed = new ArrayList<Request>();
    AutomationEventHandlerBean bean = new AutomationEventHandlerBean();
    // The bean's private controller field is set by reflection to a dynamic proxy. The proxy
    // accepts only processRequestNoResponse and records its first argument; a call to any other
    // controller method fails the assertion inside the handler.
    Field controller = AutomationEventHandlerBean.class.getDeclaredField("controller");
    controller.setAccessible(true);
    controller.set(bean, Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {ControllerLocal.class}, (proxy, method, args) -> {
          assertEquals("processRequestNoResponse", method.getName());
          processed.add((Request) args[0]);
          return null;
        }));

    // The order matters: the context is built from the message first, and processMessage then
    // hands the request in that context to the controller.
    ClusterRequestContext context = bean.getClusterRequestContext(message);
    bean.processMessage(context);

    assertEquals(1201L, context.getOrderId());
    // assertSame requires the identical cached instance, not an equal request parsed again from
    // the message text.
    assertSame(request, context.getObject(InternalEventClusterRequestContextImpl.INTERNAL_EVENT_REQUEST));
    // Exactly one controller call, with that request.
    assertEquals(Collections.singletonList(request), processed);
  }

  @Test
  public void anOrderJeopardyEventGivesTheOrdersJeopardyTimerTheThresholdOfItsDefinitionAgain() throws Exception {
    ServerStart server = ServerStart.ensureStarted();
    final long order = ExampleOrders.create("ExampleSource", "1", false);
    final String jeopardy = MetaDataManager.getMetaData().getNotificationDefinition(1).getMnemonic();
    // The jeopardy is first made due in seven days (604 800 000 ms); the event must replace this
    // with the definition's one-day threshold.
    ExampleOrders.jeopardyDue(order, 7 * DAY);
    // runAs expects a result from the block, hence the return of null.
    ServerStart.runAs("omsadmin", () -> {
      ControllerLocal controller = InitialContext.doLookup(ControllerLocal.PORTABLE_JNDI_NAME);
      OrderJeopardyEventRequestImpl event = (OrderJeopardyEventRequestImpl) OrderJeopardyManagerFactory.getInstance()
          .getInternalEventRequestProvider().newInternalEventRequest(OrderJeopardyEventRequestImpl.class.getName(), 1, "omsadmin");
      event.setOrderID(order);
      event.setJeopardyName(jeopardy);
      controller.processRequest(event);
      return null;
    });

    // The first timer row of the order; the query binds the order's ID as its only parameter.
    Object[] timer = server.query("SELECT TIMER_START, JEOPARDY_DATE FROM OM_ORDER_JEOPARDY_PKG.TIMER WHERE ORDER_SEQ_ID = ?", order).get(0);
    // JEOPARDY_DATE minus TIMER_START must be 86 400 000 ms, not the seven days set before the
    // event.
    assertEquals("ExampleJeopardy's threshold: a day", DAY, ((Timestamp) timer[1]).getTime() - ((Timestamp) timer[0]).getTime());
  }

  /** A text message as the internal event sender writes it, with the ID the broker gives it. */
  private static TextMessage internalEventMessage(ServerStart server, String text, String id) throws Exception {
    // The connection serves only to create the message and is closed in the finally block before
    // the message is returned.
    Connection connection = server.connectionFactory.createConnection();
    try {
      TextMessage message = connection.createSession(false, Session.AUTO_ACKNOWLEDGE).createTextMessage(text);
      // The property carries the threshold change handler's class name.
      message.setStringProperty("ENTITY_NAME_PROPERTY", ThresholdChangeHandler.class.getName());
      message.setStringProperty("ORACLE_OSM_INTERNAL_MSG_TYPE", "");
      // The ID is set by hand so that it matches the cache key used at 133.
      message.setJMSMessageID(id);
      return message;
    } finally {
      connection.close();
    }
  }
}
