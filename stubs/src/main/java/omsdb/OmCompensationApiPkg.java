// Stand-in for the product's database package om_compensation_api_pkg (PL/SQL, which can't be
// had): the members that the program calls, on the embedded database.
package omsdb;

import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * om_compensation_api_pkg: the compensations of orders (fallouts, amendments, cancellations),
 * kept in OM_COMPENSATION_API_PKG.COMPENSATION by the members that start them.
 */
public final class OmCompensationApiPkg {

  private OmCompensationApiPkg() {
  }

  /**
   * om_compensation_api_pkg.get_order_compensations: the cursor of the order's compensations
   * (id, type F/A/C, submitted, started, completed, amendment order, skipped Y/N, version) in the
   * order they were submitted, and the order they compensate (the order itself). Application
   * error 20012 for an order that does not exist.
   */
  @Params({"a_order_seq_id", "a_cursor", "a_base_order_seq_id"})
  public static void getOrderCompensations(Call call) throws SQLException {
    Long orderId = call.getLong("a_order_seq_id");
    if (call.value("SELECT 1 FROM OM_ORDER_HEADER WHERE ORDER_SEQ_ID = ?", orderId) == null) {
      throw call.error(20012, "Order " + orderId + " does not exist");
    }
    call.set("a_base_order_seq_id", orderId);
    call.set("a_cursor", call.query("SELECT COMPENSATION_ID, COMPENSATION_TYPE, SUBMIT_DATE, START_DATE, COMPLETION_DATE,"
        + " AMENDMENT_ORDER_SEQ_ID, SKIPPED_AMENDING, VERSION FROM OM_COMPENSATION_API_PKG.COMPENSATION WHERE ORDER_SEQ_ID = ?"
        + " ORDER BY SUBMIT_DATE, COMPENSATION_ID", orderId));
  }

  /**
   * om_compensation_api_pkg.submit_fallout (SubmitFalloutProxy): the fallout raised on the order
   * for its data at the fallout nodes' instances. The instances are kept with its history id and
   * their values (FALLOUT_NODE_INSTANCE); its compensation goes back to the last history id at
   * which their data changed and redoes the tasks completed since (see {@link #plan}). With nothing
   * to redo (no instance of the fallout's nodes, or no such task) the order fails: it waits for a
   * revision and the compensation id is -1. Else a fallout compensation (type F) is recorded and
   * starts at once, the order amending (a_immediate_fallout Y), when the grace period (a_timeout)
   * is 0; otherwise the order keeps its state, amending pending until the grace period ends, and
   * the compensation is queued (N). Application error 20012 for an order that does not exist.
   */
  @Params({"a_order_seq_id", "a_order_hist_seq_id", "a_fallout_id", "a_author", "a_reason", "a_timeout", "a_interval",
      "a_fallout_node_indexes", "a_compensation_id", "a_immediate_fallout", "a_order_jeopardy_timers",
      "a_order_jeopardy_timer_checks"})
  public static void submitFallout(Call call) throws SQLException {
    long order = call.getLong("a_order_seq_id");
    OmHandlerPkg.header(call, order);
    String author = call.getString("a_author");
    String reason = call.getString("a_reason");
    Object[] indexes = call.getArray("a_fallout_node_indexes");
    long timeout = call.getLong("a_timeout") == null ? 0 : call.getLong("a_timeout");
    long hist = call.getLong("a_order_hist_seq_id");
    for (Object index : indexes == null ? new Object[0] : indexes) {
      call.update("INSERT INTO OM_COMPENSATION_API_PKG.FALLOUT_NODE_INSTANCE (ORDER_SEQ_ID, ORDER_NODE_INDEX, HIST_SEQ_ID,"
          + " NODE_VALUE_NUM, NODE_VALUE_TEXT, FALLOUT_ID) SELECT ORDER_SEQ_ID, ORDER_NODE_INDEX, ?, NODE_VALUE_NUM, NODE_VALUE_TEXT, ?"
          + " FROM OM_ORDER_INSTANCE WHERE ORDER_SEQ_ID = ? AND ORDER_NODE_INDEX = ?", hist, call.getLong("a_fallout_id"), order, index);
    }
    boolean failed = indexes == null || indexes.length == 0 || !compensates(call, order, falloutFrom(call, order, hist));
    long compensation = failed ? -1 : record(call, order, "F", null, hist, author, timeout <= 0);
    call.set("a_compensation_id", compensation);
    call.set("a_immediate_fallout", timeout <= 0 ? "Y" : "N");
    call.set("a_order_jeopardy_timers", new Object[0]);
    OmHandlerPkg.enterStateAfterGrace(call, order, failed ? OmHandlerPkg.WAITING_FOR_REVISION : OmHandlerPkg.AMENDING,
        failed ? 0 : timeout, author, reason, "a_order_jeopardy_timers", "a_order_jeopardy_timer_checks");
  }

