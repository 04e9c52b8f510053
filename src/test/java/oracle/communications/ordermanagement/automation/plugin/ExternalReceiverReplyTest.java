package oracle.communications.ordermanagement.automation.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brivanex.oms.j2ee.example.ExampleOrders;
import com.brivanex.oms.j2ee.example.ServerStart;

import java.util.stream.Collectors;

import javax.jms.Connection;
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
      // The selector takes only messages whose correlation id starts with TCCID:, which is the
      // sender's prefix; other messages on the queue are left alone.
      MessageConsumer requests = session.createConsumer(InitialContext.doLookup("example/requests"),
          "JMSCorrelationID LIKE 'TCCID:%'");
      // The connection must be started before receive can deliver anything.
      connection.start();
      long order = ExampleOrders.create("ExampleAutomationSource", "1", true);

      // receive waits up to 60 s and returns null on timeout, which the next assertion reports.
      TextMessage request = (TextMessage) requests.receive(60000);
      assertNotNull("the task's sender sends its request", request);
      assertTrue(request.getText(), request.getText().contains("<order>" + order + "</order>"));
      TextMessage reply = session.createTextMessage("<reply/>");
      // The reply must carry the request's correlation id and go to the request's reply-to
      // destination.
      reply.setJMSCorrelationID(request.getJMSCorrelationID());
      session.createProducer(request.getJMSReplyTo()).send(reply);

      // The task counts as completed once the order's flow reaches ExampleXsltTask. await returns
      // the matching rows, empty if the 30 s pass.
      assertFalse("the reply completes ExampleXQueryTask", ExampleOrders.await(server, "SELECT f.ORDER_SEQ_ID FROM OM_ORDER_FLOW f"
          + " JOIN OM_TASK t ON t.TASK_ID = f.TASK_ID WHERE t.TASK_MNEMONIC = 'ExampleXsltTask'", order, 30000L).isEmpty());

      request = (TextMessage) requests.receive(60000);
      assertNotNull("ExampleXsltTask's sender sends its request", request);
      // The update goes to example/updates, not to the reply-to, and it carries the same
      // correlation id as ExampleXsltTask's request.
      TextMessage update = session.createTextMessage("<reply><quantity>5</quantity></reply>");
      update.setJMSCorrelationID(request.getJMSCorrelationID());
      session.createProducer(InitialContext.doLookup("example/updates")).send(update);
      String quantity = "SELECT ORDER_SEQ_ID, NODE_VALUE_NUM FROM OM_ORDER_INSTANCE WHERE ORDER_NODE_ID = 3";
      // Waiting for the value 5 first means the read below sees the applied update. The result
      // must be that single value.
      ExampleOrders.await(server, quantity + " AND NODE_VALUE_NUM = 5", order, 30000L);
      assertEquals("the update's quantity takes the place of the order's 1", "[5]", ExampleOrders.rows(server, quantity, order)
          .stream().map(row -> row[1].toString()).collect(Collectors.toList()).toString());

      // The second reply reuses ExampleXsltTask's correlation id and returns to its reply-to.
      reply = session.createTextMessage("<reply><status>failed</status><error>no free port</error></reply>");
      reply.setJMSCorrelationID(request.getJMSCorrelationID());
      session.createProducer(request.getJMSReplyTo()).send(reply);
      // The failed completion is looked up in the order's history, by task and status mnemonic.
      assertFalse("the failed reply completes ExampleXsltTask with failed", ExampleOrders.await(server, "SELECT h.ORDER_SEQ_ID"
          + " FROM OM_HIST$ORDER_HEADER h JOIN OM_TASK t ON t.TASK_ID = h.TASK_ID JOIN OM_PROCESS_STATUS s"
          + " ON s.PROCESS_STATUS_ID = h.PROCESS_STATUS_ID WHERE t.TASK_MNEMONIC = 'ExampleXsltTask'"
          + " AND s.PROCESS_STATUS_MNEMONIC = 'failed'", order, 30000L).isEmpty());
    } finally {
      // Closing the connection also closes its session and consumers, even when an assertion
      // fails.
      connection.close();
    }
  }
}
