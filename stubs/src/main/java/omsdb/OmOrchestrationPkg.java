// Stand-in for the product's database package om_orchestration_pkg (PL/SQL, which can't be had):
// the members that the program calls, on the embedded database.
package omsdb;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.STRUCT;

/**
 * om_orchestration_pkg: the orchestration of orders; the errors of an order's order components
 * are the changes kept in OM_ORCHESTRATION_PKG.COMPONENT_ERROR_CHANGE, the last change of each
 * component its current state.
 */
public final class OmOrchestrationPkg {

  private OmOrchestrationPkg() {
  }

  /**
   * om_orchestration_pkg.get_orch_comp_errors: the errors of the order's components
   * (OM_T_ORCH_COMP_ERR: component node index, the current change, and the changes before it as
   * its history, OM_T_ORCH_COMP_ERR_CHANGE). Application error 20012 for an order that does not
   * exist.
   */
  @Params({"a_order_seq_id", "a_errors"})
  public static void getOrchCompErrors(Call call) throws SQLException {
    Long orderId = call.getLong("a_order_seq_id");
    if (call.value("SELECT 1 FROM OM_ORDER_HEADER WHERE ORDER_SEQ_ID = ?", orderId) == null) {
      throw call.error(20012, "Order " + orderId + " does not exist");
    }
    Connection connection = call.connection();
    List<Object[]> errors = new ArrayList<Object[]>();
    List<STRUCT> history = new ArrayList<STRUCT>();
    try (ResultSet changes = call.query("SELECT COMPONENT_NODE_INDEX, CHANGE_TS, RESOLUTION_STATUS, ACKNOWLEDGED,"
        + " ACKNOWLEDGED_BY_SYSTEM, PROMISED_FIX_TS, PROMISE_ISSUER FROM OM_ORCHESTRATION_PKG.COMPONENT_ERROR_CHANGE"
        + " WHERE ORDER_SEQ_ID = ? ORDER BY COMPONENT_NODE_INDEX, CHANGE_TS", orderId)) {
      boolean more = changes.next();
      while (more) {
        long component = changes.getLong(1);
        Object[] change = {changes.getTimestamp(2), changes.getString(3), changes.getString(4), changes.getString(5),
            changes.getTimestamp(6), changes.getString(7)};
        more = changes.next();
        if (more && changes.getLong(1) == component) {
          history.add(new STRUCT("OM_T_ORCH_COMP_ERR_CHANGE", connection, change));
        } else {
          errors.add(new Object[] {component, change[0], change[1], change[2], change[3], change[4], change[5],
              new ARRAY(ArrayDescriptor.createDescriptor("OM_T_ORCH_COMP_ERR_CHANGE_TBL", connection), connection,
                  history.toArray(new STRUCT[0]))});
          history.clear();
        }
      }
    }
    call.set("a_errors", errors);
  }
}
