// Stand-in for the product's database package om_handler_pkg (PL/SQL, which can't be had): the
// members that the program calls, and the functions that plain SQL calls as aliases, on the
// embedded database.
package omsdb;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** om_handler_pkg: orders, and the functions that the pollers, the order lists and the worklist call in their SQL. */
public final class OmHandlerPkg {

  private OmHandlerPkg() {
  }

  /**
   * om_handler_pkg.check_order_transitions: of the orders in an order state transaction
   * (OM_ORDER_HEADER.ORD_TARGET_STATE_ID a state: not null, no_id or no state) that belong to the cluster member, those whose grace
   * period (ORD_TXN_GRACE_INTERVAL, seconds or an interval, from ORD_TXN_START_DATE) is over, to be
   * transitioned (OM_T_ORDERS_TO_TRANSITION: order, the transaction's author in OM_HIST$ORDER_STATE,
   * reason, type, source), the others as
   * candidates, to be transitioned when none of their tasks runs, and the tasks the candidates are
   * at (OM_T_TASK_INSTANCES: order, history id, task, task type, cartridge, coordinator set, user
   * from OM_ORDER_FLOW).
   */
  @Params({"a_orders", "a_candidate_orders", "a_task_instances", "a_min_slot", "a_max_slot", "a_total_slots",
      "a_high_activity_orders"})
  public static void checkOrderTransitions(Call call) throws SQLException {
    List<Object> parameters = new ArrayList<Object>();
    String slots = inSlots("h.ORDER_SEQ_ID", call.getInt("a_min_slot"), call.getInt("a_max_slot"),
        call.getInt("a_total_slots"), call.getArray("a_high_activity_orders"), parameters);
    List<Object[]> orders = new ArrayList<Object[]>();
    List<Object[]> candidates = new ArrayList<Object[]>();
    List<Object> candidateIds = new ArrayList<Object>();
    Timestamp now = new Timestamp(System.currentTimeMillis());
    try (ResultSet header = call.query("SELECT h.ORDER_SEQ_ID, (SELECT MAX(s.ORD_TXN_AUTHOR) FROM OM_HIST$ORDER_STATE s"
        + " WHERE s.ORDER_SEQ_ID = h.ORDER_SEQ_ID AND s.ORD_TXN_START_DATE = h.ORD_TXN_START_DATE), h.ORD_TXN_REASON,"
        + " h.ORDER_TYPE_ID, h.ORDER_SOURCE_ID, h.ORD_TXN_START_DATE, h.ORD_TXN_GRACE_INTERVAL FROM OM_ORDER_HEADER h"
        + " WHERE h.ORD_TARGET_STATE_ID > 0" + slots + " ORDER BY h.ORDER_SEQ_ID", parameters.toArray())) {
      while (header.next()) {
        Object[] order = {header.getLong(1), header.getString(2), header.getString(3), header.getLong(4), header.getLong(5)};
        Timestamp start = header.getTimestamp(6);
        Object grace = header.getObject(7);
        Duration period = grace instanceof Duration ? (Duration) grace
            : Duration.ofMillis(grace == null ? 0 : Math.round(((Number) grace).doubleValue() * 1000));
        if (start == null || !start.toInstant().plus(period).isAfter(now.toInstant())) {
          orders.add(order);
        } else {
          candidates.add(order);
          candidateIds.add(order[0]);
        }
      }
    }
    List<Object[]> tasks = new ArrayList<Object[]>();
    try (ResultSet flow = call.query("SELECT ORDER_SEQ_ID, HIST_SEQ_ID, TASK_ID, TASK_TYPE, CARTRIDGE_ID, COORD_SET_ID,"
        + " USERNAME FROM OM_ORDER_FLOW WHERE ARRAY_CONTAINS(?, ORDER_SEQ_ID) ORDER BY ORDER_SEQ_ID, HIST_SEQ_ID",
        (Object) candidateIds.toArray())) {
      while (flow.next()) {
        tasks.add(new Object[] {flow.getLong(1), flow.getLong(2), flow.getLong(3), flow.getString(4), flow.getLong(5),
            flow.getLong(6), flow.getString(7)});
      }
    }
    call.set("a_orders", orders);
    call.set("a_candidate_orders", candidates);
    call.set("a_task_instances", tasks);
  }

  /**
   * The condition that a row's order belongs to a cluster member (the orders of all slots when
   * there is one slot): its slot, as om_handler_pkg.order_id_hash computes it (the order id modulo
   * the slot count, ClusterUtils.getClusterMemberIndex), is in the member's slot range, or it is
   * one of the member's high activity orders. Its values are added to the parameters.
   */
  static String inSlots(String column, Integer minimum, Integer maximum, Integer total, Object[] highActivityOrders,
      List<Object> parameters) {
    if (total == null || total <= 1) {
      return "";
    }
    parameters.add(total);
    parameters.add(minimum);
    parameters.add(maximum);
    parameters.add(highActivityOrders == null ? new Object[0] : highActivityOrders);
    return " AND (MOD(" + column + ", ?) BETWEEN ? AND ? OR ARRAY_CONTAINS(?, " + column + "))";
  }

  /** order_id_hash: the cluster slot of the order among the given number of slots (the order id modulo the slots). */
  public static Integer orderIdHash(Long orderId, Integer totalSlots) {
    return orderId == null || totalSlots == null || totalSlots == 0 ? null : (int) (orderId % totalSlots);
  }

  /**
   * get_grace_period_expiry: when the grace period of the order's pending state transaction ends,
   * its start plus the grace interval (seconds); null when no transaction is pending (the target
   * state is null, no_id or no state).
   */
  public static Timestamp getGracePeriodExpiry(Integer targetStateId, Timestamp transactionStart, Long graceSeconds) {
    if (targetStateId == null || targetStateId <= 0 || transactionStart == null) {
      return null;
    }
    return new Timestamp(transactionStart.getTime() + (graceSeconds == null ? 0 : graceSeconds) * 1000);
  }

  // ---------------------------------------------------------------- moving orders through tasks and order states

  /** Order states (OrderState.Type ordinals, om_const_pkg.ord_state_*). */
  static final int NO_STATE = 0;
  static final int NOT_STARTED = 1;
  static final int SUSPENDED = 2;
  static final int CANCELLED = 3;
  static final int IN_PROGRESS = 4;
  static final int AMENDING = 5;
  static final int CANCELLING = 6;
  static final int COMPLETED = 7;
  static final int WAITING_FOR_REVISION = 8;
  static final int ABORTED = 9;
  static final int FAILED = 10;

  /** The task state an order enters a task in (received), and the execution modes of a task and their failed modes. */
  static final long RECEIVED = 1;
  private static final String NORMAL_MODES = "DARU";
  private static final String FAILED_MODES = "EBSV";

  /** The grace interval (seconds, the most OM_ORDER_HEADER.ORD_TXN_GRACE_INTERVAL holds) of an infinite grace period. */
  static final long INFINITE_GRACE = 999999999L;

  /**
   * om_handler_pkg.sql_order_transition (OrderTransitionProxy, generic): moves the task instance
   * of the order history (its OM_ORDER_FLOW row) on. With a process status, the task is completed
   * in that status: its history row ends in the new task state, and the order enters the task
   * that the process's transition for the status names (OM_PROCESS_CONTROL; from the creation task,
   * the first task of the order's process, OM_ORDER_FLOW_START, and a not started or cancelled order
   * is in progress), with a new history row and flow row in the received state; with no transition
   * and no other open task the order completes. A task that redoes or undoes a task of a
   * compensation (execution mode R, U) enters no task: the compensation's plan goes on; nor does
   * the creation task of a revision (a_amending_order, see OmCompensationApiPkg.amend), which
   * completes, its order amending the order it matched; the new history id is then that of the
   * amendment in the matched order, negated. Without
   * a status, the task changes state (accepted, received, assigned, a suspended state) under a new
   * history id; the transition modes move it into or out of its failed execution mode, in the state
   * given (fail and retry give received) or, given n/a (0, as ResolveFailure does), in its own. Each task
   * entered queues its automation events. Application errors: 20012 unknown order, 20006 no open
   * task at the history id, 20049 a status the task does not have, 20074 a state the task does not
   * have, 20023 a task accepted by another user.
   */
  @Params({"a_order_seq_id", "a_hist_seq_id", "a_hist_seq_id_new", "a_parent_hist_seq_id_new", "a_new_ord_state_id",
      "a_new_process_status_id", "a_new_state_id", "a_source_state_id", "a_task_id", "a_assigned_user", "a_privilege",
      "a_author", "a_source_process_id", "a_source_position_id", "a_source_coord_set_id", "a_source_parent_hist_id",
      "a_new_process_id", "a_new_process_position_id", "a_is_request_in_workstream", "a_bypass_security", "a_amending_order",
      "a_reason", "a_is_order_complete", "a_is_order_to_transition", "a_any_data_update", "a_transition_mode",
      "a_transition_reason", "a_transition_message", "a_jeopardy_timers_4amended", "a_jeopardy_checks_4amended",
      "a_jeopardy_timers", "a_jeopardy_checks", "a_tasks_skip_grace_period", "a_process_status",
      "a_task_transition_metrics"})
  public static void sqlOrderTransition(Call call) throws SQLException {
    transition(call);
  }

  /** om_handler_pkg.sql_order_transition_2 (OrderTransitionProxy, assign): {@link #sqlOrderTransition}. */
  @Params({"a_order_seq_id", "a_hist_seq_id", "a_hist_seq_id_new", "a_new_ord_state_id", "a_new_process_status_id",
      "a_new_state_id", "a_source_state_id", "a_task_id", "a_assigned_user", "a_privilege", "a_author", "a_bypass_security",
      "a_is_order_complete", "a_any_data_update", "a_process_status", "a_task_transition_metrics"})
  public static void sqlOrderTransition2(Call call) throws SQLException {
    transition(call);
  }

  /**
   * om_handler_pkg.sql_order_transition_3 (OrderTransitionProxy, receive): {@link #sqlOrderTransition};
   * a_check_task_assignment comes back 0, no task assignment is pending.
   */
  @Params({"a_order_seq_id", "a_hist_seq_id", "a_hist_seq_id_new", "a_parent_hist_seq_id_new", "a_new_ord_state_id",
      "a_new_process_status_id", "a_new_state_id", "a_source_state_id", "a_task_id", "a_assigned_user", "a_privilege",
      "a_author", "a_source_process_id", "a_source_position_id", "a_source_coord_set_id", "a_source_parent_hist_id",
      "a_new_process_id", "a_new_process_position_id", "a_is_request_in_workstream", "a_check_task_assignment",
      "a_is_order_complete", "a_any_data_update", "a_process_status", "a_task_transition_metrics"})
  public static void sqlOrderTransition3(Call call) throws SQLException {
    transition(call);
    call.set("a_check_task_assignment", 0L);
  }

