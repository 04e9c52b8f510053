// Stand-in for the product's database package om_notif_pkg (PL/SQL, which can't be had): the
// members that the program calls, on the embedded database.
package omsdb;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * om_notif_pkg: notifications. A notification of an order is raised ({@link #raise}) into the
 * rows that the program's notification list reads: its history row (OM_HIST$NOTIFICATION) and,
 * while it is active, OM_ACTIVE_NOTIFICATION; what users do with it (comments and
 * acknowledgements) is kept in OM_NOTIF_PKG.NOTIFICATION_ACTION.
 */
public final class OmNotifPkg {

  private OmNotifPkg() {
  }

  /**
   * om_notif_pkg.load_workgroup_notifies: adds the model's workgroup notification roles
   * (OM_T_WORKGROUP_NOTIFY: notification, workgroup, cartridge) that are not stored yet to the ones
   * the cartridges deployed, and returns them all as a cursor.
   */
  @Params({"a_cursor", "a_notifies"})
  public static void loadWorkgroupNotifies(Call call) throws SQLException {
    loadNotifies(call, "OM_WORKGROUP_NOTIFY", "WORKGROUP_ID");
  }

  /** om_notif_pkg.load_user_notifies: as load_workgroup_notifies, for the user notification roles. */
  @Params({"a_cursor", "a_notifies"})
  public static void loadUserNotifies(Call call) throws SQLException {
    loadNotifies(call, "OM_USER_NOTIFY", "USERNAME");
  }

  private static void loadNotifies(Call call, String table, String column) throws SQLException {
    Object[] notifies = call.getArray("a_notifies");
    for (Object notify : notifies == null ? new Object[0] : notifies) {
      Object[] attributes = (Object[]) notify;
      if (call.value("SELECT 1 FROM " + table + " WHERE NOTIFICATION_ID = ? AND " + column + " = ? AND CARTRIDGE_ID = ?",
          attributes[0], attributes[1], attributes[2]) == null) {
        call.update("INSERT INTO " + table + " (NOTIFICATION_ID, " + column + ", CARTRIDGE_ID) VALUES (?, ?, ?)",
            attributes[0], attributes[1], attributes[2]);
      }
    }
    call.set("a_cursor", call.query("SELECT NOTIFICATION_ID, " + column + ", CARTRIDGE_ID FROM " + table));
  }

  /**
   * Raises the notification for the order at its history id, when the notification is dispatched
   * to the notification list (its dispatch type has the bit om_const_pkg.notif_dispatch_notify):
   * a history row by the user (none for the system) and an active notification with the
   * definition's view and priority. Returns the notification history id, a new one each time.
   */
  static long raise(Call call, long notificationId, long orderId, long orderHistId, String username) throws SQLException {
    long histId = ((Number) call.value("SELECT NEXT VALUE FOR OM_NOTIF_PKG.NOTIFICATION_HIST_SEQ")).longValue();
    if (call.value("SELECT 1 FROM OM_NOTIFICATION_DEF WHERE NOTIFICATION_ID = ? AND BITAND(NVL(DISPATCH_TYPE, 1), 1) = 1",
        notificationId) != null) {
      call.update("INSERT INTO OM_HIST$NOTIFICATION (NOTIFICATION_ID, NOTIFICATION_HIST_SEQ_ID, ORDER_SEQ_ID, ORDER_HIST_SEQ_ID,"
          + " TIMESTAMP, USERNAME, CARTRIDGE_ID) SELECT NOTIFICATION_ID, ?, ?, ?, ?, ?, CARTRIDGE_ID FROM OM_NOTIFICATION_DEF"
          + " WHERE NOTIFICATION_ID = ?", histId, orderId, orderHistId, new Timestamp(System.currentTimeMillis()), username,
          notificationId);
      call.update("INSERT INTO OM_ACTIVE_NOTIFICATION (NOTIFICATION_ID, NOTIFICATION_HIST_SEQ_ID, ORDER_SEQ_ID, ORDER_HIST_SEQ_ID,"
          + " ORDER_VIEW_SEQ_ID, PRIORITY) SELECT NOTIFICATION_ID, ?, ?, ?, ORDER_VIEW_SEQ_ID, PRIORITY FROM OM_NOTIFICATION_DEF"
          + " WHERE NOTIFICATION_ID = ?", histId, orderId, orderHistId, notificationId);
    }
    return histId;
  }

  /** om_notif_pkg.set_statuses: sets the status (ENABLED, DISABLED) of the notification definitions. */
  @Params({"a_notification_ids", "a_status"})
  public static void setStatuses(Call call) throws SQLException {
    Object[] ids = call.getArray("a_notification_ids");
    call.update("UPDATE OM_NOTIFICATION_DEF SET STATUS = ? WHERE ARRAY_CONTAINS(?, NOTIFICATION_ID)", call.getString("a_status"),
        ids == null ? new Object[0] : ids);
  }

  /**
   * om_notif_pkg.comment_notification: records the user's message on the order's active
   * notification (of the notification history id, or all of them for -1); with deactivate 'Y' it
   * is acknowledged and no longer active. Returns the action recorded: U a comment, D an
   * acknowledgement. Application error 20055 when the order has no such active notification.
   */
  @Params({"a_notification_id", "a_order_seq_id", "a_order_hist_seq_id", "a_author", "a_message", "a_deactivate",
      "a_notification_hist_seq_id"})
  public static String commentNotification(Call call) throws SQLException {
    String action = commentNotificationQuiet(call);
    if (action == null) {
      throw call.error(20055, "Notification " + call.getLong("a_notification_id") + " is not active for order "
          + call.getLong("a_order_seq_id"));
    }
    return action;
  }

  /** om_notif_pkg.comment_notification_quiet: comment_notification, returning null when there is no such active notification. */
  @Params({"a_notification_id", "a_order_seq_id", "a_order_hist_seq_id", "a_author", "a_message", "a_deactivate",
      "a_notification_hist_seq_id"})
  public static String commentNotificationQuiet(Call call) throws SQLException {
    Long notificationHistId = call.getLong("a_notification_hist_seq_id");
    String active = " FROM OM_ACTIVE_NOTIFICATION WHERE NOTIFICATION_ID = ? AND ORDER_SEQ_ID = ?"
        + " AND (? < 0 OR NOTIFICATION_HIST_SEQ_ID = ?)";
    Object[] key = {call.getLong("a_notification_id"), call.getLong("a_order_seq_id"), notificationHistId, notificationHistId};
    List<Long> histIds = new ArrayList<Long>();
    try (ResultSet rows = call.query("SELECT NOTIFICATION_HIST_SEQ_ID" + active, key)) {
      while (rows.next()) {
        histIds.add(rows.getLong(1));
      }
    }
    if (histIds.isEmpty()) {
      return null;
    }
    boolean deactivate = "Y".equals(call.getString("a_deactivate"));
    String action = deactivate ? "D" : "U";
    for (Long histId : histIds) {
      call.update("INSERT INTO OM_NOTIF_PKG.NOTIFICATION_ACTION (NOTIFICATION_ID, NOTIFICATION_HIST_SEQ_ID, ORDER_SEQ_ID, ACTION,"
          + " TIMESTAMP, AUTHOR, MESSAGE) VALUES (?, ?, ?, ?, ?, ?, ?)", key[0], histId, key[1], action,
          new Timestamp(System.currentTimeMillis()), call.getString("a_author"), call.getString("a_message"));
    }
    if (deactivate) {
      call.update("DELETE" + active, key);
    }
    return action;
  }

  /**
   * om_notif_pkg.get_notif_history: the cursor of what happened to the notifications (notification
   * id, history id, action: I raised, U commented, D acknowledged; time, author, message; each
   * notification raised first, then what was done with it in time order) of the order, or of all orders
   * for an order id below 1, of the notification, or of all for -1; the order's reference number.
   * Application error 20012 for an order that does not exist.
   */
  @Params({"a_cursor", "a_order_seq_id", "a_notification_id", "a_reference_number"})
  public static void getNotifHistory(Call call) throws SQLException {
    Long orderId = call.getLong("a_order_seq_id");
    Long notificationId = call.getLong("a_notification_id");
    if (orderId > 0) {
      try (ResultSet header = call.query("SELECT REFERENCE_NUMBER FROM OM_ORDER_HEADER WHERE ORDER_SEQ_ID = ?", orderId)) {
        if (!header.next()) {
          throw call.error(20012, "Order " + orderId + " does not exist");
        }
        call.set("a_reference_number", header.getString(1));
      }
    }
    String where = " WHERE (? < 1 OR ORDER_SEQ_ID = ?) AND (? = -1 OR NOTIFICATION_ID = ?)";
    call.set("a_cursor", call.query("SELECT NOTIFICATION_ID, NOTIFICATION_HIST_SEQ_ID, 'I', TIMESTAMP, USERNAME, NULL, 0"
        + " FROM OM_HIST$NOTIFICATION" + where + " UNION ALL SELECT NOTIFICATION_ID, NOTIFICATION_HIST_SEQ_ID, ACTION, TIMESTAMP,"
        + " AUTHOR, MESSAGE, 1 FROM OM_NOTIF_PKG.NOTIFICATION_ACTION" + where + " ORDER BY 2, 7, 4",
        orderId, orderId, notificationId, notificationId, orderId, orderId, notificationId, notificationId));
  }
}
