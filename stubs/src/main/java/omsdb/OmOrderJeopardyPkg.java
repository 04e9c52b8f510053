// Stand-in for the product's database package om_order_jeopardy_pkg (PL/SQL, which can't be had):
// the members that the program calls, on the embedded database.
package omsdb;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * om_order_jeopardy_pkg: the order jeopardy timers of orders, kept in OM_ORDER_JEOPARDY_PKG.TIMER
 * (one per order and jeopardy definition, with the order states of its definition as comma
 * lists). A timer starts when its order enters one of its from-states, pauses in an excluded
 * state, stops when the order reaches one of its to-states or closes, and is dispatched once its
 * jeopardy date has passed. The timers that members return (OM_T_ORDER_JEOPARDY_TIMER) carry the
 * action the scheduler takes on their events: 0 create, 1 change, 2 delete.
 */
public final class OmOrderJeopardyPkg {

  private static final int CREATE = 0;
  private static final int CHANGE = 1;
  private static final int DELETE = 2;
  /** The threshold type whose value is a point in time (OrderJeopardyTimer.ThresholdType.DATETIME); the others are durations. */
  private static final int DATETIME = 2;
  /** The order states in which an order is closed: completed, aborted. */
  private static final List<Integer> CLOSED = Arrays.asList(7, 9);
  /** The definition mnemonic of the check that treats a completed order as closed. */
  private static final String COMPLETED_AS_CLOSED = "-7";
  private static final String TIMER_COLUMNS = "ORDER_SEQ_ID, TIMER_MNEMONIC, NOTIFICATION_ID, TIMER_START, JEOPARDY_DATE,"
      + " POSTPONE_TOTAL, POSTPONE_COUNT, PAUSE_START, PAUSE_TOTAL, DISPATCHED";

  private OmOrderJeopardyPkg() {
  }

  /**
   * om_order_jeopardy_pkg.check_order_jeopardy_timer: the order enters the state (-1: the state it
   * is in, set back into the parameter); starts the timers of the checks (OM_T_ORDER_JEOPARDY_CHECK)
   * that this state starts, and pauses, resumes or stops the order's timers. Returns the timers so
   * changed.
   */
  @Params({"a_order_seq_id", "a_to_state", "a_checks"})
  public static List<Object[]> checkOrderJeopardyTimer(Call call) throws SQLException {
    Long orderId = call.getLong("a_order_seq_id");
    Integer state = call.getInt("a_to_state");
    if (state == null || state < 0) {
      Object current = call.value("SELECT ORD_STATE_ID FROM OM_ORDER_HEADER WHERE ORDER_SEQ_ID = ?", orderId);
      state = current == null ? 0 : ((Number) current).intValue();
    }
    call.set("a_to_state", state);
    return checkTimers(call, orderId, state, call.getArray("a_checks"));
  }