  private static void transition(Call call) throws SQLException {
    long order = call.getLong("a_order_seq_id");
    long hist = call.getLong("a_hist_seq_id");
    Object[] header = header(call, order);
    Object[] flow = flow(call, order, hist);
    long taskId = (Long) flow[0];
    String taskType = (String) flow[1];
    long state = call.getLong("a_new_state_id");
    Long status = call.getLong("a_new_process_status_id");
    String author = call.getString("a_author");
    String mode = (String) flow[6];
    out(call, "a_source_state_id", flow[2]);
    out(call, "a_task_id", taskId);
    out(call, "a_source_process_id", flow[3]);
    out(call, "a_source_position_id", flow[4]);
    out(call, "a_source_coord_set_id", flow[7]);
    out(call, "a_source_parent_hist_id", hist);
    out(call, "a_parent_hist_seq_id_new", hist);
    out(call, "a_any_data_update", "N");
    out(call, "a_is_order_complete", "N");
    out(call, "a_new_process_id", -1L);
    out(call, "a_new_process_position_id", -1L);
    Timestamp now = new Timestamp(System.currentTimeMillis());
    if (status == null) {
      String transitionMode = in(call, "a_transition_mode");
      if (transitionMode != null && !"0".equals(transitionMode)) {
        int normal = NORMAL_MODES.indexOf(mode);
        int failed = FAILED_MODES.indexOf(mode);
        mode = "1".equals(transitionMode) && normal >= 0 ? FAILED_MODES.substring(normal, normal + 1)
            : !"1".equals(transitionMode) && failed >= 0 ? NORMAL_MODES.substring(failed, failed + 1) : mode;
        // n/a: the task keeps its state
        state = state == 0 ? (Long) flow[2] : state;
      } else if (call.value("SELECT 1 FROM OM_TASK_STATE WHERE TASK_ID = ? AND TASK_TYPE = ? AND STATE_ID = ?", taskId,
          taskType, state) == null && state < 10000) {
        throw call.error(20074, "State " + state + " is not valid for task " + taskId + "/" + taskType);
      }
      String user = state == RECEIVED ? null : call.getString("a_assigned_user");
      if (state == ACCEPTED && flow[5] != null && !flow[5].equals(user) && ((Long) flow[2] == ACCEPTED || (Long) flow[2] == ASSIGNED)) {
        throw call.error(20023, "Task of order " + order + " history " + hist + " is accepted by " + flow[5]);
      }
      long newHist = nextHistId(call, order);
      call.update("UPDATE OM_HIST$ORDER_HEADER SET TIMESTAMP_OUT = ? WHERE ORDER_SEQ_ID = ? AND HIST_SEQ_ID = ?", now, order, hist);
      call.update("INSERT INTO OM_HIST$ORDER_HEADER (ORDER_SEQ_ID, HIST_SEQ_ID, TASK_ID, TASK_TYPE, HIST_ORDER_STATE_ID,"
          + " EXECUTION_MODE, AUTHOR, TIMESTAMP_IN, COMPLETION_DATE_EXPECTED, TRANSITION_REASON) SELECT ORDER_SEQ_ID, ?, TASK_ID,"
          + " TASK_TYPE, ?, ?, ?, ?, COMPLETION_DATE_EXPECTED, ? FROM OM_HIST$ORDER_HEADER WHERE ORDER_SEQ_ID = ? AND HIST_SEQ_ID = ?",
          newHist, state, mode, author, now, in(call, "a_transition_reason"), order, hist);
      call.update("UPDATE OM_ORDER_FLOW SET HIST_SEQ_ID = ?, STATE_ID = ?, USERNAME = ?, AUTHOR = ?, EXECUTION_MODE = ?"
          + " WHERE ORDER_SEQ_ID = ? AND HIST_SEQ_ID = ?", newHist, state, user, author, mode, order, hist);
      OmEventPkg.queueTaskEvents(call, order, newHist, taskId, taskType, state, mode, (Long) header[2]);
      out(call, "a_hist_seq_id_new", newHist);
      out(call, "a_new_process_id", flow[3]);
      out(call, "a_new_process_position_id", flow[4]);
      out(call, "a_is_order_to_transition", "N");
      return;
    }
    if (call.value("SELECT 1 FROM OM_TASK_STATUS WHERE TASK_ID = ? AND TASK_TYPE = ? AND PROCESS_STATUS_ID = ?", taskId,
        taskType, status) == null) {
      throw call.error(20049, "Status " + status + " is not valid for task " + taskId + "/" + taskType);
    }
    completeTask(call, order, hist, state, status, author, in(call, "a_reason"));
    boolean compensating = "R".equals(mode) || "U".equals(mode);
    Object[] next = null;
    Long amended = null;
    if (compensating) {
      out(call, "a_source_process_id", flow[3]);
    } else if ("C".equals(taskType) && declared(call).contains("a_amending_order") && (amended = OmCompensationApiPkg.amend(call,
        order, hist, call.getArray("a_amending_order"), author, in(call, "a_reason"))) != null) {
      out(call, "a_source_process_id", flow[3]);
    } else if ("C".equals(taskType)) {
      next = row(call, "SELECT s.PROCESS_ID, p.PROCESS_START_POSITION_ID FROM OM_ORDER_FLOW_START s, OM_PROCESS_START_POSITION p"
          + " WHERE s.ORDER_TYPE_ID = ? AND s.ORDER_SOURCE_ID = ? AND s.CARTRIDGE_ID = ? AND p.PROCESS_ID = s.PROCESS_ID",
          header[0], header[1], header[2]);
      if (next == null) {
        throw call.error(20004, "No start position for the process of order " + order);
      }
      out(call, "a_source_process_id", next[0]);
    } else {
      next = row(call, "SELECT PROCESS_ID_TO, PROCESS_POSITION_ID_TO FROM OM_PROCESS_CONTROL WHERE PROCESS_ID = ?"
          + " AND PROCESS_POSITION_ID = ? AND PROCESS_STATUS_ID = ?", flow[3], flow[4], status);
    }
    if (next != null) {
      long newHist = enterTask(call, order, (Long) next[0], (Long) next[1], "C".equals(taskType) ? "D" : mode, author,
          (Long) flow[7], (Long) header[2]);
      out(call, "a_hist_seq_id_new", newHist);
      out(call, "a_new_process_id", next[0]);
      out(call, "a_new_process_position_id", next[1]);
      if ((Integer) header[3] == NOT_STARTED || (Integer) header[3] == CANCELLED) {
        call.update("UPDATE OM_ORDER_HEADER SET PROCESS_ID = ? WHERE ORDER_SEQ_ID = ?", next[0], order);
        setOrderState(call, order, IN_PROGRESS, author, in(call, "a_reason"));
        out(call, "a_new_ord_state_id", IN_PROGRESS);
        jeopardyTimers(call, order, IN_PROGRESS);
      }
    } else {
      out(call, "a_hist_seq_id_new", amended == null ? hist : -amended);
      if (!compensating && call.value("SELECT 1 FROM OM_ORDER_FLOW WHERE ORDER_SEQ_ID = ?", order) == null) {
        setOrderState(call, order, COMPLETED, author, in(call, "a_reason"));
        out(call, "a_is_order_complete", "Y");
        jeopardyTimers(call, order, COMPLETED);
      }
    }
    out(call, "a_is_order_to_transition", (Integer) header[4] > 0 && call.value("SELECT 1 FROM OM_ORDER_FLOW WHERE"
        + " ORDER_SEQ_ID = ? AND STATE_ID IN (2, 3)", order) == null ? "Y" : "N");
  }

  /**
   * The order's task at the history id completes in the status: its history row ends in the task
   * state (with the reason, when one is given), its flow row goes, and the order keeps the status
   * its last task completed with.
   */
  static void completeTask(Call call, long order, long hist, Object state, long status, String author, String reason)
      throws SQLException {
    call.update("UPDATE OM_HIST$ORDER_HEADER SET HIST_ORDER_STATE_ID = ?, PROCESS_STATUS_ID = ?, TIMESTAMP_OUT = ?, AUTHOR = ?,"
        + " TRANSITION_REASON = NVL(?, TRANSITION_REASON) WHERE ORDER_SEQ_ID = ? AND HIST_SEQ_ID = ?", state, status,
        new Timestamp(System.currentTimeMillis()), author, reason, order, hist);
    call.update("DELETE FROM OM_ORDER_FLOW WHERE ORDER_SEQ_ID = ? AND HIST_SEQ_ID = ?", order, hist);
    call.update("UPDATE OM_ORDER_HEADER SET PROCESS_STATUS_ID = ? WHERE ORDER_SEQ_ID = ?", status, order);
  }

  /**
   * Sets a_jeopardy_timers, where the member declares it, to the order jeopardy timers that the order
   * state the order entered starts, pauses or stops, given the caller's checks (a_jeopardy_checks).
   */
  private static void jeopardyTimers(Call call, long order, int state) throws SQLException {
    if (declared(call).contains("a_jeopardy_timers")) {
      call.set("a_jeopardy_timers", OmOrderJeopardyPkg.checkTimers(call, order, state, call.getArray("a_jeopardy_checks")));
    }
  }

  /** The parameter names that the member called declares (the members that share a body set and read only theirs). */
  private static List<String> declared(Call call) {
    return Arrays.asList(Call.member(call.member()).getAnnotation(Params.class).value());
  }

  /** Sets the out parameter where the member called declares it (the three transitions share their body). */
  private static void out(Call call, String parameter, Object value) throws SQLException {
    if (declared(call).contains(parameter)) {
      call.set(parameter, value);
    }
  }

  /** The argument of the parameter where the member called declares it, else null. */
  private static String in(Call call, String parameter) throws SQLException {
    return declared(call).contains(parameter) ? call.getString(parameter) : null;
  }

  /**
   * om_handler_pkg.complete_order (CompleteOrderProxy): completes the order when no task of it is
   * open; a_is_order_complete tells whether it did.
   */
  @Params({"a_order_seq_id", "a_author", "a_is_order_complete", "a_jeopardy_timers", "a_jeopardy_checks"})
  public static void completeOrder(Call call) throws SQLException {
    long order = call.getLong("a_order_seq_id");
    Object[] header = header(call, order);
    boolean complete = call.value("SELECT 1 FROM OM_ORDER_FLOW WHERE ORDER_SEQ_ID = ?", order) == null;
    if (complete && (Integer) header[3] != COMPLETED) {
      setOrderState(call, order, COMPLETED, call.getString("a_author"), null);
      jeopardyTimers(call, order, COMPLETED);
    }
    call.set("a_is_order_complete", complete ? "Y" : "N");
  }

  /**
   * om_handler_pkg.fail_order (FailOrderProxy): fails the order, at once (a_immediate_fail Y)
   * when asked to or when its grace period is over before it starts, else as an order state
   * transaction to failed that the grace period ends (see {@link #changeOrderState}).
   */
  @Params({"a_order_seq_id", "a_author", "a_reason", "a_grace_period_expiry", "a_min_grace_period", "a_max_grace_period",
      "a_immediate", "a_infinite", "a_event_interval", "a_immediate_fail", "a_jeopardy_timers", "a_jeopardy_checks"})
  public static void failOrder(Call call) throws SQLException {
    call.set("a_immediate_fail", changeOrderState(call, FAILED, FAILED) ? "Y" : "N");
  }

  /** om_handler_pkg.suspend_order (SuspendOrderProxy): {@link #failOrder}, to suspended. */
  @Params({"a_order_seq_id", "a_author", "a_reason", "a_grace_period_expiry", "a_min_grace_period", "a_max_grace_period",
      "a_immediate", "a_infinite", "a_event_interval", "a_immediate_suspend", "a_jeopardy_timers", "a_jeopardy_checks"})
  public static void suspendOrder(Call call) throws SQLException {
    call.set("a_immediate_suspend", changeOrderState(call, SUSPENDED, SUSPENDED) ? "Y" : "N");
  }

