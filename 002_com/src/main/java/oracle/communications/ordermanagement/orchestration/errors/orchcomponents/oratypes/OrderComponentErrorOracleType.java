/*
 * Reads and writes one order component error as an Oracle struct of eight attributes: the
 * component node index at 0, the six change attributes at 1 to 6, which the superclass reads and
 * writes, and the history collection at 7. fromStruct turns each nested history struct into an
 * entry through OrderComponentErrorChangeOracleType.fromStruct before it builds the object.
 * serializeObject rebuilds the same layout and turns each history entry back into a struct.
 */
package oracle.communications.ordermanagement.orchestration.errors.orchcomponents.oratypes;

import java.sql.Array;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleStruct;

/**
 * The current state of the error on one order component (Oracle type OM_T_ORCH_COMP_ERR) with
 * the changes that led to it.
 * <p>
 * Attribute order: order_component_node_index, the six attributes of OM_T_ORCH_COMP_ERR_CHANGE,
 * history (OM_T_ORCH_COMP_ERR_CHANGE_TBL, oldest change first).
 */
public class OrderComponentErrorOracleType extends OrderComponentErrorChangeOracleType {

  public static final String SQL_TYPE = "OM_T_ORCH_COMP_ERR";

  public static final String HISTORY_SQL_TYPE = "OM_T_ORCH_COMP_ERR_CHANGE_TBL";

  private final Long orderComponentNodeIndex;

  private final List<OrderComponentErrorChangeOracleType> history;

  private OrderComponentErrorOracleType(Object[] attributes, List<OrderComponentErrorChangeOracleType> history) {
    // Offset 1 makes the superclass read attributes 1 to 6 (ATTRIBUTE_COUNT is 6), which skips the
    // node index at 0.
    super(attributes, 1);
    // Read through Number so that any numeric class the driver returns works; a null node index
    // fails here.
    this.orderComponentNodeIndex = Long.valueOf(((Number) attributes[0]).longValue());
    this.history = history;
  }

  /**
   * Reads one error from its database struct.
   */
  static OrderComponentErrorOracleType fromStruct(Struct struct) throws SQLException {
    if (struct instanceof OracleStruct) {
      validate((OracleStruct) struct, SQL_TYPE);
    }
    Object[] attributes = struct.getAttributes();
    List<OrderComponentErrorChangeOracleType> history = new ArrayList<OrderComponentErrorChangeOracleType>();
    // History is attribute ATTRIBUTE_COUNT + 1 = 7, the last one.
    Array historyArray = (Array) attributes[ATTRIBUTE_COUNT + 1];
    // A NULL history collection gives an empty list, not null.
    if (historyArray != null) {
      for (Object entry : (Object[]) historyArray.getArray()) {
        history.add(OrderComponentErrorChangeOracleType.fromStruct((Struct) entry));
      }
    }
    return new OrderComponentErrorOracleType(attributes, Collections.unmodifiableList(history));
  }

  @Override
  protected Object serializeObject(OracleConnection oracleConnection) throws SQLException {
    Object[] historyContent = new Object[history.size()];
    for (int i = 0; i < historyContent.length; i++) {
      historyContent[i] = history.get(i).serializeObject(oracleConnection);
    }
    Object[] change = getChangeAttributes();
    // ATTRIBUTE_COUNT + 2 = 8 slots, the same layout that fromStruct reads.
    Object[] attributes = new Object[ATTRIBUTE_COUNT + 2];
    attributes[0] = orderComponentNodeIndex;
    System.arraycopy(change, 0, attributes, 1, ATTRIBUTE_COUNT);
    attributes[ATTRIBUTE_COUNT + 1] = oracleConnection.createARRAY(HISTORY_SQL_TYPE, historyContent);
    return oracleConnection.createStruct(SQL_TYPE, attributes);
  }

  public Long getOrderComponentNodeIndex() {
    return orderComponentNodeIndex;
  }

  /**
   * The changes of this error, oldest first; never null.
   */
  public List<OrderComponentErrorChangeOracleType> getHistory() {
    return history;
  }
}
