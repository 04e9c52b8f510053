// Stand-in for the product's database package om_notif_pkg (PL/SQL, which can't be had): the
// members that the program calls, on the embedded database.
package omsdb;

import java.sql.SQLException;

/** om_notif_pkg: notifications. */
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
}
