/*
 * Changes the expiry of an existing timer event row identified by event id, timer id and order id.
 * If the key matches no row, nothing is updated. The expiry is the first placeholder, so the
 * constants number the SET value before the WHERE values.
 */
package oracle.communications.ordermanagement.scheduler.eventstore.proxy;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import oracle.communications.ordermanagement.scheduler.TimerEvent;

/**
 * Updates existing {@link TimerEvent}.
 * 
 *
 */
public class UpdateTimerEventProxy extends PreparedProxy {
  private static final String SQL = "UPDATE OM_TIMER_EVENT SET EXPIRE=? WHERE EVENT_ID=? AND TIMER_ID=? AND ORDER_SEQ_ID=?";
  private static final int _EXPIRE = 1;
  private static final int _EVENT_ID = 2;
  private static final int _TIMER_ID = 3;
  private static final int _ORDER_SEQ_ID = 4;
  private final TimerEvent event;
  
  public UpdateTimerEventProxy(TimerEvent event) {
    this.event = event;
  }

  @Override
  public void prepareStatement(PreparedStatement statement) throws SQLException {
    // The expiry is converted to a Timestamp through getTime(), the same way as on insert, so
    // updated and inserted values keep the same precision.
    statement.setTimestamp(_EXPIRE, new Timestamp(event.getExpire().getTime()));
    statement.setString(_EVENT_ID, event.getKey().getEventId());
    statement.setString(_TIMER_ID, event.getKey().getTimerId());
    statement.setLong(_ORDER_SEQ_ID, event.getKey().getOrderId());
  }

  @Override
  protected String formSQL() throws Exception {
    return SQL;
  }
}
