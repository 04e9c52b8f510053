package oracle.communications.ordermanagement.orchestration.errors.orchcomponents.oratypes;

import java.sql.SQLException;

import oracle.communications.ordermanagement.dataaccesslayer.AbstractWebLogicOracleData;
import oracle.jdbc.OracleConnection;

/**
 * An order item of an order component whose failure state changed (Oracle type
 * OM_T_ORCH_COMP_ERR_ITEM). A positive node index marks a failed item, a negated one a cleared
 * item.
 * <p>
 * Attribute order: order_item_node_index, order_item_name.
 */
public class OrderItemOracleType extends AbstractWebLogicOracleData {

  public static final String SQL_TYPE = "OM_T_ORCH_COMP_ERR_ITEM";

  private final long orderItemNodeIndex;

  private final String orderItemName;

  public OrderItemOracleType(long orderItemNodeIndex, String orderItemName) {
    // The sign carries the state. An item at node 12 is passed as 12 when failed and as -12 when
    // cleared.
    this.orderItemNodeIndex = orderItemNodeIndex;
    this.orderItemName = orderItemName;
  }

  @Override
  protected Object serializeObject(OracleConnection oracleConnection) throws SQLException {
    // The index is boxed as Long because struct attributes are objects.
    return oracleConnection.createStruct(SQL_TYPE, new Object[] {Long.valueOf(orderItemNodeIndex), orderItemName});
  }
}
