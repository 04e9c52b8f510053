// Stand-in for the product's database package om_handler_pkg (PL/SQL, which can't be had): the
// members that the program calls, and the functions that plain SQL calls as aliases, on the
// embedded database.
package omsdb;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.util.ArrayList;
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
}
