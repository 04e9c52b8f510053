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
 * om_orchestration_pkg: the orchestration of orders (orders are not orchestrated here: no plan is
 * kept); the errors of an order's order components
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

  /**
   * om_orchestration_pkg.get_orchestration_plan: the order's orchestration plan: its context
   * (OM_T_ORCH_PROCESS: order, latest history id, type, source, orchestration process (-1, none,
   * unless the order's process is an orchestration process), the order's creation date and its
   * creation history's author, no parent history or coordinated set, cartridge, original
   * history id, execution mode D, base history id, context 0), no components, stages,
   * dependencies, items or resolutions, no specification or fulfillment mode. An unknown order
   * raises ORA-20012.
   */
  @Params({"a_order_seq_id", "a_orch_plan_context", "a_order_components", "a_decomposition_stages", "a_compl_dependencies",
      "a_order_items", "a_component_item_assocs", "a_item_hier", "a_succ_order_as_pred", "a_pred_item_as_pred",
      "a_pred_order_as_succ", "a_succ_item_as_succ", "a_date_resolutions", "a_duration_resolutions", "a_dependency_details",
      "a_spec_name", "a_spec_namespace", "a_mode_name", "a_mode_namespace", "a_start_date"})
  public static void getOrchestrationPlan(Call call) throws SQLException {
    long orderId = call.getLong("a_order_seq_id");
    Object[] header = OmHandlerPkg.orderHeader(call, orderId);
    Object[] context = OmHandlerPkg.row(call, "SELECT h.ORDER_SEQ_ID, (SELECT MAX(HIST_SEQ_ID) FROM OM_HIST$ORDER_HEADER hh"
        + " WHERE hh.ORDER_SEQ_ID = h.ORDER_SEQ_ID), h.ORDER_TYPE_ID, h.ORDER_SOURCE_ID, NVL((SELECT p.PROCESS_ID FROM OM_PROCESS p"
        + " WHERE p.PROCESS_ID = h.PROCESS_ID AND p.PROCESS_TYPE = OM_CONST_PKG.PROCESS_TYPE_ORCH), -1), h.ORD_CREATION_DATE,"
        + " (SELECT hh.AUTHOR FROM OM_HIST$ORDER_HEADER hh WHERE hh.ORDER_SEQ_ID = h.ORDER_SEQ_ID AND hh.HIST_SEQ_ID = 1), -1, -1,"
        + " h.CARTRIDGE_ID, 1, 'D', 1, 0 FROM OM_ORDER_HEADER h WHERE h.ORDER_SEQ_ID = ?", orderId);
    call.set("a_orch_plan_context", context);
    for (String cursor : new String[] {"a_order_components", "a_decomposition_stages", "a_compl_dependencies", "a_order_items",
        "a_component_item_assocs", "a_item_hier", "a_succ_order_as_pred", "a_pred_item_as_pred", "a_pred_order_as_succ",
        "a_succ_item_as_succ", "a_date_resolutions", "a_duration_resolutions", "a_dependency_details"}) {
      call.set(cursor, call.query("SELECT 1 FROM DUAL WHERE 1 = 0"));
    }
    call.set("a_start_date", header[7] == null ? null : 0L);
  }
}
