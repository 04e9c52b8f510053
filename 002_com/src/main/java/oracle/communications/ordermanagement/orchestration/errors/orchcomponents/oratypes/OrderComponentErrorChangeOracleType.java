package oracle.communications.ordermanagement.orchestration.errors.orchcomponents.oratypes;

import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Timestamp;

import oracle.communications.ordermanagement.dataaccesslayer.AbstractWebLogicOracleData;
import oracle.communications.ordermanagement.orchestration.errors.orchcomponents.OrderComponentErrorResolutionStatus;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleStruct;

/**
 * One change of an order component error (Oracle type OM_T_ORCH_COMP_ERR_CHANGE): when it
 * happened, the resolution status it set, whether the error was acknowledged and by whom, and
 * the promised fix time.
 * <p>
 * Attribute order: change_ts, resolution_status, acknowledged ('Y'/'N'), acknowledged_by_system
 * ('Y'/'N'), promised_fix_ts, promise_issuer.
 */
public class OrderComponentErrorChangeOracleType extends AbstractWebLogicOracleData {

  public static final String SQL_TYPE = "OM_T_ORCH_COMP_ERR_CHANGE";

  /** Number of attributes of OM_T_ORCH_COMP_ERR_CHANGE. */
  protected static final int ATTRIBUTE_COUNT = 6;

  private final Timestamp changeTS;
  private final OrderComponentErrorResolutionStatus resolutionStatus;
  private final Boolean acknowledged;
  private final boolean acknowledgedBySystem;
  private final Timestamp promisedFixTS;
  private final String promiseIssuer;

  /**
   * Reads the change attributes starting at the given attribute index.
   */
  protected OrderComponentErrorChangeOracleType(Object[] attributes, int offset) {
    // The offset lets a larger struct embed these attributes. OrderComponentErrorOracleType passes
    // 1, so it reads attributes 1 to 6 here.
    this.changeTS = toTimestamp(attributes[offset]);
    // The value must be a String or null. Null or an unknown value gives UNKNOWN, so the status is
    // never null.
    this.resolutionStatus = OrderComponentErrorResolutionStatus.fromDbValue((String) attributes[offset + 1]);
    // Only exactly "Y" is true. "N", null and any other value give false, so acknowledged is never
    // null.
    this.acknowledged = Boolean.valueOf("Y".equals(attributes[offset + 2]));
    this.acknowledgedBySystem = "Y".equals(attributes[offset + 3]);
    this.promisedFixTS = toTimestamp(attributes[offset + 4]);
    this.promiseIssuer = (String) attributes[offset + 5];
  }

  /**
   * Reads one history entry from its database struct.
   */
  static OrderComponentErrorChangeOracleType fromStruct(Struct struct) throws SQLException {
    if (struct instanceof OracleStruct) {
      validate((OracleStruct) struct, SQL_TYPE);
    }
    // A plain change struct starts with change_ts, hence offset 0.
    return new OrderComponentErrorChangeOracleType(struct.getAttributes(), 0);
  }

  /**
   * The driver hands out TIMESTAMP attributes as java.sql.Timestamp, DATE ones possibly as
   * java.util.Date; null stays null.
   */
  protected static Timestamp toTimestamp(Object value) {
    // The explicit null check is needed because instanceof is false for null. Casting null returns
    // null.
    if (value == null || value instanceof Timestamp) {
      return (Timestamp) value;
    }
    // A value of any other type fails with ClassCastException.
    return new Timestamp(((java.util.Date) value).getTime());
  }

  /**
   * The change attributes in database order, for writing them into a struct.
   */
  protected Object[] getChangeAttributes() {
    // Same order as the constructor reads. The flags are written back as 'Y' or 'N', and an
    // UNKNOWN status is written as "UNKNOWN".
    return new Object[] {changeTS, resolutionStatus.dbValue(), acknowledged.booleanValue() ? "Y" : "N",
        acknowledgedBySystem ? "Y" : "N", promisedFixTS, promiseIssuer};
  }

  @Override
  protected Object serializeObject(OracleConnection oracleConnection) throws SQLException {
    return oracleConnection.createStruct(SQL_TYPE, getChangeAttributes());
  }

  public Timestamp getChangeTS() {
    return changeTS;
  }

  public OrderComponentErrorResolutionStatus getResolutionStatus() {
    return resolutionStatus;
  }

  public Boolean getAcknowledged() {
    return acknowledged;
  }

  public boolean isAcknowledgedBySystem() {
    return acknowledgedBySystem;
  }

  public Timestamp getPromisedFixTS() {
    return promisedFixTS;
  }

  public String getPromiseIssuer() {
    return promiseIssuer;
  }
}
