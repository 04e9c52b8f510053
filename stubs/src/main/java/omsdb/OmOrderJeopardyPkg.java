// Stand-in for the product's database package om_order_jeopardy_pkg (PL/SQL, which can't be had):
// the members that the program calls, on the embedded database.
package omsdb;

import java.sql.SQLException;

/**
 * om_order_jeopardy_pkg: the order jeopardy timers of orders. No timer is kept yet: an order has
 * no jeopardy timer, and a check starts none.
 */
public final class OmOrderJeopardyPkg {

  private OmOrderJeopardyPkg() {
  }

  /**
   * om_order_jeopardy_pkg.check_order_jeopardy_timer: the jeopardy timers (OM_T_ORDER_JEOPARDY_TIMERS)
   * that the order's checks start or change as the order enters the state a_to_state: none; the
   * state is answered as given. An unknown order raises ORA-20012.
   */
  @Params({"a_order_seq_id", "a_to_state", "a_checks"})
  public static Object[] checkOrderJeopardyTimer(Call call) throws SQLException {
    OmHandlerPkg.header(call, call.getLong("a_order_seq_id"));
    call.set("a_to_state", call.getLong("a_to_state"));
    return new Object[0];
  }
}
