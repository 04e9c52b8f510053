// Stand-in for the product's database package om_wf_api (PL/SQL, which can't be had): the members
// that the program calls, on the embedded database.
package omsdb;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** om_wf_api: the workflow of orders. */
public final class OmWfApi {

  /** om_wf_api.v8: the version of the calls that pass it. */
  public static final int V8 = 8;

  private OmWfApi() {
  }

  /**
   * om_wf_api.get_order_state_pending_events: the cursor of the pending order state change events
   * (om_order_state_event_pending rows with no status) of the orders in the given order id ranges
   * (pairs of first and last id; all orders when there are none) that belong to the cluster
   * member: their slot is in its slot range, or they are among its high activity orders. In order
   * id and history id order.
   */
  @Params({"a_cursor", "a_min_slot", "a_max_slot", "a_total_slots", "a_high_activity_orders", "a_order_id_ranges"})
  public static void getOrderStatePendingEvents(Call call) throws SQLException {
    List<Object> parameters = new ArrayList<Object>();
    StringBuilder sql = new StringBuilder("SELECT ORDER_SEQ_ID, HIST_STATE_SEQ_ID, OLD_STATE_ID, NEW_STATE_ID, AUTHOR,"
        + " TXN_START_DATE, TXN_COMPLETE_DATE FROM OM_ORDER_STATE_EVENT_PENDING WHERE STATUS IS NULL");
    Object[] ranges = call.getArray("a_order_id_ranges");
    for (int i = 0; ranges != null && i + 1 < ranges.length; i += 2) {
      sql.append(i == 0 ? " AND (" : " OR ").append("ORDER_SEQ_ID BETWEEN ? AND ?").append(i + 3 < ranges.length ? "" : ")");
      parameters.add(ranges[i]);
      parameters.add(ranges[i + 1]);
    }
    sql.append(OmHandlerPkg.inSlots("ORDER_SEQ_ID", call.getInt("a_min_slot"), call.getInt("a_max_slot"),
        call.getInt("a_total_slots"), call.getArray("a_high_activity_orders"), parameters));
    call.set("a_cursor", call.query(sql.append(" ORDER BY ORDER_SEQ_ID, HIST_STATE_SEQ_ID").toString(), parameters.toArray()));
  }

  /** om_wf_api.del_order_state_pending_event: removes the order's pending state change event. */
  @Params({"a_order_seq_id", "a_hist_state_seq_id"})
  public static void delOrderStatePendingEvent(Call call) throws SQLException {
    call.update("DELETE FROM OM_ORDER_STATE_EVENT_PENDING WHERE ORDER_SEQ_ID = ? AND HIST_STATE_SEQ_ID = ?",
        call.getLong("a_order_seq_id"), call.getLong("a_hist_state_seq_id"));
  }

  /**
   * om_wf_api.get_jms_threads: the JMS threads (OM_T_JMS_THREADS) that the members before it in
   * the session have queued ({@link Call#addJmsThread}), which leave the queue.
   */
  public static List<Object[]> getJmsThreads(Call call) throws SQLException {
    return call.takeJmsThreads();
  }

  // ---------------------------------------------------------------- moving orders through tasks

  /**
   * om_wf_api.get_pending_orch_processes: the orchestration processes (OM_T_ORCH_PROCESSES) that
   * the order transition before it left to start; the stand-in's processes start none, so none.
   */
  public static List<Object[]> getPendingOrchProcesses(Call call) throws SQLException {
    return new ArrayList<Object[]>();
  }

  /**
   * om_wf_api.get_completed_orch_comp_tasks: the order component tasks (OM_T_OM_LONGS) that the
   * member before it completed; the stand-in's processes have no order components, so none.
   */
  public static List<Object> getCompletedOrchCompTasks(Call call) throws SQLException {
    return new ArrayList<Object>();
  }

  /**
   * om_wf_api.get_jump_info (ProcessExceptionProxy): the process exceptions that can be raised on
   * the task at the order history (OM_PROCESS_JUMP of its process: status, process, task jumped
   * to), the order's open tasks (task, type, state, user), and its reference, type and source;
   * application errors 20012 and 20006 as om_handler_pkg.sql_order_transition.
   */
  @Params({"a_exceptions", "a_active_tasks", "a_order_seq_id", "a_hist_seq_id", "a_reference", "a_order_type_id",
      "a_order_source_id", "a_author"})
  public static void getJumpInfo(Call call) throws SQLException {
    long order = call.getLong("a_order_seq_id");
    Object[] flow = OmHandlerPkg.flow(call, order, call.getLong("a_hist_seq_id"));
    Object[] header = OmHandlerPkg.header(call, order);
    call.set("a_exceptions", call.query("SELECT j.PROCESS_STATUS_ID, j.PROCESS_ID, p.TASK_ID, p.TASK_TYPE FROM OM_PROCESS_JUMP j,"
        + " OM_PROCESS_POSITION p WHERE j.PROCESS_ID = ? AND p.PROCESS_ID = j.PROCESS_ID_TO"
        + " AND p.PROCESS_POSITION_ID = j.PROCESS_POSITION_ID_TO ORDER BY j.PROCESS_STATUS_ID", flow[3]));
    call.set("a_active_tasks", call.query("SELECT TASK_ID, TASK_TYPE, STATE_ID, USERNAME FROM OM_ORDER_FLOW"
        + " WHERE ORDER_SEQ_ID = ? ORDER BY HIST_SEQ_ID", order));
    call.set("a_reference", call.value("SELECT REFERENCE_NUMBER FROM OM_ORDER_HEADER WHERE ORDER_SEQ_ID = ?", order));
    call.set("a_order_type_id", header[0]);
    call.set("a_order_source_id", header[1]);
  }

  // ---------------------------------------------------------------- order histories

  /**
   * om_wf_api.get_order_state_history: the cursor of the order's order state changes
   * (OM_HIST$ORDER_STATE) in the order they were recorded: state, its mnemonic (OM_OSPOLICY_STATE), start,
   * end (the start of the next change), author, reason. An unknown order raises -20012.
   */
  @Params({"a_cursor", "a_order_seq_id"})
  public static void getOrderStateHistory(Call call) throws SQLException {
    Long order = existingOrder(call);
    call.set("a_cursor", call.query("SELECT h.STATE_ID, s.MNEMONIC, h.ORD_TXN_START_DATE, LEAD(h.ORD_TXN_START_DATE)"
        + " OVER (ORDER BY h._ROWID_), h.ORD_TXN_AUTHOR, h.ORD_TXN_REASON FROM OM_HIST$ORDER_STATE h"
        + " LEFT JOIN OM_OSPOLICY_STATE s ON s.ID = h.STATE_ID WHERE h.ORDER_SEQ_ID = ? ORDER BY h._ROWID_",
        order));
  }

  /** The order id of the call (a_order_seq_id); an order that is not in OM_ORDER_HEADER raises -20012. */
  static Long existingOrder(Call call) throws SQLException {
    Long order = call.getLong("a_order_seq_id");
    if (call.value("SELECT 1 FROM OM_ORDER_HEADER WHERE ORDER_SEQ_ID = ?", order) == null) {
      throw call.error(-20012, "Order " + order + " not found");
    }
    return order;
  }
}
