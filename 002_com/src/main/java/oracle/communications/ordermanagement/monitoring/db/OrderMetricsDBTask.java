package oracle.communications.ordermanagement.monitoring.db;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import oracle.communications.ordermanagement.monitoring.FlightRecorderTask;
import oracle.communications.ordermanagement.monitoring.dms.SensorManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Counts the orders per order state in the database, restricted to the order slots this cluster
 * member owns, and publishes the counts as sensors "order.state.&lt;state id&gt;.count".
 */
public class OrderMetricsDBTask implements FlightRecorderTask {

  private static final Log LOG = LogFactory.getLog(OrderMetricsDBTask.class);

  private static final String SENSOR_PREFIX = "order.state.";

  private static final String SENSOR_SUFFIX = ".count";

  private int minSlot;
  private int maxSlot;
  /**
   * At 1 or below, the query has no slot clause and counts every order; minSlot and maxSlot are
   * then ignored.
   */
  private int totalSlots = 1;

  /**
   * Order counts by order state id, from the last run (0 for a state that an earlier run read and
   * the last did not, so that its published count goes to 0); empty before the first.
   */
  private Map<Long, Long> orderCountsByState = Collections.emptyMap();

  public void setMinSlot(int minSlot) {
    this.minSlot = minSlot;
  }

  public void setMaxSlot(int maxSlot) {
    this.maxSlot = maxSlot;
  }

  public void setTotalSlots(int totalSlots) {
    this.totalSlots = totalSlots;
  }

  /**
   * Reads the order counts. A database failure is logged and leaves the counts of the previous
   * run in place.
   */
  public void generateMetrics() {
    // A new proxy is made for each run, and the finally block closes it even when the query fails.
    OrderCountsByStateProxy proxy = new OrderCountsByStateProxy(minSlot, maxSlot, totalSlots);
    try {
      ResultSet rs = proxy.execute();
      Map<Long, Long> counts = new HashMap<Long, Long>();
      // States from the last run start at 0, so a state with no orders now publishes 0 instead of
      // its old count. For example, a first run of {1=5, 7=2} followed by rows for state 1 only
      // with 4 gives {1=4, 7=0}. States are never dropped once seen.
      for (Long state : orderCountsByState.keySet()) {
        counts.put(state, Long.valueOf(0));
      }
      while (rs.next()) {
        counts.put(Long.valueOf(rs.getLong(1)), Long.valueOf(rs.getLong(2)));
      }
      // The map is replaced only after every row is read, so a failure partway through keeps the
      // previous run's counts whole.
      orderCountsByState = counts;
      if (LOG.isDebugEnabled()) {
        LOG.debug("Order counts by state for slots " + minSlot + "-" + maxSlot + " of " + totalSlots + ": " + counts);
      }
    } catch (ProxyException | SQLException e) {
      LOG.error("Could not read the order metrics from the database", e);
    } finally {
      proxy.closeQuietly();
    }
  }

  @Override
  public void publishMetrics(SensorManager sensorManager) {
    for (Map.Entry<Long, Long> count : orderCountsByState.entrySet()) {
      // For example, state id 4 is published as "order.state.4.count".
      sensorManager.setValue(SENSOR_PREFIX + count.getKey() + SENSOR_SUFFIX, count.getValue().longValue());
    }
  }

  /**
   * Counts the orders per state; with more than one slot in the cluster only the orders hashed
   * into the given slot range.
   */
  private static final class OrderCountsByStateProxy extends PreparedProxy {

    private static final String SQL = "SELECT header.ord_state_id, COUNT(*) FROM om_order_header header";

    /**
     * BETWEEN includes both ends, so orders hashed into minSlot and into maxSlot are both counted.
     */
    private static final String SLOT_CLAUSE =
        " WHERE om_handler_pkg.order_id_hash(header.order_seq_id, ?) BETWEEN ? AND ?";

    private static final String GROUP_BY = " GROUP BY header.ord_state_id";

    private final int minSlot;
    private final int maxSlot;
    private final int totalSlots;

    private OrderCountsByStateProxy(int minSlot, int maxSlot, int totalSlots) {
      this.minSlot = minSlot;
      this.maxSlot = maxSlot;
      this.totalSlots = totalSlots;
    }

    @Override
    protected String formSQL() {
      // The slot clause goes before GROUP BY, as SQL requires.
      return totalSlots > 1 ? SQL + SLOT_CLAUSE + GROUP_BY : SQL + GROUP_BY;
    }

    @Override
    public void prepareStatement(PreparedStatement statement) throws SQLException {
      // The placeholders exist only with the slot clause: slot count, minimum and maximum slot.
      if (totalSlots > 1) {
        statement.setInt(1, totalSlots);
        statement.setInt(2, minSlot);
        statement.setInt(3, maxSlot);
      }
    }
  }
}