  /**
   * The condition that a task history row (hh) of the order (first parameter) is a manual or
   * automated task that completed in the do mode after a history id (second parameter): a task
   * that a compensation from that history id redoes or undoes.
   */
  private static final String DONE = " AND hh.HIST_SEQ_ID > ? AND hh.PROCESS_STATUS_ID IS NOT NULL"
      + " AND NVL(hh.EXECUTION_MODE, 'D') = 'D' AND hh.TASK_TYPE IN ('M', 'A')";

  /**
   * The history id a fallout raised at a history id goes back to: the last one, not after it, at
   * which the data of the instances it was raised on changed (0 when none).
   */
  private static long falloutFrom(Call call, long order, long hist) throws SQLException {
    return ((Number) call.value("SELECT NVL(MAX(h.HIST_SEQ_ID), 0) FROM OM_HIST$ORDER_INSTANCE h,"
        + " OM_COMPENSATION_API_PKG.FALLOUT_NODE_INSTANCE f WHERE f.ORDER_SEQ_ID = ? AND f.HIST_SEQ_ID = ?"
        + " AND h.ORDER_SEQ_ID = f.ORDER_SEQ_ID AND h.ORDER_NODE_INDEX = f.ORDER_NODE_INDEX AND h.HIST_SEQ_ID <= f.HIST_SEQ_ID",
        order, hist)).longValue();
  }

  /** Whether a compensation of the order from the history id has a task to redo or undo. */
  static boolean compensates(Call call, long order, long from) throws SQLException {
    return call.value("SELECT 1 FROM OM_HIST$ORDER_HEADER hh WHERE hh.ORDER_SEQ_ID = ?" + DONE, order, from) != null;
  }

  /**
   * Records a compensation of the order, of the type (F fallout, C cancellation, A amendment), for
   * the amendment order (null when none), raised at the history id (the fallout's, the
   * amendment's; null for a cancellation) by the author: started now, else (null start, queued)
   * when its plan is first made. Returns its id.
   */
  static long record(Call call, long order, String type, Long amendment, Long hist, String author, boolean started)
      throws SQLException {
    long compensation = ((Number) call.value("SELECT NVL(MAX(COMPENSATION_ID), 0) + 1 FROM OM_COMPENSATION_API_PKG.COMPENSATION"))
        .longValue();
    Timestamp now = new Timestamp(System.currentTimeMillis() / 1000 * 1000);
    call.update("INSERT INTO OM_COMPENSATION_API_PKG.COMPENSATION (COMPENSATION_ID, ORDER_SEQ_ID, COMPENSATION_TYPE,"
        + " SUBMIT_DATE, START_DATE, AMENDMENT_ORDER_SEQ_ID, SKIPPED_AMENDING, HIST_SEQ_ID, AUTHOR) VALUES (?, ?, ?, ?, ?, ?, 'N', ?, ?)",
        compensation, order, type, now, started ? now.toString() : null, amendment, hist, author);
    return compensation;
  }

