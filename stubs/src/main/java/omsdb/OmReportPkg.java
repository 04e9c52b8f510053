// Stand-in for the product's database package om_report_pkg (PL/SQL, which can't be had): the
// members that the program calls, on the embedded database.
package omsdb;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * om_report_pkg: the reports of orders and tasks, computed from the order tables. Each filter
 * left null selects all; durations are in days. The model gives tasks no responsibility, so the
 * rows name none, and a responsibility filter matches no task.
 */
public final class OmReportPkg {

  private OmReportPkg() {
  }

  /**
   * get_pending_orders: the open tasks of orders (OM_ORDER_FLOW) by cartridge, and by task at
   * summary level 1, and by task and task state at level 2: responsibility, responsibility id,
   * cartridge, number of orders, number of those overdue (past their expected completion), the
   * creation dates of the most recent and the oldest of them, task, task type, task description,
   * state, state description.
   */
  @Params({"a_cursor", "a_order_type", "a_order_source", "a_summary_level", "a_namespace", "a_cartridge_id"})
  public static void getPendingOrders(Call call) throws SQLException {
    int level = call.getInt("a_summary_level");
    String groups = "h.CARTRIDGE_ID" + (level > 0 ? ", f.TASK_ID, f.TASK_TYPE, t.TASK_DESCRIPTION" : "")
        + (level > 1 ? ", f.STATE_ID, s.STATE_DESCRIPTION" : "");
    String task = level > 0 ? "f.TASK_ID, f.TASK_TYPE, t.TASK_DESCRIPTION" : "NULL, NULL, NULL";
    String state = level > 1 ? "f.STATE_ID, s.STATE_DESCRIPTION" : "NULL, NULL";
    List<Object> parameters = new ArrayList<Object>();
    String where = orders(call, "a_order_type", "a_order_source", "a_namespace", "a_cartridge_id", parameters);
    call.set("a_cursor", call.query("SELECT CAST(NULL AS VARCHAR2(255)), CAST(NULL AS NUMBER(9)), h.CARTRIDGE_ID,"
        + " COUNT(DISTINCT h.ORDER_SEQ_ID), COUNT(DISTINCT CASE WHEN COALESCE(f.COMPLETION_DATE_EXPECTED, h.ORD_COMPL_DATE_EXPECTED)"
        + " < CURRENT_TIMESTAMP THEN h.ORDER_SEQ_ID END), MAX(h.ORD_CREATION_DATE), MIN(h.ORD_CREATION_DATE), " + task + ", " + state
        + " FROM OM_ORDER_FLOW f JOIN OM_ORDER_HEADER h ON h.ORDER_SEQ_ID = f.ORDER_SEQ_ID"
        + " JOIN OM_TASK t ON t.TASK_ID = f.TASK_ID AND t.TASK_TYPE = f.TASK_TYPE LEFT JOIN OM_STATE s ON s.STATE_ID = f.STATE_ID"
        + " JOIN OM_ORDER_TYPE ot ON ot.ORDER_TYPE_ID = h.ORDER_TYPE_ID JOIN OM_ORDER_SOURCE os ON os.ORDER_SOURCE_ID = h.ORDER_SOURCE_ID"
        + " JOIN OM_CARTRIDGE c ON c.CARTRIDGE_ID = h.CARTRIDGE_ID WHERE 1 = 1" + where + " GROUP BY " + groups + " ORDER BY " + groups,
        parameters.toArray()));
  }

