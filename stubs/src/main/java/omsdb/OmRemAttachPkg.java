// Stand-in for the product's database package om_rem_attach_pkg (PL/SQL, which can't be had): the
// members that the program calls, on the embedded database.
package omsdb;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * om_rem_attach_pkg: the remarks of orders and their attachments, kept in the package's tables
 * OM_REM_ATTACH_PKG.REMARK and OM_REM_ATTACH_PKG.ATTACHMENT (the content as the program sends it,
 * compressed). A remark records the task and task state of the order history it was made at.
 * Remarks and attachments change only by their author and within the change interval (days) that
 * the caller passes.
 */
public final class OmRemAttachPkg {

  private OmRemAttachPkg() {
  }

  /**
   * add_remark: stores the remark of the user at the order history, and keeps the order's remark
   * count (OM_ORDER_HEADER.NUM_REMARKS) with its remark rows; returns its id.
   */
  @Params({"a_order_seq_id", "a_order_hist_seq_id", "a_user", "a_remark"})
  public static Long addRemark(Call call) throws SQLException {
    Long order = OmWfApi.existingOrder(call);
    Long hist = call.getLong("a_order_hist_seq_id");
    Object[] task = task(call, order, hist);
    Long remark = ((Number) call.value("SELECT NEXT VALUE FOR OM_REM_ATTACH_PKG.IDS")).longValue();
    call.update("INSERT INTO OM_REM_ATTACH_PKG.REMARK (REMARK_ID, ORDER_SEQ_ID, HIST_SEQ_ID, AUTHOR, REMARK_DATE, REMARK,"
        + " STATE_ID, TASK_ID, TASK_TYPE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", remark, order, hist, call.getString("a_user"),
        new Timestamp(System.currentTimeMillis()), call.getString("a_remark"), task[0], task[1], task[2]);
    call.update("UPDATE OM_ORDER_HEADER SET NUM_REMARKS = (SELECT COUNT(*) FROM OM_REM_ATTACH_PKG.REMARK WHERE ORDER_SEQ_ID = ?)"
        + " WHERE ORDER_SEQ_ID = ?", order, order);
    return remark;
  }

  /**
   * get_remarks: the cursor of the order's remarks (remark, order history, author, date, text,
   * task state, task, task type) in the order they were made, and the order's reference number.
   */
  @Params({"a_cursor", "a_order_seq_id", "a_reference"})
  public static void getRemarks(Call call) throws SQLException {
    Long order = OmWfApi.existingOrder(call);
    call.set("a_reference", call.value("SELECT REFERENCE_NUMBER FROM OM_ORDER_HEADER WHERE ORDER_SEQ_ID = ?", order));
    call.set("a_cursor", call.query("SELECT REMARK_ID, HIST_SEQ_ID, AUTHOR, REMARK_DATE, REMARK, STATE_ID, TASK_ID, TASK_TYPE"
        + " FROM OM_REM_ATTACH_PKG.REMARK WHERE ORDER_SEQ_ID = ? ORDER BY REMARK_ID", order));
  }

  /** update_remark: replaces the remark's text. */
  @Params({"a_order_seq_id", "a_order_hist_seq_id", "a_remark_id", "a_remark", "a_user", "a_change_interval"})
  public static void updateRemark(Call call) throws SQLException {
    Long remark = changeableRemark(call, OmWfApi.existingOrder(call));
    call.update("UPDATE OM_REM_ATTACH_PKG.REMARK SET REMARK = ? WHERE REMARK_ID = ?", call.getString("a_remark"), remark);
  }

  /** add_attachment: stores the file (its content as sent) with the remark; returns its id. */
  @Params({"a_order_seq_id", "a_order_hist_seq_id", "a_remark_id", "a_user", "a_file_name", "a_change_interval",
      "a_content"})
  public static Long addAttachment(Call call) throws SQLException {
    Long order = OmWfApi.existingOrder(call);
    Long remark = changeableRemark(call, order);
    Long attachment = ((Number) call.value("SELECT NEXT VALUE FOR OM_REM_ATTACH_PKG.IDS")).longValue();
    call.update("INSERT INTO OM_REM_ATTACH_PKG.ATTACHMENT (ATTACHMENT_ID, ORDER_SEQ_ID, REMARK_ID, FILE_NAME, CONTENT)"
        + " VALUES (?, ?, ?, ?, ?)", attachment, order, remark, call.getString("a_file_name"), call.getObject("a_content"));
    return attachment;
  }

