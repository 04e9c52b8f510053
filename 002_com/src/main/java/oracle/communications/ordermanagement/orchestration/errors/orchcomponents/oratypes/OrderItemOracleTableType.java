package oracle.communications.ordermanagement.orchestration.errors.orchcomponents.oratypes;

import java.sql.SQLException;
import java.util.Collection;

import oracle.communications.ordermanagement.dataaccesslayer.AbstractWebLogicOracleTableType;
import oracle.jdbc.OracleConnection;

/**
 * The changed order items of one order component (Oracle type OM_T_ORCH_COMP_ERR_ITEM_TBL).
 */
public class OrderItemOracleTableType extends AbstractWebLogicOracleTableType {

  public static final String SQL_TYPE = "OM_T_ORCH_COMP_ERR_ITEM_TBL";

  private final Collection<OrderItemOracleType> orderItems;

  /**
   * The collection is kept by reference and converted when the table is bound.
   */
  public OrderItemOracleTableType(Collection<OrderItemOracleType> orderItems) {
    this.orderItems = orderItems;
  }

  @Override
  protected Object serializeObject(OracleConnection oracleConnection) throws SQLException {
    // Conversion happens on each bind, so the array holds the collection's contents at that time.
    return convertToOracleArray(orderItems, SQL_TYPE, oracleConnection);
  }
}
