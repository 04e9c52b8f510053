// Stand-in for the product's database package om_wf_rule_pkg (PL/SQL, which can't be had): the
// members that the program calls, on the embedded database.
package omsdb;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * om_wf_rule_pkg: the rule and delay tasks of orders, and the system events of their processing
 * (OM_SYSTEM_EVENT). The rule of a rule or delay task is its row of OM_WF_RULE_PKG.TASK_RULE: a
 * comparison (=, <>, <, <=, >, >=) of the order's value of a data node with a value, numeric when
 * both are numbers, and for a delay task the seconds it waits from the time the order entered it.
 * A rule task is completed in its status true or false, as its rule holds (true when it has none);
 * a delay task in its status true once its time is up and its rule holds. A rule that cannot be
 * evaluated (its node has no value) leaves the task where it is, with a system event of type RULE.
 */
public final class OmWfRulePkg {

  private OmWfRulePkg() {
  }

  /** om_wf_rule_pkg.clear_events: the system events of the ids are cleared. */
  @Params({"a_event_seq_ids"})
  public static void clearEvents(Call call) throws SQLException {
    Object[] ids = call.getArray("a_event_seq_ids");
    for (Object id : ids == null ? new Object[0] : ids) {
      call.update("UPDATE OM_SYSTEM_EVENT SET CLEARED = 'Y' WHERE EVENT_SEQ_ID = ?", id);
    }
  }

  /** The user in whose name the tasks are completed, the system's. */
  private static final String SYSTEM_USER = "oms-internal";

  /**
   * om_wf_rule_pkg.process_rule_positions: the processor (its id among the rule processors first,
   * then the delay processors; its type R or D) evaluates the rule tasks, or the delay tasks, of
   * the orders in progress that are its share (the order id modulo the number of processors of its
   * type is its place among them) and belong to the cluster member's slots, and completes those
   * whose rule decides; the events of the tasks the orders enter are queued for get_events. Gives
   * back the number of tasks completed, and timeout 1 when the time limit (milliseconds) ended
   * the work with tasks left.
   */
  @Params({"a_processor_id", "a_processor_num", "a_processor_type", "a_rule_only_processor_count",
      "a_delay_only_processor_count", "a_orders_found", "a_min_slot", "a_max_slot", "a_total_slots", "a_time_limit", "a_timeout"})
  public static void processRulePositions(Call call) throws SQLException {
    boolean delay = "D".equals(call.getString("a_processor_type"));
    int rules = call.getInt("a_rule_only_processor_count");
    int processors = delay ? call.getInt("a_delay_only_processor_count") : rules;
    int place = call.getInt("a_processor_id") - (delay ? rules : 0);
    List<Object> parameters = new ArrayList<Object>();
    parameters.add(delay ? "D" : "R");
    parameters.add(Math.max(processors, 1));
    parameters.add(place);
    String slots = OmHandlerPkg.inSlots("f.ORDER_SEQ_ID", call.getInt("a_min_slot"), call.getInt("a_max_slot"),
        call.getInt("a_total_slots"), null, parameters);
    List<Object[]> tasks = new ArrayList<Object[]>();
    try (ResultSet rows = call.query("SELECT f.ORDER_SEQ_ID, f.HIST_SEQ_ID, f.TASK_ID, f.DATE_POS_STARTED, t.TASK_MNEMONIC,"
        + " r.ORDER_NODE_ID, r.OPERATOR, r.VALUE, r.DELAY_SECONDS FROM OM_ORDER_FLOW f JOIN OM_ORDER_HEADER h"
        + " ON h.ORDER_SEQ_ID = f.ORDER_SEQ_ID JOIN OM_TASK t ON t.TASK_ID = f.TASK_ID AND t.TASK_TYPE = f.TASK_TYPE"
        + " LEFT JOIN OM_WF_RULE_PKG.TASK_RULE r ON r.TASK_ID = f.TASK_ID AND r.TASK_TYPE = f.TASK_TYPE"
        + " WHERE f.TASK_TYPE = ? AND h.ORD_STATE_ID = " + OmHandlerPkg.IN_PROGRESS + " AND h.ORD_TARGET_STATE_ID IS NULL"
        + " AND MOD(f.ORDER_SEQ_ID, ?) = ?" + slots + " ORDER BY f.DATE_POS_STARTED, f.ORDER_SEQ_ID, f.HIST_SEQ_ID",
        parameters.toArray())) {
      while (rows.next()) {
        tasks.add(new Object[] {rows.getLong(1), rows.getLong(2), rows.getLong(3), rows.getTimestamp(4), rows.getString(5),
            rows.getObject(6), rows.getString(7), rows.getString(8), rows.getObject(9)});
      }
    }
    long deadline = System.currentTimeMillis() + Math.round(((Number) call.getObject("a_time_limit")).doubleValue());
    int completed = 0;
    int timeout = 0;
    for (Object[] task : tasks) {
      if (System.currentTimeMillis() > deadline) {
        timeout = 1;
        break;
      }
      long order = (Long) task[0];
      long hist = (Long) task[1];
      if (delay && task[8] != null && ((Timestamp) task[3]).getTime() + ((Number) task[8]).longValue() * 1000
          > System.currentTimeMillis()) {
        continue;
      }
      Boolean holds = holds(call, order, task);
      if (holds == null || delay && !holds) {
        continue;
      }
      String status = holds ? "true" : "false";
      Object statusId = call.value("SELECT s.PROCESS_STATUS_ID FROM OM_TASK_STATUS s, OM_PROCESS_STATUS p WHERE s.TASK_ID = ?"
          + " AND s.TASK_TYPE = ? AND p.PROCESS_STATUS_ID = s.PROCESS_STATUS_ID AND p.PROCESS_STATUS_MNEMONIC = ?", task[2],
          delay ? "D" : "R", status);
      if (statusId == null) {
        systemEvent(call, order, hist, (String) task[4], "Task " + task[4] + " of order " + order + " has no status " + status);
        continue;
      }
      completeTask(call, order, hist, ((Number) statusId).longValue());
      completed++;
    }
    call.set("a_orders_found", completed);
    call.set("a_timeout", timeout);
  }