  /**
   * om_handler_pkg.cancelling_order (CancellingOrderProxy): {@link #failOrder}, to cancelling. An
   * immediate cancel of an order that has no task to undo (none completed) ends in the cancelled
   * state at once (see {@link #cancelOrder}), with no compensation (id 0); else a cancellation (type
   * C) is recorded, which undoes the tasks (OmCompensationApiPkg), started when the order is
   * cancelling at once, else when its grace period ends. a_current_ord_state_id gives the order
   * state back.
   */
  @Params({"a_order_seq_id", "a_author", "a_reason", "a_grace_period_expiry", "a_min_grace_period", "a_max_grace_period",
      "a_immediate", "a_infinite", "a_event_interval", "a_immediate_cancel", "a_compensation_id", "a_current_ord_state_id",
      "a_jeopardy_timers", "a_jeopardy_checks"})
  public static void cancellingOrder(Call call) throws SQLException {
    long order = call.getLong("a_order_seq_id");
    boolean undo = OmCompensationApiPkg.compensates(call, order, 0L);
    boolean immediate = changeOrderState(call, undo ? CANCELLING : CANCELLED, CANCELLING);
    if (immediate && !undo) {
      cancel(call, order, call.getString("a_author"));
    }
    call.set("a_immediate_cancel", immediate ? "Y" : "N");
    call.set("a_compensation_id", immediate && !undo ? 0L : OmCompensationApiPkg.record(call, order, "C", null, null,
        call.getString("a_author"), immediate));
    call.set("a_current_ord_state_id", header(call, order)[3]);
  }

  /**
   * om_handler_pkg.cancel_order (EndCancellingOrderProxy): ends the cancellation of the order: its
   * open tasks close and it waits at its creation task, in the cancelled state.
   */
  @Params({"a_order_seq_id", "a_author", "a_reason", "a_cancelled", "a_jeopardy_timers", "a_jeopardy_checks"})
  public static void cancelOrder(Call call) throws SQLException {
    long order = call.getLong("a_order_seq_id");
    Object[] header = header(call, order);
    if ((Integer) header[3] != CANCELLED) {
      setOrderState(call, order, CANCELLED, call.getString("a_author"), call.getString("a_reason"));
      jeopardyTimers(call, order, CANCELLED);
    }
    cancel(call, order, call.getString("a_author"));
    call.set("a_cancelled", "Y");
  }

  /**
   * Closes the order's open tasks and puts it back at its creation task (the position of the
   * creation process 0 with the task's id, as create_order does), received.
   */
  private static void cancel(Call call, long order, String author) throws SQLException {
    if (call.value("SELECT 1 FROM OM_ORDER_FLOW WHERE ORDER_SEQ_ID = ? AND TASK_TYPE = 'C'", order) != null) {
      return;
    }
    closeTasks(call, order);
    Object[] creation = row(call, "SELECT n.CREATION_TASK_ID, h.CARTRIDGE_ID FROM OM_ORDER_HEADER h, OM_ORDER_TYPE_N_SOURCE n"
        + " WHERE h.ORDER_SEQ_ID = ? AND n.ORDER_TYPE_ID = h.ORDER_TYPE_ID AND n.ORDER_SOURCE_ID = h.ORDER_SOURCE_ID", order);
    if (creation != null) {
      enterTask(call, order, 0L, (Long) creation[0], "D", author, 0L, (Long) creation[1]);
    }
  }

  /** Closes the order's open tasks: their history rows end and their flow rows go. */
  private static void closeTasks(Call call, long order) throws SQLException {
    call.update("UPDATE OM_HIST$ORDER_HEADER SET TIMESTAMP_OUT = ? WHERE ORDER_SEQ_ID = ? AND TIMESTAMP_OUT IS NULL",
        new Timestamp(System.currentTimeMillis()), order);
    call.update("DELETE FROM OM_ORDER_FLOW WHERE ORDER_SEQ_ID = ?", order);
  }

  /** om_handler_pkg.get_cancelled_order_hist (GetCancelledOrderHistoryProxy): the history id of the cancelled order's creation task. */
  @Params({"a_order_seq_id", "a_hist_seq_id"})
  public static void getCancelledOrderHist(Call call) throws SQLException {
    long order = call.getLong("a_order_seq_id");
    header(call, order);
    call.set("a_hist_seq_id", call.value("SELECT MAX(HIST_SEQ_ID) FROM OM_ORDER_FLOW WHERE ORDER_SEQ_ID = ? AND TASK_TYPE = 'C'",
        order));
  }

  /**
   * om_handler_pkg.resume_order (ResumeOrderProxy): the order goes back to the state it had before
   * it was suspended, failed or amending (in progress once it has been, else not started), and a pending
   * transaction ends; a_target_ord_state_id comes back as that state. The task events that the
   * order kept while it could not take them (om_event_pkg.persist_jms_event) are ready for the
   * event poller again.
   */
  @Params({"a_order_seq_id", "a_current_ord_state_id", "a_target_ord_state_id", "a_author", "a_reason", "a_new_ord_state_id",
      "a_jeopardy_timers", "a_jeopardy_checks"})
  public static void resumeOrder(Call call) throws SQLException {
    long order = call.getLong("a_order_seq_id");
    int current = (Integer) header(call, order)[3];
    Object previous = call.value("SELECT MAX(STATE_ID) FROM OM_HIST$ORDER_STATE WHERE ORDER_SEQ_ID = ? AND STATE_ID IN (?, ?)",
        order, IN_PROGRESS, NOT_STARTED);
    int state = current == SUSPENDED || current == FAILED || current == AMENDING
        ? previous == null ? IN_PROGRESS : ((Number) previous).intValue() : current;
    if (state != current) {
      setOrderState(call, order, state, call.getString("a_author"), call.getString("a_reason"));
      jeopardyTimers(call, order, state);
    } else {
      call.update("UPDATE OM_ORDER_HEADER SET ORD_TARGET_STATE_ID = NULL, ORD_TXN_START_DATE = NULL,"
          + " ORD_TXN_GRACE_INTERVAL = NULL, ORD_TXN_REASON = NULL WHERE ORDER_SEQ_ID = ?", order);
    }
    call.update("UPDATE OM_JMS_EVENT SET STATUS = NULL WHERE ORDER_SEQ_ID = ? AND STATUS IN ('SUSPENDED', 'FAILURE')", order);
    call.set("a_new_ord_state_id", state);
    call.set("a_target_ord_state_id", state);
  }

  /**
   * om_handler_pkg.resolve_failure (ResolveFailureProxy): {@link #resumeOrder}, for a failed
   * order.
   */
  @Params({"a_order_seq_id", "a_author", "a_reason", "a_current_ord_state_id", "a_target_ord_state_id", "a_new_ord_state_id",
      "a_jeopardy_timers", "a_jeopardy_checks"})
  public static void resolveFailure(Call call) throws SQLException {
    resumeOrder(call);
  }

  /**
   * om_handler_pkg.get_started_tasks (GetStartedTaskProxy): the cursor of the order's open tasks
   * (OM_ORDER_FLOW) in the task states and execution modes given, of the order components given
   * (any when none), in history order: history id, task, task type, task state, author, parent
   * history id (none), coordinator set, execution mode, component node index, when the task entered
   * that state and the reason it was given; with a_get_failed_reasons Y, the cursor of the reasons
   * the tasks failed with since they entered the task (task history id, the history id of the
   * failure, its reason: the history rows of the task in a failed execution mode with a reason).
   * An unknown order raises ORA-20012.
   */
  @Params({"a_tasks", "a_error_reasons", "a_order_seq_id", "a_state_ids", "a_execution_modes", "a_component_node_indexes",
      "a_get_failed_reasons"})
  public static void getStartedTasks(Call call) throws SQLException {
    long order = call.getLong("a_order_seq_id");
    header(call, order);
    Object[] components = call.getArray("a_component_node_indexes");
    String tasks = "SELECT f.HIST_SEQ_ID, f.TASK_ID, f.TASK_TYPE, f.STATE_ID, f.AUTHOR, CAST(NULL AS NUMBER) PARENT_HIST_SEQ_ID,"
        + " f.COORD_SET_ID, f.EXECUTION_MODE, hh.COMPONENT_NODE_INDEX, hh.TIMESTAMP_IN, hh.TRANSITION_REASON, f.DATE_POS_STARTED"
        + " FROM OM_ORDER_FLOW f JOIN OM_HIST$ORDER_HEADER hh ON hh.ORDER_SEQ_ID = f.ORDER_SEQ_ID AND hh.HIST_SEQ_ID = f.HIST_SEQ_ID"
        + " WHERE f.ORDER_SEQ_ID = ? AND ARRAY_CONTAINS(?, f.STATE_ID) AND ARRAY_CONTAINS(?, f.EXECUTION_MODE)"
        + (components == null || components.length == 0 ? "" : " AND ARRAY_CONTAINS(?, hh.COMPONENT_NODE_INDEX)");
    List<Object> parameters = new ArrayList<Object>(Arrays.asList(order, call.getArray("a_state_ids"),
        call.getArray("a_execution_modes")));
    if (components != null && components.length > 0) {
      parameters.add(components);
    }
    call.set("a_tasks", call.query(tasks + " ORDER BY f.HIST_SEQ_ID", parameters.toArray()));
    if ("Y".equals(call.getString("a_get_failed_reasons"))) {
      parameters.addAll(Arrays.asList(order, FAILED_MODES));
      call.set("a_error_reasons", call.query("SELECT t.HIST_SEQ_ID, e.HIST_SEQ_ID, e.TRANSITION_REASON FROM (" + tasks + ") t"
          + " JOIN OM_HIST$ORDER_HEADER e ON e.ORDER_SEQ_ID = ? AND e.TASK_ID = t.TASK_ID AND e.TASK_TYPE = t.TASK_TYPE"
          + " AND e.HIST_SEQ_ID <= t.HIST_SEQ_ID AND e.TIMESTAMP_IN >= t.DATE_POS_STARTED AND e.TRANSITION_REASON IS NOT NULL"
          + " AND POSITION(e.EXECUTION_MODE, ?) > 0 ORDER BY t.HIST_SEQ_ID, e.HIST_SEQ_ID", parameters.toArray()));
    }
  }

  /**
   * om_handler_pkg.abort_order (AbortOrderProxy): aborts the order at once: its open tasks close
   * and it ends in the aborted state.
   */
  @Params({"a_order_seq_id", "a_author", "a_reason", "a_jeopardy_timers", "a_jeopardy_checks"})
  public static void abortOrder(Call call) throws SQLException {
    long order = call.getLong("a_order_seq_id");
    header(call, order);
    closeTasks(call, order);
    setOrderState(call, order, ABORTED, call.getString("a_author"), call.getString("a_reason"));
    jeopardyTimers(call, order, ABORTED);
  }

  /**
   * om_handler_pkg.complete_order_state_txn_async (CompleteOrderStateTxnAsyncProxy): ends the
   * order's pending order state transaction, whose grace period is over: the order enters the
   * target state; gives back the order state and target state after it.
   */
  @Params({"a_order_seq_id", "a_ord_state_id", "a_target_ord_state_id"})
  public static void completeOrderStateTxnAsync(Call call) throws SQLException {
    long order = call.getLong("a_order_seq_id");
    Object[] header = header(call, order);
    int target = (Integer) header[4];
    if (target > 0) {
      String author = (String) call.value("SELECT MAX(ORD_TXN_AUTHOR) FROM OM_HIST$ORDER_STATE WHERE ORDER_SEQ_ID = ?"
          + " AND ORD_TXN_START_DATE = ?", order, header[5]);
      setOrderState(call, order, target, author, (String) header[6]);
    }
    Object[] after = header(call, order);
    call.set("a_ord_state_id", after[3]);
    call.set("a_target_ord_state_id", after[4]);
  }