  /**
   * The order's compensation context (OM_T_COMPENSATION), as the order readers give it: the
   * compensation in progress (started, not completed: id, stage SINGLE, type, amendment order and
   * history id) and the queued one (recorded, not started: id, type, amendment order (the order
   * itself for a cancellation, -1 for a fallout), history id (-1 for a cancellation) and author);
   * ids -1 when there is none.
   */
  static Object[] context(Call call, long order) throws SQLException {
    Object[] context = {-1L, null, null, -1L, -1L, -1L, null, -1L, -1L, ""};
    String sql = "SELECT COMPENSATION_ID, COMPENSATION_TYPE, CASE COMPENSATION_TYPE WHEN 'C' THEN ORDER_SEQ_ID"
        + " ELSE NVL(AMENDMENT_ORDER_SEQ_ID, -1) END, NVL(HIST_SEQ_ID, -1), NVL(AUTHOR, '') FROM OM_COMPENSATION_API_PKG.COMPENSATION"
        + " WHERE ORDER_SEQ_ID = ? AND COMPLETION_DATE IS NULL AND (START_DATE IS NULL) = ? ORDER BY COMPENSATION_ID DESC";
    Object[] current = OmHandlerPkg.row(call, sql, order, false);
    if (current != null) {
      System.arraycopy(new Object[] {current[0], "SINGLE", current[1], current[2], current[3]}, 0, context, 0, 5);
    }
    Object[] queued = OmHandlerPkg.row(call, sql, order, true);
    if (queued != null) {
      System.arraycopy(queued, 0, context, 5, 5);
    }
    return context;
  }

  /**
   * The order's compensation in progress (the last started and not completed; a queued one is not
   * in progress until it starts), null when none.
   */
  static Long current(Call call, long order) throws SQLException {
    Object compensation = call.value("SELECT MAX(COMPENSATION_ID) FROM OM_COMPENSATION_API_PKG.COMPENSATION WHERE ORDER_SEQ_ID = ?"
        + " AND START_DATE IS NOT NULL AND COMPLETION_DATE IS NULL", order);
    return compensation == null ? null : ((Number) compensation).longValue();
  }

  /**
   * The plan of the compensation (OM_COMPENSATION_API_PKG.PLAN), made the first time it is asked
   * for, when the compensation starts: a row for each manual or automated task of the order that
   * completed in the do mode after the history id the compensation goes back to (a fallout's, see
   * {@link #falloutFrom}; else 0, the order's start), at its completed history row, to redo (mode R)
   * or undo (U); the tasks of a fallout are its fallout tasks. A row is planned (state 0), started
   * when its compensating task is created (1, with that task's first history id) and done when
   * that task completes or needs no compensation (2).
   */
  static void plan(Call call, long compensation, String mode) throws SQLException {
    if (call.value("SELECT 1 FROM OM_COMPENSATION_API_PKG.PLAN WHERE COMPENSATION_ID = ?", compensation) != null) {
      return;
    }
    Object[] row = OmHandlerPkg.row(call, "SELECT ORDER_SEQ_ID, HIST_SEQ_ID, COMPENSATION_TYPE FROM"
        + " OM_COMPENSATION_API_PKG.COMPENSATION WHERE COMPENSATION_ID = ?", compensation);
    long from = "F".equals(row[2]) ? falloutFrom(call, (Long) row[0], (Long) row[1]) : 0L;
    start(call, compensation);
    call.update("INSERT INTO OM_COMPENSATION_API_PKG.PLAN (COMPENSATION_ID, ORDER_SEQ_ID, HIST_SEQ_ID, TASK_ID, TASK_TYPE,"
        + " PROCESS_ID, PROCESS_POSITION_ID, USERNAME, EXECUTION_MODE, FALLOUT_TASK, STATE_ID) SELECT ?, hh.ORDER_SEQ_ID,"
        + " hh.HIST_SEQ_ID, hh.TASK_ID, hh.TASK_TYPE, h.PROCESS_ID, (SELECT MIN(p.PROCESS_POSITION_ID) FROM OM_PROCESS_POSITION p"
        + " WHERE p.PROCESS_ID = h.PROCESS_ID AND p.TASK_ID = hh.TASK_ID AND p.TASK_TYPE = hh.TASK_TYPE), hh.AUTHOR, ?, ?, 0"
        + " FROM OM_HIST$ORDER_HEADER hh JOIN OM_ORDER_HEADER h ON h.ORDER_SEQ_ID = hh.ORDER_SEQ_ID WHERE hh.ORDER_SEQ_ID = ?" + DONE,
        compensation, mode, "F".equals(row[2]) ? "Y" : "N", row[0], from);
  }

