package oracle.communications.ordermanagement.orchestration.errors.orchcomponents.oratypes;

import java.sql.Array;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.communications.ordermanagement.dataaccesslayer.AbstractWebLogicOracleTableType;
import oracle.jdbc.OracleArray;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleData;
import oracle.jdbc.OracleDataFactory;

/**
 * The errors of the order components of one order (Oracle type OM_T_ORCH_COMP_ERR_TBL), as
 * returned by the database; read through {@link #getOracleDataFactory()}.
 */
public class OrderComponentErrorOracleTableType extends AbstractWebLogicOracleTableType {

  public static final String SQL_TYPE = "OM_T_ORCH_COMP_ERR_TBL";

  private static final OracleDataFactory FACTORY = new OracleDataFactory() {
    @Override
    public OracleData create(Object jdbcValue, int sqlType) throws SQLException {
      // A NULL collection reads as an empty one.
      if (jdbcValue == null) {
        // No array means no schema name, so getDbSchemaName gives null.
        return new OrderComponentErrorOracleTableType(null, Collections.<OrderComponentErrorOracleType>emptyList());
      }
      String dbSchemaName = null;
      // Only the Oracle driver's array is type-checked and yields the schema name. With any other
      // Array the schema stays null.
      if (jdbcValue instanceof OracleArray) {
        OracleArray array = (OracleArray) jdbcValue;
        validate(array, SQL_TYPE);
        dbSchemaName = array.getOracleMetaData().getSchemaName();
      }
      List<OrderComponentErrorOracleType> errors = new ArrayList<OrderComponentErrorOracleType>();
      // Every element must be a Struct. Errors keep the collection's order.
      for (Object element : (Object[]) ((Array) jdbcValue).getArray()) {
        errors.add(OrderComponentErrorOracleType.fromStruct((Struct) element));
      }
      // Read-only, so callers cannot change the errors held.
      return new OrderComponentErrorOracleTableType(dbSchemaName, Collections.unmodifiableList(errors));
    }
  };

  private final String dbSchemaName;

  private final List<OrderComponentErrorOracleType> errors;

  private OrderComponentErrorOracleTableType(String dbSchemaName, List<OrderComponentErrorOracleType> errors) {
    this.dbSchemaName = dbSchemaName;
    this.errors = errors;
  }

  public static OracleDataFactory getOracleDataFactory() {
    return FACTORY;
  }

  @Override
  protected Object serializeObject(OracleConnection oracleConnection) throws SQLException {
    return convertToOracleArray(errors, SQL_TYPE, oracleConnection);
  }

  /**
   * The schema that owns the returned collection type; null when the driver did not say.
   */
  public String getDbSchemaName() {
    return dbSchemaName;
  }

  /**
   * The errors, one per order component; never null.
   */
  public List<OrderComponentErrorOracleType> getErrors() {
    return errors;
  }
}