  /**
   * om_handler_pkg.get_parent_info (GetParentProxy, on each order state change): whether the order
   * is the child order of a task of another order (OM_RELATED_ORDER), and that order, its history
   * id, task, task state, completion status and cartridge.
   */
  @Params({"a_order_seq_id", "a_has_parent", "a_parent_order_seq_id", "a_parent_hist_seq_id", "a_parent_task_mnemonic",
      "a_parent_task_state_id", "a_parent_task_completion_status", "a_parent_cartridge_id"})
  public static void getParentInfo(Call call) throws SQLException {
    Object[] parent = row(call, "SELECT PARENT_ORDER_ID, PARENT_HIST_ID, PARENT_TASK_MNEMONIC, PARENT_TASK_STATE_ID,"
        + " PARENT_TASK_COMPLETION_STATUS, PARENT_CARTRIDGE_ID FROM OM_RELATED_ORDER WHERE ORDER_SEQ_ID = ?",
        call.getLong("a_order_seq_id"));
    call.set("a_has_parent", parent == null ? "N" : "Y");
    String[] out = {"a_parent_order_seq_id", "a_parent_hist_seq_id", "a_parent_task_mnemonic", "a_parent_task_state_id",
        "a_parent_task_completion_status", "a_parent_cartridge_id"};
    for (int i = 0; parent != null && i < out.length; i++) {
      call.set(out[i], parent[i]);
    }
  }

  /** om_handler_pkg.lock_root_order_process (LockRootProcessProxy): locks the order, which must exist. */
  @Params({"a_order_seq_id"})
  public static void lockRootOrderProcess(Call call) throws SQLException {
    long order = call.getLong("a_order_seq_id");
    header(call, order);
    call.value("SELECT ORDER_SEQ_ID FROM OM_ORDER_HEADER WHERE ORDER_SEQ_ID = ? FOR UPDATE", order);
  }

  /**
   * om_handler_pkg.jump_order (SetExceptionProxy): raises the process exception of the status on
   * the order: its open tasks close and it enters the task the exception's jump names
   * (OM_PROCESS_JUMP of its process; 20043 when there is none). Gives back the status and the
   * order state.
   */
  @Params({"a_order_seq_id", "a_hist_seq_id", "a_exception_status", "a_ord_state_id", "a_status_id", "a_author",
      "a_jeopardy_timers", "a_jeopardy_checks", "a_version"})
  public static void jumpOrder(Call call) throws SQLException {
    long order = call.getLong("a_order_seq_id");
    long hist = call.getLong("a_hist_seq_id");
    Object[] flow = flow(call, order, hist);
    jump(call, order, (Long) flow[3], call.getLong("a_status_id"), call.getString("a_author"), (String) flow[6]);
    call.set("a_exception_status", call.getLong("a_status_id"));
    call.set("a_ord_state_id", header(call, order)[3]);
  }

  /**
   * om_handler_pkg.jump_order_old (CancelOrderProxy, a cancel of a task): {@link #jumpOrder} from the
   * order's process; gives back the history id of the task entered.
   */
  @Params({"a_order_seq_id", "a_hist_seq_id", "a_status_id", "a_author", "a_version"})
  public static void jumpOrderOld(Call call) throws SQLException {
    long order = call.getLong("a_order_seq_id");
    Object[] header = header(call, order);
    call.set("a_hist_seq_id", jump(call, order, (Long) header[7], call.getLong("a_status_id"), call.getString("a_author"), "D"));
  }

  private static long jump(Call call, long order, Long process, Long status, String author, String mode) throws SQLException {
    Object[] header = header(call, order);
    Object[] to = row(call, "SELECT PROCESS_ID_TO, PROCESS_POSITION_ID_TO FROM OM_PROCESS_JUMP WHERE PROCESS_ID = ?"
        + " AND PROCESS_STATUS_ID = ?", process, status);
    if (to == null) {
      throw call.error(20043, "No process exception " + status + " in process " + process + " of order " + order);
    }
    closeTasks(call, order);
    OmEventPkg.queueOrderEvents(call, order, -1L, "X");
    return enterTask(call, order, (Long) to[0], (Long) to[1], mode, author, 0L, (Long) header[2]);
  }

  /**
   * Starts the order state transaction: the order enters the state at once when asked to
   * (a_immediate Y) or when the grace period (until a_grace_period_expiry, else a_max_grace_period
   * seconds, within the transaction's a_min_grace_period and a_max_grace_period; without end when
   * a_infinite Y) is over, else the transaction is pending: the order keeps its
   * state, and the target state, start, grace interval and reason are kept in OM_ORDER_HEADER (and
   * the transaction in OM_HIST$ORDER_STATE) for check_order_transitions. Returns whether the order
   * entered the state.
   */
  private static boolean changeOrderState(Call call, int state, int target) throws SQLException {
    long order = call.getLong("a_order_seq_id");
    header(call, order);
    String author = call.getString("a_author");
    String reason = call.getString("a_reason");
    long minimum = call.getLong("a_min_grace_period") == null ? 0 : call.getLong("a_min_grace_period");
    long maximum = call.getLong("a_max_grace_period") == null ? 0 : call.getLong("a_max_grace_period");
    long grace = maximum;
    String expiry = call.getString("a_grace_period_expiry");
    Timestamp now = new Timestamp(System.currentTimeMillis() / 1000 * 1000);
    if (expiry != null) {
      try {
        grace = (new SimpleDateFormat("yyyy.MM.dd.HH:mm:ss").parse(expiry).getTime() - now.getTime()) / 1000;
      } catch (ParseException e) {
        throw call.error(20056, "Grace period expiry " + expiry + " is no date (yyyy.MM.dd.HH:mm:ss)");
      }
    }
    grace = Math.min(Math.max(minimum, Math.min(maximum, grace)), INFINITE_GRACE);
    boolean infinite = "Y".equals(call.getString("a_infinite"));
    if ("Y".equals(call.getString("a_immediate")) || !infinite && grace <= 0) {
      setOrderState(call, order, state, author, reason);
      jeopardyTimers(call, order, state);
      return true;
    }
    startOrderStateTransaction(call, order, target, now, infinite ? INFINITE_GRACE : grace, author, reason);
    return false;
  }

  /**
   * The order's pending order state transaction to the target state starts: the target, start,
   * grace interval (seconds) and reason in OM_ORDER_HEADER, and the transaction in
   * OM_HIST$ORDER_STATE, for check_order_transitions.
   */
  static void startOrderStateTransaction(Call call, long order, int target, Timestamp start, long grace, String author,
      String reason) throws SQLException {
    call.update("UPDATE OM_ORDER_HEADER SET ORD_TARGET_STATE_ID = ?, ORD_TXN_START_DATE = ?, ORD_TXN_GRACE_INTERVAL = ?,"
        + " ORD_TXN_REASON = ? WHERE ORDER_SEQ_ID = ?", target, start, grace, reason, order);
    call.update("INSERT INTO OM_HIST$ORDER_STATE (ORDER_SEQ_ID, STATE_ID, ORD_TXN_START_DATE, ORD_TXN_AUTHOR, ORD_TXN_REASON)"
        + " VALUES (?, ?, ?, ?, ?)", order, target, start, author, reason);
  }

  /**
   * The order enters the state at once when the grace period (seconds) is 0, with the order
   * jeopardy timers that this starts (set in the out parameter timers, from the checks that the
   * parameter checks gives); otherwise its transaction to the state is pending until the grace
   * period ends, the order keeping its state.
   */
  static void enterStateAfterGrace(Call call, long order, int state, long grace, String author, String reason, String timers,
      String checks) throws SQLException {
    if (grace > 0) {
      startOrderStateTransaction(call, order, state, new Timestamp(System.currentTimeMillis() / 1000 * 1000),
          Math.min(grace, INFINITE_GRACE), author, reason);
    } else {
      setOrderState(call, order, state, author, reason);
      call.set(timers, OmOrderJeopardyPkg.checkTimers(call, order, state, call.getArray(checks)));
    }
  }

  /**
   * The order enters the order state: OM_ORDER_HEADER (a pending transaction ends; completed and
   * aborted orders get their completion date), a row of OM_HIST$ORDER_STATE, and the order's
   * state change events (a completion event for a completed order).
   */
  static void setOrderState(Call call, long order, int state, String author, String reason) throws SQLException {
    Timestamp now = new Timestamp(System.currentTimeMillis() / 1000 * 1000);
    call.update("UPDATE OM_ORDER_HEADER SET ORD_STATE_ID = ?, ORD_TARGET_STATE_ID = NULL, ORD_TXN_START_DATE = NULL,"
        + " ORD_TXN_GRACE_INTERVAL = NULL, ORD_TXN_REASON = NULL, ORD_COMPLETION_DATE = CASE WHEN ? IN (?, ?) THEN ?"
        + " ELSE ORD_COMPLETION_DATE END WHERE ORDER_SEQ_ID = ?", state, state, COMPLETED, ABORTED, now, order);
    call.update("INSERT INTO OM_HIST$ORDER_STATE (ORDER_SEQ_ID, STATE_ID, ORD_TXN_START_DATE, ORD_TXN_AUTHOR, ORD_TXN_REASON)"
        + " VALUES (?, ?, ?, ?, ?)", order, state, now, author, reason);
    OmEventPkg.queueOrderEvents(call, order, -1L, "H");
    if (state == COMPLETED) {
      OmEventPkg.queueOrderEvents(call, order, -1L, "M");
    }
  }

  /**
   * The order enters the task at the process position in the execution mode: a new history row
   * and flow row in the received state, and the task's automation events and behaviors. Returns
   * the new history id.
   */
  static long enterTask(Call call, long order, long process, long position, String mode, String author, Long coordSet,
      Long cartridge) throws SQLException {
    Object[] task = row(call, "SELECT TASK_ID, TASK_TYPE FROM OM_PROCESS_POSITION WHERE PROCESS_ID = ? AND PROCESS_POSITION_ID = ?",
        process, position);
    if (task == null) {
      throw call.error(20041, "No position " + position + " in process " + process);
    }
    long hist = nextHistId(call, order);
    Timestamp now = new Timestamp(System.currentTimeMillis());
    call.update("INSERT INTO OM_HIST$ORDER_HEADER (ORDER_SEQ_ID, HIST_SEQ_ID, TASK_ID, TASK_TYPE, HIST_ORDER_STATE_ID,"
        + " EXECUTION_MODE, AUTHOR, TIMESTAMP_IN) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", order, hist, task[0], task[1], RECEIVED,
        mode, author, now);
    call.update("INSERT INTO OM_ORDER_FLOW (ORDER_SEQ_ID, HIST_SEQ_ID, TASK_ID, TASK_TYPE, STATE_ID, PROCESS_ID,"
        + " PROCESS_POSITION_ID, EXECUTION_MODE, AUTHOR, DATE_POS_STARTED, COORD_SET_ID, CARTRIDGE_ID)"
        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", order, hist, task[0], task[1], RECEIVED, process, position, mode,
        author, now, coordSet == null ? 0L : coordSet, cartridge);
    OmEventPkg.queueTaskEvents(call, order, hist, (Long) task[0], (String) task[1], RECEIVED, mode, cartridge);
    return hist;
  }

  /**
   * Whether an order in the order state has tasks in the execution mode that can be accepted: not
   * when suspended, cancelled, failed or closed, and while amending or cancelling only the tasks
   * that compensate (not those in the do mode).
   */
  static boolean takesTasks(Object orderState, Object mode) {
    int state = orderState == null ? NO_STATE : ((Number) orderState).intValue();
    return state != SUSPENDED && state != CANCELLED && state != FAILED && state != COMPLETED && state != ABORTED
        && !((state == AMENDING || state == CANCELLING) && "D".equals(mode));
  }

  /** The next history id of the order. */
  static long nextHistId(Call call, long order) throws SQLException {
    return ((Number) call.value("SELECT NVL(MAX(HIST_SEQ_ID), 0) + 1 FROM (SELECT HIST_SEQ_ID FROM OM_HIST$ORDER_HEADER"
        + " WHERE ORDER_SEQ_ID = ? UNION ALL SELECT HIST_SEQ_ID FROM OM_ORDER_FLOW WHERE ORDER_SEQ_ID = ?)", order, order))
        .longValue();
  }