  /**
   * Sets the plan's open tasks (a_cursor: the rows not done, a started row being done once its
   * compensating task has completed: history id, process, position, task, task type, user,
   * coordinator set, data node index, id and type (none), execution mode, compensating history id,
   * state, action, fallout task, component node index (none)), how many there are
   * (a_incomplete_count) and the plan's stage (a_stage: SINGLE, the order is not orchestrated).
   */
  static void openTasks(Call call, long compensation) throws SQLException {
    call.update("UPDATE OM_COMPENSATION_API_PKG.PLAN p SET STATE_ID = 2 WHERE COMPENSATION_ID = ? AND STATE_ID = 1 AND EXISTS"
        + " (SELECT 1 FROM OM_HIST$ORDER_HEADER hh WHERE hh.ORDER_SEQ_ID = p.ORDER_SEQ_ID AND hh.TASK_ID = p.TASK_ID"
        + " AND hh.EXECUTION_MODE = p.EXECUTION_MODE AND hh.HIST_SEQ_ID >= p.COMP_HIST_SEQ_ID AND hh.PROCESS_STATUS_ID IS NOT NULL)",
        compensation);
    call.set("a_incomplete_count", call.value("SELECT COUNT(*) FROM OM_COMPENSATION_API_PKG.PLAN WHERE COMPENSATION_ID = ? AND STATE_ID < 2",
        compensation));
    call.set("a_cursor", call.query("SELECT HIST_SEQ_ID, PROCESS_ID, PROCESS_POSITION_ID, TASK_ID, TASK_TYPE, USERNAME, 0, -1, -1,"
        + " NULL, EXECUTION_MODE, NVL(COMP_HIST_SEQ_ID, 0), STATE_ID, 'PROCESS', FALLOUT_TASK, -1 FROM OM_COMPENSATION_API_PKG.PLAN"
        + " WHERE COMPENSATION_ID = ? AND STATE_ID < 2 ORDER BY HIST_SEQ_ID", compensation));
    call.set("a_stage", "SINGLE");
  }

  /**
   * The history id of the task that the order's compensating task at a history id redoes or undoes:
   * the plan row started by the latest compensating task of that task and mode created at or before
   * the history id; 0 when the history id is of no compensating task.
   */
  static long compensatedHistId(Call call, long order, Long hist) throws SQLException {
    Object compensated = call.value("SELECT p.HIST_SEQ_ID" + COMPENSATING, order, hist);
    return compensated == null ? 0L : ((Number) compensated).longValue();
  }

  /**
   * The plan rows (p) of the order's compensating task at a history id (the parameters), the row
   * started by the latest compensating task of that task and mode created at or before the history
   * id first.
   */
  private static final String COMPENSATING = " FROM OM_HIST$ORDER_HEADER hh, OM_COMPENSATION_API_PKG.PLAN p"
      + " WHERE hh.ORDER_SEQ_ID = ? AND hh.HIST_SEQ_ID = ? AND p.ORDER_SEQ_ID = hh.ORDER_SEQ_ID AND p.TASK_ID = hh.TASK_ID"
      + " AND p.EXECUTION_MODE = hh.EXECUTION_MODE AND p.COMP_HIST_SEQ_ID <= hh.HIST_SEQ_ID ORDER BY p.COMP_HIST_SEQ_ID DESC";

