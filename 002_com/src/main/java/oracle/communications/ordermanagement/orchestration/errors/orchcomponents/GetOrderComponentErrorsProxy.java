package oracle.communications.ordermanagement.orchestration.errors.orchcomponents;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import oracle.communications.ordermanagement.orchestration.errors.orchcomponents.oratypes.OrderComponentErrorOracleTableType;
import oracle.jdbc.OracleCallableStatement;

/**
 * Reads the errors of all order components of one order, each with its change history.
 */
public class GetOrderComponentErrorsProxy extends CallableProxy {

  /**
   * The first placeholder is the order, the second the OUT collection of errors.
   */
  private static final String SQL = "begin om_orchestration_pkg.get_orch_comp_errors(?,?); end;";
  private static final int ORDER_SEQ_ID = 1;
  private static final int ERRORS = 2;

  private final Long orderId;

  private OrderComponentErrorOracleTableType errors;

  public GetOrderComponentErrorsProxy(Long orderId) {
    this.orderId = orderId;
  }

  @Override
  protected String formSQL() {
    return SQL;
  }

  @Override
  protected void prepareStatement(CallableStatement statement) throws SQLException {
    // The order ID must not be null.
    statement.setLong(ORDER_SEQ_ID, orderId.longValue());
    // The OUT collection is registered by its type name so the driver can build it. The name must
    // match the type that retrieveOutputValues reads.
    statement.registerOutParameter(ERRORS, Types.ARRAY, OrderComponentErrorOracleTableType.SQL_TYPE);
  }

  /**
   * Reads the OUT collection through the Oracle statement; the call returns no result set.
   */
  @Override
  protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
    // This cast requires the Oracle driver's statement; any other CallableStatement throws
    // ClassCastException.
    OracleCallableStatement oraStmt = (OracleCallableStatement) statement;
    errors = (OrderComponentErrorOracleTableType) oraStmt.getObject(ERRORS,
        OrderComponentErrorOracleTableType.getOracleDataFactory());
    return null;
  }

  /**
   * The errors read by execute; null before execute ran.
   */
  public OrderComponentErrorOracleTableType getErrors() {
    return errors;
  }
}
