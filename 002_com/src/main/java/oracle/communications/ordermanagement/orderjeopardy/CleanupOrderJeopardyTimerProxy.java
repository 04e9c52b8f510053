/*
 * Runs the database cleanup procedure for jeopardy timers paused longer than a limit. The affected
 * timer event ids and order ids are appended to lists supplied by the caller. prepareStatement
 * binds the cutoff time and registers two OM_T_OM_LONGS array outputs. After the call,
 * retrieveOutputValues copies the two arrays pairwise into the lists, so both lists must be
 * mutable.
 */
package oracle.communications.ordermanagement.orderjeopardy;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

public class CleanupOrderJeopardyTimerProxy extends CallableProxy {

    private static final String OM_T_OM_LONGS = "OM_T_OM_LONGS";

    private static final String SQL =
        "begin om_order_jeopardy_pkg.cleanup_order_jeopardy_timer(?,?,?); end;";

    private static final int MAX_PAUSE_TIME = 1;
    private static final int TIMER_EVENT_IDS = 2;
    private static final int ORDER_IDS = 3;

    /**
     * Caller-owned output lists, filled in place; the entry at index i in each list comes from the
     * same row of the result.
     */
    private final List<Long> timerEventIds;
    private final List<Long> orderIds;
    private final long maximumPausedTime;

    public CleanupOrderJeopardyTimerProxy(long maximumPausedTime,
                                          List<Long> timerEventIds,  List<Long> orderIds ) {
        this.maximumPausedTime = maximumPausedTime;
        this.timerEventIds = timerEventIds;
        this.orderIds = orderIds;
    }

    @Override
    protected void prepareStatement(CallableStatement statement)
        throws SQLException {
        // Cutoff is now minus maximumPausedTime; for example, 86400000 ms gives a timestamp one
        // day in the past.
        statement.setTimestamp(MAX_PAUSE_TIME,
                               new Timestamp(System.currentTimeMillis() - maximumPausedTime));
        statement.registerOutParameter(TIMER_EVENT_IDS, Types.ARRAY,
                                       OM_T_OM_LONGS);
        statement.registerOutParameter(ORDER_IDS, Types.ARRAY,
                                       OM_T_OM_LONGS);
    }

    @Override
    protected String formSQL() throws Exception {
        return SQL;
    }

    @Override
    protected ResultSet retrieveOutputValues(
        CallableStatement statement) throws SQLException {
        Array timerEventIdsArray= statement.getArray(TIMER_EVENT_IDS);
        Array orderIdsArray= statement.getArray(ORDER_IDS);
        // Numeric array elements come back as BigDecimal and are narrowed with longValue.
        BigDecimal[] eventIdsInBigDecimal =
            (BigDecimal[]) ((Object[]) timerEventIdsArray.getArray());
        BigDecimal[] orderIdsInBigDecimal=
            (BigDecimal[]) ((Object[]) orderIdsArray.getArray());
        // The loop is bounded by the event id count and reads the order id array at the same
        // index.
        for (int  i = 0; i < eventIdsInBigDecimal.length; i++) {
            timerEventIds.add(eventIdsInBigDecimal[i].longValue());
            orderIds.add(orderIdsInBigDecimal[i].longValue());
        }
        // No result set is returned; results reach the caller only through the two lists.
        return null;
    }
}
