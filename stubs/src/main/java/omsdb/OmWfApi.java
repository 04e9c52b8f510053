// Stand-in for the product's database package om_wf_api (PL/SQL, which can't be had): the members
// that the program calls, on the embedded database.
package omsdb;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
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
   * the order transition before it left to start. An order runs an orchestration process (OM_PROCESS
   * of type ORCHESTRATION) through its orchestration plan, which the orchestration part creates;
   * that part is not in the tree (see OmOrchestrationPkg), and the stand-in's transitions enter
   * the positions of processes (OM_PROCESS_START_POSITION, OM_PROCESS_CONTROL) only, so none.
   */
  public static List<Object[]> getPendingOrchProcesses(Call call) throws SQLException {
    return new ArrayList<Object[]>();
  }

  /**
   * om_wf_api.get_completed_orch_comp_tasks: the order component tasks (OM_T_OM_LONGS) that the
   * member before it completed. Order components are those of an orchestration plan, which the
   * orchestration part, not in the tree, creates (see OmOrchestrationPkg); no task the stand-in's
   * flows enter belongs to one, so none.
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

  /**
   * om_wf_api.is_comp_in_squential_context: whether the order's task at the history id is a
   * compensation task of a sequential compensation context. The contexts are those of the order's
   * compensation plans; the stand-in's plans (OmCompensationApiPkg.plan) are of a single stage
   * (SINGLE), with no sequential context, so N. An unknown order raises ORA-20012.
   */
  @Params({"a_order_seq_id", "a_hist_seq_id", "a_is_in_squential_context"})
  public static void isCompInSquentialContext(Call call) throws SQLException {
    OmHandlerPkg.orderHeader(call, call.getLong("a_order_seq_id"));
    call.set("a_is_in_squential_context", "N");
  }

  // ---------------------------------------------------------------- order histories

  /**
   * om_wf_api.get_order_state_history: the cursor of the order's order state changes
   * (OM_HIST$ORDER_STATE) in the order they were recorded: state, its mnemonic (OM_OSPOLICY_STATE), start,
   * completion (the start of the next change; for the order's state, its start), author, reason.
   * An unknown order raises -20012.
   */
  @Params({"a_cursor", "a_order_seq_id"})
  public static void getOrderStateHistory(Call call) throws SQLException {
    Long order = existingOrder(call);
    call.set("a_cursor", call.query("SELECT h.STATE_ID, s.MNEMONIC, h.ORD_TXN_START_DATE, NVL(LEAD(h.ORD_TXN_START_DATE)"
        + " OVER (ORDER BY h._ROWID_), CASE WHEN h.STATE_ID = o.ORD_STATE_ID THEN h.ORD_TXN_START_DATE END), h.ORD_TXN_AUTHOR,"
        + " h.ORD_TXN_REASON FROM OM_HIST$ORDER_STATE h JOIN OM_ORDER_HEADER o ON o.ORDER_SEQ_ID = h.ORDER_SEQ_ID"
        + " LEFT JOIN OM_OSPOLICY_STATE s ON s.ID = h.STATE_ID WHERE h.ORDER_SEQ_ID = ? ORDER BY h._ROWID_", order));
  }

  /**
   * om_wf_api.get_order_history: the cursor of the order's task history (OM_HIST$ORDER_HEADER), a
   * row for each history id in order: history id, task state, the status the task completed with,
   * entered, left, author, the history id before it, task, task type, transition type (C, control),
   * expected completion, parent history id, data node index, id and type, process (the open task's,
   * else the process of the order's cartridge that has the task at a position), business time,
   * value, execution mode, whether the position shows in the process history, context id, base
   * history id, component node index; and the order's completion date and reference. An unknown
   * order raises -20012.
   */
  @Params({"a_cursor", "a_completion_date", "a_reference", "a_order_seq_id", "a_version"})
  public static void getOrderHistory(Call call) throws SQLException {
    Long order = existingOrder(call);
    try (ResultSet header = call.query("SELECT ORD_COMPLETION_DATE, REFERENCE_NUMBER FROM OM_ORDER_HEADER WHERE ORDER_SEQ_ID = ?",
        order)) {
      header.next();
      call.set("a_completion_date", header.getTimestamp(1));
      call.set("a_reference", header.getString(2));
    }
    call.set("a_cursor", call.query("SELECT t.HIST_SEQ_ID, t.HIST_ORDER_STATE_ID, t.PROCESS_STATUS_ID, t.TIMESTAMP_IN,"
        + " t.TIMESTAMP_OUT, t.AUTHOR, LAG(t.HIST_SEQ_ID) OVER (ORDER BY t.HIST_SEQ_ID), t.TASK_ID, t.TASK_TYPE, 'C',"
        + " t.COMPLETION_DATE_EXPECTED, NULL, NULL, NULL, NULL, t.PROCESS_ID, NULL, NULL, t.EXECUTION_MODE,"
        + " NVL((SELECT MAX(p.SHOW_IN_PROCESS_HISTORY) FROM OM_PROCESS_POSITION p WHERE p.PROCESS_ID = t.PROCESS_ID"
        + " AND p.TASK_ID = t.TASK_ID AND p.TASK_TYPE = t.TASK_TYPE), 'Y'), NULL, NULL, t.COMPONENT_NODE_INDEX FROM ("
        + TASK_HISTORY + ") t ORDER BY t.HIST_SEQ_ID", order));
  }

  /**
   * The task history rows of the order (the parameter) with the process of each: the open task's
   * (OM_ORDER_FLOW), else the first process of the order's cartridge that has the task at a
   * position, else the order's.
   */
  private static final String TASK_HISTORY = "SELECT hh.*, COALESCE(f.PROCESS_ID, (SELECT MIN(p.PROCESS_ID) FROM OM_PROCESS_POSITION p"
      + " WHERE p.TASK_ID = hh.TASK_ID AND p.TASK_TYPE = hh.TASK_TYPE AND p.CARTRIDGE_ID = h.CARTRIDGE_ID), h.PROCESS_ID) PROCESS_ID,"
      + " f.COORD_SET_ID FROM OM_HIST$ORDER_HEADER hh JOIN OM_ORDER_HEADER h ON h.ORDER_SEQ_ID = hh.ORDER_SEQ_ID"
      + " LEFT JOIN OM_ORDER_FLOW f ON f.ORDER_SEQ_ID = hh.ORDER_SEQ_ID AND f.HIST_SEQ_ID = hh.HIST_SEQ_ID WHERE hh.ORDER_SEQ_ID = ?";

  /**
   * om_wf_api.get_hist_flow_perspective: the order's process flow, for the compensation given
   * (kept; 0 when none): the cursor of its task history rows (history id, parent history id (none:
   * the stand-in's processes have no subprocesses), task, task type, task state, coordinator set,
   * data node index, id and type, execution mode, context id (the compensation of the version of
   * the order that the row makes, see OmCompensationApiPkg.version), entered, left, author, expected
   * completion, and for a row at which a task completed that the compensation given redid or undid,
   * its compensating task's history id (its plan row's) and that task's execution mode and state as
   * its last row has them), the cursor of the links between them (history id, the history id it
   * follows: the first row of a compensating task follows the row it compensates, a row of a task
   * whose row before has not completed follows that row, and any other row the last row before it
   * at which a task completed) and the cursor of the first history id of the process. The flow is
   * that of the order's process tasks; before the order enters one, that of its creation task. An
   * unknown order raises -20012.
   */
  @Params({"a_order_seq_id", "a_amendment_id", "a_nodes", "a_links", "a_first_hist_ids"})
  public static void getHistFlowPerspective(Call call) throws SQLException {
    getFlowLatestHop(call);
    call.set("a_first_hist_ids", call.query("SELECT MIN(HIST_SEQ_ID) FROM OM_HIST$ORDER_HEADER hh WHERE ORDER_SEQ_ID = ?"
        + FLOW + " HAVING MIN(HIST_SEQ_ID) IS NOT NULL", call.getLong("a_order_seq_id")));
  }

  /**
   * om_wf_api.get_flow_latest_hop: the order's process flow as get_hist_flow_perspective gives it,
   * its nodes and links.
   */
  @Params({"a_order_seq_id", "a_amendment_id", "a_nodes", "a_links"})
  public static void getFlowLatestHop(Call call) throws SQLException {
    Long order = existingOrder(call);
    Long amendment = call.getLong("a_amendment_id");
    long compensation = amendment == null ? 0L : amendment;
    call.set("a_amendment_id", compensation);
    Object[][] versions = OmOrdInstPkg.versions(call, order, call.query("SELECT HIST_SEQ_ID FROM OM_HIST$ORDER_HEADER hh"
        + " WHERE ORDER_SEQ_ID = ?" + FLOW, order));
    call.set("a_nodes", call.query("WITH v(HIST_SEQ_ID, CONTEXT_ID, BASE_HIST_ID) AS (SELECT * FROM UNNEST(CAST(? AS NUMBER ARRAY),"
        + " CAST(? AS NUMBER ARRAY), CAST(? AS NUMBER ARRAY))) SELECT hh.HIST_SEQ_ID, NULL, hh.TASK_ID, hh.TASK_TYPE,"
        + " hh.HIST_ORDER_STATE_ID, hh.COORD_SET_ID, NULL, NULL, NULL, hh.EXECUTION_MODE, v.CONTEXT_ID, hh.TIMESTAMP_IN,"
        + " hh.TIMESTAMP_OUT, hh.AUTHOR, hh.COMPLETION_DATE_EXPECTED, p.COMP_HIST_SEQ_ID, c.EXECUTION_MODE, c.HIST_ORDER_STATE_ID"
        + " FROM (" + TASK_HISTORY + ") hh JOIN v ON v.HIST_SEQ_ID = hh.HIST_SEQ_ID LEFT JOIN OM_COMPENSATION_API_PKG.PLAN p"
        + " ON p.ORDER_SEQ_ID = hh.ORDER_SEQ_ID AND p.HIST_SEQ_ID = hh.HIST_SEQ_ID AND p.COMPENSATION_ID = ?"
        + " AND p.COMP_HIST_SEQ_ID IS NOT NULL LEFT JOIN OM_HIST$ORDER_HEADER c ON c.ORDER_SEQ_ID = p.ORDER_SEQ_ID"
        + " AND c.HIST_SEQ_ID = (SELECT MAX(w.HIST_SEQ_ID) FROM v w WHERE w.CONTEXT_ID = p.COMPENSATION_ID"
        + " AND w.BASE_HIST_ID = p.HIST_SEQ_ID) ORDER BY hh.HIST_SEQ_ID", versions[0], versions[1], versions[2], order,
        compensation));
    call.set("a_links", call.query("SELECT HIST_SEQ_ID, HIST_SEQ_ID_FROM FROM (SELECT hh.HIST_SEQ_ID, COALESCE((SELECT p.HIST_SEQ_ID"
        + " FROM OM_COMPENSATION_API_PKG.PLAN p WHERE p.ORDER_SEQ_ID = hh.ORDER_SEQ_ID AND p.COMP_HIST_SEQ_ID = hh.HIST_SEQ_ID),"
        + " CASE WHEN LAG(hh.PROCESS_STATUS_ID) OVER t IS NULL THEN LAG(hh.HIST_SEQ_ID) OVER t END,"
        + " MAX(CASE WHEN hh.PROCESS_STATUS_ID IS NOT NULL THEN hh.HIST_SEQ_ID END) OVER (ORDER BY hh.HIST_SEQ_ID ROWS BETWEEN"
        + " UNBOUNDED PRECEDING AND 1 PRECEDING)) HIST_SEQ_ID_FROM FROM OM_HIST$ORDER_HEADER hh WHERE hh.ORDER_SEQ_ID = ?" + FLOW
        + " WINDOW t AS (PARTITION BY hh.TASK_ID, hh.TASK_TYPE ORDER BY hh.HIST_SEQ_ID)) WHERE HIST_SEQ_ID_FROM IS NOT NULL"
        + " ORDER BY HIST_SEQ_ID", order));
  }

  /**
   * The condition that a task history row (hh) is of the order's process flow: a process task,
   * or the creation task of an order that has entered none.
   */
  private static final String FLOW = " AND (hh.TASK_TYPE <> 'C' OR NOT EXISTS (SELECT 1 FROM OM_HIST$ORDER_HEADER p"
      + " WHERE p.ORDER_SEQ_ID = hh.ORDER_SEQ_ID AND p.TASK_TYPE <> 'C'))";

  /**
   * om_wf_api.add_order_thread: starts another thread of the order's process at the position of
   * the process that a_position names, by its mnemonic, or by its task (with a_task_type): the
   * order enters that task (a history row and a flow row, received, and the task's events), with
   * the data nodes that om_ord_inst_pkg.v_create_nodes1 holds. An unknown order raises -20012; a
   * position that the process does not have -20041.
   */
  @Params({"a_order_seq_id", "a_order_view_seq_id", "a_process_id", "a_position", "a_task_type"})
  public static void addOrderThread(Call call) throws SQLException {
    Long order = existingOrder(call);
    Long process = call.getLong("a_process_id");
    String type = call.getString("a_task_type");
    Object position = type == null
        ? call.value("SELECT MIN(PROCESS_POSITION_ID) FROM OM_PROCESS_POSITION WHERE PROCESS_ID = ? AND POSITION_MNEMONIC = ?",
            process, call.getString("a_position"))
        : call.value("SELECT MIN(PROCESS_POSITION_ID) FROM OM_PROCESS_POSITION WHERE PROCESS_ID = ? AND TASK_ID = ?"
            + " AND TASK_TYPE = ?", process, call.getLong("a_position"), type);
    if (position == null) {
      throw call.error(-20041, "No position " + call.getString("a_position") + " in process " + process);
    }
    long hist = OmHandlerPkg.enterTask(call, order, process, ((Number) position).longValue(), "D", null, 0L,
        (Long) OmHandlerPkg.header(call, order)[2]);
    OmOrdInstPkg.saveNodes(call, order, hist, null);
  }

  /** The order id of the call (a_order_seq_id); an order that is not in OM_ORDER_HEADER raises -20012. */
  static Long existingOrder(Call call) throws SQLException {
    Long order = call.getLong("a_order_seq_id");
    if (call.value("SELECT 1 FROM OM_ORDER_HEADER WHERE ORDER_SEQ_ID = ?", order) == null) {
      throw call.error(-20012, "Order " + order + " not found");
    }
    return order;
  }

  // ---------------------------------------------------------------- compensation (plans: OmCompensationApiPkg)

  /**
   * om_wf_api.create_compensating_task (CreateCompensatingTaskProxy): the order enters the task of
   * a compensation at its process position in the execution mode (REDO, UNDO), for the user, as
   * the order enters a task; the task of the plan it compensates (the history id affected) is
   * started. Gives back the new history id; the task's events follow with om_event_pkg.get_events.
   */
  @Params({"a_affected_hist_seq_id", "a_order_seq_id", "a_process_id", "a_process_position_id", "a_task_id", "a_task_type",
      "a_author", "a_parent_hist_seq_id", "a_coord_set_id", "a_cartridge_id", "a_execution_mode", "a_auto_complete_status_id",
      "a_new_hist_seq_id"})
  public static void createCompensatingTask(Call call) throws SQLException {
    long order = existingOrder(call);
    long hist = OmHandlerPkg.enterTask(call, order, call.getLong("a_process_id"), call.getLong("a_process_position_id"),
        call.getString("a_execution_mode"), call.getString("a_author"), call.getLong("a_coord_set_id"), call.getLong("a_cartridge_id"));
    call.update("UPDATE OM_COMPENSATION_API_PKG.PLAN SET STATE_ID = 1, COMP_HIST_SEQ_ID = ? WHERE ORDER_SEQ_ID = ?"
        + " AND HIST_SEQ_ID = ? AND STATE_ID = 0", hist, order, call.getLong("a_affected_hist_seq_id"));
    call.set("a_new_hist_seq_id", hist);
  }

  /**
   * om_wf_api.complete_task_no_compensation (CompleteTaskWithNoCompensation): the task of the
   * order's plan at the history id needs no compensation; it is done.
   */
  @Params({"a_order_seq_id", "a_hist_seq_id"})
  public static void completeTaskNoCompensation(Call call) throws SQLException {
    call.update("UPDATE OM_COMPENSATION_API_PKG.PLAN SET STATE_ID = 2 WHERE ORDER_SEQ_ID = ? AND HIST_SEQ_ID = ? AND STATE_ID = 0",
        existingOrder(call), call.getLong("a_hist_seq_id"));
  }

  /**
   * om_wf_api.build_cancellation_plan (BuildCancellationPlanByOrderProxy): the plan of the order's
   * cancellation (its last cancellation not completed, which starts with it when its grace period
   * queued it), its tasks to undo (see OmCompensationApiPkg.plan), its open tasks and their count,
   * the compensation and its stage (SINGLE: the order is not orchestrated).
   */
  @Params({"a_order_seq_id", "a_cursor", "a_incomplete_count", "a_compensation_id", "a_stage"})
  public static void buildCancellationPlan(Call call) throws SQLException {
    long compensation = ((Number) call.value("SELECT MAX(COMPENSATION_ID) FROM OM_COMPENSATION_API_PKG.COMPENSATION"
        + " WHERE ORDER_SEQ_ID = ? AND COMPENSATION_TYPE = 'C' AND COMPLETION_DATE IS NULL", existingOrder(call))).longValue();
    OmCompensationApiPkg.plan(call, compensation, "U");
    OmCompensationApiPkg.openTasks(call, compensation);
    call.set("a_compensation_id", compensation);
  }

  /**
   * om_wf_api.build_compensation_plan (BuildCompensationPlanByOrderProxy): the plan of the order's
   * amendment compensation, its tasks to redo (see OmCompensationApiPkg.plan: each completed task,
   * whose compensation starter weighs the changed data; the example's tasks ask for no in-progress
   * task to be included, a_task_hist_ids, and none is planned), its open tasks and their count, the
   * compensation, its type, stage (SINGLE, none before) and amendment order, and no incomplete
   * compensated tasks.
   */
  @Params({"a_node_ids", "a_add_tasks", "a_cursor", "a_incomplete_count", "a_order_seq_id", "a_compensation_id",
      "a_compensation_type", "a_previous_stage", "a_stage", "a_amendment_order_id", "a_matched_node_ids",
      "a_matched_removed_node_ids", "a_task_hist_ids", "a_incomplete_compensatees"})
  public static void buildCompensationPlan(Call call) throws SQLException {
    existingOrder(call);
    long compensation = call.getLong("a_compensation_id");
    OmCompensationApiPkg.plan(call, compensation, "R");
    compensationPlan(call, compensation);
    call.set("a_previous_stage", "SINGLE");
    call.set("a_amendment_order_id", OmCompensationApiPkg.amendmentOrder(call, compensation));
    call.set("a_incomplete_compensatees", new Object[0]);
  }

  /**
   * om_wf_api.insert_amendment_header_info (AddAmendmentHeaderInfo): the order's latest amendment,
   * the last amendment compensation not completed (its id, history id, revision and type; the
   * ones given when there is none), which starts when it is the compensation given; else the
   * compensation given, superseded by it, is skipped and completes (as amend skips a queued one).
   */
  @Params({"a_order_seq_id", "a_compensation_id", "a_amendment_hist_seq_id", "a_author", "a_cartridge_id",
      "a_latest_amendment_order_id", "a_compensation_type"})
  public static void insertAmendmentHeaderInfo(Call call) throws SQLException {
    Long order = existingOrder(call);
    Object[] latest = OmHandlerPkg.row(call, "SELECT COMPENSATION_ID, HIST_SEQ_ID, AMENDMENT_ORDER_SEQ_ID, COMPENSATION_TYPE"
        + " FROM OM_COMPENSATION_API_PKG.COMPENSATION WHERE ORDER_SEQ_ID = ? AND COMPENSATION_TYPE = 'A' AND COMPLETION_DATE IS NULL"
        + " ORDER BY COMPENSATION_ID DESC", order);
    if (latest == null) {
      latest = new Object[] {call.getLong("a_compensation_id"), call.getLong("a_amendment_hist_seq_id"), -1L, "A"};
    } else if (latest[0].equals(call.getLong("a_compensation_id"))) {
      OmCompensationApiPkg.start(call, (Long) latest[0]);
    } else {
      call.update("UPDATE OM_COMPENSATION_API_PKG.COMPENSATION SET SKIPPED_AMENDING = 'Y', COMPLETION_DATE = ? WHERE ORDER_SEQ_ID = ?"
          + " AND COMPENSATION_ID = ? AND COMPENSATION_TYPE = 'A' AND COMPLETION_DATE IS NULL",
          new Timestamp(System.currentTimeMillis() / 1000 * 1000).toString(), order, call.getLong("a_compensation_id"));
    }
    call.set("a_compensation_id", latest[0]);
    call.set("a_amendment_hist_seq_id", latest[1]);
    call.set("a_latest_amendment_order_id", latest[2]);
    call.set("a_compensation_type", latest[3]);
  }

  /**
   * om_wf_api.get_compensation_plan (GetCompensationPlanProxy): the order's compensation in
   * progress, its type, open tasks, their count and its stage.
   */
  @Params({"a_order_seq_id", "a_compensation_id", "a_compensation_type", "a_cursor", "a_incomplete_count", "a_stage"})
  public static void getCompensationPlan(Call call) throws SQLException {
    compensationPlan(call, OmCompensationApiPkg.current(call, existingOrder(call)));
  }

  /**
   * om_wf_api.update_compensation_plan (BuildCompensationPlanByCompHistIDProxy): the plan of the
   * order's compensation in progress once a compensating task has completed (the plan's rows are
   * done with their tasks): as get_compensation_plan, with the compensation's amendment order
   * and no amended nodes, no previous stage and no incomplete compensated tasks.
   */
  @Params({"a_node_ids", "a_add_tasks", "a_cursor", "a_incomplete_count", "a_target_order_seq_id", "a_compensation_id",
      "a_compensation_type", "a_previous_stage", "a_stage", "a_amendment_order_id", "a_comp_hist_seq_id",
      "a_last_comp_hist_seq_id", "a_order_seq_id", "a_incomplete_compensatees", "a_candidate_completion"})
  public static void updateCompensationPlan(Call call) throws SQLException {
    long compensation = OmCompensationApiPkg.current(call, existingOrder(call));
    compensationPlan(call, compensation);
    call.set("a_target_order_seq_id", call.getLong("a_order_seq_id"));
    call.set("a_amendment_order_id", OmCompensationApiPkg.amendmentOrder(call, compensation));
    call.set("a_node_ids", new Object[0]);
    call.set("a_previous_stage", "SINGLE");
    call.set("a_incomplete_compensatees", new Object[0]);
  }

  /** Sets get_compensation_plan's out parameters for the compensation: it, its type, open tasks, their count and stage. */
  private static void compensationPlan(Call call, long compensation) throws SQLException {
    call.set("a_compensation_id", compensation);
    call.set("a_compensation_type", call.value("SELECT COMPENSATION_TYPE FROM OM_COMPENSATION_API_PKG.COMPENSATION"
        + " WHERE COMPENSATION_ID = ?", compensation));
    OmCompensationApiPkg.openTasks(call, compensation);
  }
}
