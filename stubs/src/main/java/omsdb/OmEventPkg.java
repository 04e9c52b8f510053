// Stand-in for the product's database package om_event_pkg (PL/SQL, which can't be had): the
// members that the program calls, on the embedded database.
package omsdb;

import java.sql.SQLException;
import java.util.List;

/** om_event_pkg: the JMS events of orders. */
public final class OmEventPkg {

  private OmEventPkg() {
  }

  /** om_event_pkg.delete_jms_event: removes the dispatched event of the order history from om_jms_event. */
  @Params({"a_order_seq_id", "a_order_hist_seq_id", "a_event_id"})
  public static void deleteJmsEvent(Call call) throws SQLException {
    call.update("DELETE FROM OM_JMS_EVENT WHERE ORDER_SEQ_ID = ? AND ORDER_HIST_ID = ? AND EVENT_ID = ?",
        call.getLong("a_order_seq_id"), call.getLong("a_order_hist_seq_id"), call.getLong("a_event_id"));
  }

  /**
   * om_event_pkg.get_events: the JMS events (OM_T_JMS_EVENTS) that the members before it in the
   * session have queued ({@link Call#addJmsEvent}), which leave the queue.
   */
  public static List<Object[]> getEvents(Call call) throws SQLException {
    return call.takeJmsEvents();
  }
}
