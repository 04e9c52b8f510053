/*
 * Inserts one timer event row, taking the event id, timer id and order id from the event's key,
 * and EXPIRE from its expiry.
 */
package oracle.communications.ordermanagement.scheduler.eventstore.proxy;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import oracle.communications.ordermanagement.scheduler.TimerEvent;

/**
 * Inserts {@link TimerEvent}
 * 
 *
 */
public class InsertTimerEventProxy extends PreparedProxy {
  private static final String SQL = "INSERT INTO OM_TIMER_EVENT(EVENT_ID, TIMER_ID, ORDER_SEQ_ID, EXPIRE)"
      + " VALUES (?,?,?,?)";
  private static final int _EVENT_ID = 1;
  private static final int _TIMER_ID = 2;
  private static final int _ORDER_SEQ_ID = 3;
  private static final int _EXPIRE = 4;
  private final TimerEvent event;
  
  public InsertTimerEventProxy(TimerEvent event) {
    this.event = event;
  }

  @Override
  public void prepareStatement(PreparedStatement statement) throws SQLException {
    statement.setString(_EVENT_ID, event.getKey().getEventId());
    statement.setString(_TIMER_ID, event.getKey().getTimerId());
    statement.setLong(_ORDER_SEQ_ID, event.getKey().getOrderId());
    // The expiry's getTime() milliseconds become a java.sql.Timestamp, which binds both date and
    // time of day to EXPIRE.
    statement.setTimestamp(_EXPIRE, new Timestamp(event.getExpire().getTime()));
  }

  @Override
  protected String formSQL() throws Exception {
    return SQL;
  }

}