  /**
   * get_order_volume: the number of orders by cartridge (cartridge, number) that reached the
   * state in the period [from, to): completed (4), their completion date; else received, their
   * creation date.
   */
  @Params({"a_cursor", "a_from", "a_to", "a_state_id", "a_order_type", "a_order_source", "a_namespace", "a_cartridge_id"})
  public static void getOrderVolume(Call call) throws SQLException {
    String date = call.getInt("a_state_id") == 4 ? "h.ORD_COMPLETION_DATE" : "h.ORD_CREATION_DATE";
    List<Object> parameters = new ArrayList<Object>();
    parameters.add(call.getTimestamp("a_from"));
    parameters.add(call.getTimestamp("a_to"));
    String where = orders(call, "a_order_type", "a_order_source", "a_namespace", "a_cartridge_id", parameters);
    call.set("a_cursor", call.query("SELECT h.CARTRIDGE_ID, COUNT(*) FROM OM_ORDER_HEADER h"
        + " JOIN OM_ORDER_TYPE ot ON ot.ORDER_TYPE_ID = h.ORDER_TYPE_ID JOIN OM_ORDER_SOURCE os ON os.ORDER_SOURCE_ID = h.ORDER_SOURCE_ID"
        + " JOIN OM_CARTRIDGE c ON c.CARTRIDGE_ID = h.CARTRIDGE_ID WHERE " + date + " >= ? AND " + date + " < ?" + where
        + " GROUP BY h.CARTRIDGE_ID ORDER BY h.CARTRIDGE_ID", parameters.toArray()));
  }

  /**
   * get_completed_orders: the orders completed (order state 7) in the period [from, to], by
   * cartridge, order type category, type and source: their number and the total, average,
   * highest, lowest and median time from creation to completion.
   */
  @Params({"a_cursor", "a_from", "a_to", "a_order_type", "a_order_source", "a_namespace", "a_cartridge_id"})
  public static void getCompletedOrders(Call call) throws SQLException {
    List<Object> parameters = new ArrayList<Object>();
    parameters.add(call.getTimestamp("a_from"));
    parameters.add(call.getTimestamp("a_to"));
    String where = orders(call, "a_order_type", "a_order_source", "a_namespace", "a_cartridge_id", parameters);
    String days = "DATEDIFF('SECOND', h.ORD_CREATION_DATE, h.ORD_COMPLETION_DATE) / 86400.0";
    call.set("a_cursor", call.query("SELECT h.CARTRIDGE_ID, cat.ORDER_TYPE_CATEGORY_DESCR, ot.ORDER_TYPE_DESCRIPTION,"
        + " os.ORDER_SOURCE_DESCRIPTION, COUNT(*), SUM(" + days + "), AVG(" + days + "), MAX(" + days + "), MIN(" + days + "),"
        + " MEDIAN(" + days + ") FROM OM_ORDER_HEADER h JOIN OM_ORDER_TYPE ot ON ot.ORDER_TYPE_ID = h.ORDER_TYPE_ID"
        + " LEFT JOIN OM_ORDER_TYPE_CATEGORY cat ON cat.ORDER_TYPE_CATEGORY_ID = ot.ORDER_TYPE_CATEGORY_ID"
        + " JOIN OM_ORDER_SOURCE os ON os.ORDER_SOURCE_ID = h.ORDER_SOURCE_ID JOIN OM_CARTRIDGE c ON c.CARTRIDGE_ID = h.CARTRIDGE_ID"
        + " WHERE h.ORD_STATE_ID = 7 AND h.ORD_COMPLETION_DATE BETWEEN ? AND ?" + where
        + " GROUP BY h.CARTRIDGE_ID, cat.ORDER_TYPE_CATEGORY_DESCR, ot.ORDER_TYPE_DESCRIPTION, os.ORDER_SOURCE_DESCRIPTION"
        + " ORDER BY h.CARTRIDGE_ID, ot.ORDER_TYPE_DESCRIPTION, os.ORDER_SOURCE_DESCRIPTION", parameters.toArray()));
  }

