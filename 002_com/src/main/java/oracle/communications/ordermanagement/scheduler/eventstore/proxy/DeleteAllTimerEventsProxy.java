/*
 * Builds a DELETE that removes the timer events of one timer from OM_TIMER_EVENT. When the cluster
 * has more than one slot, it limits the delete to rows whose order hashes into this member's slot
 * range, or whose order is in the local high-activity list. The slot range and the high-activity
 * orders are read from BusinessRequestBalancer once, in the constructor. formSQL and
 * prepareStatement both test the same slot count, so the placeholders added to the SQL match the
 * values that are bound.
 */
package oracle.communications.ordermanagement.scheduler.eventstore.proxy;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;
import com.brivanex.oms.handler.cluster.ClusterMemberSlotRange;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.communications.ordermanagement.cluster.BusinessRequestBalancer;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.ARRAY;

public class DeleteAllTimerEventsProxy extends PreparedProxy {
  private static final String SQL_TYPE_ORDER_IDS = "OM_T_ORDER_IDS";
  private String SQL = "DELETE FROM OM_TIMER_EVENT WHERE TIMER_ID=?";
  private final String timerId;
  private ClusterMemberSlotRange clusterMemberSlotRange;
  private Long[] highActivityOrders;
  
  public DeleteAllTimerEventsProxy(String timerId) {
    this.timerId = timerId;
    clusterMemberSlotRange = BusinessRequestBalancer.instance().getClusterMemberSlotRange();
    highActivityOrders = BusinessRequestBalancer.instance().getLocalHighActivityOrders();
  }

  @Override
  public void prepareStatement(PreparedStatement statement) throws SQLException {
    int position = 0;
    statement.setString(++position, timerId);
    // Binding follows the placeholders in formSQL: timer id, then total slots, minimum slot,
    // maximum slot and the order id array. With one slot or fewer, only the timer id is bound.
    if(clusterMemberSlotRange.getTotalClusterSlots() > 1){
        statement.setInt(++position, clusterMemberSlotRange.getTotalClusterSlots());
        statement.setInt(++position, clusterMemberSlotRange.getMinimumSlot());
        statement.setInt(++position, clusterMemberSlotRange.getMaximumSlot());
        // connection comes from PreparedProxy, and unwrapping it gives the Oracle driver's
        // createARRAY, which builds an OM_T_ORDER_IDS collection for the MEMBER OF test.
        OracleConnection oconn = connection.unwrap(OracleConnection.class);
        ARRAY array = oconn.createARRAY(SQL_TYPE_ORDER_IDS, highActivityOrders);
        ((OraclePreparedStatement) statement).setArray(++position, array); 
    }
  }

  @Override
  protected String formSQL() throws Exception {
    // The hash test and the high-activity test are joined by OR, so a row is deleted if either one
    // matches its order.
    if (clusterMemberSlotRange.getTotalClusterSlots() > 1) {
         return SQL + " AND ((om_handler_pkg.order_id_hash(ORDER_SEQ_ID, ?) BETWEEN ? AND ?) OR (ORDER_SEQ_ID MEMBER OF ? ))";
    }
    return SQL;    
  }

}
