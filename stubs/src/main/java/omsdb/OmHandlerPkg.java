// Stand-in for the product's database package om_handler_pkg (PL/SQL), which can't be had: the
// functions that plain SQL calls, as aliases of the embedded database.
package omsdb;

import java.sql.Timestamp;

/** om_handler_pkg: the functions that the pollers, the order lists and the worklist call in their SQL. */
public final class OmHandlerPkg {

  private OmHandlerPkg() {
  }

  /** order_id_hash: the cluster slot of the order among the given number of slots (the order id modulo the slots). */
  public static Integer orderIdHash(Long orderId, Integer totalSlots) {
    return orderId == null || totalSlots == null || totalSlots == 0 ? null : (int) (orderId % totalSlots);
  }

  /**
   * get_grace_period_expiry: when the grace period of the order's pending state transaction ends,
   * its start plus the grace interval (seconds); null when no transaction is pending (the target
   * state is no state, 0).
   */
  public static Timestamp getGracePeriodExpiry(Integer targetStateId, Timestamp transactionStart, Long graceSeconds) {
    if (targetStateId == null || targetStateId == 0 || transactionStart == null) {
      return null;
    }
    return new Timestamp(transactionStart.getTime() + (graceSeconds == null ? 0 : graceSeconds) * 1000);
  }
}
