package oracle.communications.ordermanagement.automation.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.j2ee.example.ExampleOrders;
import com.brivanex.oms.j2ee.example.ServerStart;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.stream.Collectors;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;

import oracle.communications.ordermanagement.automation.message.MessagePersistenceManager;
import oracle.communications.ordermanagement.automation.message.MessagePersistenceManager.ParkingReason;

import org.junit.Test;

/**
 * The JMS reply path of the example's automation: a started order from ExampleAutomationSource
 * enters ExampleXQueryTask, whose XQuery sender sends its request to example/requests under a
 * correlation id, with example/replies to reply to, and the task waits; the reply there with that
 * correlation id, forwarded by the external receivers' listener, completes the task through the
 * automation map's receiver, and the order moves on to ExampleXsltTask. There a reply on
 * example/updates changes the order's quantity, and a reply whose status is failed completes the
 * task with failed.
 */
public class ExternalReceiverReplyTest {

  @Test
  public void theReplyWithTheRequestsCorrelationIdCompletesTheWaitingTask() throws Exception {
    ServerStart server = ServerStart.ensureStarted();
    Connection connection = server.connectionFactory.createConnection();
    try {
      Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
      MessageConsumer requests = session.createConsumer(InitialContext.doLookup("example/requests"),
          "JMSCorrelationID LIKE 'TCCID:%'");
      connection.start();
      long order = ExampleOrders.create("ExampleAutomationSource", "1", true);

      TextMessage request = (TextMessage) requests.receive(60000);
      assertNotNull("the task's sender sends its request", request);
      assertTrue(request.getText(), request.getText().contains("<order>" + order + "</order>"));
      TextMessage reply = session.createTextMessage("<reply/>");
      reply.setJMSCorrelationID(request.getJMSCorrelationID());
      session.createProducer(request.getJMSReplyTo()).send(reply);

      assertFalse("the reply completes ExampleXQueryTask", ExampleOrders.await(server, "SELECT f.ORDER_SEQ_ID FROM OM_ORDER_FLOW f"
          + " JOIN OM_TASK t ON t.TASK_ID = f.TASK_ID WHERE t.TASK_MNEMONIC = 'ExampleXsltTask'", order, 30000L).isEmpty());

      request = (TextMessage) requests.receive(60000);
      assertNotNull("ExampleXsltTask's sender sends its request", request);
      TextMessage update = session.createTextMessage("<reply><quantity>5</quantity></reply>");
      update.setJMSCorrelationID(request.getJMSCorrelationID());
      session.createProducer(InitialContext.doLookup("example/updates")).send(update);
      String quantity = "SELECT ORDER_SEQ_ID, NODE_VALUE_NUM FROM OM_ORDER_INSTANCE WHERE ORDER_NODE_ID = 3";
      ExampleOrders.await(server, quantity + " AND NODE_VALUE_NUM = 5", order, 30000L);
      assertEquals("the update's quantity takes the place of the order's 1", "[5]", ExampleOrders.rows(server, quantity, order)
          .stream().map(row -> row[1].toString()).collect(Collectors.toList()).toString());

      reply = session.createTextMessage("<reply><status>failed</status><error>no free port</error></reply>");
      reply.setJMSCorrelationID(request.getJMSCorrelationID());
      session.createProducer(request.getJMSReplyTo()).send(reply);
      assertFalse("the failed reply completes ExampleXsltTask with failed", ExampleOrders.await(server, "SELECT h.ORDER_SEQ_ID"
          + " FROM OM_HIST$ORDER_HEADER h JOIN OM_TASK t ON t.TASK_ID = h.TASK_ID JOIN OM_PROCESS_STATUS s"
          + " ON s.PROCESS_STATUS_ID = h.PROCESS_STATUS_ID WHERE t.TASK_MNEMONIC = 'ExampleXsltTask'"
          + " AND s.PROCESS_STATUS_MNEMONIC = 'failed'", order, 30000L).isEmpty());
    } finally {
      connection.close();
    }
  }

  /** A message of the order parked while its parked messages are resent stays parked. */
  @Test
  public void aMessageParkedWhileTheParkedOnesAreResentStaysParked() throws Exception {
    ServerStart.ensureStarted();
    long order = ExampleOrders.create("ExampleSource", "1", false);
    MessagePersistenceManager manager = new MessagePersistenceManager() {
      @Override
      public void requeueParkedMessage(Message message) throws JMSException {
        try {
          storeMessage(order, 1, "second", 1, 1, "ID:second", ParkingReason.ORDER_LIFECYCLE, parked("ID:second"));
        } catch (ProxyException e) {
          throw new JMSException(e.getMessage());
        }
      }
    };
    manager.storeMessage(order, 1, "first", 1, 1, "ID:first", ParkingReason.ORDER_LIFECYCLE, parked("ID:first"));
    manager.requeueParkedMessages(order, ParkingReason.ORDER_LIFECYCLE);

    List<Message> left = manager.findParkedMessages(order, ParkingReason.ORDER_LIFECYCLE);
    assertEquals("the message parked meanwhile", 1, left.size());
    assertEquals("ID:second", left.get(0).getJMSMessageID());
  }

  /** A message with the id that, unlike the broker's messages, the parking store can serialize. */
  private static Message parked(String id) {
    return (Message) Proxy.newProxyInstance(Message.class.getClassLoader(), new Class<?>[] {Message.class},
        (InvocationHandler & Serializable) (proxy, method, args) -> "getJMSMessageID".equals(method.getName()) ? id : null);
  }
}