  /** get_attachments: the cursor of the remark's attachments (attachment, file name, content), in the order they were added. */
  @Params({"a_cursor", "a_order_seq_id", "a_order_hist_seq_id", "a_remark_id"})
  public static void getAttachments(Call call) throws SQLException {
    call.set("a_cursor", call.query("SELECT ATTACHMENT_ID, FILE_NAME, CONTENT FROM OM_REM_ATTACH_PKG.ATTACHMENT"
        + " WHERE ORDER_SEQ_ID = ? AND REMARK_ID = ? ORDER BY ATTACHMENT_ID", call.getLong("a_order_seq_id"),
        call.getLong("a_remark_id")));
  }

  /** get_attachment_file: the content of the attachment, null when there is none. */
  @Params({"a_attachment_id", "a_content"})
  public static void getAttachmentFile(Call call) throws SQLException {
    call.set("a_content", call.value("SELECT CONTENT FROM OM_REM_ATTACH_PKG.ATTACHMENT WHERE ATTACHMENT_ID = ?",
        call.getLong("a_attachment_id")));
  }

  /** delete_attachment: removes the attachment from the remark; tells whether it still exists (1) or not (0). */
  @Params({"a_attachment_id", "a_user", "a_change_interval", "a_order_seq_id", "a_order_hist_seq_id", "a_remark_id",
      "a_attachment_exists"})
  public static void deleteAttachment(Call call) throws SQLException {
    Long remark = changeableRemark(call, OmWfApi.existingOrder(call));
    Long attachment = call.getLong("a_attachment_id");
    call.update("DELETE FROM OM_REM_ATTACH_PKG.ATTACHMENT WHERE ATTACHMENT_ID = ? AND REMARK_ID = ?", attachment, remark);
    call.set("a_attachment_exists", ((Number) call.value("SELECT COUNT(*) FROM OM_REM_ATTACH_PKG.ATTACHMENT"
        + " WHERE ATTACHMENT_ID = ?", attachment)).intValue() > 0 ? 1 : 0);
  }

  /** The task state, task and task type of the order history: its open task, else its task history; nulls for none. */
  private static Object[] task(Call call, Long order, Long hist) throws SQLException {
    for (String sql : new String[] {"SELECT STATE_ID, TASK_ID, TASK_TYPE FROM OM_ORDER_FLOW WHERE ORDER_SEQ_ID = ? AND HIST_SEQ_ID = ?",
        "SELECT HIST_ORDER_STATE_ID, TASK_ID, TASK_TYPE FROM OM_HIST$ORDER_HEADER WHERE ORDER_SEQ_ID = ? AND HIST_SEQ_ID = ?"}) {
      try (ResultSet row = call.query(sql, order, hist)) {
        if (row.next()) {
          return new Object[] {row.getObject(1), row.getObject(2), row.getObject(3)};
        }
      }
    }
    return new Object[3];
  }

  /**
   * The remark of the call, which the user may change: it is the order's (else -20062), the
   * user's own (else -20022), and made within the change interval in days (else -20063).
   */
  private static Long changeableRemark(Call call, Long order) throws SQLException {
    Long remark = call.getLong("a_remark_id");
    try (ResultSet row = call.query("SELECT AUTHOR, REMARK_DATE FROM OM_REM_ATTACH_PKG.REMARK"
        + " WHERE REMARK_ID = ? AND ORDER_SEQ_ID = ?", remark, order)) {
      if (!row.next()) {
        throw call.error(-20062, "Remark " + remark + " not found on order " + order);
      }
      if (!row.getString(1).equalsIgnoreCase(call.getString("a_user"))) {
        throw call.error(-20022, "User " + call.getString("a_user") + " is not the author of remark " + remark);
      }
      Object interval = call.getObject("a_change_interval");
      long days = Math.round(((Number) interval).doubleValue() * 24 * 3600 * 1000);
      if (row.getTimestamp(2).getTime() + days < System.currentTimeMillis()) {
        throw call.error(-20063, "Remark " + remark + " can no longer be changed");
      }
    }
    return remark;
  }
}