  /**
   * The version of the order's data that its changes at a history id make: their change context
   * (a compensation, 0 for none) and the history id as of which they stand. The revised data that
   * an amendment applies at its history id is the amendment's, as of the order's start (0), where
   * the amendment goes back to; a compensating task's changes are its compensation's, as of the
   * task that it redoes or undoes; other changes are of the order's latest compensation raised
   * before them, as of their own history id.
   */
  static Object[] version(Call call, long order, long hist) throws SQLException {
    Object[] version = OmHandlerPkg.row(call, "SELECT COMPENSATION_ID, 0 FROM OM_COMPENSATION_API_PKG.COMPENSATION"
        + " WHERE ORDER_SEQ_ID = ? AND COMPENSATION_TYPE = 'A' AND HIST_SEQ_ID = ?", order, hist);
    if (version == null) {
      version = OmHandlerPkg.row(call, "SELECT p.COMPENSATION_ID, p.HIST_SEQ_ID" + COMPENSATING, order, hist);
    }
    return version != null ? version : new Object[] {call.value("SELECT NVL(MAX(COMPENSATION_ID), 0)"
        + " FROM OM_COMPENSATION_API_PKG.COMPENSATION WHERE ORDER_SEQ_ID = ? AND HIST_SEQ_ID < ?", order, hist), hist};
  }

  /**
   * The amendment (OM_T_AMENDMENT: matched order, compensation, type, change state, complete,
   * interval, grace period, reason, queued, in grace period, versioning, version, skipped order) of
   * the order that a revision submits (its creation task completing at the history id): none when
   * it matches no order (-1); else the revision is the matched order's (OM_ORDER_AMENDMENT), which
   * gets a history row of its own for the submission (the revision's creation task row) and,
   * unless the amendment is complete (its changes applied at once, with no compensation), an
   * amendment compensation (type A, of the revision, at that history id), which skips a queued
   * one, whose revision comes back; the matched order amends at once, entering the amending state
   * (change state Y) with the order jeopardy timers this starts, unless the amendment is queued or
   * the grace period pends it (as it does for submit_fallout). The amendment comes back in
   * a_amending_order. Returns the matched order's history id of the submission, null when the
   * revision amends no order.
   */
  static Long amend(Call call, long revision, long hist, Object[] amendment, String author, String reason)
      throws SQLException {
    long order = amendment == null ? -1 : ((Number) amendment[0]).longValue();
    if (order == -1) {
      return null;
    }
    Timestamp now = new Timestamp(System.currentTimeMillis() / 1000 * 1000);
    long submitted = OmHandlerPkg.nextHistId(call, order);
    call.update("INSERT INTO OM_HIST$ORDER_HEADER (ORDER_SEQ_ID, HIST_SEQ_ID, TASK_ID, TASK_TYPE, HIST_ORDER_STATE_ID,"
        + " EXECUTION_MODE, AUTHOR, TIMESTAMP_IN, TIMESTAMP_OUT, PROCESS_STATUS_ID) SELECT ?, ?, TASK_ID, TASK_TYPE,"
        + " HIST_ORDER_STATE_ID, 'D', ?, ?, ?, PROCESS_STATUS_ID FROM OM_HIST$ORDER_HEADER WHERE ORDER_SEQ_ID = ? AND HIST_SEQ_ID = ?",
        order, submitted, author, now, now, revision, hist);
    call.update("INSERT INTO OM_ORDER_AMENDMENT (ORDER_SEQ_ID, AMENDMENT_ORDER_ID) VALUES (?, ?)", order, revision);
    if ("Y".equals(amendment[4])) {
      return submitted;
    }
    long grace = amendment[6] == null ? 0 : ((Number) amendment[6]).longValue();
    boolean queued = "Y".equals(amendment[8]);
    boolean pending = !queued && "Y".equals(amendment[3]) && grace > 0;
    Object skipped = call.value("SELECT MAX(AMENDMENT_ORDER_SEQ_ID) FROM OM_COMPENSATION_API_PKG.COMPENSATION WHERE ORDER_SEQ_ID = ?"
        + " AND COMPENSATION_TYPE = 'A' AND START_DATE IS NULL AND COMPLETION_DATE IS NULL", order);
    call.update("UPDATE OM_COMPENSATION_API_PKG.COMPENSATION SET SKIPPED_AMENDING = 'Y', COMPLETION_DATE = ? WHERE ORDER_SEQ_ID = ?"
        + " AND COMPENSATION_TYPE = 'A' AND START_DATE IS NULL AND COMPLETION_DATE IS NULL", now.toString(), order);
    amendment[1] = record(call, order, "A", revision, submitted, author, !queued && !pending);
    amendment[2] = "A";
    amendment[8] = queued || pending ? "Y" : "N";
    amendment[9] = pending ? "Y" : "N";
    amendment[12] = skipped == null ? -1L : ((Number) skipped).longValue();
    if (!queued && "Y".equals(amendment[3])) {
      OmHandlerPkg.enterStateAfterGrace(call, order, OmHandlerPkg.AMENDING, grace, author, reason, "a_jeopardy_timers_4amended",
          "a_jeopardy_checks_4amended");
    }
    call.set("a_amending_order", amendment);
    return submitted;
  }