  /**
   * The order's timers as the order enters the state, given the checks (OM_T_ORDER_JEOPARDY_CHECK
   * attributes) of the jeopardy definitions that apply to it: the timers started, paused (their
   * scheduler event deleted), resumed (created again, later by the pause) and stopped. For the
   * members that change an order's state and take the program's jeopardy checks.
   */
  static List<Object[]> checkTimers(Call call, long orderId, int state, Object[] checks) throws SQLException {
    Timestamp now = new Timestamp(System.currentTimeMillis());
    boolean closed = CLOSED.contains(state);
    List<Object[]> changed = new ArrayList<Object[]>();
    List<Object[]> starts = new ArrayList<Object[]>();
    for (Object element : checks == null ? new Object[0] : checks) {
      Object[] check = (Object[]) element;
      String mnemonic = (String) check[0];
      if (COMPLETED_AS_CLOSED.equals(mnemonic)) {
        closed = true;
      } else if (mnemonic != null && ((Number) check[1]).longValue() >= 0) {
        starts.add(check);
      }
    }
    List<Object[]> timers = new ArrayList<Object[]>();
    try (ResultSet rows = call.query("SELECT TIMER_MNEMONIC, TO_STATES, EXCLUDED_STATES, PAUSE_START, DISPATCHED"
        + " FROM OM_ORDER_JEOPARDY_PKG.TIMER WHERE ORDER_SEQ_ID = ?", orderId)) {
      while (rows.next()) {
        timers.add(new Object[] {rows.getString(1), rows.getString(2), rows.getString(3), rows.getTimestamp(4), rows.getString(5)});
      }
    }
    for (Object[] timer : timers) {
      String mnemonic = (String) timer[0];
      Timestamp pauseStart = (Timestamp) timer[3];
      if (closed || in(state, timer[1])) {
        Object[] stopped = timer(call, orderId, mnemonic, DELETE);
        call.update("DELETE FROM OM_ORDER_JEOPARDY_PKG.TIMER WHERE ORDER_SEQ_ID = ? AND TIMER_MNEMONIC = ?", orderId, mnemonic);
        if ("N".equals(timer[4])) {
          changed.add(stopped);
        }
      } else if (in(state, timer[2]) && pauseStart == null) {
        call.update("UPDATE OM_ORDER_JEOPARDY_PKG.TIMER SET PAUSE_START = ? WHERE ORDER_SEQ_ID = ? AND TIMER_MNEMONIC = ?",
            now, orderId, mnemonic);
        changed.add(timer(call, orderId, mnemonic, DELETE));
      } else if (!in(state, timer[2]) && pauseStart != null) {
        long paused = now.getTime() - pauseStart.getTime();
        call.update("UPDATE OM_ORDER_JEOPARDY_PKG.TIMER SET PAUSE_START = NULL, PAUSE_TOTAL = PAUSE_TOTAL + ?,"
            + " JEOPARDY_DATE = DATEADD(MILLISECOND, ?, JEOPARDY_DATE) WHERE ORDER_SEQ_ID = ? AND TIMER_MNEMONIC = ?",
            paused, paused, orderId, mnemonic);
        changed.add(timer(call, orderId, mnemonic, CREATE));
      }
    }
    for (Object[] check : closed ? new ArrayList<Object[]>() : starts) {
      String mnemonic = (String) check[0];
      long value = check[6] == null ? 0 : ((Number) check[6]).longValue();
      if (in(state, list((Object[]) check[2])) && value > 0 && call.value("SELECT 1 FROM OM_ORDER_JEOPARDY_PKG.TIMER"
          + " WHERE ORDER_SEQ_ID = ? AND TIMER_MNEMONIC = ?", orderId, mnemonic) == null) {
        Timestamp jeopardy = new Timestamp(((Number) check[5]).intValue() == DATETIME ? value : now.getTime() + value);
        call.update("INSERT INTO OM_ORDER_JEOPARDY_PKG.TIMER (" + TIMER_COLUMNS + ", FROM_STATES, TO_STATES, EXCLUDED_STATES)"
            + " VALUES (?, ?, ?, ?, ?, 0, 0, NULL, 0, 'N', ?, ?, ?)", orderId, mnemonic, check[1], now, jeopardy,
            list((Object[]) check[2]), list((Object[]) check[3]), list((Object[]) check[4]));
        changed.add(timer(call, orderId, mnemonic, CREATE));
      }
    }
    return changed;
  }