  /**
   * Whether the task's rule holds for the order (true when the task has none); null when it
   * cannot be evaluated, with a system event.
   */
  private static Boolean holds(Call call, long order, Object[] task) throws SQLException {
    if (task[5] == null) {
      return true;
    }
    Object[] value = null;
    try (ResultSet node = call.query("SELECT NODE_VALUE_NUM, NODE_VALUE_TEXT FROM OM_ORDER_INSTANCE WHERE ORDER_SEQ_ID = ?"
        + " AND ORDER_NODE_ID = ? ORDER BY ORDER_NODE_INDEX", order, task[5])) {
      if (node.next()) {
        value = new Object[] {node.getBigDecimal(1), node.getString(2)};
      }
    }
    if (value == null || value[0] == null && value[1] == null) {
      systemEvent(call, order, (Long) task[1], (String) task[4], "The rule of task " + task[4] + " of order " + order
          + " compares data node " + task[5] + ", which has no value");
      return null;
    }
    String operand = (String) task[7];
    int comparison;
    try {
      comparison = (value[0] != null ? (BigDecimal) value[0] : new BigDecimal(((String) value[1]).trim()))
          .compareTo(new BigDecimal(operand.trim()));
    } catch (NumberFormatException e) {
      comparison = String.valueOf(value[1] != null ? value[1] : value[0]).compareTo(operand);
    }
    switch ((String) task[6]) {
      case "=":
        return comparison == 0;
      case "<>":
        return comparison != 0;
      case "<":
        return comparison < 0;
      case "<=":
        return comparison <= 0;
      case ">":
        return comparison > 0;
      default:
        return comparison >= 0;
    }
  }

  /**
   * Records a system event of type RULE about the order's task at the history id, once: not again
   * while an event about it is not cleared.
   */
  private static void systemEvent(Call call, long order, long hist, String task, String text) throws SQLException {
    if (call.value("SELECT 1 FROM OM_SYSTEM_EVENT WHERE EVENT_TYPE = 'RULE' AND ID1 = ? AND ID2 = ? AND CLEARED = 'N'",
        order, hist) == null) {
      call.update("INSERT INTO OM_SYSTEM_EVENT (EVENT_SEQ_ID, EVENT_TYPE, USERNAME, CLEARED, TEXT1, ID1, TYPE1, TEXT2, ID2, TYPE2,"
          + " EVENT_TIMESTAMP, EVENT_TEXT, TOTAL) VALUES (NEXT VALUE FOR OM_WF_RULE_PKG.SYSTEM_EVENT_SEQ, 'RULE', ?, 'N', ?, ?,"
          + " 'ORDER', NULL, ?, 'HIST', ?, ?, 1)", SYSTEM_USER, task, order, hist, new Timestamp(System.currentTimeMillis()), text);
    }
  }

  /**
   * Completes the order's task at the history id in the status, as a user completes a task: its
   * history row ends in the completed task state, and the order enters the task that the
   * process's transition for the status names, or, with none and no other open task, completes.
   */
  private static void completeTask(Call call, long order, long hist, long status) throws SQLException {
    Object[] header = OmHandlerPkg.header(call, order);
    Object[] flow = OmHandlerPkg.flow(call, order, hist);
    Object completedState = call.value("SELECT MIN(s.STATE_ID) FROM OM_STATE s, OM_TASK_STATE t WHERE t.TASK_ID = ?"
        + " AND t.TASK_TYPE = ? AND s.STATE_ID = t.STATE_ID AND s.STATE_MNEMONIC = 'completed'", flow[0], flow[1]);
    OmHandlerPkg.completeTask(call, order, hist, completedState, status, SYSTEM_USER, null);
    try (ResultSet next = call.query("SELECT PROCESS_ID_TO, PROCESS_POSITION_ID_TO FROM OM_PROCESS_CONTROL WHERE PROCESS_ID = ?"
        + " AND PROCESS_POSITION_ID = ? AND PROCESS_STATUS_ID = ?", flow[3], flow[4], status)) {
      if (next.next()) {
        OmHandlerPkg.enterTask(call, order, next.getLong(1), next.getLong(2), (String) flow[6], SYSTEM_USER, (Long) flow[7],
            (Long) header[2]);
        return;
      }
    }
    if (call.value("SELECT 1 FROM OM_ORDER_FLOW WHERE ORDER_SEQ_ID = ?", order) == null) {
      OmHandlerPkg.setOrderState(call, order, OmHandlerPkg.COMPLETED, SYSTEM_USER, null);
      OmOrderJeopardyPkg.checkTimers(call, order, OmHandlerPkg.COMPLETED, null);
    }
  }
}
