// Stand-in for the product's database package om_automation_pkg (PL/SQL, which can't be had): the
// members that the program calls, on the embedded database.
package omsdb;

import java.sql.ResultSet;
import java.sql.SQLException;

/** om_automation_pkg: the automation registry. */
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
}
