/*
 * Deletes a batch of timer events for one timer in a single statement. The constructor turns the
 * event set into three parallel views: distinct order ids, event ids, and "orderId:eventId" keys.
 * prepareStatement binds these as Oracle collections around the timer id. Rows are matched on the
 * constructor's timerId, not on the timer id inside each event key.
 */
package oracle.communications.ordermanagement.scheduler.eventstore.proxy;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import oracle.communications.ordermanagement.scheduler.TimerEvent;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.ARRAY;

/**
 * Removes a set of Timer events from the timer table.
 * 
 *
 */
public class DeleteTimerEventsProxy extends PreparedProxy {
  private static final String TYPE_OM_T_ORDER_IDS = "OM_T_ORDER_IDS";
  private static final String TYPE_OM_T_TEXTVALS = "OM_T_OM_TEXTVALS";
  private String SQL = "DELETE FROM OM_TIMER_EVENT"
      + " WHERE ORDER_SEQ_ID MEMBER OF ? AND TIMER_ID=? AND EVENT_ID MEMBER OF ?"
      + " AND TO_CHAR(ORDER_SEQ_ID) || ':' || EVENT_ID MEMBER OF ?";
  private static final int _ORDER_SEQ_IDS = 1;
  private static final int _TIMER_ID = 2;
  private static final int _EVENT_IDS = 3;
  private static final int _ORDER_EVENT_KEYS = 4;
  private final String timerId;
  private final String[] eventIds;
  private final String[] orderEventKeys;
  private final Long[] orderIds;

  /**
   * Constructs the proxy.
   * 
   * @param timerId
   * @param events
   */
  public DeleteTimerEventsProxy(String timerId, Set<TimerEvent> events) {
    this.timerId = timerId;
    // A HashSet drops repeated order ids, so orderIds can be shorter than the event arrays. For
    // example, events (7,"a") and (7,"b") give orderIds [7], eventIds ["a","b"] and keys
    // ["7:a","7:b"].
    Set<Long> orderIdSet = new HashSet<Long>();
    eventIds = new String[events.size()];
    orderEventKeys = new String[events.size()];
    int i=0;
    // The delete only matches listed pairs of order and event ids, so an event id from one
    // order does not remove a same-named event on another listed order.
    for(TimerEvent event : events){
      orderIdSet.add(event.getKey().getOrderId());
      // The key is order id, a colon, then event id, the same shape as TO_CHAR(ORDER_SEQ_ID) ||
      // ':' || EVENT_ID in SQL. Changing either side alone stops rows from matching.
      orderEventKeys[i] = event.getKey().getOrderId() + ":" + event.getKey().getEventId();
      // i moves on only after both arrays are filled at the same index, so eventIds[i] and
      // orderEventKeys[i] always describe the same event.
      eventIds[i++] = event.getKey().getEventId();
    }
    this.orderIds = orderIdSet.toArray(new Long[0]);
  }

  @Override
  public void prepareStatement(PreparedStatement statement) throws SQLException {
    // Both text arrays use the OM_T_OM_TEXTVALS type and the order ids use OM_T_ORDER_IDS. Each
    // bind position comes from the matching constant.
    OracleConnection oconn = connection.unwrap(OracleConnection.class);
    ARRAY orderIdsArray = oconn.createARRAY(TYPE_OM_T_ORDER_IDS, orderIds);
    ((OraclePreparedStatement) statement).setArray(_ORDER_SEQ_IDS, orderIdsArray);    
    statement.setString(_TIMER_ID, timerId);
    ARRAY eventIdsArray = oconn.createARRAY(TYPE_OM_T_TEXTVALS, eventIds);
    ((OraclePreparedStatement) statement).setArray(_EVENT_IDS, eventIdsArray);    
    ARRAY orderEventKeysArray = oconn.createARRAY(TYPE_OM_T_TEXTVALS, orderEventKeys);
    ((OraclePreparedStatement) statement).setArray(_ORDER_EVENT_KEYS, orderEventKeysArray);
  }

  @Override
  protected String formSQL() throws Exception {
    return SQL;
  }

}
