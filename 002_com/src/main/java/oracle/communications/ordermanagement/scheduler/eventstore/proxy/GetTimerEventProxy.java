/*
 * Reads one timer event row, returning event id, timer id, order id and expiry, by matching the
 * timer id, event id and order id of a TimerEvent.Key.
 */
package oracle.communications.ordermanagement.scheduler.eventstore.proxy;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.communications.ordermanagement.scheduler.TimerEvent;

/*
 * Returns timer event with the given key.
 */
public class GetTimerEventProxy extends PreparedProxy {
  private static final String SQL = "SELECT EVENT_ID, TIMER_ID, ORDER_SEQ_ID, EXPIRE"
      + " FROM OM_TIMER_EVENT WHERE TIMER_ID=? AND EVENT_ID=? AND ORDER_SEQ_ID=?";
  private final TimerEvent.Key timerEventKey;
  
  public GetTimerEventProxy(TimerEvent.Key timerEventKey) {
    this.timerEventKey = timerEventKey;
  }

  @Override
  public void prepareStatement(PreparedStatement statement) throws SQLException {
    // Positions count up from 1 in WHERE clause order: timer id, event id, order id. This differs
    // from the order used by the delete and update proxies.
    int position = 0;
    statement.setString(++position, timerEventKey.getTimerId());
    statement.setString(++position, timerEventKey.getEventId());
    statement.setLong(++position, timerEventKey.getOrderId());
  }

  @Override
  protected String formSQL() throws Exception {
    return SQL;
  }
}
