// Stand-in for the product's database package om_event_pkg (PL/SQL, which can't be had): the
// members that the program calls, on the embedded database.
package omsdb;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** om_event_pkg: the JMS events of orders, and the registry of the events that automations and notifications receive. */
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

  /**
   * om_event_pkg.register_event, in its two forms. With the dispatch type (order type, order
   * source, milestone event type, poller, dispatch type, cartridge, notification view, -1 for
   * none): registers the order milestone event, an event definition (OM_EVENT_DEF) unless the
   * cartridge has one for the order type, source, event type and poller, and the notification
   * definition that the order events of it name (OM_NOTIFICATION_DEF, id the negated event
   * definition id, which GetJMSEventsProxy takes whatever its status; mnemonic
   * om:on-source-type-event type; the event definition's dispatch type and view, the view the
   * program's order notifications take from it). As a function of
   * (notification mnemonic, poller, cartridge), its parameters read by position: registers the
   * cartridge's notification of that mnemonic to be dispatched as an event too, and returns the
   * number of notifications so registered.
   */
  @Params({"a_order_type_id", "a_order_source_id", "a_event_type", "a_pooler_id", "a_dispatch_type", "a_cartridge_id",
      "a_notif_view_id"})
  public static Integer registerEvent(Call call) throws SQLException {
    if (call.getObject("a_dispatch_type") == null) {
      return call.update("UPDATE OM_NOTIFICATION_DEF SET DISPATCH_TYPE = BITOR(NVL(DISPATCH_TYPE, 0), CAST(? AS INTEGER))"
          + " WHERE NOTIFICATION_MNEMONIC = ? AND CARTRIDGE_ID = ?", OmConstPkg.V_NOTIF_DISPATCH_EVENT,
          call.getString("a_order_type_id"), call.getLong("a_event_type"));
    }
    Object[] key = {call.getLong("a_order_type_id"), call.getLong("a_order_source_id"), call.getString("a_event_type"),
        call.getLong("a_pooler_id"), call.getLong("a_cartridge_id")};
    if (call.value("SELECT EVENT_DEF_ID FROM OM_EVENT_DEF WHERE ORDER_TYPE_ID = ? AND ORDER_SOURCE_ID = ? AND EVENT_TYPE = ?"
        + " AND POOLER_ID = ? AND CARTRIDGE_ID = ?", key) == null) {
      Long view = call.getLong("a_notif_view_id");
      call.update("INSERT INTO OM_EVENT_DEF (EVENT_DEF_ID, ORDER_TYPE_ID, ORDER_SOURCE_ID, EVENT_TYPE, POOLER_ID, CARTRIDGE_ID,"
          + " DISPATCH_TYPE, ORDER_VIEW_SEQ_ID) SELECT NVL(MAX(EVENT_DEF_ID), 0) + 1, ?, ?, ?, ?, ?, ?, ? FROM OM_EVENT_DEF",
          key[0], key[1], key[2], key[3], key[4], call.getInt("a_dispatch_type"), view == null || view < 0 ? null : view);
      String mnemonic = "'om:on-' || s.ORDER_SOURCE_MNEMONIC || '-' || t.ORDER_TYPE_MNEMONIC || '-' || d.EVENT_TYPE";
      call.update("INSERT INTO OM_NOTIFICATION_DEF (NOTIFICATION_ID, NOTIFICATION_MNEMONIC, NOTIFICATION_DESCRIPTION, STATUS, TYPE,"
          + " E_MAIL, DISPATCH_TYPE, ORDER_VIEW_SEQ_ID, CARTRIDGE_ID) SELECT -d.EVENT_DEF_ID, " + mnemonic + ", " + mnemonic
          + ", 'ENABLED', 'PROCESS', 'N', d.DISPATCH_TYPE, d.ORDER_VIEW_SEQ_ID, d.CARTRIDGE_ID FROM OM_EVENT_DEF d, OM_ORDER_SOURCE s,"
          + " OM_ORDER_TYPE t WHERE s.ORDER_SOURCE_ID = d.ORDER_SOURCE_ID AND t.ORDER_TYPE_ID = d.ORDER_TYPE_ID AND d.ORDER_TYPE_ID = ?"
          + " AND d.ORDER_SOURCE_ID = ? AND d.EVENT_TYPE = ? AND d.POOLER_ID = ? AND d.CARTRIDGE_ID = ?", key);
    }
    return null;
  }

  /**
   * om_event_pkg.unregister_event, in its two forms. With the order type, order source, milestone
   * event type, dispatch type and cartridge: removes the cartridge's order milestone event
   * definitions of that type, source and event type, with their notification definitions. With (mnemonic, cartridge), its parameters
   * read by position: removes what is registered under that mnemonic in the cartridge, an
   * automation registered from an automation map with its task notifications, or the event
   * dispatch of a notification; application error 20051 when nothing is.
   */
  @Params({"a_order_type_id", "a_order_source_id", "a_event_type", "a_dispatch_type", "a_cartridge_id"})
  public static void unregisterEvent(Call call) throws SQLException {
    if (call.getObject("a_event_type") != null) {
      Object[] key = {call.getLong("a_order_type_id"), call.getLong("a_order_source_id"), call.getString("a_event_type"),
          call.getLong("a_cartridge_id")};
      String events = "OM_EVENT_DEF WHERE ORDER_TYPE_ID = ? AND ORDER_SOURCE_ID = ? AND EVENT_TYPE = ? AND CARTRIDGE_ID = ?";
      call.update("DELETE FROM OM_NOTIFICATION_DEF WHERE NOTIFICATION_ID IN (SELECT -EVENT_DEF_ID FROM " + events + ")", key);
      call.update("DELETE FROM " + events, key);
      return;
    }
    String mnemonic = call.getString("a_order_type_id");
    Long cartridge = call.getLong("a_order_source_id");
    if (unregister(call, "NOTIFICATION_MNEMONIC = ? AND CARTRIDGE_ID = ?", mnemonic, cartridge) == 0) {
      throw call.error(20051, "No event is registered under " + mnemonic + " in cartridge " + cartridge);
    }
  }

  /** om_event_pkg.unregister_events: removes every event that is registered in the cartridge. */
  @Params({"a_cartridge_id"})
  public static void unregisterEvents(Call call) throws SQLException {
    Long cartridge = call.getLong("a_cartridge_id");
    call.update("DELETE FROM OM_NOTIFICATION_DEF WHERE NOTIFICATION_ID IN (SELECT -EVENT_DEF_ID FROM OM_EVENT_DEF WHERE CARTRIDGE_ID = ?)",
        cartridge);
    call.update("DELETE FROM OM_EVENT_DEF WHERE CARTRIDGE_ID = ?", cartridge);
    unregister(call, "CARTRIDGE_ID = ?", cartridge);
  }

  /**
   * Removes the automations registered from automation maps among the notifications of the
   * condition (their definitions with their task notifications) and the event dispatch of the
   * others; returns the number of notifications that had either.
   */
  private static int unregister(Call call, String notifications, Object... parameters) throws SQLException {
    List<Object> automations = new ArrayList<Object>();
    try (ResultSet ids = call.query("SELECT n.NOTIFICATION_ID FROM OM_NOTIFICATION_DEF n WHERE " + notifications
        + " AND EXISTS (SELECT 1 FROM OM_TASK_NOTIFICATION t WHERE t.NOTIFICATION_ID = n.NOTIFICATION_ID)", parameters)) {
      while (ids.next()) {
        automations.add(ids.getObject(1));
      }
    }
    for (Object automation : automations) {
      call.update("DELETE FROM OM_TASK_NOTIFICATION WHERE NOTIFICATION_ID = ?", automation);
      call.update("DELETE FROM OM_NOTIFICATION_DEF WHERE NOTIFICATION_ID = ?", automation);
    }
    List<Object> values = new ArrayList<Object>(Arrays.asList(OmConstPkg.V_NOTIF_DISPATCH_EVENT, OmConstPkg.V_NOTIF_DISPATCH_EVENT));
    values.addAll(Arrays.asList(parameters));
    return automations.size() + call.update("UPDATE OM_NOTIFICATION_DEF SET DISPATCH_TYPE = DISPATCH_TYPE - ?"
        + " WHERE BITAND(DISPATCH_TYPE, CAST(? AS INTEGER)) <> 0 AND " + notifications, values.toArray());
  }

  // ---------------------------------------------------------------- the events of orders moving on

  /**
   * Queues the events of the task that the order entered in the state at the history id: a task
   * event (type T) for each automation or task notification registered on the task in that state
   * and execution mode (OM_TASK_NOTIFICATION with no process status, of an enabled notification,
   * from om_automation_pkg.register_event_from_map), the notification raised for the order (in its
   * notification list when it is dispatched there, OmNotifPkg.raise), and a JMS thread for each
   * behavior of the task (OM_TASK_BEHAVIOR).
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
      call.addJmsEvent(nextEventId(call), 0L, "T", order, hist, mode, notification,
          OmNotifPkg.raise(call, (Long) notification, order, hist, null), 0L, now, cartridge);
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
   * the order as a whole), each with the notification of its event definition (register_event).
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
      call.addJmsEvent(nextEventId(call), event[1], eventType, order, hist, "D", -(Long) event[0], 0L, event[0], now, event[2]);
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
