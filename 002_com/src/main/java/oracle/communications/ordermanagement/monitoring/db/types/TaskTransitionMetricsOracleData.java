package oracle.communications.ordermanagement.monitoring.db.types;

import java.sql.SQLException;
import java.sql.Struct;

import oracle.communications.ordermanagement.dataaccesslayer.AbstractWebLogicOracleData;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleData;
import oracle.jdbc.OracleDataFactory;
import oracle.jdbc.OracleStruct;

/**
 * Task transition metrics returned by the order transition procedures (Oracle type
 * OM_T_METR_TASK_TRANS); read through {@link #getOracleDataFactory()}. The attributes are kept
 * in database order.
 */
public class TaskTransitionMetricsOracleData extends AbstractWebLogicOracleData {

  public static final String SQL_TYPE = "OM_T_METR_TASK_TRANS";

  private static final OracleDataFactory FACTORY = new OracleDataFactory() {
    @Override
    public OracleData create(Object jdbcValue, int sqlType) throws SQLException {
      // A NULL object (no transition measured) reads as null.
      if (jdbcValue == null) {
        return null;
      }
      // Only the Oracle driver's struct is checked against OM_T_METR_TASK_TRANS; any other Struct
      // is read without that check.
      if (jdbcValue instanceof OracleStruct) {
        validate((OracleStruct) jdbcValue, SQL_TYPE);
      }
      // The attributes are kept in database order and serializeObject writes them back unchanged,
      // so their order must match OM_T_METR_TASK_TRANS.
      return new TaskTransitionMetricsOracleData(((Struct) jdbcValue).getAttributes());
    }
  };

  private final Object[] attributes;

  private TaskTransitionMetricsOracleData(Object[] attributes) {
    // The array is held as given, not copied.
    this.attributes = attributes;
  }

  public static OracleDataFactory getOracleDataFactory() {
    return FACTORY;
  }

  @Override
  protected Object serializeObject(OracleConnection oracleConnection) throws SQLException {
    return oracleConnection.createStruct(SQL_TYPE, attributes);
  }
}
