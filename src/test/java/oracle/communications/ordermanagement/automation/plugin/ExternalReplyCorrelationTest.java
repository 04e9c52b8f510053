package oracle.communications.ordermanagement.automation.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.brivanex.oms.automation.AutomationException;
import com.brivanex.oms.automation.CorrelatorImpl;
import com.brivanex.oms.automation.TaskContextBean;
import com.brivanex.oms.j2ee.example.ExampleOrders;
import com.brivanex.oms.j2ee.example.ServerStart;

import oracle.communications.ordermanagement.automation.plugin.AbstractExternalReceiverDispatcher.Correlation;
import oracle.communications.ordermanagement.cluster.message.AutomationInBoundOrderInfo;
import oracle.communications.ordermanagement.cluster.message.ClusterRequestContext;

import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.Test;

/**
 * The external reply receiver: a task of an example order sends a message out under a correlation
 * id (its task context's correlator adds the correlation, as a sending automator does), and the
 * reply, whose body carries that id, is matched to the order and task through an XPath into the
 * body; a reply that no automation sent out is refused.
 */
public class ExternalReplyCorrelationTest {

  private static ClusterRequestContext receive(String reference) throws Exception {
    ActiveMQTextMessage reply = new ActiveMQTextMessage();
    reply.setText("<reply><header><ref> " + reference + " </ref></header><status>done</status></reply>");
    InnerEarExternalReceiverDispatcher dispatcher = new InnerEarExternalReceiverDispatcher();
    dispatcher.setXmlBodyCorrelationXpath("/reply/header/ref");
    return dispatcher.createClusterRequestContext(reply, Correlation.XML_BODY_CORRELATION, "replyReceiver");
  }

  @Test
  public void aReplyIsMatchedToTheOrderAndTaskThatSentItsCorrelationId() throws Exception {
    ServerStart server = ServerStart.ensureStarted();
    long order = ExampleOrders.create("ExampleSource", "1", true);
    long hist = ((Number) ExampleOrders.rows(server, "SELECT ORDER_SEQ_ID, HIST_SEQ_ID FROM OM_ORDER_FLOW", order).get(0)[1])
        .longValue();
    new CorrelatorImpl(new TaskContextBean(order, hist, "ExampleManualTask", 1, false, 0, "omsadmin", 1, "ExampleCartridge",
        "1.0.0")).add("ABC-" + order);

    ClusterRequestContext context = receive("ABC-" + order);

    assertEquals(order, context.getOrderId());
    AutomationInBoundOrderInfo info = (AutomationInBoundOrderInfo) context.getObject("AutomationInBoundOrderInfo");
    assertEquals(hist, info.getOrderHistId());
    assertEquals("ExampleManualTask", info.getTaskMnemonic());
    assertEquals("ExampleCartridge", info.getNamespace());
    assertEquals("1.0.0", info.getVersion());
    assertEquals("received", 1, info.getTaskState());
    assertEquals("replyReceiver", info.getPluginName());
  }

  @Test
  public void aReplyThatNoAutomationSentOutIsRefused() throws Exception {
    ServerStart.ensureStarted();
    try {
      receive("NO-SUCH-REFERENCE");
      fail("no automation added the correlation id");
    } catch (AutomationException expected) {
      assertEquals(20502, ((java.sql.SQLException) org.apache.commons.lang3.exception.ExceptionUtils.getRootCause(expected))
          .getErrorCode());
    }
  }
}
