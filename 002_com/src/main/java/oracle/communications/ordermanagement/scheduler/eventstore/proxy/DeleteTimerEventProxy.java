/*
 * Deletes a single timer event row matched on the event id, timer id and order id of a
 * TimerEvent.Key. The index constants give each key field's placeholder position in SQL, so
 * reordering the WHERE clause means renumbering them.
 */
package oracle.communications.ordermanagement.scheduler.eventstore.proxy;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.communications.ordermanagement.scheduler.TimerEvent;

public class DeleteTimerEventProxy extends PreparedProxy {
  private static final String SQL = "DELETE FROM OM_TIMER_EVENT"
      + " WHERE EVENT_ID=? AND TIMER_ID=? AND ORDER_SEQ_ID=?";
  private static final int _EVENT_ID = 1;
  private static final int _TIMER_ID = 2;
  private static final int _ORDER_SEQ_ID = 3;
  private final TimerEvent.Key timerEventKey;
  
  public DeleteTimerEventProxy(TimerEvent.Key timerEventKey) {
    this.timerEventKey = timerEventKey;
  }

  @Override
  public void prepareStatement(PreparedStatement statement) throws SQLException {
    statement.setString(_EVENT_ID, timerEventKey.getEventId());
    statement.setString(_TIMER_ID, timerEventKey.getTimerId());
    statement.setLong(_ORDER_SEQ_ID, timerEventKey.getOrderId());
  }

  @Override
  protected String formSQL() throws Exception {
    return SQL;
  }
}