  /**
   * om_compensation_api_pkg.build_fallout_plan (BuildFalloutCompensationPlanProxy): the plan of the
   * fallout compensation, its tasks to redo (see {@link #plan}; the stand-in's processes have no
   * subprocesses, whose cascading tasks a_add_tasks would add), its open tasks and their count, and
   * its stage (SINGLE: the order is not orchestrated).
   */
  @Params({"a_order_seq_id", "a_compensation_id", "a_add_tasks", "a_cursor", "a_incomplete_count", "a_stage"})
  public static void buildFalloutPlan(Call call) throws SQLException {
    long compensation = call.getLong("a_compensation_id");
    plan(call, compensation, "R");
    openTasks(call, compensation);
  }

  /**
   * om_compensation_api_pkg.stop_compensation (StopCompensationProxy): the compensation, whose
   * plan is done, completes; gives back its amendment order (0 when it has none).
   */
  @Params({"a_order_seq_id", "a_compensation_id", "a_amendment_id"})
  public static void stopCompensation(Call call) throws SQLException {
    long compensation = call.getLong("a_compensation_id");
    call.update("UPDATE OM_COMPENSATION_API_PKG.COMPENSATION SET COMPLETION_DATE = ? WHERE COMPENSATION_ID = ?",
        new Timestamp(System.currentTimeMillis() / 1000 * 1000).toString(), compensation);
    call.set("a_amendment_id", amendmentOrder(call, compensation));
  }

  /** The compensation's amendment order, 0 when it has none. */
  static Object amendmentOrder(Call call, long compensation) throws SQLException {
    return call.value("SELECT NVL(AMENDMENT_ORDER_SEQ_ID, 0) FROM OM_COMPENSATION_API_PKG.COMPENSATION WHERE COMPENSATION_ID = ?",
        compensation);
  }

  /** The compensation starts now, unless it has started. */
  static void start(Call call, long compensation) throws SQLException {
    call.update("UPDATE OM_COMPENSATION_API_PKG.COMPENSATION SET START_DATE = NVL(START_DATE, ?) WHERE COMPENSATION_ID = ?",
        new Timestamp(System.currentTimeMillis() / 1000 * 1000).toString(), compensation);
  }

  /** The order's latest compensation (its change context), 0 when it has none. */
  static long latestContext(Call call, long order) throws SQLException {
    return ((Number) call.value("SELECT NVL(MAX(COMPENSATION_ID), 0) FROM OM_COMPENSATION_API_PKG.COMPENSATION"
        + " WHERE ORDER_SEQ_ID = ?", order)).longValue();
  }
}
