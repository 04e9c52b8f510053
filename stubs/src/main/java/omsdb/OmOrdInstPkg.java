// Stand-in for the product's database package om_ord_inst_pkg (PL/SQL, which can't be had): the
// members and package variables that the program calls and sets, on the embedded database.
package omsdb;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * om_ord_inst_pkg: the order views and the order data nodes. The node changes that a block sets in
 * the package variables v_delete_nodes, v_update_nodes and v_create_nodes1 (OM_T_DELETE_NODES,
 * OM_T_UPDATE_NODES, OM_T_CREATE_NODES1) are written by the member that the block calls next
 * (om_handler_pkg.create_and_save_order, save_order) with {@link #saveNodes}: each node is a row of
 * OM_ORDER_INSTANCE (its value in NODE_VALUE_NUM for the numeric data types CY and NM, else in
 * NODE_VALUE_TEXT; in NODE_VALUE_TEXT_UPPER as upper-case text for every type, which the lists'
 * set filters compare; XML values are written after the block by the
 * program's own plain SQL), and each change a row of the order's data history
 * OM_HIST$ORDER_INSTANCE (I inserted, U updated, D deleted) at the order history id, user and time
 * of the change.
 */
public final class OmOrdInstPkg {

  private OmOrdInstPkg() {
  }

  /**
   * om_ord_inst_pkg.get_order_view: the cursor of the nodes that the view shows of the order
   * template of the order type and source (OM_ORDER_VIEW_NODE on OM_ORDER_TEMPLATE): node id and
   * type, editable, position, maximum and minimum instances, default value, data dictionary id,
   * parent node id and type, view id and significance. View 0, the whole order, shows every node of
   * the order template, as the views show it (editable, at most once, when no view shows it).
   */
  @Params({"a_cursor", "a_order_view_seq_id", "a_order_type_id", "a_order_source_id"})
  public static void getOrderView(Call call) throws SQLException {
    if (Long.valueOf(0).equals(call.getLong("a_order_view_seq_id"))) {
      call.set("a_cursor", call.query("SELECT t.ORDER_NODE_ID, t.ORDER_NODE_TYPE, NVL(MAX(v.EDITABLE), 'Y'), t.POSITION,"
          + " NVL(MAX(v.MAX_INSTANCES), 1), NVL(MIN(v.MIN_INSTANCES), 0), MAX(v.DEFAULT_VALUE), h.DATA_DICTIONARY_ID,"
          + " t.T_PARENT_NODE_ID, t.T_PARENT_NODE_TYPE, 0, t.SIGNIFICANT FROM OM_ORDER_TEMPLATE t JOIN OM_ORDER_HIER h"
          + " ON h.ORDER_NODE_ID = t.ORDER_NODE_ID AND h.ORDER_NODE_TYPE = t.ORDER_NODE_TYPE LEFT JOIN OM_ORDER_VIEW_NODE v"
          + " ON v.ORDER_NODE_ID = t.ORDER_NODE_ID AND v.ORDER_NODE_TYPE = t.ORDER_NODE_TYPE WHERE t.ORDER_TYPE_ID = ?"
          + " AND t.ORDER_SOURCE_ID = ? GROUP BY t.ORDER_NODE_ID, t.ORDER_NODE_TYPE, t.POSITION, h.DATA_DICTIONARY_ID,"
          + " t.T_PARENT_NODE_ID, t.T_PARENT_NODE_TYPE, t.SIGNIFICANT ORDER BY t.POSITION", call.getLong("a_order_type_id"),
          call.getLong("a_order_source_id")));
      return;
    }
    call.set("a_cursor", call.query("SELECT v.ORDER_NODE_ID, v.ORDER_NODE_TYPE, v.EDITABLE, v.POSITION, v.MAX_INSTANCES,"
        + " v.MIN_INSTANCES, v.DEFAULT_VALUE, h.DATA_DICTIONARY_ID, t.T_PARENT_NODE_ID, t.T_PARENT_NODE_TYPE,"
        + " v.ORDER_VIEW_SEQ_ID, NVL(v.SIGNIFICANT, t.SIGNIFICANT) FROM OM_ORDER_VIEW_NODE v"
        + " JOIN OM_ORDER_TEMPLATE t ON t.ORDER_NODE_ID = v.ORDER_NODE_ID AND t.ORDER_NODE_TYPE = v.ORDER_NODE_TYPE"
        + " AND t.ORDER_TYPE_ID = ? AND t.ORDER_SOURCE_ID = ?"
        + " JOIN OM_ORDER_HIER h ON h.ORDER_NODE_ID = v.ORDER_NODE_ID AND h.ORDER_NODE_TYPE = v.ORDER_NODE_TYPE"
        + " WHERE v.ORDER_VIEW_SEQ_ID = ? ORDER BY v.POSITION", call.getLong("a_order_type_id"),
        call.getLong("a_order_source_id"), call.getLong("a_order_view_seq_id")));
  }

  /**
   * om_ord_inst_pkg.get_order_hist_perspective (OrderHistoricalPerspectiveProxy): the order's data
   * as of a history id, 0 for the data it was last submitted with (as of the last history id of its
   * creation task, whose completion submits it): the latest change context (the order's latest
   * compensation, 0 for none), that history id as the base, the order's type and source, the view
   * of the task at that history id, no pivot nodes, and the cursor of the versions of its data
   * nodes (columns as the order readers' data cursor, then the version's context and the history
   * id as of which it stands, and its action I, U or D): each change of the data history
   * (OM_HIST$ORDER_INSTANCE; large values as the node holds them now), in the version that its
   * history id makes (OmCompensationApiPkg.version), and the nodes that no change recorded (the
   * root, values the program writes itself) in context 0 as of history 0, by node and version, the
   * changes of a node in one version in the order made (the last one stands). An unknown order
   * raises ORA-20012, an unknown history id ORA-20006.
   */
  @Params({"a_order_seq_id", "a_order_hist_seq_id", "a_latest_context_id", "a_base_hist_id", "a_order_source_id",
      "a_order_type_id", "a_order_view_seq_id", "a_pivot_node_id", "a_pivot_node_index", "a_data_cursor"})
  public static void getOrderHistPerspective(Call call) throws SQLException {
    long order = call.getLong("a_order_seq_id");
    Object[] header = OmHandlerPkg.orderHeader(call, order);
    Long hist = call.getLong("a_order_hist_seq_id");
    long base = hist != null && hist > 0 ? hist : ((Number) call.value("SELECT MAX(HIST_SEQ_ID) FROM OM_HIST$ORDER_HEADER"
        + " WHERE ORDER_SEQ_ID = ? AND TASK_TYPE = 'C'", order)).longValue();
    call.set("a_latest_context_id", OmCompensationApiPkg.latestContext(call, order));
    call.set("a_base_hist_id", base);
    call.set("a_order_source_id", header[1]);
    call.set("a_order_type_id", header[0]);
    call.set("a_order_view_seq_id", OmHandlerPkg.taskView(call, header, OmHandlerPkg.historyTask(call, order, base)));
    call.set("a_pivot_node_id", new Object[0]);
    call.set("a_pivot_node_index", new Object[0]);
    Object[][] versions = versions(call, order, call.query("SELECT DISTINCT HIST_SEQ_ID FROM OM_HIST$ORDER_INSTANCE"
        + " WHERE ORDER_SEQ_ID = ?", order));
    call.set("a_data_cursor", call.query("SELECT * FROM (SELECT h.ORDER_NODE_ID, h.ORDER_NODE_INDEX, h.ORDER_NODE_TYPE,"
        + " h.PARENT_NODE_INDEX, h.NODE_VALUE_NUM, h.NODE_VALUE_TEXT, i.NODE_VALUE_CLOB, i.NODE_VALUE_BLOB, CAST(NULL AS NUMBER),"
        + " v.CONTEXT_ID, v.BASE_HIST_ID, h.DML_ACTION, h._ROWID_ FROM OM_HIST$ORDER_INSTANCE h LEFT JOIN OM_ORDER_INSTANCE i"
        + " ON i.ORDER_SEQ_ID = h.ORDER_SEQ_ID AND i.ORDER_NODE_INDEX = h.ORDER_NODE_INDEX JOIN UNNEST(?, ?, ?)"
        + " v(HIST_SEQ_ID, CONTEXT_ID, BASE_HIST_ID) ON v.HIST_SEQ_ID = h.HIST_SEQ_ID WHERE h.ORDER_SEQ_ID = ? UNION ALL"
        + " SELECT i.ORDER_NODE_ID, i.ORDER_NODE_INDEX, i.ORDER_NODE_TYPE, i.PARENT_NODE_INDEX, i.NODE_VALUE_NUM, i.NODE_VALUE_TEXT,"
        + " i.NODE_VALUE_CLOB, i.NODE_VALUE_BLOB, CAST(NULL AS NUMBER), 0, 0, 'I', 0 FROM OM_ORDER_INSTANCE i WHERE i.ORDER_SEQ_ID = ?"
        + " AND NOT EXISTS (SELECT 1 FROM OM_HIST$ORDER_INSTANCE h WHERE h.ORDER_SEQ_ID = i.ORDER_SEQ_ID"
        + " AND h.ORDER_NODE_INDEX = i.ORDER_NODE_INDEX)) ORDER BY 2, 10, 11, 13", versions[0], versions[1],
        versions[2], order, order));
  }

  /**
   * The versions of the order's data that its changes at the history ids (the first column of the
   * rows, which close) make, see OmCompensationApiPkg.version: the history ids, their change
   * contexts and the history ids as of which they stand, as three arrays.
   */
  static Object[][] versions(Call call, long order, ResultSet rows) throws SQLException {
    List<Object> hists = new ArrayList<Object>();
    List<Object> contexts = new ArrayList<Object>();
    List<Object> bases = new ArrayList<Object>();
    try (ResultSet changes = rows) {
      while (changes.next()) {
        Object[] version = OmCompensationApiPkg.version(call, order, changes.getLong(1));
        hists.add(changes.getLong(1));
        contexts.add(((Number) version[0]).longValue());
        bases.add(((Number) version[1]).longValue());
      }
    }
    return new Object[][] {hists.toArray(), contexts.toArray(), bases.toArray()};
  }

  /**
   * om_ord_inst_pkg.get_fallout_node_instances (FalloutNodeInstancesProxy): the cursor of the data
   * node instances that fallouts were raised on for the order, as om_compensation_api_pkg.submit_fallout
   * kept them, in the order raised: node index, the history id of the fallout, the value then
   * (number, text; no large values), fallout, its mnemonic and cartridge.
   */
  @Params({"a_order_seq_id", "a_cursor"})
  public static void getFalloutNodeInstances(Call call) throws SQLException {
    call.set("a_cursor", call.query("SELECT i.ORDER_NODE_INDEX, i.HIST_SEQ_ID, i.NODE_VALUE_NUM, i.NODE_VALUE_TEXT,"
        + " CAST(NULL AS CLOB), CAST(NULL AS BLOB), i.FALLOUT_ID, f.MNEMONIC, f.CARTRIDGE_ID"
        + " FROM OM_COMPENSATION_API_PKG.FALLOUT_NODE_INSTANCE i LEFT JOIN OM_FALLOUT f ON f.ID = i.FALLOUT_ID"
        + " WHERE i.ORDER_SEQ_ID = ? ORDER BY i._ROWID_", call.getLong("a_order_seq_id")));
  }

  /**
   * om_ord_inst_pkg.get_fallout_raise_hop (FalloutRaisedHOPProxy): the order's data as the fallout
   * of the compensation was raised: the fallout (its node instances kept at the compensation's
   * history id, see get_fallout_node_instances), that history id, its task and task type, the
   * order's type and source, the view of that task, the cursor of the data nodes that the view
   * shows as of that history id (each node's last change at or before it, columns as the order
   * readers' data cursor, large values as the node holds them now, and the nodes that no change
   * recorded) and the cursor of the node indexes the fallout was raised on. An unknown order raises
   * ORA-20012.
   */
  @Params({"a_order_seq_id", "a_compensation_id", "a_fallout_id", "a_fallout_hist_seq_id", "a_fallout_task_id",
      "a_fallout_task_type", "a_order_source_id", "a_order_type_id", "a_order_view_seq_id", "a_data_cursor", "a_fallout_cursor"})
  public static void getFalloutRaiseHop(Call call) throws SQLException {
    long order = call.getLong("a_order_seq_id");
    Object[] header = OmHandlerPkg.orderHeader(call, order);
    Object hist = call.value("SELECT HIST_SEQ_ID FROM OM_COMPENSATION_API_PKG.COMPENSATION WHERE COMPENSATION_ID = ?",
        call.getLong("a_compensation_id"));
    Object[] task = OmHandlerPkg.historyTask(call, order, ((Number) hist).longValue());
    Object view = OmHandlerPkg.taskView(call, header, task);
    call.set("a_fallout_id", call.value("SELECT MAX(FALLOUT_ID) FROM OM_COMPENSATION_API_PKG.FALLOUT_NODE_INSTANCE"
        + " WHERE ORDER_SEQ_ID = ? AND HIST_SEQ_ID = ?", order, hist));
    call.set("a_fallout_hist_seq_id", hist);
    call.set("a_fallout_task_id", task[0]);
    call.set("a_fallout_task_type", task[1]);
    call.set("a_order_source_id", header[1]);
    call.set("a_order_type_id", header[0]);
    call.set("a_order_view_seq_id", view);
    call.set("a_data_cursor", call.query("SELECT * FROM (SELECT h.ORDER_NODE_ID, h.ORDER_NODE_INDEX, h.ORDER_NODE_TYPE,"
        + " h.PARENT_NODE_INDEX, h.NODE_VALUE_NUM, h.NODE_VALUE_TEXT, i.NODE_VALUE_CLOB, i.NODE_VALUE_BLOB"
        + " FROM OM_HIST$ORDER_INSTANCE h LEFT JOIN OM_ORDER_INSTANCE i ON i.ORDER_SEQ_ID = h.ORDER_SEQ_ID"
        + " AND i.ORDER_NODE_INDEX = h.ORDER_NODE_INDEX WHERE h.ORDER_SEQ_ID = ? AND h.DML_ACTION <> 'D' AND h._ROWID_ ="
        + " (SELECT MAX(x._ROWID_) FROM OM_HIST$ORDER_INSTANCE x WHERE x.ORDER_SEQ_ID = h.ORDER_SEQ_ID"
        + " AND x.ORDER_NODE_INDEX = h.ORDER_NODE_INDEX AND x.HIST_SEQ_ID <= ?) UNION ALL SELECT i.ORDER_NODE_ID,"
        + " i.ORDER_NODE_INDEX, i.ORDER_NODE_TYPE, i.PARENT_NODE_INDEX, i.NODE_VALUE_NUM, i.NODE_VALUE_TEXT, i.NODE_VALUE_CLOB,"
        + " i.NODE_VALUE_BLOB FROM OM_ORDER_INSTANCE i WHERE i.ORDER_SEQ_ID = ? AND NOT EXISTS (SELECT 1 FROM OM_HIST$ORDER_INSTANCE h"
        + " WHERE h.ORDER_SEQ_ID = i.ORDER_SEQ_ID AND h.ORDER_NODE_INDEX = i.ORDER_NODE_INDEX)) d WHERE EXISTS (SELECT 1"
        + " FROM OM_ORDER_VIEW_NODE v WHERE v.ORDER_VIEW_SEQ_ID = ? AND v.ORDER_NODE_ID = d.ORDER_NODE_ID"
        + " AND v.ORDER_NODE_TYPE = d.ORDER_NODE_TYPE) ORDER BY 2", order, hist, order, view));
    call.set("a_fallout_cursor", call.query("SELECT ORDER_NODE_INDEX FROM OM_COMPENSATION_API_PKG.FALLOUT_NODE_INSTANCE"
        + " WHERE ORDER_SEQ_ID = ? AND HIST_SEQ_ID = ? ORDER BY _ROWID_", order, hist));
  }

  /**
   * om_ord_inst_pkg.get_amendment_hop (AmendmentHOPProxy): the amendment order (the revision) of
   * the order's compensation, 0 when it has none.
   */
  @Params({"a_order_seq_id", "a_compensation_id", "a_amendment_order_id"})
  public static void getAmendmentHop(Call call) throws SQLException {
    call.set("a_amendment_order_id", OmCompensationApiPkg.amendmentOrder(call, call.getLong("a_compensation_id")));
  }

  /** om_ord_inst_pkg.get_max_node_index: the highest index of the order's data nodes (0, the root, for a new order). */
  @Params({"a_order_seq_id"})
  public static Object getMaxNodeIndex(Call call) throws SQLException {
    return call.value("SELECT NVL(MAX(ORDER_NODE_INDEX), 0) FROM OM_ORDER_INSTANCE WHERE ORDER_SEQ_ID = ?", call.getLong("a_order_seq_id"));
  }

  /**
   * Writes the node changes of the package variables (deletes, then updates, then creates) to the
   * order's data and its data history at the order history id, and empties the variables.
   * Returns the number of nodes changed.
   */
  static int saveNodes(Call call, long orderId, long histId, String user) throws SQLException {
    Timestamp now = new Timestamp(System.currentTimeMillis());
    int changed = 0;
    for (Object node : nodes(call, "om_ord_inst_pkg.v_delete_nodes")) {
      // node id, node type, node index, old number, old text, old clob, old blob, secret
      Object[] delete = (Object[]) node;
      history(call, orderId, histId, ((Number) delete[2]).longValue(), "D", delete[7], user, now);
      changed += call.update("DELETE FROM OM_ORDER_INSTANCE WHERE ORDER_SEQ_ID = ? AND ORDER_NODE_INDEX = ?", orderId, delete[2]);
    }
    for (Object node : nodes(call, "om_ord_inst_pkg.v_update_nodes")) {
      // node id, node index, old number, new number, old text, new text, old and new clob, old and new blob, secret
      Object[] update = (Object[]) node;
      boolean numeric = isNumeric(call, orderId, update[1]);
      changed += call.update("UPDATE OM_ORDER_INSTANCE SET NODE_VALUE_NUM = ?, NODE_VALUE_TEXT = ?, NODE_VALUE_TEXT_UPPER"
          + " = UPPER(NVL(?, TO_CHAR(CAST(? AS NUMBER)))) WHERE ORDER_SEQ_ID = ? AND ORDER_NODE_INDEX = ?", numeric ? update[3] : null,
          numeric ? null : update[5], numeric ? null : update[5], numeric ? update[3] : null, orderId, update[1]);
      history(call, orderId, histId, ((Number) update[1]).longValue(), "U", update[10], user, now);
    }
    for (Object node : nodes(call, "om_ord_inst_pkg.v_create_nodes1")) {
      // node id, node type, node index, parent id, parent type, parent index, number, text, clob,
      // blob, data dictionary id, depth, secret, old node index[, complex type root node id]
      Object[] create = (Object[]) node;
      boolean numeric = "CY".equals(dataType(call, create[10])) || "NM".equals(dataType(call, create[10]));
      changed += call.update("INSERT INTO OM_ORDER_INSTANCE (ORDER_SEQ_ID, ORDER_NODE_INDEX, ORDER_NODE_ID, ORDER_NODE_TYPE,"
          + " DATA_DICTIONARY_ID, PARENT_NODE_INDEX, NODE_VALUE_TEXT, NODE_VALUE_TEXT_UPPER, NODE_VALUE_NUM)"
          + " VALUES (?, ?, ?, ?, ?, ?, ?, UPPER(NVL(?, TO_CHAR(CAST(? AS NUMBER)))), ?)", orderId, create[2], create[0], create[1],
          create[10], create[5], numeric ? null : create[7], numeric ? null : create[7], numeric ? create[6] : null,
          numeric ? create[6] : null);
      history(call, orderId, histId, ((Number) create[2]).longValue(), "I", create[12], user, now);
    }
    for (String variable : new String[] {"v_delete_nodes", "v_update_nodes", "v_create_nodes1"}) {
      call.setVariable("om_ord_inst_pkg." + variable, null);
    }
    return changed;
  }

  private static Object[] nodes(Call call, String variable) throws SQLException {
    Object nodes = call.variable(variable);
    return nodes instanceof Object[] ? (Object[]) nodes : new Object[0];
  }

  private static String dataType(Call call, Object dataDictionaryId) throws SQLException {
    return (String) call.value("SELECT ATTRIBUTE_TYPE FROM OM_ORDER_DATA_DICTIONARY WHERE DATA_DICTIONARY_ID = ?", dataDictionaryId);
  }

  private static boolean isNumeric(Call call, long orderId, Object nodeIndex) throws SQLException {
    try (ResultSet node = call.query("SELECT d.ATTRIBUTE_TYPE FROM OM_ORDER_INSTANCE i JOIN OM_ORDER_DATA_DICTIONARY d"
        + " ON d.DATA_DICTIONARY_ID = i.DATA_DICTIONARY_ID WHERE i.ORDER_SEQ_ID = ? AND i.ORDER_NODE_INDEX = ?", orderId, nodeIndex)) {
      if (!node.next()) {
        throw call.error(20031, "Order node " + nodeIndex + " of order " + orderId + " not found");
      }
      return "CY".equals(node.getString(1)) || "NM".equals(node.getString(1));
    }
  }

  /** The row of the order's data history for the change of a node, with the node as it is. */
  private static void history(Call call, long orderId, long histId, long nodeIndex, String action, Object secret, String user,
      Timestamp time) throws SQLException {
    call.update("INSERT INTO OM_HIST$ORDER_INSTANCE (ORDER_SEQ_ID, HIST_SEQ_ID, ORDER_NODE_INDEX, ORDER_NODE_ID, ORDER_NODE_TYPE,"
        + " DATA_DICTIONARY_ID, PARENT_NODE_INDEX, NODE_VALUE_TEXT, NODE_VALUE_NUM, DML_ACTION, IS_SECRET, USERNAME, TIMESTAMP_IN)"
        + " SELECT ORDER_SEQ_ID, ?, ORDER_NODE_INDEX, ORDER_NODE_ID, ORDER_NODE_TYPE, DATA_DICTIONARY_ID, PARENT_NODE_INDEX,"
        + " NODE_VALUE_TEXT, NODE_VALUE_NUM, ?, ?, ?, ? FROM OM_ORDER_INSTANCE WHERE ORDER_SEQ_ID = ? AND ORDER_NODE_INDEX = ?",
        histId, action, "Y".equals(secret) ? "Y" : null, user, time, orderId, nodeIndex);
  }

  // ---------------------------------------------------------------- copying orders

  /**
   * om_ord_inst_pkg.copy_order: creates the new order of the order type and source as
   * om_handler_pkg.create_order does (at its creation task, received, not started), with a copy of
   * the old order's data nodes (inserted in its data history at its first history id by the
   * author); answers the history id, task state, process position and when it entered the task.
   * An unknown old order raises -20012.
   */
  @Params({"a_order_type_id", "a_order_source_id", "a_reference_number", "a_file_name", "a_priority", "a_order_seq_id",
      "a_hist_seq_id", "a_state_id", "a_process_position_id", "a_date_pos_started", "a_username", "a_old_order_seq_id",
      "a_domain_id", "a_order_view_seq_id", "a_task_id", "a_order_state_hist_cur"})
  public static void copyOrder(Call call) throws SQLException {
    Long old = call.getLong("a_old_order_seq_id");
    if (call.value("SELECT 1 FROM OM_ORDER_HEADER WHERE ORDER_SEQ_ID = ?", old) == null) {
      throw call.error(-20012, "Order " + old + " not found");
    }
    OmHandlerPkg.createOrder(call);
    Long order = call.getLong("a_order_seq_id");
    Long hist = call.getLong("a_hist_seq_id");
    call.update("INSERT INTO OM_ORDER_INSTANCE (ORDER_SEQ_ID, ORDER_NODE_INDEX, ORDER_NODE_ID, ORDER_NODE_TYPE, DATA_DICTIONARY_ID,"
        + " PARENT_NODE_INDEX, NODE_VALUE_TEXT, NODE_VALUE_TEXT_UPPER, NODE_VALUE_NUM, NODE_VALUE_CLOB, NODE_VALUE_BLOB)"
        + " SELECT ?, ORDER_NODE_INDEX, ORDER_NODE_ID, ORDER_NODE_TYPE, DATA_DICTIONARY_ID, PARENT_NODE_INDEX, NODE_VALUE_TEXT,"
        + " NODE_VALUE_TEXT_UPPER, NODE_VALUE_NUM, NODE_VALUE_CLOB, NODE_VALUE_BLOB FROM OM_ORDER_INSTANCE"
        + " WHERE ORDER_SEQ_ID = ? AND ORDER_NODE_INDEX <> 0", order, old);
    call.update("INSERT INTO OM_HIST$ORDER_INSTANCE (ORDER_SEQ_ID, HIST_SEQ_ID, ORDER_NODE_INDEX, ORDER_NODE_ID, ORDER_NODE_TYPE,"
        + " DATA_DICTIONARY_ID, PARENT_NODE_INDEX, NODE_VALUE_TEXT, NODE_VALUE_NUM, DML_ACTION, USERNAME, TIMESTAMP_IN)"
        + " SELECT ORDER_SEQ_ID, ?, ORDER_NODE_INDEX, ORDER_NODE_ID, ORDER_NODE_TYPE, DATA_DICTIONARY_ID, PARENT_NODE_INDEX,"
        + " NODE_VALUE_TEXT, NODE_VALUE_NUM, 'I', ?, ? FROM OM_ORDER_INSTANCE WHERE ORDER_SEQ_ID = ? AND ORDER_NODE_INDEX <> 0",
        hist, call.getString("a_username"), new Timestamp(System.currentTimeMillis()), order);
    call.set("a_process_position_id", call.value("SELECT PROCESS_POSITION_ID FROM OM_ORDER_FLOW WHERE ORDER_SEQ_ID = ?"
        + " AND HIST_SEQ_ID = ?", order, hist));
  }

  /**
   * om_ord_inst_pkg.get_contemporary_perspective (OrderContemporaryPerspectiveProxy): the order's
   * data as it stands, the latest revision that its compensating tasks redo or undo with: the
   * cursor of its data nodes, as the order readers give it (OmHandlerPkg.dataNodes). An unknown
   * order raises ORA-20012.
   */
  @Params({"a_data_cursor", "a_order_seq_id"})
  public static void getContemporaryPerspective(Call call) throws SQLException {
    call.set("a_data_cursor", OmHandlerPkg.dataNodes(call, OmWfApi.existingOrder(call), false));
  }
}
