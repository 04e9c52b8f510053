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

  /**
   * om_wf_api.is_comp_in_squential_context: whether the order's task at the history id
   * compensates in a sequential context: no, orders are not compensated (N). An unknown order
   * raises ORA-20012.
   */
  @Params({"a_order_seq_id", "a_hist_seq_id", "a_is_in_squential_context"})
  public static void isCompInSquentialContext(Call call) throws SQLException {
    OmHandlerPkg.header(call, call.getLong("a_order_seq_id"));
    call.set("a_is_in_squential_context", "N");
  }
}
