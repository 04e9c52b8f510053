/*
 * Calls om_orchestration_pkg.acknowledge_orch_comp_error for one order component, taking every
 * input from the final fields set in the constructor. formSQL supplies the fixed call text,
 * prepareStatement binds the six placeholders through the index constants, and
 * retrieveOutputValues hands back nothing, since the procedure has no OUT parameter.
 */
package oracle.communications.ordermanagement.orchestration.errors.orchcomponents;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Records a user's acknowledgement of the current error on one order component, with the
 * promised fix time (null for none).
 */
public class AcknowledgeOrderComponentErrorProxy extends CallableProxy {

  /**
   * The placeholders are bound in order: order, component node index, component name,
   * notification, user, promised fix time.
   */
  private static final String SQL = "begin om_orchestration_pkg.acknowledge_orch_comp_error(?,?,?,?,?,?); end;";
  /**
   * Positions of the placeholders in SQL, 1 to 6; a change to the procedure's parameter list means
   * changing these constants and the binding order together.
   */
  private static final int ORDER_SEQ_ID = 1;
  private static final int COMP_NODE_INDEX = 2;
  private static final int COMP_NAME = 3;
  private static final int NOTIFICATION_ID = 4;
  private static final int USER_ID = 5;
  private static final int PROMISED_FIX_TS = 6;

  private final Long orderId;
  private final Long orderComponentNodeIndex;
  private final String orderComponentName;
  private final Long notificationId;
  private final String userId;
  private final Timestamp promisedFixTS;

  public AcknowledgeOrderComponentErrorProxy(Long orderId, Long orderComponentNodeIndex, String orderComponentName,
      Long notificationId, String userId, Timestamp promisedFixTS) {
    this.orderId = orderId;
    this.orderComponentNodeIndex = orderComponentNodeIndex;
    this.orderComponentName = orderComponentName;
    this.notificationId = notificationId;
    this.userId = userId;
    this.promisedFixTS = promisedFixTS;
  }

  @Override
  protected String formSQL() {
    return SQL;
  }

  @Override
  protected void prepareStatement(CallableStatement statement) throws SQLException {
    // orderId, orderComponentNodeIndex and notificationId are unboxed here, so each must be
    // non-null or the binding throws a NullPointerException.
    statement.setLong(ORDER_SEQ_ID, orderId.longValue());
    statement.setLong(COMP_NODE_INDEX, orderComponentNodeIndex.longValue());
    statement.setString(COMP_NAME, orderComponentName);
    statement.setLong(NOTIFICATION_ID, notificationId.longValue());
    statement.setString(USER_ID, userId);
    // With no promised fix time, the last placeholder gets an SQL NULL of type TIMESTAMP instead
    // of a value.
    if (promisedFixTS != null) {
      statement.setTimestamp(PROMISED_FIX_TS, promisedFixTS);
    } else {
      statement.setNull(PROMISED_FIX_TS, Types.TIMESTAMP);
    }
  }

  @Override
  protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
    // Null result set: the call only writes to the database and reads nothing back.
    return null;
  }
}
