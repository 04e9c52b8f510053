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

  /** Order states (OrderState.Type ordinals) a fallout moves the order to. */
  private static final int AMENDING = 5;
  private static final int WAITING_FOR_REVISION = 8;

  /**
   * om_compensation_api_pkg.submit_fallout (SubmitFalloutProxy): the fallout raised on the order
   * for its data at the fallout nodes' instances. With nothing a compensation could redo (no
   * instance of the fallout's nodes, or no task of the order's process completed yet) the order
   * fails: it waits for a revision and the compensation id is -1. Else a fallout compensation
   * (type F) is recorded and starts at once, the order amending (a_immediate_fallout Y), when the
   * grace period (a_timeout) is 0; otherwise the order keeps its state, amending pending until the
   * grace period ends, and the compensation is queued (N). The instances the fallout is raised on
   * are kept with its history id and their values (FALLOUT_NODE_INSTANCE). Application error 20012
   * for an order that does not exist.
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
    Timestamp now = new Timestamp(System.currentTimeMillis() / 1000 * 1000);
    boolean failed = indexes == null || indexes.length == 0 || call.value("SELECT 1 FROM OM_HIST$ORDER_HEADER"
        + " WHERE ORDER_SEQ_ID = ? AND TASK_TYPE <> 'C' AND PROCESS_STATUS_ID IS NOT NULL", order) == null;
    long compensation = -1;
    if (!failed) {
      compensation = ((Number) call.value("SELECT NVL(MAX(COMPENSATION_ID), 0) + 1 FROM OM_COMPENSATION_API_PKG.COMPENSATION"))
          .longValue();
      call.update("INSERT INTO OM_COMPENSATION_API_PKG.COMPENSATION (COMPENSATION_ID, ORDER_SEQ_ID, COMPENSATION_TYPE,"
          + " SUBMIT_DATE, START_DATE, SKIPPED_AMENDING) VALUES (?, ?, 'F', ?, ?, 'N')", compensation, order, now,
          timeout <= 0 ? now.toString() : null);
    }
    for (Object index : indexes == null ? new Object[0] : indexes) {
      call.update("INSERT INTO OM_COMPENSATION_API_PKG.FALLOUT_NODE_INSTANCE (ORDER_SEQ_ID, ORDER_NODE_INDEX, HIST_SEQ_ID,"
          + " NODE_VALUE_NUM, NODE_VALUE_TEXT, FALLOUT_ID) SELECT ORDER_SEQ_ID, ORDER_NODE_INDEX, ?, NODE_VALUE_NUM, NODE_VALUE_TEXT, ?"
          + " FROM OM_ORDER_INSTANCE WHERE ORDER_SEQ_ID = ? AND ORDER_NODE_INDEX = ?", call.getLong("a_order_hist_seq_id"),
          call.getLong("a_fallout_id"), order, index);
    }
    call.set("a_compensation_id", compensation);
    call.set("a_immediate_fallout", timeout <= 0 ? "Y" : "N");
    call.set("a_order_jeopardy_timers", new Object[0]);
    if (failed || timeout <= 0) {
      int state = failed ? WAITING_FOR_REVISION : AMENDING;
      OmHandlerPkg.setOrderState(call, order, state, author, reason);
      call.set("a_order_jeopardy_timers", OmOrderJeopardyPkg.checkTimers(call, order, state,
          call.getArray("a_order_jeopardy_timer_checks")));
    } else {
      OmHandlerPkg.startOrderStateTransaction(call, order, AMENDING, now, Math.min(timeout, OmHandlerPkg.INFINITE_GRACE), author,
          reason);
    }
  }
}
