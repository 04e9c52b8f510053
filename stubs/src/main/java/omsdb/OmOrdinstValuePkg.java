// Stand-in for the product's database package om_ordinst_value_pkg (PL/SQL), which can't be had:
// the functions that the order lists and the worklist call in their SQL, over the order data nodes
// (om_order_instance), as aliases of the embedded database, and the member that the lists' blocks
// call on the master order template (om_order_hier).
package omsdb;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * om_ordinst_value_pkg: the values of an order's data node (om_order_instance rows of the order and
 * the node; the mnemonic path id names the same node, and the coordinated set id of the caller's
 * flow does not narrow the rows, the embedded database keeping one data tree per order). Text
 * comparisons are made on the upper-case value, as the lists compare their filters.
 */
public final class OmOrdinstValuePkg {

  private OmOrdinstValuePkg() {
  }

  /** get_node_text_value: the text value of the order's first instance of the node, or null. */
  public static String getNodeTextValue(Connection connection, Long orderId, Long nodeId, Long pathId) throws SQLException {
    return (String) value(connection, "NODE_VALUE_TEXT", orderId, nodeId);
  }

  public static String getNodeTextValue(Connection connection, Long orderId, Long nodeId, Long pathId, Long coordSetId)
      throws SQLException {
    return getNodeTextValue(connection, orderId, nodeId, pathId);
  }

  /** get_node_number_value: the number value of the order's first instance of the node, or null. */
  public static BigDecimal getNodeNumberValue(Connection connection, Long orderId, Long nodeId, Long pathId) throws SQLException {
    return (BigDecimal) value(connection, "NODE_VALUE_NUM", orderId, nodeId);
  }

  public static BigDecimal getNodeNumberValue(Connection connection, Long orderId, Long nodeId, Long pathId, Long coordSetId)
      throws SQLException {
    return getNodeNumberValue(connection, orderId, nodeId, pathId);
  }

  /**
   * get_node_value_pipelined, as the condition on the rows of the view node_values (an order's
   * node instance with its TEXT_VALUE and NUM_VALUE) that the function gives: 1 for the order's
   * first instance of the node (the one value a list shows), else 0.
   */
  public static int getNodeValuePipelined(Connection connection, Long rowOrderId, Long rowNodeIndex, Long orderId, Long nodeId,
      Long pathId, Long coordSetId, String executionMode, Long histSeqId, String usage) throws SQLException {
    Object first = value(connection, "ORDER_NODE_INDEX", orderId, nodeId);
    return rowOrderId != null && rowOrderId.equals(orderId) && first != null && ((Number) first).longValue() == rowNodeIndex ? 1 : 0;
  }

  /** exist_text_value_equal: 1 when an instance of the node has the text value (any case), else null. */
  public static Integer existTextValueEqual(Connection connection, Long orderId, Long nodeId, Long pathId, Long coordSetId,
      String value) throws SQLException {
    return exists(connection, "NODE_VALUE_TEXT_UPPER = UPPER(?)", orderId, nodeId, value);
  }

  /** exist_node_text_value_like: 1 when an instance's text value matches the LIKE pattern (any case), else null. */
  public static Integer existNodeTextValueLike(Connection connection, Long orderId, Long nodeId, Long pathId, Long coordSetId,
      String pattern) throws SQLException {
    return exists(connection, "NODE_VALUE_TEXT_UPPER LIKE UPPER(?)", orderId, nodeId, pattern);
  }

  /** exist_text_value_gre_n_equal: 1 when an instance's text value is at least the value, else null. */
  public static Integer existTextValueGreNEqual(Connection connection, Long orderId, Long nodeId, Long pathId, Long coordSetId,
      String value) throws SQLException {
    return exists(connection, "NODE_VALUE_TEXT_UPPER >= UPPER(?)", orderId, nodeId, value);
  }

  /** exist_text_value_less_n_equal: 1 when an instance's text value is at most the value, else null. */
  public static Integer existTextValueLessNEqual(Connection connection, Long orderId, Long nodeId, Long pathId, Long coordSetId,
      String value) throws SQLException {
    return exists(connection, "NODE_VALUE_TEXT_UPPER <= UPPER(?)", orderId, nodeId, value);
  }

  /** exist_node_text_value_between: 1 when an instance's text value lies between the two values, else null. */
  public static Integer existNodeTextValueBetween(Connection connection, Long orderId, Long nodeId, Long pathId,
      Long coordSetId, String lower, String upper) throws SQLException {
    return exists(connection, "NODE_VALUE_TEXT_UPPER BETWEEN UPPER(?) AND UPPER(?)", orderId, nodeId, lower, upper);
  }

  /** exist_number_value_equal: 1 when an instance of the node has the number value, else null. */
  public static Integer existNumberValueEqual(Connection connection, Long orderId, Long nodeId, Long pathId, Long coordSetId,
      BigDecimal value) throws SQLException {
    return exists(connection, "NODE_VALUE_NUM = ?", orderId, nodeId, value);
  }

  /** exist_number_value_less_n_equ: 1 when an instance's number value is at most the value, else null. */
  public static Integer existNumberValueLessNEqu(Connection connection, Long orderId, Long nodeId, Long pathId, Long coordSetId,
      BigDecimal value) throws SQLException {
    return exists(connection, "NODE_VALUE_NUM <= ?", orderId, nodeId, value);
  }

