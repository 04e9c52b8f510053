package com.brivanex.oms.j2ee.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brivanex.oms.eventengine.EventDispatcherEJB;
import com.brivanex.oms.eventengine.OrderNotification;
import com.brivanex.oms.model.MetaDataManager;

import java.sql.Timestamp;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;
import javax.naming.InitialContext;

import org.junit.Test;

/**
 * The event engine in the started example: an order notification event put in OM_JMS_EVENT is
 * taken by the event poller's dispatcher call, published on the events queue and removed from
 * the table.
 */
public class EventEngineDispatchTest {

  @Test
  public void anEventRowIsPublishedOnTheEventsQueueAndRemoved() throws Exception {
    ServerStart server = ServerStart.ensureStarted();
    Timestamp deployed = new Timestamp(System.currentTimeMillis());
    server.update("INSERT INTO OM_CARTRIDGE (CARTRIDGE_ID, NAMESPACE_MNEMONIC, VERSION, TIMESTAMP, DEFAULT_VERSION,"
        + " CARTRIDGE_TYPE, LAST_UPDATE, STATUS) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
        7001, "event_test", "1.0", deployed, "Y", "COMPONENT", deployed, "VALID");
    server.update("INSERT INTO OM_NOTIFICATION_DEF (NOTIFICATION_ID, NOTIFICATION_MNEMONIC, STATUS, TYPE, E_MAIL, CARTRIDGE_ID)"
        + " VALUES (?, ?, ?, ?, ?, ?)", 7001, "orderReceived", "ENABLED", "ORDER", "N", 7001);
    // the model is reloaded on a thread of the server's, as a refresh request is
    ServerStart.onServerThread(MetaDataManager::refresh);

    Connection connection = server.connectionFactory.createConnection();
    try {
      connection.start();
      Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
      MessageConsumer consumer = session.createConsumer((Queue) InitialContext.doLookup(ServerStart.EVENTS));
      server.update("INSERT INTO OM_ORDER_HEADER (ORDER_SEQ_ID, PRIORITY) VALUES (?, ?)", 1, 5);
      server.update("INSERT INTO OM_HIST$ORDER_HEADER (ORDER_SEQ_ID, HIST_SEQ_ID) VALUES (?, ?)", 1, 11);
      server.update("INSERT INTO OM_JMS_EVENT (EVENT_ID, EVENT_TYPE, ORDER_SEQ_ID, ORDER_HIST_ID, NOTIFICATION_ID,"
          + " NOTIFICATION_HIST_ID, CARTRIDGE_ID) VALUES (?, ?, ?, ?, ?, ?, ?)", 21, "O", 1, 11, 7001, 31, 7001);

      ObjectMessage message = (ObjectMessage) consumer.receive(30000L);
      assertNotNull(message);
      assertEquals(EventDispatcherEJB.NOTIFICATION, message.getStringProperty(EventDispatcherEJB.ENTITY_NAME_PROPERTY));
      assertEquals("orderReceived", message.getStringProperty(EventDispatcherEJB.MNEMONIC_PROPERTY));
      assertEquals(1L, ((OrderNotification) message.getObject()).getOrderId());
    } finally {
      connection.close();
    }
    long deadline = System.currentTimeMillis() + 10000L;
    while (!server.query("SELECT EVENT_ID FROM OM_JMS_EVENT").isEmpty() && System.currentTimeMillis() < deadline) {
      Thread.sleep(100);
    }
    assertTrue(server.query("SELECT EVENT_ID FROM OM_JMS_EVENT").isEmpty());
  }
}
