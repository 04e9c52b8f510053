package oracle.communications.ordermanagement.orchestration.errors.orchcomponents.oratypes;

import java.sql.SQLException;
import java.util.Collection;

import oracle.communications.ordermanagement.dataaccesslayer.AbstractWebLogicOracleTableType;
import oracle.jdbc.OracleConnection;

/**
 * The order component error events of one order update (Oracle type
 * OM_T_ORCH_COMP_ERR_EVENT_TBL), bound with setObject.
 */
public class OrderComponentErrorEventOracleTableType extends AbstractWebLogicOracleTableType {

  public static final String SQL_TYPE = "OM_T_ORCH_COMP_ERR_EVENT_TBL";

  private final Collection<OrderComponentErrorEventOracleData> events;

  /**
   * The collection is kept by reference and converted when the table is bound.
   */
  public OrderComponentErrorEventOracleTableType(Collection<OrderComponentErrorEventOracleData> events) {
    this.events = events;
  }

  @Override
  protected Object serializeObject(OracleConnection oracleConnection) throws SQLException {
    // Conversion happens on each bind, so the array reflects the collection's contents at that
    // time.
    return convertToOracleArray(events, SQL_TYPE, oracleConnection);
  }
}
