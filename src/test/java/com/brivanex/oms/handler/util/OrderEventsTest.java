/*
 * The test opens a JMS connection from the server's factory and a consumer on the order-events
 * destination. It then creates and starts an order and reads two text messages. The consumer
 * exists and the connection is started before the order is created, so both events reach it.
 * Joining the two texts keeps the assertion independent of the order in which they arrive.
 */
package com.brivanex.oms.handler.util;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brivanex.oms.j2ee.example.ExampleOrders;
import com.brivanex.oms.j2ee.example.ServerStart;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;

import org.junit.Test;

/**
 * Order events: ExampleOrder from ExampleAutomationSource publishes its creation and its state
 * changes (OM_ORDER_TYPE_N_SOURCE_EVENT), so a started order sends OrderCreated.Event and
 * OrderStateChange.Event, from not started to in progress, to mslv/provisioning/external/orderevents.
 */
public class OrderEventsTest {

  @Test
  public void aStartedOrderPublishesItsCreationAndItsStateChange() throws Exception {
    ServerStart server = ServerStart.ensureStarted();
    Connection connection = server.connectionFactory.createConnection();
    try {
      Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
      MessageConsumer orderEvents = session.createConsumer(InitialContext.doLookup("mslv/provisioning/external/orderevents"));
      connection.start();
      long order = ExampleOrders.create("ExampleAutomationSource", "1", true);

      String events = text(orderEvents) + text(orderEvents);

      assertTrue(events, events.contains("<OrderCreated.Event")
          && events.contains("<OrderID>" + order + "</OrderID>") && events.contains("<OrderStateChange.Event")
          && events.contains("<FromOrderState>open.not_running.not_started</FromOrderState>"
              + "<ToOrderState>open.running.in_progress</ToOrderState>"));
    } finally {
      // Closing the connection also closes its session and consumer.
      connection.close();
    }
  }

  private static String text(MessageConsumer events) throws Exception {
    // Waits up to 30 s. A null on timeout fails the assertion here instead of a
    // NullPointerException at getText.
    TextMessage event = (TextMessage) events.receive(30000);
    assertNotNull("an order event is published", event);
    return event.getText();
  }
}
