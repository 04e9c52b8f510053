// Stand-in for the product's database package om_handler_pkg (PL/SQL, which can't be had): the
// members that the program calls, and the functions that plain SQL calls as aliases, on the
// embedded database.
package omsdb;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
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
   * automations registered on the task (OM_TASK_NOTIFICATION) for om_event_pkg.get_events.
   */

  private static final long NOT_STARTED = 1;
  private static final long RECEIVED = 1;
  private static final long ACCEPTED = 2;
  private static final long ASSIGNED = 3;
  private static final long CREATION_PROCESS = 0;
  private static final String DO = "D";

  private static final String[] CREATE_ORDER = {"a_order_type_id", "a_order_source_id", "a_reference_number", "a_username",
      "a_file_name", "a_priority", "a_order_view_seq_id", "a_order_seq_id", "a_domain_id", "a_hist_seq_id", "a_state_id",
      "a_task_id", "a_date_pos_started", "a_order_state_hist_cur"};

  /**
   * om_handler_pkg.create_order: creates the order under the given id (allocated by the caller
   * from om_order_id_pkg) at the creation task of its order type and source, in the creation
   * process, task state received and order state not started (a header, the root node of its
   * data (index 0), its first history row, a flow row and an order state row); answers the history id, task state, task, when it
   * entered the task and the order state history. An order id in use raises ORA-00001.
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
    Timestamp now = new Timestamp(System.currentTimeMillis());
    call.update("INSERT INTO OM_ORDER_HEADER (ORDER_SEQ_ID, ORDER_TYPE_ID, ORDER_SOURCE_ID, CARTRIDGE_ID, REFERENCE_NUMBER, PRIORITY,"
        + " DOMAIN_ID, ORD_STATE_ID, PROCESS_ID, PROCESS_STATUS_ID, ORD_CREATION_DATE, NUM_REMARKS)"
        + " VALUES (?, ?, ?, ?, ?, ?, NVL(?, 0), ?, ?, 0, ?, 0)", orderId, call.getLong("a_order_type_id"),
        call.getLong("a_order_source_id"), creation[2], reference == null || reference.trim().isEmpty() ? null : reference,
        call.getInt("a_priority"), call.getLong("a_domain_id"), NOT_STARTED, CREATION_PROCESS, now);
    call.update("INSERT INTO OM_ORDER_INSTANCE (ORDER_SEQ_ID, ORDER_NODE_INDEX, ORDER_NODE_ID, ORDER_NODE_TYPE, DATA_DICTIONARY_ID)"
        + " SELECT ?, 0, t.ORDER_NODE_ID, t.ORDER_NODE_TYPE, h.DATA_DICTIONARY_ID FROM OM_ORDER_TEMPLATE t JOIN OM_ORDER_HIER h"
        + " ON h.ORDER_NODE_ID = t.ORDER_NODE_ID AND h.ORDER_NODE_TYPE = t.ORDER_NODE_TYPE WHERE t.ORDER_TYPE_ID = ?"
        + " AND t.ORDER_SOURCE_ID = ? AND t.ORDER_NODE_TYPE = 'T'", orderId, call.getLong("a_order_type_id"),
        call.getLong("a_order_source_id"));
    enterOrderState(call, orderId, NOT_STARTED, user, null, now);
    long taskId = ((Number) creation[0]).longValue();
    long histId = enterTask(call, orderId, taskId, (String) creation[1], CREATION_PROCESS, taskId, DO, user, now);
    call.set("a_hist_seq_id", histId);
    call.set("a_state_id", RECEIVED);
    call.set("a_task_id", taskId);
    call.set("a_date_pos_started", now);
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
    Object[] header = header(call, call.getLong("a_order_seq_id"));
    call.set("a_process_status", call.value("SELECT PROCESS_STATUS_MNEMONIC FROM OM_PROCESS_STATUS WHERE PROCESS_STATUS_ID = ?",
        header[HEADER_PROCESS_STATUS]));
  }

  /**
   * om_handler_pkg.get_order_header_data: the cursor of the order's dates, no row for an unknown
   * order: creation, expected completion, requested delivery, expected start, expected duration
   * (seconds) and start (when it first entered the state in progress).
   */
  @Params({"a_order_seq_id", "a_cursor"})
  public static void getOrderHeaderData(Call call) throws SQLException {
    call.set("a_cursor", call.query("SELECT h.ORD_CREATION_DATE, h.ORD_COMPL_DATE_EXPECTED, h.REQUESTED_DELIVERY_DATE,"
        + " h.EXPECTED_START_DATE, h.EXPECTED_DURATION, (SELECT MIN(s.ORD_TXN_START_DATE) FROM OM_HIST$ORDER_STATE s"
        + " WHERE s.ORDER_SEQ_ID = h.ORDER_SEQ_ID AND s.STATE_ID = 4) FROM OM_ORDER_HEADER h WHERE h.ORDER_SEQ_ID = ?",
        call.getLong("a_order_seq_id")));
  }

  /**
   * om_handler_pkg.corder_view_and_data_by_histid: the order at a history id: its header, the
   * task, task state, process position and execution mode of that history, the view of the task,
   * the user holding the task, its data and order state history; no pivot nodes, compensation or
   * compensation history. With a_writable Y the caller accepts the task: a task it may take (received,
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
    Object[] header = header(call, orderId);
    Object[] task = historyTask(call, orderId, histId);
    long state = ((Number) task[TASK_STATE]).longValue();
    String owner = (String) task[TASK_USER];
    boolean accepted = false;
    long newHistId = histId;
    if ("Y".equals(call.getString("a_writable")) && task[TASK_OPEN] != null && (state == RECEIVED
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
   * om_handler_pkg.corder_view_and_data_by_viewid: the order's header, data and order state
   * history, for a view (the caller checks the view), as of its latest history id when a_hist_seq_id
   * is -1; no compensation. An unknown order raises ORA-20012.
   */
  @Params({"a_order_seq_id", "a_order_view_seq_id", "a_hist_seq_id", "a_username", "a_order_source_id", "a_order_type_id",
      "a_reference_number", "a_num_remarks", "a_priority", "a_ord_state_id", "a_ord_target_state_id", "a_base_hist_id",
      "a_order_state_hist_cur", "a_domain_id", "a_compensation", "a_execution_mode", "a_data_cursor"})
  public static void corderViewAndDataByViewid(Call call) throws SQLException {
    long orderId = call.getLong("a_order_seq_id");
    Object[] header = header(call, orderId);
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
    Object[] header = header(call, orderId);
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
    Object[] header = header(call, nextId);
    Object[] task = historyTask(call, nextId, histId);
    long state = ((Number) task[TASK_STATE]).longValue();
    boolean accepted = false;
    if ("Y".equals(call.getString("a_writable")) && (state == RECEIVED || user.equalsIgnoreCase((String) task[TASK_USER]))) {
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
   * The order enters a task: its next history id, with the task in state received, and a flow
   * row at the task under that history id; the task events of the automations registered on the
   * task in that state are queued. Returns the history id.
   */
  static long enterTask(Call call, long orderId, long taskId, String taskType, long processId, long positionId, String mode,
      String author, Timestamp time) throws SQLException {
    long histId = nextHistId(call, orderId);
    call.update("INSERT INTO OM_HIST$ORDER_HEADER (ORDER_SEQ_ID, HIST_SEQ_ID, TASK_ID, TASK_TYPE, HIST_ORDER_STATE_ID,"
        + " EXECUTION_MODE, AUTHOR, TIMESTAMP_IN) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", orderId, histId, taskId, taskType, RECEIVED,
        mode, author, time);
    call.update("INSERT INTO OM_ORDER_FLOW (ORDER_SEQ_ID, HIST_SEQ_ID, TASK_ID, TASK_TYPE, STATE_ID, PROCESS_ID,"
        + " PROCESS_POSITION_ID, EXECUTION_MODE, AUTHOR, DATE_POS_STARTED, CARTRIDGE_ID) SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,"
        + " CARTRIDGE_ID FROM OM_ORDER_HEADER WHERE ORDER_SEQ_ID = ?", orderId, histId, taskId, taskType, RECEIVED, processId,
        positionId, mode, author, time, orderId);
    queueTaskEvents(call, orderId, histId);
    return histId;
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
    queueTaskEvents(call, orderId, newHistId);
    return newHistId;
  }

  /** The order enters an order state: its header's state and a row of its order state history. */
  static void enterOrderState(Call call, long orderId, long state, String author, String reason, Timestamp time)
      throws SQLException {
    call.update("UPDATE OM_ORDER_HEADER SET ORD_STATE_ID = ? WHERE ORDER_SEQ_ID = ?", state, orderId);
    call.update("INSERT INTO OM_HIST$ORDER_STATE (ORDER_SEQ_ID, STATE_ID, ORD_TXN_START_DATE, ORD_TXN_AUTHOR, ORD_TXN_REASON)"
        + " VALUES (?, ?, ?, ?, ?)", orderId, state, time, author, reason);
  }

  /** The order's next history id: one above its highest (1 for a new order). */
  static long nextHistId(Call call, long orderId) throws SQLException {
    return ((Number) call.value("SELECT NVL(MAX(HIST_SEQ_ID), 0) + 1 FROM OM_HIST$ORDER_HEADER WHERE ORDER_SEQ_ID = ?",
        orderId)).longValue();
  }

  /**
   * Queues a task event (K at a creation task, else T) for each enabled automation registered on
   * the task of the order's history id (OM_TASK_NOTIFICATION), in the task's state and execution
   * mode, for om_event_pkg.get_events.
   */
  static void queueTaskEvents(Call call, long orderId, long histId) throws SQLException {
    Timestamp now = new Timestamp(System.currentTimeMillis());
    try (ResultSet registered = call.query("SELECT n.NOTIFICATION_ID, hh.TASK_TYPE, hh.EXECUTION_MODE, n.CARTRIDGE_ID"
        + " FROM OM_HIST$ORDER_HEADER hh JOIN OM_TASK_NOTIFICATION n ON n.TASK_ID = hh.TASK_ID AND n.TASK_TYPE = hh.TASK_TYPE"
        + " AND n.STATE_ID = hh.HIST_ORDER_STATE_ID AND NVL(n.EXECUTION_MODE, 'D') = NVL(hh.EXECUTION_MODE, 'D')"
        + " JOIN OM_NOTIFICATION_DEF d ON d.NOTIFICATION_ID = n.NOTIFICATION_ID AND d.STATUS = 'ENABLED'"
        + " WHERE hh.ORDER_SEQ_ID = ? AND hh.HIST_SEQ_ID = ? ORDER BY n.NOTIFICATION_ID", orderId, histId)) {
      while (registered.next()) {
        call.addJmsEvent(registered.getLong(1), null, "C".equals(registered.getString(2)) ? "K" : "T", orderId, histId,
            registered.getString(3), registered.getLong(1), null, null, now, registered.getLong(4));
      }
    }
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
  static Object[] header(Call call, long orderId) throws SQLException {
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
          + " AND TASK_TYPE = ?", task[5], task[0], task[1]);
    }
    return task;
  }

  /** The view of the order's task for its type and source (a creation task's creation view). No view raises ORA-20040. */
  static Object taskView(Call call, Object[] header, Object[] task) throws SQLException {
    Object view = call.value("SELECT MIN(ORDER_VIEW_SEQ_ID) FROM (SELECT ORDER_VIEW_SEQ_ID FROM OM_TASK_ORDER_VIEW WHERE TASK_ID = ?"
        + " AND TASK_TYPE = ? AND ORDER_TYPE_ID = ? AND ORDER_SOURCE_ID = ? UNION ALL SELECT ORDER_VIEW_SEQ_ID"
        + " FROM OM_CREATION_TASK_ORDER_VIEW WHERE TASK_ID = ? AND TASK_TYPE = ? AND ORDER_TYPE_ID = ? AND ORDER_SOURCE_ID = ?)",
        task[0], task[1], header[HEADER_TYPE], header[HEADER_SOURCE], task[0], task[1], header[HEADER_TYPE], header[HEADER_SOURCE]);
    if (view == null) {
      throw call.error(20040, "No view of task " + task[0] + " for order type " + header[HEADER_TYPE] + " and source "
          + header[HEADER_SOURCE]);
    }
    return view;
  }

  /**
   * Sets the out parameters that the order readers share, those the member declares: the header
   * values, the task's values (when given), no pivot nodes and no compensation, and the cursors
   * of the order data nodes and the order state history.
   */
  private static void setOrderValues(Call call, Object[] header, Object[] task) throws SQLException {
    long orderId = call.getLong("a_order_seq_id");
    List<String> declared = Arrays.asList(Call.member(call.member()).getAnnotation(Params.class).value());
    Object[][] values = {{"a_order_type_id", header[HEADER_TYPE]}, {"a_order_source_id", header[HEADER_SOURCE]},
        {"a_reference_number", header[2]}, {"a_num_remarks", header[3]}, {"a_priority", header[4]}, {"a_ord_state_id", header[5]},
        {"a_ord_target_state_id", header[6]}, {"a_domain_id", header[7]}, {"a_pivot_node_id", new Object[0]},
        {"a_pivot_node_index", new Object[0]}, {"a_compensated_hist_id", 0L},
        {"a_compensation", new Object[10]}};
    for (Object[] value : values) {
      if (declared.contains(value[0])) {
        call.set((String) value[0], value[1]);
      }
    }
    if (task != null) {
      call.set("a_task_id", task[TASK_ID]);
      call.set("a_process_id", task[5]);
      call.set("a_process_position_id", task[6]);
      call.set("a_execution_mode", task[7]);
      call.set("a_order_view_seq_id", taskView(call, header, task));
    }
    call.set("a_order_state_hist_cur", orderStateHistory(call, orderId));
    if (declared.contains("a_data_cursor")) {
      call.set("a_data_cursor", call.query("SELECT ORDER_NODE_ID, ORDER_NODE_INDEX, ORDER_NODE_TYPE, PARENT_NODE_INDEX,"
          + " NODE_VALUE_NUM, NODE_VALUE_TEXT, NODE_VALUE_CLOB, NODE_VALUE_BLOB, CAST(NULL AS NUMBER) FROM OM_ORDER_INSTANCE"
          + " WHERE ORDER_SEQ_ID = ? ORDER BY ORDER_NODE_INDEX", orderId));
    }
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

  /** The first row of a query as its column values, or null. */
  static Object[] row(Call call, String sql, Object... parameters) throws SQLException {
    try (ResultSet result = call.query(sql, parameters)) {
      if (!result.next()) {
        return null;
      }
      Object[] row = new Object[result.getMetaData().getColumnCount()];
      for (int i = 0; i < row.length; i++) {
        row[i] = result.getObject(i + 1);
      }
      return row;
    }
  }

  private static Object[] longs(Object[] values) {
    Object[] longs = new Object[values.length];
    for (int i = 0; i < values.length; i++) {
      longs[i] = values[i] == null ? null : ((Number) values[i]).longValue();
    }
    return longs;
  }
}
