package oracle.communications.ordermanagement.orchestration.errors.orchcomponents.oratypes;

import java.sql.SQLException;

import oracle.communications.ordermanagement.dataaccesslayer.AbstractWebLogicOracleData;
import oracle.jdbc.OracleConnection;

/**
 * A change of the failed order items of one order component, submitted with the order update so
 * the database can open, update or close the error of that component (Oracle type
 * OM_T_ORCH_COMP_ERR_EVENT).
 * <p>
 * Attribute order: order_seq_id, notification_id, order_component_node_index,
 * order_component_name, order_items (OM_T_ORCH_COMP_ERR_ITEM_TBL).
 */
public class OrderComponentErrorEventOracleData extends AbstractWebLogicOracleData {

  public static final String SQL_TYPE = "OM_T_ORCH_COMP_ERR_EVENT";

  private final Long orderId;
  private final Long notificationId;
  private final Long orderComponentNodeIndex;
  private final String orderComponentName;
  private final OrderItemOracleTableType orderItems;

  public OrderComponentErrorEventOracleData(Long orderId, Long notificationId, Long orderComponentNodeIndex,
      String orderComponentName, OrderItemOracleTableType orderItems) {
    this.orderId = orderId;
    this.notificationId = notificationId;
    this.orderComponentNodeIndex = orderComponentNodeIndex;
    this.orderComponentName = orderComponentName;
    this.orderItems = orderItems;
  }

  @Override
  protected Object serializeObject(OracleConnection oracleConnection) throws SQLException {
    // The order must match OM_T_ORCH_COMP_ERR_EVENT. orderItems must not be null: it is converted
    // with the same connection into the nested item collection.
    return oracleConnection.createStruct(SQL_TYPE, new Object[] {orderId, notificationId, orderComponentNodeIndex,
        orderComponentName, orderItems.serializeObject(oracleConnection)});
  }
}
