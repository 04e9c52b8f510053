package com.brivanex.oms.j2ee.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivanex.oms.automation.NotificationContext;
import com.brivanex.oms.automation.AutomationException;
import com.brivanex.oms.automation.plugin.Automator;
import com.brivanex.oms.automation.plugin.AutomatorHome;
import com.brivanex.oms.eventengine.EventDispatcherEJB;
import com.brivanex.oms.eventengine.Notification;
import com.brivanex.oms.j2ee.InMemoryNaming;
import com.brivanex.oms.j2ee.TransactionHelper;
import com.brivanex.oms.model.MetaDataManager;

import java.lang.reflect.Proxy;
import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * The event engine and the automation-event message bean in the started example: a system
 * notification event put in OM_JMS_EVENT is taken by the event poller's dispatcher call,
 * published on the events queue and removed from the table; the message bean takes the message in
 * a container transaction and runs the automator that the cartridge deploys for the notification.
 * An automator run that fails rolls the transaction back, and the message is delivered again.
 */
public class EventEngineDispatchTest {

  /** The notifications that the automators were run for, with the transaction of each run. */
  private final List<String> runs = new CopyOnWriteArrayList<String>();

  @Test
  public void aSystemNotificationEventRunsItsAutomatorInTheMessageBean() throws Exception {
    ServerStart server = ServerStart.ensureStarted();
    deployCartridge(server);
    deployAutomator(7002, "systemUp", false);

    addEvent(server, 21, 7002);

    awaitRuns(1);
    assertEquals("systemUp in transaction", runs.get(0));
    // The dispatched event's row must be gone from OM_JMS_EVENT.
    assertTrue(server.query("SELECT EVENT_ID FROM OM_JMS_EVENT WHERE EVENT_ID = 21").isEmpty());
  }

  @Test
  public void aFailedAutomatorRunIsRolledBackAndTheMessageDeliveredAgain() throws Exception {
    ServerStart server = ServerStart.ensureStarted();
    deployCartridge(server);
    deployAutomator(7003, "systemDown", true);

    addEvent(server, 22, 7003);

    // Two runs: the failed first delivery and the redelivery after rollback.
    awaitRuns(2);
    assertEquals("systemDown in transaction", runs.get(1));
    // After the successful second run, no third delivery may come within two seconds.
    Thread.sleep(2000L);
    assertEquals(2, runs.size());
  }

  private static void deployCartridge(ServerStart server) throws Exception {
    // The cartridge and order 0 are inserted once per started server and shared by both tests; the
    // events refer to order 0 with history id 0.
    if (server.query("SELECT CARTRIDGE_ID FROM OM_CARTRIDGE WHERE CARTRIDGE_ID = 7001").isEmpty()) {
      Timestamp deployed = new Timestamp(System.currentTimeMillis());
      server.update("INSERT INTO OM_CARTRIDGE (CARTRIDGE_ID, NAMESPACE_MNEMONIC, VERSION, TIMESTAMP, DEFAULT_VERSION,"
          + " CARTRIDGE_TYPE, LAST_UPDATE, STATUS) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
          7001, "event_test", "1.0", deployed, "Y", "COMPONENT", deployed, "VALID");
      server.update("INSERT INTO OM_ORDER_HEADER (ORDER_SEQ_ID, PRIORITY) VALUES (?, ?)", 0, 5);
      server.update("INSERT INTO OM_HIST$ORDER_HEADER (ORDER_SEQ_ID, HIST_SEQ_ID) VALUES (?, ?)", 0, 0);
    }
  }

  /**
   * Defines the system notification and binds its automator under the plugin name that the event
   * names, as the cartridge's deployed automator bean is bound; the automator fails its first run
   * when asked to.
   */
  private void deployAutomator(long notificationId, final String mnemonic, final boolean failFirst) throws Exception {
    // Each test uses its own notification id and event id (7002/21 and 7003/22), so they do not
    // collide on the shared database.
    ServerStart.ensureStarted().update("INSERT INTO OM_NOTIFICATION_DEF (NOTIFICATION_ID, NOTIFICATION_MNEMONIC, STATUS,"
        + " TYPE, E_MAIL, CARTRIDGE_ID) VALUES (?, ?, ?, ?, ?, ?)", notificationId, mnemonic, "ENABLED", "SYSTEM", "N", 7001);
    // the model is reloaded on a thread of the server's, as a refresh request is
    ServerStart.onServerThread(MetaDataManager::refresh);
    final Automator automator = proxy(Automator.class, (proxy, method, args) -> {
      if (method.getName().equals("_runAutomator")) {
        // A run counts as transactional only when both the program's helper and WebLogic's helper
        // see a transaction.
        boolean inTransaction = TransactionHelper.getTransactionHelper().hasTransaction()
            && weblogic.transaction.TransactionHelper.getTransactionHelper().getTransaction() != null;
        // The run is recorded before a possible throw, so a failed run is counted too.
        runs.add(((NotificationContext) args[1]).getNotificationName() + (inTransaction ? " in transaction" : ""));
        // runs belongs to this test instance, so only the first run of this test fails; the
        // redelivered run succeeds.
        if (failFirst && runs.size() == 1) {
          throw new AutomationException("first run of " + mnemonic + " fails");
        }
      }
      return null;
    });
    // The plugin name comes from the same Notification fields that the dispatcher builds from the
    // event.
    String pluginJndiName = new Notification(EventDispatcherEJB.NOTIFICATION, mnemonic, notificationId, "", 7001).getPluginJndiName();
    // Every call on the home returns the automator, so the dispatcher's create call gets it.
    InMemoryNaming.bind(pluginJndiName, proxy(AutomatorHome.class, (proxy, method, args) -> automator));
  }

  private static void addEvent(ServerStart server, long eventId, long notificationId) throws Exception {
    server.update("INSERT INTO OM_JMS_EVENT (EVENT_ID, EVENT_TYPE, ORDER_SEQ_ID, ORDER_HIST_ID, NOTIFICATION_ID,"
        + " NOTIFICATION_HIST_ID, CARTRIDGE_ID) VALUES (?, ?, ?, ?, ?, ?, ?)", eventId, "S", 0, 0, notificationId, 31, 7001);
  }

  private void awaitRuns(int count) throws InterruptedException {
    long deadline = System.currentTimeMillis() + 30000L;
    // Polls every 100 ms for up to 30 seconds. The exact count is then asserted, so extra runs
    // fail too.
    while (runs.size() < count && System.currentTimeMillis() < deadline) {
      Thread.sleep(100);
    }
    assertEquals(count, runs.size());
  }

  @SuppressWarnings("unchecked")
  private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
  }
}
