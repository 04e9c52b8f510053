// Stand-in for the product's database package om_automation_pkg (PL/SQL, which can't be had): the
// members that the program calls, on the embedded database.
package omsdb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Timestamp;

/** om_automation_pkg: the automation registry, the correlations of automations and their parked messages. */
public final class OmAutomationPkg {

  /** The execution mode flags of register_event_from_map and the execution mode codes they register. */
  private static final String[] MODE_FLAGS = {"a_do", "a_undo", "a_redo", "a_failed_do", "a_failed_undo", "a_failed_redo"};
  private static final String[] MODES = {"D", "U", "R", "E", "V", "S"};

  private OmAutomationPkg() {
  }

  /**
   * om_automation_pkg.register_event_from_map: registers the automation (a task automator or a
   * task notification of an automation map) under its notification name for the task, in the
   * task state, of the cartridge: the notification definition of that name (a process
   * notification, dispatched as an event; created when the cartridge has none) and its task
   * notifications (OM_TASK_NOTIFICATION), one for each execution mode flagged 'Y', in place of the
   * ones registered before under that name.
   */
  @Params({"a_notification_name", "a_task_mnemonic", "a_state_mnemonic", "a_do", "a_undo", "a_redo", "a_failed_do",
      "a_failed_undo", "a_failed_redo", "a_cartridge_id"})
  public static void registerEventFromMap(Call call) throws SQLException {
    Long cartridge = call.getLong("a_cartridge_id");
    Object[] task = null;
    try (ResultSet row = call.query("SELECT TASK_ID, TASK_TYPE FROM OM_TASK WHERE TASK_MNEMONIC = ? AND CARTRIDGE_ID = ?",
        call.getString("a_task_mnemonic"), cartridge)) {
      if (row.next()) {
        task = new Object[] {row.getLong(1), row.getString(2)};
      }
    }
    Object state = call.value("SELECT STATE_ID FROM OM_STATE WHERE STATE_MNEMONIC = ? ORDER BY CASE WHEN CARTRIDGE_ID = ?"
        + " THEN 0 ELSE 1 END", call.getString("a_state_mnemonic"), cartridge);
    if (task == null || state == null) {
      throw call.error(20000, "No task " + call.getString("a_task_mnemonic") + " in state " + call.getString("a_state_mnemonic")
          + " in cartridge " + cartridge);
    }
    String name = call.getString("a_notification_name");
    Object notification = call.value("SELECT NOTIFICATION_ID FROM OM_NOTIFICATION_DEF WHERE NOTIFICATION_MNEMONIC = ?"
        + " AND CARTRIDGE_ID = ?", name, cartridge);
    if (notification == null) {
      notification = call.value("SELECT NVL(MAX(NOTIFICATION_ID), 0) + 1 FROM OM_NOTIFICATION_DEF");
      call.update("INSERT INTO OM_NOTIFICATION_DEF (NOTIFICATION_ID, NOTIFICATION_MNEMONIC, NOTIFICATION_DESCRIPTION, STATUS,"
          + " TYPE, E_MAIL, DISPATCH_TYPE, CARTRIDGE_ID) VALUES (?, ?, ?, 'ENABLED', 'PROCESS', 'N', ?, ?)",
          notification, name, name, OmConstPkg.V_NOTIF_DISPATCH_EVENT, cartridge);
    }
    call.update("DELETE FROM OM_TASK_NOTIFICATION WHERE NOTIFICATION_ID = ?", notification);
    for (int i = 0; i < MODES.length; i++) {
      if ("Y".equals(call.getString(MODE_FLAGS[i]))) {
        call.update("INSERT INTO OM_TASK_NOTIFICATION (NOTIFICATION_ID, TASK_ID, TASK_TYPE, STATE_ID, PROCESS_STATUS_ID,"
            + " EXECUTION_MODE, CARTRIDGE_ID) VALUES (?, ?, ?, ?, 0, ?, ?)", notification, task[0], task[1], state, MODES[i], cartridge);
      }
    }
  }

  /**
   * om_automation_pkg.om_automation_add_correlation: the automation context (0 task, 1 order
   * notification, 2 task notification, 3 order jeopardy notification) of the order that sent a
   * message out, under the correlation id that the reply will carry: a new automation
   * (OM_AUTOMATION_CTX), found again by the correlation id (OM_AUTOMATION_PKG.CORRELATION), which
   * it takes over from any automation that had it.
   */
  @Params({"a_correlation_id", "a_ctx_type", "a_order_seq_id", "a_hist_seq_id", "a_task_mnemonic", "a_order_view_seq_id",
      "a_notification_id", "a_notification_mnemonic", "a_notification_hist_seq_id"})
  public static void omAutomationAddCorrelation(Call call) throws SQLException {
    Object automationId = call.value("SELECT NEXT VALUE FOR OM_AUTOMATION_PKG.AUTOMATION_SEQ");
    call.update("INSERT INTO OM_AUTOMATION_CTX (ORDER_SEQ_ID, HIST_SEQ_ID, AUTOMATION_ID, TASK_MNEMONIC, ORDER_VIEW_SEQ_ID,"
        + " NOTIFICATION_ID, NOTIFICATION_HIST_SEQ_ID, NOTIFICATION_MNEMONIC) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
        call.getLong("a_order_seq_id"), call.getLong("a_hist_seq_id"), automationId, call.getString("a_task_mnemonic"),
        call.getLong("a_order_view_seq_id"), call.getLong("a_notification_id"), call.getLong("a_notification_hist_seq_id"),
        call.getString("a_notification_mnemonic"));
    call.update("DELETE FROM OM_AUTOMATION_PKG.CORRELATION WHERE CORRELATION_ID = ?", call.getString("a_correlation_id"));
    call.update("INSERT INTO OM_AUTOMATION_PKG.CORRELATION (CORRELATION_ID, AUTOMATION_ID, CTX_TYPE, ORDER_SEQ_ID) VALUES (?, ?, ?, ?)",
        call.getString("a_correlation_id"), automationId, call.getInt("a_ctx_type"), call.getLong("a_order_seq_id"));
  }

