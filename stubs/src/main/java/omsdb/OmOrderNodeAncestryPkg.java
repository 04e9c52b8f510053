// Stand-in for the product's database package om_order_node_ancestry_pkg (PL/SQL), which can't be
// had: its function that the order query calls, as an alias of the embedded database.
package omsdb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** om_order_node_ancestry_pkg: check_common_ancestor. */
public final class OmOrderNodeAncestryPkg {

  private OmOrderNodeAncestryPkg() {
  }

  /**
   * check_common_ancestor: 1 when the order's data node instances (node indexes) descend from one
   * instance of their nearest common ancestor node (the nearest data node, by node id, above all
   * of them), else 0.
   */
  public static int checkCommonAncestor(Connection connection, Long orderId, Long[] nodeIndexes) throws SQLException {
    List<Map<Long, Long>> ancestries = new ArrayList<Map<Long, Long>>();
    try (PreparedStatement select = connection.prepareStatement(
        "SELECT PARENT_NODE_INDEX, ORDER_NODE_ID FROM OM_ORDER_INSTANCE WHERE ORDER_SEQ_ID = ? AND ORDER_NODE_INDEX = ?")) {
      for (Long index : nodeIndexes == null ? new Long[0] : nodeIndexes) {
        // the instance's ancestors, nearest first: node id -> node index
        Map<Long, Long> ancestry = new LinkedHashMap<Long, Long>();
        for (Long current = parent(select, orderId, index)[0]; current != null;) {
          Long[] row = parent(select, orderId, current);
          ancestry.putIfAbsent(row[1], current);
          current = row[0];
        }
        ancestries.add(ancestry);
      }
    }
    if (ancestries.size() < 2) {
      return 1;
    }
    for (Map.Entry<Long, Long> ancestor : ancestries.get(0).entrySet()) {
      if (ancestries.stream().allMatch(ancestry -> ancestry.containsKey(ancestor.getKey()))) {
        return ancestries.stream().allMatch(ancestry -> ancestor.getValue().equals(ancestry.get(ancestor.getKey()))) ? 1 : 0;
      }
    }
    return 0;
  }

  /** The parent node index and the node id of the order's node instance (nulls when there is none). */
  private static Long[] parent(PreparedStatement select, Long orderId, Long index) throws SQLException {
    select.setObject(1, orderId);
    select.setObject(2, index);
    try (ResultSet result = select.executeQuery()) {
      return result.next() ? new Long[] {result.getObject(1, Long.class), result.getObject(2, Long.class)}
          : new Long[] {null, null};
    }
  }
}
