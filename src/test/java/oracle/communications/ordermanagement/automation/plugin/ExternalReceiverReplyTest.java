package oracle.communications.ordermanagement.automation.plugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brivanex.oms.j2ee.example.ExampleOrders;
import com.brivanex.oms.j2ee.example.ServerStart;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;

import org.junit.Test;

/**
 * The JMS reply path of the example's automation: a started order from ExampleAutomationSource
 * enters ExampleXQueryTask, whose XQuery sender sends its request to example/requests under a
 * correlation id, with example/replies to reply to, and the task waits; the reply there with that
 * correlation id, forwarded by the external receivers' listener, completes the task through the
 * automation map's receiver, and the order moves on to ExampleXsltTask.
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
      session.createProducer((Destination) request.getJMSReplyTo()).send(reply);

      assertFalse("the reply completes ExampleXQueryTask", ExampleOrders.await(server, "SELECT f.ORDER_SEQ_ID FROM OM_ORDER_FLOW f"
          + " JOIN OM_TASK t ON t.TASK_ID = f.TASK_ID WHERE t.TASK_MNEMONIC = 'ExampleXsltTask'", order, 30000L).isEmpty());
    } finally {
      connection.close();
    }
  }
}