  /**
   * The order's header: type, source, cartridge, order state (0 when none), target state (0 when
   * none), transaction start, transaction reason, process; application error 20012 when there is
   * no such order.
   */
  static Object[] header(Call call, long order) throws SQLException {
    try (ResultSet header = call.query("SELECT ORDER_TYPE_ID, ORDER_SOURCE_ID, CARTRIDGE_ID, NVL(ORD_STATE_ID, 0),"
        + " NVL(ORD_TARGET_STATE_ID, 0), ORD_TXN_START_DATE, ORD_TXN_REASON, PROCESS_ID FROM OM_ORDER_HEADER"
        + " WHERE ORDER_SEQ_ID = ?", order)) {
      if (!header.next()) {
        throw call.error(20012, "Order " + order + " not found");
      }
      return new Object[] {header.getLong(1), header.getLong(2), header.getLong(3), header.getInt(4), header.getInt(5),
          header.getTimestamp(6), header.getString(7), header.getObject(8, Long.class)};
    }
  }

  /**
   * The open task of the order at the history id (OM_ORDER_FLOW): task id, task type, state,
   * process, position, user, execution mode, coordinator set; application error 20012 when there
   * is no such order, 20006 when it has no open task at that history id.
   */
  static Object[] flow(Call call, long order, long hist) throws SQLException {
    try (ResultSet flow = call.query("SELECT TASK_ID, TASK_TYPE, STATE_ID, PROCESS_ID, PROCESS_POSITION_ID, USERNAME,"
        + " NVL(EXECUTION_MODE, 'D'), NVL(COORD_SET_ID, 0) FROM OM_ORDER_FLOW WHERE ORDER_SEQ_ID = ? AND HIST_SEQ_ID = ?", order, hist)) {
      if (!flow.next()) {
        header(call, order);
        throw call.error(20006, "Order " + order + " has no open task at history " + hist);
      }
      return new Object[] {flow.getLong(1), flow.getString(2), flow.getLong(3), flow.getObject(4, Long.class),
          flow.getObject(5, Long.class), flow.getString(6), flow.getString(7), flow.getLong(8)};
    }
  }

  /** The first row of the query as longs (or strings), null when there is none. */
  static Object[] row(Call call, String sql, Object... parameters) throws SQLException {
    try (ResultSet row = call.query(sql, parameters)) {
      if (!row.next()) {
        return null;
      }
      Object[] values = new Object[row.getMetaData().getColumnCount()];
      for (int i = 0; i < values.length; i++) {
        Object value = row.getObject(i + 1);
        values[i] = value instanceof Number ? (Object) ((Number) value).longValue() : value;
      }
      return values;
    }
  }

  // ---------------------------------------------------------------- orders: create, read, update

  /*
   * How an order is kept; the program's own SQL (worklist, order lists, event poller) reads the
   * same rows.
   * - OM_ORDER_HEADER, a row an order: type, source, cartridge, reference (null when blank),
   *   priority, domain, order state (ORD_STATE_ID, the OrderState ordinal: 1 not started when
   *   created), the target of a pending order state transaction (ORD_TARGET_STATE_ID, null when
   *   none), the process (0, the creation process, until the order starts), the status the last
   *   task completed with (PROCESS_STATUS_ID, 0 n/a until then), creation date, remark count.
   * - OM_HIST$ORDER_HEADER, a row for each history id of the order (1, 2, ... in the order of the
   *   changes, {@link #nextHistId}): the task, its task state (HIST_ORDER_STATE_ID: 1 received,
   *   2 accepted, 3 assigned, 4 completed), execution mode (D do), author, when the task entered
   *   that state (TIMESTAMP_IN) and left it (TIMESTAMP_OUT, null while it is current).
   * - OM_ORDER_FLOW, a row for each task the order is at, under the task's current history id:
   *   task, task state, process and position, execution mode, the user who accepted it
   *   (USERNAME), the author of its history row, when it entered the task.
   * - OM_HIST$ORDER_STATE, a row for each order state the order enters, with author and reason.
   * - OM_ORDER_INSTANCE and OM_HIST$ORDER_INSTANCE: the order data nodes and their changes
   *   (OmOrdInstPkg).
   * An order enters a task with {@link #enterTask}, which queues the task events of the
   * automations registered on the task (OM_TASK_NOTIFICATION) for om_event_pkg.get_events, and an
   * order state with {@link #setOrderState}.
   */

  private static final long ACCEPTED = 2;
  private static final long ASSIGNED = 3;
  private static final long CREATION_PROCESS = 0;

  /**
   * om_handler_pkg.create_order: creates the order under the given id (allocated by the caller
   * from om_order_id_pkg) at the creation task of its order type and source (the position of the
   * creation process, 0, with the task's id), task state received and order state not started (a
   * header, the root node of its data (index 0), an order state row, its first history row and a
   * flow row); answers the history id, task state, task, when it entered the task and the order
   * state history. An order id in use raises ORA-00001.
   */
  @Params({"a_order_type_id", "a_order_source_id", "a_reference_number", "a_username", "a_file_name", "a_priority",
      "a_order_view_seq_id", "a_order_seq_id", "a_domain_id", "a_hist_seq_id", "a_state_id", "a_task_id",
      "a_date_pos_started", "a_order_state_hist_cur"})
  public static void createOrder(Call call) throws SQLException {
    long orderId = call.getLong("a_order_seq_id");
    Object[] creation = row(call, "SELECT CREATION_TASK_ID, CREATION_TASK_TYPE, CARTRIDGE_ID FROM OM_ORDER_TYPE_N_SOURCE"
        + " WHERE ORDER_TYPE_ID = ? AND ORDER_SOURCE_ID = ?", call.getLong("a_order_type_id"), call.getLong("a_order_source_id"));
    if (creation == null) {
      throw call.error(20005, "No creation task for order type " + call.getLong("a_order_type_id") + " and source "
          + call.getLong("a_order_source_id"));
    }
    if (call.value("SELECT 1 FROM OM_ORDER_HEADER WHERE ORDER_SEQ_ID = ?", orderId) != null) {
      throw new SQLException("ORA-00001: unique constraint violated: order " + orderId, "23000", 1);
    }
    String user = call.getString("a_username");
    String reference = call.getString("a_reference_number");
    call.update("INSERT INTO OM_ORDER_HEADER (ORDER_SEQ_ID, ORDER_TYPE_ID, ORDER_SOURCE_ID, CARTRIDGE_ID, REFERENCE_NUMBER, PRIORITY,"
        + " DOMAIN_ID, PROCESS_ID, PROCESS_STATUS_ID, ORD_CREATION_DATE, NUM_REMARKS)"
        + " VALUES (?, ?, ?, ?, ?, ?, NVL(?, 0), ?, 0, ?, 0)", orderId, call.getLong("a_order_type_id"),
        call.getLong("a_order_source_id"), creation[2], reference == null || reference.trim().isEmpty() ? null : reference,
        call.getInt("a_priority"), call.getLong("a_domain_id"), CREATION_PROCESS, new Timestamp(System.currentTimeMillis()));
    call.update("INSERT INTO OM_ORDER_INSTANCE (ORDER_SEQ_ID, ORDER_NODE_INDEX, ORDER_NODE_ID, ORDER_NODE_TYPE, DATA_DICTIONARY_ID)"
        + " SELECT ?, 0, t.ORDER_NODE_ID, t.ORDER_NODE_TYPE, h.DATA_DICTIONARY_ID FROM OM_ORDER_TEMPLATE t JOIN OM_ORDER_HIER h"
        + " ON h.ORDER_NODE_ID = t.ORDER_NODE_ID AND h.ORDER_NODE_TYPE = t.ORDER_NODE_TYPE WHERE t.ORDER_TYPE_ID = ?"
        + " AND t.ORDER_SOURCE_ID = ? AND t.ORDER_NODE_TYPE = 'T'", orderId, call.getLong("a_order_type_id"),
        call.getLong("a_order_source_id"));
    setOrderState(call, orderId, NOT_STARTED, user, null);
    long histId = enterTask(call, orderId, CREATION_PROCESS, (Long) creation[0], "D", user, null, (Long) creation[2]);
    call.set("a_hist_seq_id", histId);
    call.set("a_state_id", RECEIVED);
    call.set("a_task_id", creation[0]);
    call.set("a_date_pos_started", call.value("SELECT DATE_POS_STARTED FROM OM_ORDER_FLOW WHERE ORDER_SEQ_ID = ? AND HIST_SEQ_ID = ?",
        orderId, histId));
    call.set("a_order_state_hist_cur", orderStateHistory(call, orderId));
  }

  /**
   * om_handler_pkg.create_and_save_order: create_order, then the order data nodes that the block
   * set in om_ord_inst_pkg's node variables, saved at the order's first history id.
   */
  @Params({"a_order_type_id", "a_order_source_id", "a_reference_number", "a_username", "a_file_name", "a_priority",
      "a_order_view_seq_id", "a_order_seq_id", "a_domain_id", "a_hist_seq_id", "a_state_id", "a_task_id",
      "a_date_pos_started", "a_order_state_hist_cur"})
  public static void createAndSaveOrder(Call call) throws SQLException {
    createOrder(call);
    OmOrdInstPkg.saveNodes(call, call.getLong("a_order_seq_id"), call.getLong("a_hist_seq_id"), call.getString("a_username"));
  }

  /** om_handler_pkg.get_process_status: the mnemonic of the status the order's last task completed with (n/a until then). */
  @Params({"a_order_seq_id", "a_process_status"})
  public static void getProcessStatus(Call call) throws SQLException {
    Object[] header = orderHeader(call, call.getLong("a_order_seq_id"));
    call.set("a_process_status", call.value("SELECT PROCESS_STATUS_MNEMONIC FROM OM_PROCESS_STATUS WHERE PROCESS_STATUS_ID = ?",
        header[HEADER_PROCESS_STATUS]));
  }

  /**
   * om_handler_pkg.get_order_header_data: the cursor of the order's dates, no row for an unknown
   * order: creation, expected completion, requested delivery, expected start, expected duration
   * (seconds), start (when it first entered the state in progress) and domain.
   */
  @Params({"a_order_seq_id", "a_cursor"})
  public static void getOrderHeaderData(Call call) throws SQLException {
    call.set("a_cursor", call.query("SELECT h.ORD_CREATION_DATE, h.ORD_COMPL_DATE_EXPECTED, h.REQUESTED_DELIVERY_DATE,"
        + " h.EXPECTED_START_DATE, h.EXPECTED_DURATION, (SELECT MIN(s.ORD_TXN_START_DATE) FROM OM_HIST$ORDER_STATE s"
        + " WHERE s.ORDER_SEQ_ID = h.ORDER_SEQ_ID AND s.STATE_ID = 4), h.DOMAIN_ID FROM OM_ORDER_HEADER h WHERE h.ORDER_SEQ_ID = ?",
        call.getLong("a_order_seq_id")));
  }