  /**
   * om_order_jeopardy_pkg.process_jeopardy_notifications: for the expired timer events
   * (OM_T_JEOPARDY_TIMER_EVENT) the notification events (OM_T_JEOPARDY_NOTIF_EVENT): a timer that
   * is due is dispatched ('Y'), its notification raised for the order; one whose jeopardy date was
   * put off, or whose definition is disabled, is left for later ('R', 'B'); an event without a
   * running timer is dropped ('N'), and so is the timer of an order that has since closed or
   * reached one of the timer's to-states.
   */
  @Params({"a_timer_events", "a_notification_events"})
  public static void processJeopardyNotifications(Call call) throws SQLException {
    List<Object[]> notifications = new ArrayList<Object[]>();
    Object[] events = call.getArray("a_timer_events");
    for (Object element : events == null ? new Object[0] : events) {
      Object[] event = (Object[]) element;
      long orderId = ((Number) event[0]).longValue();
      long notificationId = ((Number) event[2]).longValue();
      boolean enabled = "ENABLED".equals(event[6]);
      Timestamp expired = (Timestamp) event[9];
      Object[] timer = null;
      try (ResultSet row = call.query("SELECT t.JEOPARDY_DATE, t.POSTPONE_COUNT, t.POSTPONE_TOTAL, t.TIMER_MNEMONIC, h.PRIORITY,"
          + " NVL(h.ORD_STATE_ID, 0), t.TO_STATES FROM OM_ORDER_JEOPARDY_PKG.TIMER t, OM_ORDER_HEADER h WHERE t.ORDER_SEQ_ID = ?"
          + " AND t.NOTIFICATION_ID = ? AND t.DISPATCHED = 'N' AND t.PAUSE_START IS NULL AND h.ORDER_SEQ_ID = t.ORDER_SEQ_ID",
          orderId, notificationId)) {
        if (row.next()) {
          timer = new Object[] {row.getTimestamp(1), row.getLong(2), row.getLong(3), row.getString(4), row.getLong(5)};
          if (CLOSED.contains(row.getInt(6)) || in(row.getInt(6), row.getString(7))) {
            call.update("DELETE FROM OM_ORDER_JEOPARDY_PKG.TIMER WHERE ORDER_SEQ_ID = ? AND TIMER_MNEMONIC = ?", orderId, timer[3]);
            timer = null;
          }
        }
      }
      String dispatch = timer == null ? "N" : ((Timestamp) timer[0]).getTime() > System.currentTimeMillis() ? "R"
          : enabled ? "Y" : "B";
      long histId = -1;
      if ("Y".equals(dispatch)) {
        Object orderHistId = call.value("SELECT MAX(HIST_SEQ_ID) FROM OM_HIST$ORDER_HEADER WHERE ORDER_SEQ_ID = ?", orderId);
        histId = OmNotifPkg.raise(call, notificationId, orderId, orderHistId == null ? -1 : ((Number) orderHistId).longValue(), null);
        call.update("UPDATE OM_ORDER_JEOPARDY_PKG.TIMER SET DISPATCHED = 'Y' WHERE ORDER_SEQ_ID = ? AND TIMER_MNEMONIC = ?",
            orderId, timer[3]);
      }
      Object view = call.value("SELECT NVL((SELECT MAX(ORDER_VIEW_SEQ_ID) FROM OM_ORDER_VIEW WHERE ORDER_VIEW_MNEMONIC = ?),"
          + " (SELECT ORDER_VIEW_SEQ_ID FROM OM_NOTIFICATION_DEF WHERE NOTIFICATION_ID = ?))", event[5], notificationId);
      notifications.add(new Object[] {orderId, notificationId, histId, event[3], timer == null ? expired : timer[0],
          timer == null ? 0L : timer[1], timer == null ? 0L : timer[2], dispatch, event[8], event[1],
          view == null ? -1L : view, event[6], event[7], timer == null ? 0L : timer[4]});
    }
    call.set("a_notification_events", notifications);
  }

  /**
   * om_order_jeopardy_pkg.update_jeopardy_timer_date: gives the order's running timers of the
   * checks' definitions their new thresholds (a point in time, or a duration from the timer's
   * start and pauses); returns, for each timer changed, its notification id, definition mnemonic
   * and new jeopardy date.
   */
  @Params({"a_order_seq_id", "a_checks", "a_notification_ids", "a_mnemonics", "a_jeopardy_dates"})
  public static void updateJeopardyTimerDate(Call call) throws SQLException {
    Long orderId = call.getLong("a_order_seq_id");
    List<Object> ids = new ArrayList<Object>();
    List<Object> mnemonics = new ArrayList<Object>();
    List<Object> dates = new ArrayList<Object>();
    Object[] checks = call.getArray("a_checks");
    for (Object element : checks == null ? new Object[0] : checks) {
      Object[] check = (Object[]) element;
      long value = check[6] == null ? 0 : ((Number) check[6]).longValue();
      try (ResultSet timer = call.query("SELECT NOTIFICATION_ID, TIMER_START, PAUSE_TOTAL FROM OM_ORDER_JEOPARDY_PKG.TIMER"
          + " WHERE ORDER_SEQ_ID = ? AND TIMER_MNEMONIC = ? AND DISPATCHED = 'N'", orderId, check[0])) {
        if (timer.next() && value > 0) {
          Timestamp jeopardy = new Timestamp(((Number) check[5]).intValue() == DATETIME ? value
              : timer.getTimestamp(2).getTime() + timer.getLong(3) + value);
          call.update("UPDATE OM_ORDER_JEOPARDY_PKG.TIMER SET JEOPARDY_DATE = ? WHERE ORDER_SEQ_ID = ? AND TIMER_MNEMONIC = ?",
              jeopardy, orderId, check[0]);
          ids.add(timer.getLong(1));
          mnemonics.add(check[0]);
          dates.add(jeopardy);
        }
      }
    }
    call.set("a_notification_ids", ids);
    call.set("a_mnemonics", mnemonics);
    call.set("a_jeopardy_dates", dates);
  }

