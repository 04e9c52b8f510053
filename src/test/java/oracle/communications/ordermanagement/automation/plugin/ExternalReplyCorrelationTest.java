package oracle.communications.ordermanagement.automation.plugin;

import static org.junit.Assert.assertEquals;

import com.brivanex.oms.j2ee.InMemoryNaming;

import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.jms.TextMessage;
import javax.sql.DataSource;

import oracle.communications.ordermanagement.automation.plugin.AbstractExternalReceiverDispatcher.Correlation;
import oracle.communications.ordermanagement.cluster.message.AutomationInBoundOrderInfo;
import oracle.communications.ordermanagement.cluster.message.ClusterRequestContext;

import org.junit.Test;

/**
 * A reply from an external system matched to its order through an XPath into the message body;
 * the database (the correlation lookup procedure) is a JDBC stand-in that knows one correlation.
 */
public class ExternalReplyCorrelationTest {

  private static Object stand(Class<?> type, Map<String, Object> answers) {
    return Proxy.newProxyInstance(ExternalReplyCorrelationTest.class.getClassLoader(), new Class<?>[] {type},
        (p, m, a) -> {
          String key = m.getName() + (a != null && a.length > 0 && a[0] instanceof Integer ? "#" + a[0] : "");
          if (answers.containsKey(key)) {
            return answers.get(key);
          }
          if (m.getName().equals("setString")) {
            answers.put("bound#" + a[0], a[1]);
          }
          Class<?> r = m.getReturnType();
          return r == boolean.class ? (Object) Boolean.FALSE : r == int.class ? (Object) 0
              : r == long.class ? (Object) 0L : r == short.class ? (Object) (short) 0 : null;
        });
  }

  @Test
  public void replyIsRoutedToTheOrderOfItsCorrelationId() throws Exception {
    Map<String, Object> procedure = new HashMap<String, Object>();
    procedure.put("getLong#4", 42L);
    procedure.put("getInt#3", 1);
    procedure.put("getString#12", "Broadband");
    Map<String, Object> connection = new HashMap<String, Object>();
    connection.put("prepareCall", stand(CallableStatement.class, procedure));
    Map<String, Object> dataSource = new HashMap<String, Object>();
    dataSource.put("getConnection", stand(Connection.class, connection));
    InMemoryNaming.install();
    InMemoryNaming.bind("mslv/oms/oms1/internal/jdbc/DataSource", stand(DataSource.class, dataSource));
    Map<String, Object> reply = new HashMap<String, Object>();
    reply.put("getText", "<reply><header><ref> ABC-7 </ref></header><status>done</status></reply>");

    InnerEarExternalReceiverDispatcher dispatcher = new InnerEarExternalReceiverDispatcher();
    dispatcher.setXmlBodyCorrelationXpath("/reply/header/ref");
    ClusterRequestContext context = dispatcher.createClusterRequestContext(
        (TextMessage) stand(TextMessage.class, reply), Correlation.XML_BODY_CORRELATION, "replyReceiver");

    assertEquals("ABC-7", procedure.get("bound#1"));
    assertEquals(42L, context.getOrderId());
    AutomationInBoundOrderInfo info = (AutomationInBoundOrderInfo) context.getObject("AutomationInBoundOrderInfo");
    assertEquals("Broadband", info.getNamespace());
    assertEquals("replyReceiver", info.getPluginName());
  }
}