  /**
   * get_completed_tasks: the tasks completed in the period [from, to] (task history rows in the
   * completed state, 4, by when they left it), by cartridge, task, order type and source: the
   * number and the total, average, highest, lowest and median time from when the order entered the
   * task to its completion, with no calendar (the stand-in's tasks have no schedule; the calendar
   * columns are 0), and the duration type (NONE).
   */
  @Params({"a_cursor", "a_from", "a_to", "a_responsibility", "a_task", "a_namespace", "a_cartridge_id"})
  public static void getCompletedTasks(Call call) throws SQLException {
    List<Object> parameters = new ArrayList<Object>();
    parameters.add(call.getTimestamp("a_from"));
    parameters.add(call.getTimestamp("a_to"));
    String where = orders(call, null, null, "a_namespace", "a_cartridge_id", parameters);
    if (call.getString("a_responsibility") != null) {
      where += " AND 1 = 0";
    }
    if (call.getString("a_task") != null) {
      where += " AND t.TASK_MNEMONIC = ?";
      parameters.add(call.getString("a_task"));
    }
    String same = "x.ORDER_SEQ_ID = hh.ORDER_SEQ_ID AND x.TASK_ID = hh.TASK_ID AND x.TASK_TYPE = hh.TASK_TYPE";
    String days = "DATEDIFF('SECOND', (SELECT MIN(x.TIMESTAMP_IN) FROM OM_HIST$ORDER_HEADER x WHERE " + same
        + " AND x.HIST_SEQ_ID <= hh.HIST_SEQ_ID AND x.HIST_SEQ_ID > (SELECT NVL(MAX(y.HIST_SEQ_ID), 0) FROM OM_HIST$ORDER_HEADER y"
        + " WHERE " + same.replace("x.", "y.") + " AND y.HIST_ORDER_STATE_ID = 4 AND y.HIST_SEQ_ID < hh.HIST_SEQ_ID)),"
        + " hh.TIMESTAMP_OUT) / 86400.0";
    call.set("a_cursor", call.query("SELECT CARTRIDGE_ID, NULL, TASK_DESCRIPTION, 0, ORDER_TYPE_DESCRIPTION, ORDER_SOURCE_DESCRIPTION,"
        + " 'NONE', 0, COUNT(*), 0, SUM(DAYS), 0, AVG(DAYS), 0, MAX(DAYS), 0, MIN(DAYS), 0, MEDIAN(DAYS) FROM (SELECT h.CARTRIDGE_ID,"
        + " t.TASK_DESCRIPTION, ot.ORDER_TYPE_DESCRIPTION, os.ORDER_SOURCE_DESCRIPTION, " + days + " DAYS"
        + " FROM OM_HIST$ORDER_HEADER hh JOIN OM_ORDER_HEADER h ON h.ORDER_SEQ_ID = hh.ORDER_SEQ_ID"
        + " JOIN OM_TASK t ON t.TASK_ID = hh.TASK_ID AND t.TASK_TYPE = hh.TASK_TYPE"
        + " JOIN OM_ORDER_TYPE ot ON ot.ORDER_TYPE_ID = h.ORDER_TYPE_ID JOIN OM_ORDER_SOURCE os ON os.ORDER_SOURCE_ID = h.ORDER_SOURCE_ID"
        + " JOIN OM_CARTRIDGE c ON c.CARTRIDGE_ID = h.CARTRIDGE_ID WHERE hh.HIST_ORDER_STATE_ID = 4"
        + " AND hh.TIMESTAMP_OUT BETWEEN ? AND ?" + where + ") GROUP BY CARTRIDGE_ID, TASK_DESCRIPTION, ORDER_TYPE_DESCRIPTION,"
        + " ORDER_SOURCE_DESCRIPTION ORDER BY CARTRIDGE_ID, TASK_DESCRIPTION, ORDER_TYPE_DESCRIPTION, ORDER_SOURCE_DESCRIPTION",
        parameters.toArray()));
  }

  /**
   * The conditions of the filters on the order (h), its type (ot) and source (os) mnemonics and
   * its cartridge (c) namespace and id (the parameters named, none for a null name); their values
   * are added to the parameters.
   */
  static String orders(Call call, String type, String source, String namespace, String cartridge, List<Object> parameters)
      throws SQLException {
    StringBuilder where = new StringBuilder();
    String[][] filters = {{type, " AND ot.ORDER_TYPE_MNEMONIC = ?"}, {source, " AND os.ORDER_SOURCE_MNEMONIC = ?"},
        {namespace, " AND c.NAMESPACE_MNEMONIC = ?"}, {cartridge, " AND h.CARTRIDGE_ID = ?"}};
    for (String[] filter : filters) {
      Object value = filter[0] == null ? null : call.getObject(filter[0]);
      if (value != null) {
        where.append(filter[1]);
        parameters.add(value);
      }
    }
    return where.toString();
  }
}