  /** om_order_jeopardy_pkg.get_order_jeopardy: the definition mnemonics of the order's running timers. */
  @Params({"a_order_seq_id"})
  public static List<String> getOrderJeopardy(Call call) throws SQLException {
    List<String> names = new ArrayList<String>();
    try (ResultSet rows = call.query("SELECT TIMER_MNEMONIC FROM OM_ORDER_JEOPARDY_PKG.TIMER WHERE ORDER_SEQ_ID = ?"
        + " AND DISPATCHED = 'N' ORDER BY TIMER_MNEMONIC", call.getLong("a_order_seq_id"))) {
      while (rows.next()) {
        names.add(rows.getString(1));
      }
    }
    return names;
  }

  /** om_order_jeopardy_pkg.stop_timer: stops the order's timer of the notification; returns the number of timers stopped. */
  @Params({"a_order_seq_id", "a_notification_id", "a_notification_mnemonic"})
  public static Integer stopTimer(Call call) throws SQLException {
    return call.update("DELETE FROM OM_ORDER_JEOPARDY_PKG.TIMER WHERE ORDER_SEQ_ID = ? AND NOTIFICATION_ID = ?",
        call.getLong("a_order_seq_id"), call.getLong("a_notification_id"));
  }

  /**
   * om_order_jeopardy_pkg.postpone_timer: the order's timer of the notification was put off, to a
   * postponement of the given total (milliseconds): it runs again, its jeopardy date later by what
   * the total grew. Returns the number of timers postponed.
   */
  @Params({"a_order_seq_id", "a_notification_id", "a_notification_mnemonic", "a_postpone_total"})
  public static Integer postponeTimer(Call call) throws SQLException {
    Long total = call.getLong("a_postpone_total");
    return call.update("UPDATE OM_ORDER_JEOPARDY_PKG.TIMER SET DISPATCHED = 'N', POSTPONE_COUNT = POSTPONE_COUNT + 1,"
        + " JEOPARDY_DATE = DATEADD(MILLISECOND, ? - POSTPONE_TOTAL, JEOPARDY_DATE), POSTPONE_TOTAL = ?"
        + " WHERE ORDER_SEQ_ID = ? AND NOTIFICATION_ID = ?", total, total, call.getLong("a_order_seq_id"),
        call.getLong("a_notification_id"));
  }

  /**
   * om_order_jeopardy_pkg.cleanup_order_jeopardy_timer: removes the timers paused since before the
   * given time; returns their notification ids and orders.
   */
  @Params({"a_paused_before", "a_notification_ids", "a_order_ids"})
  public static void cleanupOrderJeopardyTimer(Call call) throws SQLException {
    List<Object> ids = new ArrayList<Object>();
    List<Object> orders = new ArrayList<Object>();
    Timestamp before = call.getTimestamp("a_paused_before");
    try (ResultSet rows = call.query("SELECT NOTIFICATION_ID, ORDER_SEQ_ID FROM OM_ORDER_JEOPARDY_PKG.TIMER WHERE PAUSE_START < ?",
        before)) {
      while (rows.next()) {
        ids.add(rows.getLong(1));
        orders.add(rows.getLong(2));
      }
    }
    call.update("DELETE FROM OM_ORDER_JEOPARDY_PKG.TIMER WHERE PAUSE_START < ?", before);
    call.set("a_notification_ids", ids);
    call.set("a_order_ids", orders);
  }

  /** The order's timer of the definition (OM_T_ORDER_JEOPARDY_TIMER attributes), with the scheduler's action. */
  private static Object[] timer(Call call, long orderId, String mnemonic, int action) throws SQLException {
    try (ResultSet row = call.query("SELECT " + TIMER_COLUMNS + " FROM OM_ORDER_JEOPARDY_PKG.TIMER WHERE ORDER_SEQ_ID = ?"
        + " AND TIMER_MNEMONIC = ?", orderId, mnemonic)) {
      row.next();
      return new Object[] {row.getLong(1), row.getString(2), row.getLong(3), row.getTimestamp(4), row.getTimestamp(5),
          row.getLong(6), row.getLong(7), row.getTimestamp(8), row.getLong(9), row.getString(10), action, "N"};
    }
  }

  /** The order states as a comma list (",1,4,"), as the timers keep them. */
  private static String list(Object[] states) {
    StringBuilder list = new StringBuilder(",");
    for (Object state : states == null ? new Object[0] : states) {
      list.append(((Number) state).intValue()).append(',');
    }
    return list.toString();
  }

  private static boolean in(int state, Object list) {
    return list != null && list.toString().contains("," + state + ",");
  }
}
