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
 * om_orchestration_pkg: the orchestration of orders. The orchestration plans, their order
 * components, the components' states and errors belong to orchestrated orders, whose plans the
 * orchestration part (plan generation, create_orchestration_plan, set_orch_component_state and the
 * component error members) creates and changes; that part is not in the tree and the example's
 * orders are not orchestrated, so the members answer from rows that stay empty: OM_ORCH_PLAN (the
 * plans) and OM_ORCHESTRATION_PKG.COMPONENT_ERROR_CHANGE (the changes of the components' errors,
 * the last change of each component its current state).
 */
public final class OmOrchestrationPkg {

  private OmOrchestrationPkg() {
  }

  /**
   * om_orchestration_pkg.get_orch_comp_errors: the errors of the order's components
   * (OM_T_ORCH_COMP_ERR: component node index, the current change, and the changes before it as
   * its history, OM_T_ORCH_COMP_ERR_CHANGE), from COMPONENT_ERROR_CHANGE (see the top).
   * Application error 20012 for an order that does not exist.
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
   * unless the order's process is an orchestration process), the order's creation date and the
   * author of its first history, no parent history or coordinated set, cartridge, the first
   * history id as the original one, the execution mode of the latest history, the last history id
   * of the creation task as the base (the data the order was submitted with), the order's latest
   * compensation as the context, 0 for none), and the plan's components, stages, dependencies,
   * items and resolutions, with its specification and fulfillment mode: those of an orchestration
   * plan, which the orchestration part (plan generation, not in the tree) creates; the example's
   * orders have none, so the cursors are empty. An unknown order raises ORA-20012.
   */
  @Params({"a_order_seq_id", "a_orch_plan_context", "a_order_components", "a_decomposition_stages", "a_compl_dependencies",
      "a_order_items", "a_component_item_assocs", "a_item_hier", "a_succ_order_as_pred", "a_pred_item_as_pred",
      "a_pred_order_as_succ", "a_succ_item_as_succ", "a_date_resolutions", "a_duration_resolutions", "a_dependency_details",
      "a_spec_name", "a_spec_namespace", "a_mode_name", "a_mode_namespace", "a_start_date"})
  public static void getOrchestrationPlan(Call call) throws SQLException {
    long orderId = call.getLong("a_order_seq_id");
    Object[] header = OmHandlerPkg.orderHeader(call, orderId);
    Object[] context = OmHandlerPkg.row(call, "SELECT h.ORDER_SEQ_ID, l.HIST_SEQ_ID, h.ORDER_TYPE_ID, h.ORDER_SOURCE_ID,"
        + " NVL((SELECT p.PROCESS_ID FROM OM_PROCESS p WHERE p.PROCESS_ID = h.PROCESS_ID"
        + " AND p.PROCESS_TYPE = OM_CONST_PKG.PROCESS_TYPE_ORCH), -1), h.ORD_CREATION_DATE, f.AUTHOR, -1, -1, h.CARTRIDGE_ID,"
        + " f.HIST_SEQ_ID, NVL(l.EXECUTION_MODE, 'D'), (SELECT MAX(c.HIST_SEQ_ID) FROM OM_HIST$ORDER_HEADER c"
        + " WHERE c.ORDER_SEQ_ID = h.ORDER_SEQ_ID AND c.TASK_TYPE = 'C'), ? FROM OM_ORDER_HEADER h"
        + " JOIN OM_HIST$ORDER_HEADER f ON f.ORDER_SEQ_ID = h.ORDER_SEQ_ID AND f.HIST_SEQ_ID = (SELECT MIN(HIST_SEQ_ID)"
        + " FROM OM_HIST$ORDER_HEADER WHERE ORDER_SEQ_ID = h.ORDER_SEQ_ID) JOIN OM_HIST$ORDER_HEADER l"
        + " ON l.ORDER_SEQ_ID = h.ORDER_SEQ_ID AND l.HIST_SEQ_ID = (SELECT MAX(HIST_SEQ_ID) FROM OM_HIST$ORDER_HEADER"
        + " WHERE ORDER_SEQ_ID = h.ORDER_SEQ_ID) WHERE h.ORDER_SEQ_ID = ?", OmCompensationApiPkg.latestContext(call, orderId),
        orderId);
    call.set("a_orch_plan_context", context);
    for (String cursor : new String[] {"a_order_components", "a_decomposition_stages", "a_compl_dependencies", "a_order_items",
        "a_component_item_assocs", "a_item_hier", "a_succ_order_as_pred", "a_pred_item_as_pred", "a_pred_order_as_succ",
        "a_succ_item_as_succ", "a_date_resolutions", "a_duration_resolutions", "a_dependency_details"}) {
      call.set(cursor, call.query("SELECT 1 FROM DUAL WHERE 1 = 0"));
    }
    call.set("a_start_date", header[7] == null ? null : 0L);
  }

  /**
   * om_orchestration_pkg.get_orch_change_history (LoadOrchestrationChangeHistoryProxy): the cursor
   * of the state changes of the order's components (comp_node_index, comp_state_hist_id,
   * state_timestamp, state) in the order made. Those changes are made by set_orch_component_state
   * as the orchestration part runs an order's components; that part is not in the tree (see the
   * top; README, Limits) and no order has components, so the cursor is empty. An unknown order
   * raises ORA-20012.
   */
  @Params({"a_order_seq_id", "a_comp_state_history"})
  public static void getOrchChangeHistory(Call call) throws SQLException {
    OmHandlerPkg.orderHeader(call, call.getLong("a_order_seq_id"));
    call.set("a_comp_state_history", call.query("SELECT CAST(NULL AS NUMBER) COMP_NODE_INDEX, CAST(NULL AS NUMBER)"
        + " COMP_STATE_HIST_ID, CAST(NULL AS TIMESTAMP) STATE_TIMESTAMP, CAST(NULL AS VARCHAR2(50)) STATE FROM DUAL WHERE 1 = 0"));
  }

  /**
   * om_orchestration_pkg.get_generated_orch_plan (GetGeneratedOrchestrationPlanProxy): the
   * orchestration plan generated for the order, the plan data of its OM_ORCH_PLAN row of no plan
   * history and no node (-1, -1, the row UpdateOrchestrationPlanDataProxy writes), as text or
   * compressed; both null for an order with no plan. An unknown order raises ORA-20012.
   */
  @Params({"a_order_seq_id", "a_orch_plan_data", "a_orch_plan_bdata"})
  public static void getGeneratedOrchPlan(Call call) throws SQLException {
    long orderId = call.getLong("a_order_seq_id");
    OmHandlerPkg.orderHeader(call, orderId);
    Object[] plan = OmHandlerPkg.row(call, "SELECT ORCH_PLAN_DATA, ORCH_PLAN_BDATA FROM OM_ORCH_PLAN WHERE ORDER_SEQ_ID = ?"
        + " AND ORCH_PLAN_HIST_ID = -1 AND ORCH_PLAN_NODE_INDEX = -1", orderId);
    call.set("a_orch_plan_data", plan == null ? null : plan[0]);
    call.set("a_orch_plan_bdata", plan == null ? null : plan[1]);
  }
}