  /** exist_number_value_gre_n_equ: 1 when an instance's number value is at least the value, else null. */
  public static Integer existNumberValueGreNEqu(Connection connection, Long orderId, Long nodeId, Long pathId, Long coordSetId,
      BigDecimal value) throws SQLException {
    return exists(connection, "NODE_VALUE_NUM >= ?", orderId, nodeId, value);
  }

  /** exist_node_num_value_between: 1 when an instance's number value lies between the two values, else null. */
  public static Integer existNodeNumValueBetween(Connection connection, Long orderId, Long nodeId, Long pathId, Long coordSetId,
      BigDecimal lower, BigDecimal upper) throws SQLException {
    return exists(connection, "NODE_VALUE_NUM BETWEEN ? AND ?", orderId, nodeId, lower, upper);
  }

  /**
   * get_order_values (GetFlexHeaderValuesProxy, the lazy query-field columns of an order list):
   * for each row asked for (OM_T_ORDER_VALUES_ROW_REQ: order, history id, coordinated set,
   * execution mode, node ids, path ids), the values of the order's first instance of each of its
   * node ids in turn (OM_T_ORDER_VALUE: text, number; nulls where the order has no such node, or
   * for a null node id), a collection of them per row (empty for a null row).
   */
  @Params({"a_order_values_req", "a_order_values_resp"})
  public static void getOrderValues(Call call) throws SQLException {
    List<Object[]> rows = new ArrayList<Object[]>();
    for (Object row : call.getArray("a_order_values_req")) {
      List<Object[]> values = new ArrayList<Object[]>();
      for (Object nodeId : row == null ? new Object[0] : (Object[]) ((Object[]) row)[4]) {
        try (PreparedStatement select = query(call.connection(), "NODE_VALUE_TEXT, NODE_VALUE_NUM", "1 = 1",
            ((Number) ((Object[]) row)[0]).longValue(), nodeId == null ? null : ((Number) nodeId).longValue());
            ResultSet result = select.executeQuery()) {
          values.add(result.next() ? new Object[] {result.getString(1), result.getBigDecimal(2)} : new Object[2]);
        }
      }
      rows.add(values.toArray());
    }
    call.set("a_order_values_resp", rows);
  }

  /**
   * get_reference_destinations (ReferenceDestinationNodeProxy, for a filter on a query field): 1
   * when the value node lies below a reference node of the master order template (OM_ORDER_HIER,
   * type R), whose children stand for the children of the group it references (REFERENCED_NODE_ID
   * and _TYPE) of the same data dictionary entry, as the metadata maps them; then the destination
   * is the node that stands for the value node below that group (where its values are kept), the
   * reference the node below which it lies, and the reference's destination that group. 0 for a
   * node below no reference, whose destinations stay null.
   */
  @Params({"a_node_id", "a_dest_node_id", "a_dest_node_type", "a_ref_node_id", "a_ref_dest_node_id", "a_ref_dest_node_type"})
  public static int getReferenceDestinations(Call call) throws SQLException {
    List<Object> entries = new ArrayList<Object>();
    Object[] node = {call.getLong("a_node_id"), "V"};
    Object[] row;
    while ((row = OmHandlerPkg.row(call, "SELECT PARENT_NODE_ID, PARENT_NODE_TYPE, REFERENCED_NODE_ID, REFERENCED_NODE_TYPE,"
        + " DATA_DICTIONARY_ID FROM OM_ORDER_HIER WHERE ORDER_NODE_ID = ? AND ORDER_NODE_TYPE = ?", node)) != null
        && !"R".equals(node[1])) {
      entries.add(0, row[4]);
      node = new Object[] {row[0], row[1]};
    }
    Object[] destination = row == null ? null : new Object[] {row[2], row[3]};
    for (int i = 0; destination != null && i < entries.size(); i++) {
      destination = OmHandlerPkg.row(call, "SELECT ORDER_NODE_ID, ORDER_NODE_TYPE FROM OM_ORDER_HIER WHERE PARENT_NODE_ID = ?"
          + " AND PARENT_NODE_TYPE = ? AND DATA_DICTIONARY_ID = ?", destination[0], destination[1], entries.get(i));
    }
    if (destination == null) {
      return 0;
    }
    call.set("a_dest_node_id", destination[0]);
    call.set("a_dest_node_type", destination[1]);
    call.set("a_ref_node_id", node[0]);
    call.set("a_ref_dest_node_id", row[2]);
    call.set("a_ref_dest_node_type", row[3]);
    return 1;
  }

  private static Object value(Connection connection, String column, Long orderId, Long nodeId) throws SQLException {
    try (PreparedStatement select = query(connection, column, "1 = 1", orderId, nodeId); ResultSet result = select.executeQuery()) {
      return result.next() ? result.getObject(1) : null;
    }
  }

  private static Integer exists(Connection connection, String condition, Long orderId, Long nodeId, Object... values)
      throws SQLException {
    try (PreparedStatement select = query(connection, "1", condition, orderId, nodeId, values);
        ResultSet result = select.executeQuery()) {
      return result.next() ? 1 : null;
    }
  }

  private static PreparedStatement query(Connection connection, String columns, String condition, Long orderId, Long nodeId,
      Object... values) throws SQLException {
    PreparedStatement select = connection.prepareStatement("SELECT " + columns + " FROM OM_ORDER_INSTANCE WHERE " + condition
        + " AND ORDER_SEQ_ID = ? AND ORDER_NODE_ID = ? ORDER BY ORDER_NODE_INDEX");
    int index = 1;
    for (Object value : values) {
      select.setObject(index++, value);
    }
    select.setObject(index++, orderId);
    select.setObject(index, nodeId);
    return select;
  }
}