  /**
   * om_automation_pkg.get_automation_by_correlation: the automation context that the correlation
   * id was added for, with its order's cartridge, the state and execution mode of the order's task
   * at the context's history id (while the task is there), and the order's state and target
   * state. Application error 20502 when no automation context has the correlation id.
   */
  @Params({"a_correlation_id", "a_automation_id", "a_ctx_id", "a_order_seq_id", "a_hist_seq_id", "a_task_mnemonic",
      "a_order_view_seq_id", "a_notification_id", "a_notification_mnemonic", "a_notification_hist_seq_id", "a_cartridge_id",
      "a_namespace", "a_version", "a_task_state", "a_execution_mode", "a_current_order_state", "a_target_order_state"})
  public static void getAutomationByCorrelation(Call call) throws SQLException {
    String[] outs = {"a_automation_id", "a_ctx_id", "a_order_seq_id", "a_hist_seq_id", "a_task_mnemonic", "a_order_view_seq_id",
        "a_notification_id", "a_notification_mnemonic", "a_notification_hist_seq_id", "a_cartridge_id", "a_namespace",
        "a_version", "a_task_state", "a_execution_mode", "a_current_order_state", "a_target_order_state"};
    try (ResultSet context = call.query("SELECT x.AUTOMATION_ID, c.CTX_TYPE, x.ORDER_SEQ_ID, x.HIST_SEQ_ID, x.TASK_MNEMONIC,"
        + " x.ORDER_VIEW_SEQ_ID, x.NOTIFICATION_ID, x.NOTIFICATION_MNEMONIC, x.NOTIFICATION_HIST_SEQ_ID, h.CARTRIDGE_ID,"
        + " k.NAMESPACE_MNEMONIC, k.VERSION, f.STATE_ID, f.EXECUTION_MODE, h.ORD_STATE_ID, h.ORD_TARGET_STATE_ID"
        + " FROM OM_AUTOMATION_PKG.CORRELATION c JOIN OM_AUTOMATION_CTX x ON x.ORDER_SEQ_ID = c.ORDER_SEQ_ID"
        + " AND x.AUTOMATION_ID = c.AUTOMATION_ID JOIN OM_ORDER_HEADER h ON h.ORDER_SEQ_ID = x.ORDER_SEQ_ID"
        + " LEFT JOIN OM_CARTRIDGE k ON k.CARTRIDGE_ID = h.CARTRIDGE_ID"
        + " LEFT JOIN OM_ORDER_FLOW f ON f.ORDER_SEQ_ID = x.ORDER_SEQ_ID AND f.HIST_SEQ_ID = x.HIST_SEQ_ID"
        + " WHERE c.CORRELATION_ID = ?", call.getString("a_correlation_id"))) {
      if (!context.next()) {
        throw call.error(20502, "No automation context for correlation id " + call.getString("a_correlation_id"));
      }
      for (int i = 0; i < outs.length; i++) {
        call.set(outs[i], context.getObject(i + 1));
      }
    }
  }

  /**
   * om_automation_pkg.om_automation_store_message: parks a message of the order, under its message
   * id, for the reason (OM_AUTOMATION_MESSAGE); hands back the locator of its message, into which
   * the caller writes the message.
   */
  @Params({"a_order_seq_id", "a_message_id", "a_hist_seq_id", "a_correlation_type", "a_automation_id", "a_message",
      "a_cartridge_id", "a_reason"})
  public static void omAutomationStoreMessage(Call call) throws SQLException {
    final Connection connection = call.connection();
    call.update("INSERT INTO OM_AUTOMATION_MESSAGE (ORDER_SEQ_ID, MESSAGE_ID, REASON, MESSAGE, TIMESTAMP) VALUES (?, ?, ?, ?, ?)",
        call.getLong("a_order_seq_id"), call.getString("a_message_id"), call.getInt("a_reason"), new byte[0],
        new Timestamp(System.currentTimeMillis()));
    final Object row = call.value("SELECT MAX(_ROWID_) FROM OM_AUTOMATION_MESSAGE WHERE ORDER_SEQ_ID = ?", call.getLong("a_order_seq_id"));
    call.set("a_message", Proxy.newProxyInstance(OmAutomationPkg.class.getClassLoader(), new Class<?>[] {Blob.class},
        (proxy, method, args) -> {
          if (!method.getName().equals("setBinaryStream")) {
            throw new SQLFeatureNotSupportedException("Blob." + method.getName() + " of a message locator");
          }
          return new ByteArrayOutputStream() {
            @Override
            public void close() throws IOException {
              try (PreparedStatement update = connection.prepareStatement(
                  "UPDATE OM_AUTOMATION_MESSAGE SET MESSAGE = ? WHERE _ROWID_ = ?")) {
                update.setBytes(1, toByteArray());
                update.setObject(2, row);
                update.executeUpdate();
              } catch (SQLException e) {
                throw new IOException("Cannot write the parked message", e);
              }
            }
          };
        }));
  }
}