  /**
   * om_handler_pkg.corder_view_and_data_by_histid: the order at a history id: its header, the
   * task, task state, process position and execution mode of that history, the view of the task,
   * the user holding the task, its data and order state history, the task it compensates and the
   * order's compensations (see setOrderValues); no pivot nodes and no compensation history (an
   * empty cursor). With a_writable Y the caller accepts the task: a task it may take (received,
   * or held by the caller) moves to accepted under a new history id, and a_writable answers Y;
   * else N. An unknown order raises ORA-20012, an unknown history id ORA-20006.
   */
  @Params({"a_order_seq_id", "a_hist_seq_id", "a_username", "a_writable", "a_active_thread_only", "a_order_source_id",
      "a_order_type_id", "a_state_id", "a_old_state_id", "a_task_id", "a_process_id", "a_process_position_id",
      "a_new_hist_seq_id", "a_reference_number", "a_num_remarks", "a_priority", "a_ord_state_id", "a_ord_target_state_id",
      "a_order_view_seq_id", "a_pivot_node_id", "a_pivot_node_index", "a_execution_mode", "a_compensated_hist_id",
      "a_base_hist_id", "a_compensation", "a_data_cursor", "a_compensation_hist_cur", "a_order_state_hist_cur",
      "a_context_id", "a_transition_reason", "a_compensated_state_id", "a_domain_id"})
  public static void corderViewAndDataByHistid(Call call) throws SQLException {
    long orderId = call.getLong("a_order_seq_id");
    long histId = call.getLong("a_hist_seq_id");
    String user = call.getString("a_username");
    Object[] header = orderHeader(call, orderId);
    Object[] task = historyTask(call, orderId, histId);
    long state = ((Number) task[TASK_STATE]).longValue();
    String owner = (String) task[TASK_USER];
    boolean accepted = false;
    long newHistId = histId;
    if ("Y".equals(call.getString("a_writable")) && task[TASK_OPEN] != null && takesTasks(header[5], task[7]) && (state == RECEIVED
        || (state == ACCEPTED || state == ASSIGNED) && owner != null && owner.equalsIgnoreCase(user))) {
      accepted = true;
      if (state != ACCEPTED) {
        newHistId = changeTaskState(call, orderId, histId, ACCEPTED, user, user);
        owner = user;
      }
    }
    call.set("a_username", owner);
    call.set("a_writable", accepted ? "Y" : "N");
    call.set("a_old_state_id", state);
    call.set("a_state_id", accepted ? ACCEPTED : state);
    call.set("a_new_hist_seq_id", newHistId);
    call.set("a_base_hist_id", newHistId);
    call.set("a_context_id", 0L);
    call.set("a_transition_reason", task[TASK_REASON]);
    setOrderValues(call, header, task);
    call.set("a_compensated_state_id", 0L);
    call.set("a_compensation_hist_cur", call.query("SELECT CAST(NULL AS NUMBER) COMPENSATION_HIST_ID, CAST(NULL AS VARCHAR2(10))"
        + " EXECUTION_MODE, CAST(NULL AS NUMBER) COMPENSATION_ID, CAST(NULL AS NUMBER) COMPENSATED_HIST_ID FROM DUAL WHERE 1 = 0"));
  }

  /**
   * om_handler_pkg.corder_view_and_data_by_viewid: the order's header, data, order state history
   * and compensations (see setOrderValues), for a view (the caller checks the view), as of its
   * latest history id when a_hist_seq_id is -1. An unknown order raises ORA-20012.
   */
  @Params({"a_order_seq_id", "a_order_view_seq_id", "a_hist_seq_id", "a_username", "a_order_source_id", "a_order_type_id",
      "a_reference_number", "a_num_remarks", "a_priority", "a_ord_state_id", "a_ord_target_state_id", "a_base_hist_id",
      "a_order_state_hist_cur", "a_domain_id", "a_compensation", "a_execution_mode", "a_data_cursor"})
  public static void corderViewAndDataByViewid(Call call) throws SQLException {
    long orderId = call.getLong("a_order_seq_id");
    Object[] header = orderHeader(call, orderId);
    Long histId = call.getLong("a_hist_seq_id");
    call.set("a_base_hist_id", histId == null || histId < 0 ? call.value("SELECT MAX(HIST_SEQ_ID) FROM OM_HIST$ORDER_HEADER"
        + " WHERE ORDER_SEQ_ID = ?", orderId) : histId);
    setOrderValues(call, header, null);
  }

  /**
   * om_handler_pkg.corder_view_and_data_by_taskid: the order at a task it is at (its flow row):
   * as corder_view_and_data_by_histid at that task's history id, without accepting it. An
   * unknown order raises ORA-20012, an order not at the task ORA-20006.
   */
  @Params({"a_data_cursor", "a_order_seq_id", "a_task_id", "a_task_type", "a_username", "a_order_source_id",
      "a_order_type_id", "a_state_id", "a_process_id", "a_process_position_id", "a_new_hist_seq_id", "a_reference_number",
      "a_num_remarks", "a_priority", "a_ord_state_id", "a_ord_target_state_id", "a_order_view_seq_id", "a_pivot_node_id",
      "a_pivot_node_index", "a_execution_mode", "a_compensated_hist_id", "a_base_hist_id", "a_compensation",
      "a_order_state_hist_cur", "a_domain_id"})
  public static void corderViewAndDataByTaskid(Call call) throws SQLException {
    long orderId = call.getLong("a_order_seq_id");
    Object[] header = orderHeader(call, orderId);
    Object histId = call.value("SELECT MAX(HIST_SEQ_ID) FROM OM_ORDER_FLOW WHERE ORDER_SEQ_ID = ? AND TASK_ID = ? AND TASK_TYPE = ?",
        orderId, call.getLong("a_task_id"), call.getString("a_task_type"));
    if (histId == null) {
      throw call.error(20006, "Order " + orderId + " is not at task " + call.getLong("a_task_id"));
    }
    Object[] task = historyTask(call, orderId, ((Number) histId).longValue());
    call.set("a_username", task[TASK_USER]);
    call.set("a_state_id", task[TASK_STATE]);
    call.set("a_new_hist_seq_id", histId);
    call.set("a_base_hist_id", histId);
    setOrderValues(call, header, task);
  }

  /**
   * om_handler_pkg.cnext_order_at_task: the next order at the task (of the mnemonic, in the
   * cartridge) that the user may work (a workgroup of the user has the task) in one of the
   * given task states and the execution mode (when given), not rejected, the given order when one
   * is given (a_order_seq_id above 0): the one of the highest priority that entered the task first.
   * With a_writable Y the user accepts it, as corder_view_and_data_by_histid does. No such order
   * raises ORA-20012.
   */
  @Params({"a_task_mnemonic", "a_username", "a_writable", "a_reference_number", "a_order_seq_id", "a_order_view_seq_id",
      "a_order_type_id", "a_order_source_id", "a_hist_seq_id", "a_state_id", "a_process_id", "a_process_position_id",
      "a_states", "a_cartridge_id", "a_pivot_node_id", "a_pivot_node_index", "a_num_remarks", "a_priority", "a_ord_state_id",
      "a_ord_target_state_id", "a_execution_mode", "a_compensated_hist_id", "a_base_hist_id", "a_rejected_order_ids",
      "a_compensated_state_id", "a_order_state_hist_cur", "a_is_in_squential_context", "a_domain_id", "a_compensation",
      "a_data_cursor"})
  public static void cnextOrderAtTask(Call call) throws SQLException {
    String user = call.getString("a_username");
    Long orderId = call.getLong("a_order_seq_id");
    Object[] states = call.getArray("a_states");
    Object[] rejected = call.getArray("a_rejected_order_ids");
    String mode = call.getString("a_execution_mode");
    Object[] next = row(call, "SELECT f.ORDER_SEQ_ID, f.HIST_SEQ_ID FROM OM_ORDER_FLOW f"
        + " JOIN OM_ORDER_HEADER h ON h.ORDER_SEQ_ID = f.ORDER_SEQ_ID"
        + " JOIN OM_TASK t ON t.TASK_ID = f.TASK_ID AND t.TASK_TYPE = f.TASK_TYPE"
        + " WHERE t.TASK_MNEMONIC = ? AND t.CARTRIDGE_ID = ? AND (? = 0 OR ARRAY_CONTAINS(?, f.STATE_ID))"
        + " AND (? IS NULL OR f.EXECUTION_MODE = ?) AND NOT ARRAY_CONTAINS(?, f.ORDER_SEQ_ID) AND (? <= 0 OR f.ORDER_SEQ_ID = ?)"
        + " AND EXISTS (SELECT 1 FROM OM_TASK_WORKGROUP tw JOIN OM_USER_WORKGROUP uw ON uw.WORKGROUP_ID = tw.WORKGROUP_ID"
        + " WHERE tw.TASK_ID = f.TASK_ID AND tw.TASK_TYPE = f.TASK_TYPE AND UPPER(uw.USERNAME) = UPPER(?))"
        + " ORDER BY h.PRIORITY DESC, f.DATE_POS_STARTED, f.ORDER_SEQ_ID", call.getString("a_task_mnemonic"),
        call.getLong("a_cartridge_id"), states == null ? 0 : states.length, states == null ? new Object[0] : longs(states), mode, mode,
        rejected == null ? new Object[0] : longs(rejected), orderId == null ? 0 : orderId, orderId == null ? 0 : orderId, user);
    if (next == null) {
      throw call.error(20012, "No order at task " + call.getString("a_task_mnemonic") + " for " + user);
    }
    long nextId = ((Number) next[0]).longValue();
    long histId = ((Number) next[1]).longValue();
    Object[] header = orderHeader(call, nextId);
    Object[] task = historyTask(call, nextId, histId);
    long state = ((Number) task[TASK_STATE]).longValue();
    boolean accepted = false;
    if ("Y".equals(call.getString("a_writable")) && takesTasks(header[5], task[7])
        && (state == RECEIVED || user.equalsIgnoreCase((String) task[TASK_USER]))) {
      accepted = true;
      if (state != ACCEPTED) {
        histId = changeTaskState(call, nextId, histId, ACCEPTED, user, user);
        task = historyTask(call, nextId, histId);
      }
    }
    call.set("a_order_seq_id", nextId);
    call.set("a_username", task[TASK_USER]);
    call.set("a_writable", accepted ? "Y" : "N");
    call.set("a_hist_seq_id", histId);
    call.set("a_state_id", task[TASK_STATE]);
    call.set("a_base_hist_id", histId);
    call.set("a_compensated_state_id", 0L);
    call.set("a_is_in_squential_context", "N");
    call.set("a_order_view_seq_id", taskView(call, header, task));
    setOrderValues(call, header, task);
  }

  /**
   * om_handler_pkg.save_order: saves the node changes that the block set in om_ord_inst_pkg's node
   * variables at the order's history id, by the user, in the order data and its data history,
   * and the header values given (a reference of one space: none; null: unchanged). No order
   * thread is added (a_add_thread answers N), so the save queues no JMS events or threads; the
   * notification nodes are answered as given. An unknown order raises ORA-20012.
   */
  @Params({"a_order_seq_id", "a_hist_seq_id", "a_username", "a_force", "a_order_view_seq_id", "a_reference_number",
      "a_add_thread", "a_priority", "a_order_key", "a_context_type", "a_version", "a_notify_nodes",
      "a_expected_order_completion_date", "a_requested_delivery_date", "a_expected_start_date", "a_expected_duration"})
  public static void saveOrder(Call call) throws SQLException {
    long orderId = call.getLong("a_order_seq_id");
    header(call, orderId);
    OmOrdInstPkg.saveNodes(call, orderId, call.getLong("a_hist_seq_id"), call.getString("a_username"));
    String reference = call.getString("a_reference_number");
    if (reference != null) {
      call.update("UPDATE OM_ORDER_HEADER SET REFERENCE_NUMBER = ? WHERE ORDER_SEQ_ID = ?",
          reference.trim().isEmpty() ? null : reference, orderId);
    }
    String[] columns = {"PRIORITY", "ORD_COMPL_DATE_EXPECTED", "REQUESTED_DELIVERY_DATE", "EXPECTED_START_DATE", "EXPECTED_DURATION"};
    String[] parameters = {"a_priority", "a_expected_order_completion_date", "a_requested_delivery_date", "a_expected_start_date",
        "a_expected_duration"};
    for (int i = 0; i < columns.length; i++) {
      if (call.getObject(parameters[i]) != null) {
        call.update("UPDATE OM_ORDER_HEADER SET " + columns[i] + " = ? WHERE ORDER_SEQ_ID = ?", call.getObject(parameters[i]), orderId);
      }
    }
    call.set("a_notify_nodes", call.getObject("a_notify_nodes"));
    call.set("a_add_thread", "N");
  }

