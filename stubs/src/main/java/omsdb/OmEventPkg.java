// Stand-in for the product's database package om_event_pkg (PL/SQL, which can't be had): the
// members that the program calls, on the embedded database.
package omsdb;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/** om_event_pkg: the JMS events of orders. */
public final class OmEventPkg {

  private OmEventPkg() {
  }

  /** om_event_pkg.delete_jms_event: removes the dispatched event of the order history from om_jms_event. */
  @Params({"a_order_seq_id", "a_order_hist_seq_id", "a_event_id"})
  public static void deleteJmsEvent(Call call) throws SQLException {
    call.update("DELETE FROM OM_JMS_EVENT WHERE ORDER_SEQ_ID = ? AND ORDER_HIST_ID = ? AND EVENT_ID = ?",
        call.getLong("a_order_seq_id"), call.getLong("a_order_hist_seq_id"), call.getLong("a_event_id"));
  }

  /**
   * om_event_pkg.get_events: the JMS events (OM_T_JMS_EVENTS) that the members before it in the
   * session have queued ({@link Call#addJmsEvent}), which leave the queue.
   */
  public static List<Object[]> getEvents(Call call) throws SQLException {
    return call.takeJmsEvents();
  }

  // ---------------------------------------------------------------- the events of orders moving on

  /**
   * Queues the events of the task that the order entered in the state at the history id: a task
   * event (type T) for each automation or task notification registered on the task in that state
   * and execution mode (OM_TASK_NOTIFICATION with no process status, of an enabled notification,
   * from om_automation_pkg.register_event_from_map), and a JMS thread for each behavior of the task
   * (OM_TASK_BEHAVIOR).
   */
  static void queueTaskEvents(Call call, long order, long hist, long task, String taskType, long state, String mode,
      Long cartridge) throws SQLException {
    List<Object> notifications = new ArrayList<Object>();
    try (ResultSet registered = call.query("SELECT t.NOTIFICATION_ID FROM OM_TASK_NOTIFICATION t, OM_NOTIFICATION_DEF n"
        + " WHERE t.TASK_ID = ? AND t.TASK_TYPE = ? AND t.STATE_ID = ? AND NVL(t.PROCESS_STATUS_ID, 0) = 0"
        + " AND t.EXECUTION_MODE = ? AND n.NOTIFICATION_ID = t.NOTIFICATION_ID AND n.STATUS = 'ENABLED'"
        + " ORDER BY t.NOTIFICATION_ID", task, taskType, state, mode)) {
      while (registered.next()) {
        notifications.add(registered.getLong(1));
      }
    }
    Timestamp now = new Timestamp(System.currentTimeMillis());
    for (Object notification : notifications) {
      call.addJmsEvent(nextEventId(call), 0L, "T", order, hist, mode, notification, 0L, 0L, now, cartridge);
    }
    List<Object> behaviors = new ArrayList<Object>();
    try (ResultSet behavior = call.query("SELECT BEHAVIOR_ID FROM OM_TASK_BEHAVIOR WHERE TASK_ID = ? ORDER BY BEHAVIOR_ID", task)) {
      while (behavior.next()) {
        behaviors.add(behavior.getLong(1));
      }
    }
    for (Object behavior : behaviors) {
      call.addJmsThread(nextEventId(call), order, hist, task, taskType, behavior, now, cartridge);
    }
  }

  /**
   * Queues the order milestone events of the type (H state change, M completion, X exception) that
   * are registered for the order's type and source (OM_EVENT_DEF), at the order history id (-1 for
   * the order as a whole).
   */
  static void queueOrderEvents(Call call, long order, long hist, String eventType) throws SQLException {
    List<Object[]> events = new ArrayList<Object[]>();
    try (ResultSet definition = call.query("SELECT d.EVENT_DEF_ID, d.POOLER_ID, d.CARTRIDGE_ID FROM OM_EVENT_DEF d,"
        + " OM_ORDER_HEADER h WHERE h.ORDER_SEQ_ID = ? AND d.ORDER_TYPE_ID = h.ORDER_TYPE_ID"
        + " AND d.ORDER_SOURCE_ID = h.ORDER_SOURCE_ID AND d.EVENT_TYPE = ? ORDER BY d.EVENT_DEF_ID", order, eventType)) {
      while (definition.next()) {
        events.add(new Object[] {definition.getLong(1), definition.getLong(2), definition.getLong(3)});
      }
    }
    Timestamp now = new Timestamp(System.currentTimeMillis());
    for (Object[] event : events) {
      call.addJmsEvent(nextEventId(call), event[1], eventType, order, hist, "D", -1L, 0L, event[0], now, event[2]);
    }
  }

  /**
   * om_event_pkg.persist_jms_event (PersistJMSEventProxy): keeps the task event that its order could
   * not take (the order suspended or failed) in OM_JMS_EVENT with the status (SUSPENDED, FAILURE;
   * none: ready for the event poller), its attributes as OM_T_JMS_EVENT orders them.
   */
  @Params({"a_jms_event", "a_status"})
  public static void persistJmsEvent(Call call) throws SQLException {
    Object[] event = call.getArray("a_jms_event");
    call.update("DELETE FROM OM_JMS_EVENT WHERE EVENT_ID = ?", event[0]);
    call.update("INSERT INTO OM_JMS_EVENT (EVENT_ID, EVENT_TYPE, ORDER_SEQ_ID, ORDER_HIST_ID, EXECUTION_MODE, NOTIFICATION_ID,"
        + " NOTIFICATION_HIST_ID, EVENT_DEF_ID, CARTRIDGE_ID, STATUS) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", event[0], event[2],
        event[3], event[4], event[5], event[6], event[7], event[8], event[10], call.getString("a_status"));
  }

  private static long nextEventId(Call call) throws SQLException {
    return ((Number) call.value("SELECT NEXT VALUE FOR OM_EVENT_PKG.JMS_EVENT_SEQ")).longValue();
  }
}
