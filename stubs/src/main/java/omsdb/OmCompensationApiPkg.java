// Stand-in for the product's database package om_compensation_api_pkg (PL/SQL, which can't be
// had): the members that the program calls, on the embedded database.
package omsdb;

import java.sql.SQLException;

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
}