  /**
   * om_handler_pkg.process_queued_amendment (ProcessQueuedAmendmentProxy): the order's queued
   * amendment (or fallout, cancellation) is processed: the order enters the amending state at once
   * (a_immediate_transaction Y; with a_change_state N, a waiting order, it keeps its state), with
   * the order jeopardy timers that this starts, when the grace period (a_timeout) is 0; otherwise
   * the amending is pending until the grace period ends (N). a_is_order_in_grace_period tells
   * whether the order was already pending to amend. With no order (an order update that processes
   * no queued amendment) nothing changes.
   */
  @Params({"a_order_seq_id", "a_amendment_order_id", "a_amendment_author", "a_timeout", "a_interval", "a_reason",
      "a_immediate_transaction", "a_is_order_in_grace_period", "a_change_state", "a_order_jeopardy_timers",
      "a_order_jeopardy_timer_checks"})
  public static void processQueuedAmendment(Call call) throws SQLException {
    Long order = call.getLong("a_order_seq_id");
    long timeout = call.getLong("a_timeout") == null ? 0 : call.getLong("a_timeout");
    String author = call.getString("a_amendment_author");
    call.set("a_is_order_in_grace_period", order != null && (Integer) header(call, order)[4] == AMENDING ? "Y" : "N");
    call.set("a_immediate_transaction", order != null && timeout <= 0 ? "Y" : "N");
    call.set("a_order_jeopardy_timers", new Object[0]);
    if (order != null && (timeout > 0 || !"N".equals(call.getString("a_change_state")))) {
      enterStateAfterGrace(call, order, AMENDING, timeout, author, call.getString("a_reason"), "a_order_jeopardy_timers",
          "a_order_jeopardy_timer_checks");
    }
  }

  /**
   * om_handler_pkg.lock_match_and_save_key (AmendmentMatchingProxy): the order that an order of
   * the type, source and cartridge (mnemonics) with the order key amends: the last other order of
   * them, not closed (completed, cancelled, aborted), that has the key (OM_ORDER_AMENDMENT_KEY),
   * locked; -1 when there is none, and the key is then kept as the order's.
   */
  @Params({"a_order_type_mnemonic", "a_order_source_mnemonic", "a_namespace_mnemonic", "a_key", "a_order_seq_id"})
  public static Long lockMatchAndSaveKey(Call call) throws SQLException {
    long order = call.getLong("a_order_seq_id");
    Object match = call.value("SELECT MAX(h.ORDER_SEQ_ID) FROM OM_ORDER_AMENDMENT_KEY k, OM_ORDER_HEADER h, OM_ORDER_TYPE t,"
        + " OM_ORDER_SOURCE s, OM_CARTRIDGE c WHERE k.KEY = ? AND h.ORDER_SEQ_ID = k.ORDER_SEQ_ID AND h.ORDER_SEQ_ID <> ?"
        + " AND h.ORD_STATE_ID NOT IN (?, ?, ?) AND t.ORDER_TYPE_ID = h.ORDER_TYPE_ID AND t.ORDER_TYPE_MNEMONIC = ?"
        + " AND s.ORDER_SOURCE_ID = h.ORDER_SOURCE_ID AND s.ORDER_SOURCE_MNEMONIC = ? AND c.CARTRIDGE_ID = h.CARTRIDGE_ID"
        + " AND c.NAMESPACE_MNEMONIC = ?", call.getString("a_key"), order, COMPLETED, CANCELLED, ABORTED,
        call.getString("a_order_type_mnemonic"), call.getString("a_order_source_mnemonic"), call.getString("a_namespace_mnemonic"));
    if (match == null) {
      call.update("INSERT INTO OM_ORDER_AMENDMENT_KEY (ORDER_SEQ_ID, KEY) VALUES (?, ?)", order, call.getString("a_key"));
      return -1L;
    }
    call.value("SELECT ORDER_SEQ_ID FROM OM_ORDER_HEADER WHERE ORDER_SEQ_ID = ? FOR UPDATE", match);
    return ((Number) match).longValue();
  }

  /**
   * om_handler_pkg.get_assigned_orch_process (AmendmentMatchingProxy): the orchestration processes
   * (OM_T_ORCH_PROCESSES) assigned to the order at the history id: the process its order type and
   * source start, when that is an orchestration process (OM_PROCESS.PROCESS_TYPE), else none.
   */
  @Params({"a_order_seq_id", "a_order_hist_seq_id", "a_author"})
  public static List<Object[]> getAssignedOrchProcess(Call call) throws SQLException {
    long order = call.getLong("a_order_seq_id");
    Long hist = call.getLong("a_order_hist_seq_id");
    Object[] header = header(call, order);
    List<Object[]> processes = new ArrayList<Object[]>();
    Object process = call.value("SELECT s.PROCESS_ID FROM OM_ORDER_FLOW_START s, OM_PROCESS p WHERE s.ORDER_TYPE_ID = ?"
        + " AND s.ORDER_SOURCE_ID = ? AND p.PROCESS_ID = s.PROCESS_ID AND p.PROCESS_TYPE = OM_CONST_PKG.PROCESS_TYPE_ORCH",
        header[0], header[1]);
    if (process != null) {
      processes.add(new Object[] {order, hist, header[0], header[1], ((Number) process).longValue(),
          new Timestamp(System.currentTimeMillis()), call.getString("a_author"), hist, 0L, header[2], hist, "D"});
    }
    return processes;
  }

  /** om_handler_pkg.submit_ocoi_error_changes: orchestration order component errors are not kept: nothing to submit. */
  @Params({"a_changes"})
  public static void submitOcoiErrorChanges(Call call) throws SQLException {
  }

  /**
   * The order's task at a history id (a flow row) moves to a task state: the history row ends and
   * the task goes on under the order's next history id, held by the user given (null: none).
   * The task events of the automations registered on the task in the new state are queued.
   * Returns the new history id.
   */
  static long changeTaskState(Call call, long orderId, long histId, long state, String holder, String author) throws SQLException {
    Timestamp now = new Timestamp(System.currentTimeMillis());
    long newHistId = nextHistId(call, orderId);
    call.update("UPDATE OM_HIST$ORDER_HEADER SET TIMESTAMP_OUT = ? WHERE ORDER_SEQ_ID = ? AND HIST_SEQ_ID = ?", now, orderId, histId);
    call.update("INSERT INTO OM_HIST$ORDER_HEADER (ORDER_SEQ_ID, HIST_SEQ_ID, TASK_ID, TASK_TYPE, HIST_ORDER_STATE_ID,"
        + " EXECUTION_MODE, AUTHOR, TIMESTAMP_IN) SELECT ORDER_SEQ_ID, ?, TASK_ID, TASK_TYPE, ?, EXECUTION_MODE, ?, ?"
        + " FROM OM_HIST$ORDER_HEADER WHERE ORDER_SEQ_ID = ? AND HIST_SEQ_ID = ?", newHistId, state, author, now, orderId, histId);
    call.update("UPDATE OM_ORDER_FLOW SET HIST_SEQ_ID = ?, STATE_ID = ?, USERNAME = ?, AUTHOR = ? WHERE ORDER_SEQ_ID = ?"
        + " AND HIST_SEQ_ID = ?", newHistId, state, holder, author, orderId, histId);
    Object[] task = row(call, "SELECT TASK_ID, TASK_TYPE, EXECUTION_MODE, CARTRIDGE_ID FROM OM_ORDER_FLOW WHERE ORDER_SEQ_ID = ?"
        + " AND HIST_SEQ_ID = ?", orderId, newHistId);
    OmEventPkg.queueTaskEvents(call, orderId, newHistId, (Long) task[0], (String) task[1], state, (String) task[2], (Long) task[3]);
    return newHistId;
  }

  private static final int HEADER_TYPE = 0;
  private static final int HEADER_SOURCE = 1;
  private static final int HEADER_PROCESS_STATUS = 10;
  private static final int TASK_ID = 0;
  private static final int TASK_STATE = 2;
  private static final int TASK_OPEN = 3;
  private static final int TASK_USER = 4;
  private static final int TASK_REASON = 8;

  /**
   * The order's header: type, source, reference, remarks, priority, order state, target state,
   * domain, cartridge, process, status. An unknown order raises ORA-20012.
   */
  static Object[] orderHeader(Call call, long orderId) throws SQLException {
    Object[] header = row(call, "SELECT ORDER_TYPE_ID, ORDER_SOURCE_ID, REFERENCE_NUMBER, NUM_REMARKS, PRIORITY, ORD_STATE_ID,"
        + " ORD_TARGET_STATE_ID, DOMAIN_ID, CARTRIDGE_ID, PROCESS_ID, PROCESS_STATUS_ID FROM OM_ORDER_HEADER WHERE ORDER_SEQ_ID = ?",
        orderId);
    if (header == null) {
      throw call.error(20012, "Order " + orderId + " not found");
    }
    return header;
  }

  /**
   * The task of the order at a history id: task id and type, task state, the history id when the
   * task is open (a flow row), the user holding it, its process and position (those of the
   * flow row, else the first position of the task), execution mode and transition reason. An
   * unknown history id raises ORA-20006.
   */
  static Object[] historyTask(Call call, long orderId, long histId) throws SQLException {
    Object[] task = row(call, "SELECT hh.TASK_ID, hh.TASK_TYPE, NVL(f.STATE_ID, hh.HIST_ORDER_STATE_ID), f.HIST_SEQ_ID,"
        + " f.USERNAME, NVL(f.PROCESS_ID, (SELECT MIN(p.PROCESS_ID) FROM OM_PROCESS_POSITION p WHERE p.TASK_ID = hh.TASK_ID"
        + " AND p.TASK_TYPE = hh.TASK_TYPE)), f.PROCESS_POSITION_ID, NVL(hh.EXECUTION_MODE, 'D'), hh.TRANSITION_REASON"
        + " FROM OM_HIST$ORDER_HEADER hh LEFT JOIN OM_ORDER_FLOW f ON f.ORDER_SEQ_ID = hh.ORDER_SEQ_ID AND f.HIST_SEQ_ID = hh.HIST_SEQ_ID"
        + " WHERE hh.ORDER_SEQ_ID = ? AND hh.HIST_SEQ_ID = ?", orderId, histId);
    if (task == null) {
      throw call.error(20006, "No history " + histId + " of order " + orderId);
    }
    if (task[6] == null) {
      task[6] = call.value("SELECT MIN(PROCESS_POSITION_ID) FROM OM_PROCESS_POSITION WHERE PROCESS_ID = ? AND TASK_ID = ?"
          + " AND TASK_TYPE = ?", task[5], task[TASK_ID], task[1]);
    }
    return task;
  }

