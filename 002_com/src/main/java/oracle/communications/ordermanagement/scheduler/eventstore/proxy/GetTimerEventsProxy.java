/*
 * Selects the timer events of one timer, earliest expiry first. It can limit them to this cluster
 * member's share of orders and cap how many rows come back. formSQL builds the text in layers, and
 * prepareStatement binds values in the same order. Both are driven by the same two tests: a slot
 * count above one, and a nonzero maxEntries. The slot range and high-activity orders are read
 * once, at construction.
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

/**
 * Returns up to maxEntries timer events.
 * 
 *
 */
public class GetTimerEventsProxy extends PreparedProxy{
  private static final String SQL_TYPE_ORDER_IDS = "OM_T_ORDER_IDS";
  private static final String SQL = "SELECT EVENT_ID, TIMER_ID, ORDER_SEQ_ID, EXPIRE FROM OM_TIMER_EVENT"
      + " WHERE TIMER_ID=?";
  private final String timerId;
  private final int maxEntries;
  private final ClusterMemberSlotRange clusterMemberSlotRange;
  private final Long[] highActivityOrders;
  
  /**
   * Constructs the proxy.
   * 
   * @param timerId
   * @param maximumEntries 0 means unlimited.
   */
  public GetTimerEventsProxy(String timerId, int maximumEntries) {
    this.timerId = timerId;
    this.maxEntries = maximumEntries;
    clusterMemberSlotRange = BusinessRequestBalancer.instance().getClusterMemberSlotRange();
    highActivityOrders = BusinessRequestBalancer.instance().getLocalHighActivityOrders();
  }

  @Override
  public void prepareStatement(PreparedStatement statement) throws SQLException {
    int position = 0;
    statement.setString(++position, timerId);
    if(clusterMemberSlotRange.getTotalClusterSlots() > 1){
        statement.setInt(++position, clusterMemberSlotRange.getTotalClusterSlots());
        statement.setInt(++position, clusterMemberSlotRange.getMinimumSlot());
        statement.setInt(++position, clusterMemberSlotRange.getMaximumSlot());
        OracleConnection oconn = connection.unwrap(OracleConnection.class);
        ARRAY array = oconn.createARRAY(SQL_TYPE_ORDER_IDS, highActivityOrders);
        ((OraclePreparedStatement) statement).setArray(++position, array); 
    }
    // The row cap is bound last because its placeholder sits in the outer wrapper that formSQL
    // adds at the very end.
    if(maxEntries != 0){
       statement.setInt(++position, maxEntries);
    }
  }

  @Override
  protected String formSQL() throws Exception {
    String sql = SQL;
    if(clusterMemberSlotRange.getTotalClusterSlots() > 1){
        sql = sql + " AND ((om_handler_pkg.order_id_hash(ORDER_SEQ_ID, ?) BETWEEN ? AND ?) OR (ORDER_SEQ_ID MEMBER OF ? ))"; 
    }
    // Sorting happens inside the subquery, so the outer ROWNUM filter keeps the earliest-expiring
    // rows rather than an unsorted subset.
    sql = sql + " ORDER BY EXPIRE ASC";
    if(maxEntries != 0){
      // For example, maxEntries 10 with one slot gives SELECT * FROM (SELECT ... WHERE TIMER_ID=?
      // ORDER BY EXPIRE ASC) WHERE ROWNUM<=? with two binds. A negative value is bound as is and
      // matches no rows.
      sql = "SELECT * FROM (" + sql +") WHERE ROWNUM<=?";
    }
    return sql;
  }
  
  
}