  /** The view of the order's task for its type and source (a creation task's creation view). No view raises ORA-20040. */
  static Object taskView(Call call, Object[] header, Object[] task) throws SQLException {
    Object view = call.value("SELECT MIN(ORDER_VIEW_SEQ_ID) FROM (SELECT ORDER_VIEW_SEQ_ID FROM OM_TASK_ORDER_VIEW WHERE TASK_ID = ?"
        + " AND TASK_TYPE = ? AND ORDER_TYPE_ID = ? AND ORDER_SOURCE_ID = ? UNION ALL SELECT ORDER_VIEW_SEQ_ID"
        + " FROM OM_CREATION_TASK_ORDER_VIEW WHERE TASK_ID = ? AND TASK_TYPE = ? AND ORDER_TYPE_ID = ? AND ORDER_SOURCE_ID = ?)",
        task[TASK_ID], task[1], header[HEADER_TYPE], header[HEADER_SOURCE], task[TASK_ID], task[1], header[HEADER_TYPE], header[HEADER_SOURCE]);
    if (view == null) {
      throw call.error(20040, "No view of task " + task[TASK_ID] + " for order type " + header[HEADER_TYPE] + " and source "
          + header[HEADER_SOURCE]);
    }
    return view;
  }

  /**
   * Sets the out parameters that the order readers share, those the member declares: the header
   * values, the task's values (when given), no pivot nodes, the task that the task at the history id
   * compensates (0 when none) and its compensations (OmCompensationApiPkg.context), and the cursors
   * of the order data nodes (see dataNodes) and the order state history.
   */
  private static void setOrderValues(Call call, Object[] header, Object[] task) throws SQLException {
    long orderId = call.getLong("a_order_seq_id");
    List<String> declared = declared(call);
    Object[][] values = {{"a_order_type_id", header[HEADER_TYPE]}, {"a_order_source_id", header[HEADER_SOURCE]},
        {"a_reference_number", header[2]}, {"a_num_remarks", header[3]}, {"a_priority", header[4]}, {"a_ord_state_id", header[5]},
        {"a_ord_target_state_id", header[6]}, {"a_domain_id", header[7]}, {"a_pivot_node_id", new Object[0]},
        {"a_pivot_node_index", new Object[0]}};
    for (Object[] value : values) {
      if (declared.contains(value[0])) {
        call.set((String) value[0], value[1]);
      }
    }
    if (declared.contains("a_compensated_hist_id")) {
      call.set("a_compensated_hist_id", declared.contains("a_hist_seq_id")
          ? OmCompensationApiPkg.compensatedHistId(call, orderId, call.getLong("a_hist_seq_id")) : 0L);
    }
    if (declared.contains("a_compensation")) {
      call.set("a_compensation", OmCompensationApiPkg.context(call, orderId));
    }
    if (task != null) {
      if (declared.contains("a_task_id")) {
        call.set("a_task_id", task[TASK_ID]);
      }
      call.set("a_process_id", task[5]);
      call.set("a_process_position_id", task[6]);
      call.set("a_execution_mode", task[7]);
      call.set("a_order_view_seq_id", taskView(call, header, task));
    }
    call.set("a_order_state_hist_cur", orderStateHistory(call, orderId));
    if (declared.contains("a_data_cursor")) {
      String mode = task == null ? call.getString("a_execution_mode") : (String) task[7];
      call.set("a_data_cursor", dataNodes(call, orderId, mode != null && "DE".indexOf(mode) < 0));
    }
  }

  /**
   * The cursor of the order's data nodes, as the order readers give it: node id, index, type,
   * parent index, value (number, text, clob, blob), no complex type id, and the columns that the
   * program reads of data as of a history, a read in a mode other than do or failed do (a
   * compensating or amend-do task's; a view's as of a history, which its reader passes as redo):
   * each node's context 0, the history id at which it last changed (null for other reads, where
   * it is not read) and no deletion.
   */
  static ResultSet dataNodes(Call call, long orderId, boolean history) throws SQLException {
    return call.query("SELECT ORDER_NODE_ID, ORDER_NODE_INDEX, ORDER_NODE_TYPE, PARENT_NODE_INDEX, NODE_VALUE_NUM, NODE_VALUE_TEXT,"
        + " NODE_VALUE_CLOB, NODE_VALUE_BLOB, CAST(NULL AS NUMBER), 0, " + (history ? "(SELECT MAX(h.HIST_SEQ_ID)"
        + " FROM OM_HIST$ORDER_INSTANCE h WHERE h.ORDER_SEQ_ID = i.ORDER_SEQ_ID AND h.ORDER_NODE_INDEX = i.ORDER_NODE_INDEX)"
        : "CAST(NULL AS NUMBER)") + ", CAST(NULL AS CHAR(1)) FROM OM_ORDER_INSTANCE i WHERE ORDER_SEQ_ID = ? ORDER BY ORDER_NODE_INDEX",
        orderId);
  }

  /**
   * The cursor of the order's order state history, in the order the states were entered: state,
   * its mnemonic, start, completion (none: the next start completes it), author and reason.
   */
  static ResultSet orderStateHistory(Call call, long orderId) throws SQLException {
    return call.query("SELECT s.STATE_ID, p.MNEMONIC, s.ORD_TXN_START_DATE, CAST(NULL AS TIMESTAMP), s.ORD_TXN_AUTHOR,"
        + " s.ORD_TXN_REASON FROM OM_HIST$ORDER_STATE s LEFT JOIN OM_OSPOLICY_STATE p ON p.ID = s.STATE_ID"
        + " WHERE s.ORDER_SEQ_ID = ? ORDER BY s.ORD_TXN_START_DATE", orderId);
  }

  private static Object[] longs(Object[] values) {
    Object[] longs = new Object[values.length];
    for (int i = 0; i < values.length; i++) {
      longs[i] = values[i] == null ? null : ((Number) values[i]).longValue();
    }
    return longs;
  }

  // ---------------------------------------------------------------- task states, workstreams and cartridges

  /**
   * om_handler_pkg.get_list_states_n_statuses: the order's reference number, and the process,
   * task, task type, task state, user and execution mode of the order history: its open task
   * (OM_ORDER_FLOW), else its task history (the process then the order's). An unknown order raises
   * -20012, an order history that is no task of it -20095.
   */
  @Params({"a_order_seq_id", "a_order_hist_seq_id", "a_reference", "a_process_id", "a_task_id", "a_task_type", "a_state_id",
      "a_user", "a_execution_mode"})
  public static void getListStatesNStatuses(Call call) throws SQLException {
    Long order = call.getLong("a_order_seq_id");
    Long hist = call.getLong("a_order_hist_seq_id");
    try (ResultSet header = call.query("SELECT REFERENCE_NUMBER, PROCESS_ID FROM OM_ORDER_HEADER WHERE ORDER_SEQ_ID = ?", order)) {
      if (!header.next()) {
        throw call.error(-20012, "Order " + order + " not found");
      }
      call.set("a_reference", header.getString(1));
      call.set("a_process_id", header.getObject(2));
    }
    try (ResultSet task = call.query("SELECT PROCESS_ID, TASK_ID, TASK_TYPE, STATE_ID, USERNAME, EXECUTION_MODE FROM OM_ORDER_FLOW"
        + " WHERE ORDER_SEQ_ID = ? AND HIST_SEQ_ID = ? UNION ALL SELECT NULL, TASK_ID, TASK_TYPE, HIST_ORDER_STATE_ID, AUTHOR,"
        + " EXECUTION_MODE FROM OM_HIST$ORDER_HEADER WHERE ORDER_SEQ_ID = ? AND HIST_SEQ_ID = ?", order, hist, order, hist)) {
      if (!task.next()) {
        throw call.error(-20095, "Order " + order + " has no task at history " + hist);
      }
      if (task.getObject(1) != null) {
        call.set("a_process_id", task.getObject(1));
      }
      call.set("a_task_id", task.getObject(2));
      call.set("a_task_type", task.getString(3));
      call.set("a_state_id", task.getObject(4));
      call.set("a_user", task.getString(5));
      call.set("a_execution_mode", task.getString(6));
    }
  }

  /**
   * om_handler_pkg.get_next_pos_at_workstream: the task that follows the order history in the
   * order's flow (its first open task of a later history): that history, its process, process
   * position, task state and user. With no open task left: the order history given, process and
   * position -1. An unknown order raises -20012.
   */
  @Params({"a_order_seq_id", "a_order_hist_seq_id", "a_process_id", "a_process_position_id", "a_state_id", "a_user"})
  public static Long getNextPosAtWorkstream(Call call) throws SQLException {
    Long order = OmWfApi.existingOrder(call);
    Long hist = call.getLong("a_order_hist_seq_id");
    try (ResultSet next = call.query("SELECT HIST_SEQ_ID, PROCESS_ID, PROCESS_POSITION_ID, STATE_ID, USERNAME FROM OM_ORDER_FLOW"
        + " WHERE ORDER_SEQ_ID = ? AND HIST_SEQ_ID > ? ORDER BY HIST_SEQ_ID", order, hist)) {
      if (!next.next()) {
        call.set("a_process_id", -1);
        call.set("a_process_position_id", -1);
        return hist;
      }
      call.set("a_order_hist_seq_id", next.getLong(1));
      call.set("a_process_id", next.getObject(2));
      call.set("a_process_position_id", next.getObject(3));
      call.set("a_state_id", next.getObject(4));
      call.set("a_user", next.getString(5));
      return next.getLong(1);
    }
  }

  /**
   * om_handler_pkg.get_data_hist: the cursor of the changes of the order's data nodes
   * (OM_HIST$ORDER_INSTANCE) of the given node ids (all nodes with a_show_all 1), the changes of a
   * node next to each other in the order they were made: node id, node type, node index, history
   * id, -, parent node index, number value, text value, clob value, -, action (I, U, D), when,
   * user, secret (Y, else null), rolled back, data dictionary id, complex type root node, task of
   * the history id, component node index. An unknown order raises -20012.
   */
  @Params({"a_cursor", "a_order_seq_id", "a_node_ids", "a_show_all"})
  public static void getDataHist(Call call) throws SQLException {
    Long order = OmWfApi.existingOrder(call);
    Object[] nodes = call.getArray("a_node_ids");
    boolean all = Integer.valueOf(1).equals(call.getInt("a_show_all"));
    call.set("a_cursor", call.query("SELECT i.ORDER_NODE_ID, i.ORDER_NODE_TYPE, i.ORDER_NODE_INDEX, i.HIST_SEQ_ID, NULL,"
        + " i.PARENT_NODE_INDEX, i.NODE_VALUE_NUM, i.NODE_VALUE_TEXT, CAST(NULL AS CLOB), NULL, i.DML_ACTION, i.TIMESTAMP_IN,"
        + " i.USERNAME, CASE WHEN i.IS_SECRET = 'Y' THEN 'Y' END, NULL, i.DATA_DICTIONARY_ID, NULL, hh.TASK_ID,"
        + " hh.COMPONENT_NODE_INDEX FROM OM_HIST$ORDER_INSTANCE i LEFT JOIN OM_HIST$ORDER_HEADER hh"
        + " ON hh.ORDER_SEQ_ID = i.ORDER_SEQ_ID AND hh.HIST_SEQ_ID = i.HIST_SEQ_ID WHERE i.ORDER_SEQ_ID = ?"
        + " AND (? OR ARRAY_CONTAINS(?, i.ORDER_NODE_ID)) ORDER BY i.ORDER_NODE_ID, i.ORDER_NODE_TYPE, i.ORDER_NODE_INDEX,"
        + " i._ROWID_", order, all, nodes == null ? new Object[0] : nodes));
  }

  /**
   * om_handler_pkg.set_default_cartridge: makes the version of the cartridge namespace its
   * default version (OM_CARTRIDGE.DEFAULT_VERSION 'Y', the namespace's other versions 'N').
   */
  @Params({"a_namespace", "a_version"})
  public static void setDefaultCartridge(Call call) throws SQLException {
    call.update("UPDATE OM_CARTRIDGE SET DEFAULT_VERSION = CASE WHEN VERSION = ? THEN 'Y' ELSE 'N' END WHERE NAMESPACE_MNEMONIC = ?",
        call.getString("a_version"), call.getString("a_namespace"));
  }
}
