/*
 * Updates the jeopardy timer dates of one order with a single stored-procedure call and collects
 * the timers the procedure reports back. The constructor turns each threshold in the map into a
 * timer-check record. prepareStatement binds the order id and those records as inputs and
 * registers three array outputs. retrieveOutputValues pairs the three returned arrays by index
 * into UpdatedJeopardyTimerEvent objects, which getTimerEvents returns.
 */
package oracle.communications.ordermanagement.orderjeopardy;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * An implementation of Proxy to update Order Jeopardy timer date(s) in Order Management Database.
 */
public class UpdateOrderJeopardyTimerDateProxy extends CallableProxy {
    /**
     * Database collection type names for the three out arrays; registerOutParameter passes them as
     * SQL type names, so they must match the procedure's parameter types.
     */
    private static final String TYPE_OM_T_NUMBERS = "OM_T_NUMBERS";
    private static final String TYPE_OM_T_TEXTVALS = "OM_T_OM_TEXTVALS";
    private static final String TYPE_OM_T_OM_TIMESTAMPS = "OM_T_OM_TIMESTAMPS";

    /**
     * Five placeholders, in the order of the position constants below: two inputs, then three
     * array outputs.
     */
    private static final String SQL = "begin om_order_jeopardy_pkg.update_jeopardy_timer_date(?,?,?,?,?); end;";

    private static final int ORDER_ID = 1;
    private static final int ORDER_JEOPARDY_TIMER_SQL_DATA = 2;
    private static final int TIMER_EVENT_IDS = 3;
    private static final int NOTIFICATION_MNEMONICS = 4;
    private static final int TIMER_EVENT_EXPIRES = 5;

    private final long orderId;
    /**
     * One record per threshold, built once in the constructor and bound as a single value.
     */
    private final List<OrderJeopardyTimerCheckSQLData> jeopardies;

    /**
     * Null until retrieveOutputValues has run, so getTimerEvents returns null before execution.
     */
    private Collection<UpdatedJeopardyTimerEvent> timerEvents;

    public UpdateOrderJeopardyTimerDateProxy(long orderId,
            Map<String, OrderJeopardyManager.ThresholdTypeNValue> thresholds) {
        this.orderId = orderId;
        this.jeopardies = new ArrayList<OrderJeopardyTimerCheckSQLData>();

        // Records follow the map's key iteration order; an empty map binds an empty list.
        for (String name: thresholds.keySet()) {
            OrderJeopardyManager.ThresholdTypeNValue typeNValue = thresholds.get(name);
            // Only the name, threshold type id and threshold value come from the map; every record
            // gets -1, three empty lists and null for the other fields.
            OrderJeopardyTimerCheckSQLData sqlData = new OrderJeopardyTimerCheckSQLData(
                name,
                -1L,
                Collections.emptyList(),
                Collections.emptyList(),
                Collections.emptyList(),
                typeNValue.getThresholdType().getId(),
                typeNValue.getThresholdValue(), null);
            jeopardies.add(sqlData);
        }
    }

    @Override
    protected void prepareStatement(CallableStatement statement) throws SQLException {
        statement.setLong(ORDER_ID, this.orderId);
        statement.setObject(ORDER_JEOPARDY_TIMER_SQL_DATA, new OrderJeopardyTimerChecksSQLData(this.jeopardies, connection));
        statement.registerOutParameter(TIMER_EVENT_IDS, Types.ARRAY, TYPE_OM_T_NUMBERS);
        statement.registerOutParameter(NOTIFICATION_MNEMONICS, Types.ARRAY, TYPE_OM_T_TEXTVALS);
        statement.registerOutParameter(TIMER_EVENT_EXPIRES, Types.ARRAY, TYPE_OM_T_OM_TIMESTAMPS);
    }

    @Override
    protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
        timerEvents = new ArrayList<UpdatedJeopardyTimerEvent>();
        Array timerEventIdsArray = statement.getArray(TIMER_EVENT_IDS);
        // The cast needs the driver to return the numbers as BigDecimal; any other element type
        // throws ClassCastException.
        BigDecimal[] eventIdsInBigDecimal = (BigDecimal[])timerEventIdsArray.getArray();
        Array internalMnemonicArray = statement.getArray(NOTIFICATION_MNEMONICS);
        String[] internalMnemonics = (String[])internalMnemonicArray.getArray();
        Array expireDateArray = statement.getArray(TIMER_EVENT_EXPIRES);
        Date[] expireDates = (Date[])expireDateArray.getArray();
        // The id array sets the count, and the other two arrays are read at the same index, so
        // they must be at least as long. For example, ids [101, 102] with mnemonics [A, B] give
        // events (101, A, first date) and (102, B, second date).
        for (int i = 0; i < eventIdsInBigDecimal.length; i++) {
            this.timerEvents.add(new UpdatedJeopardyTimerEvent(eventIdsInBigDecimal[i].longValue(),
                internalMnemonics[i],
                expireDates[i]));
        }
        // Results live in timerEvents, so no result set is returned.
        return null;
    }

    public Collection<UpdatedJeopardyTimerEvent> getTimerEvents() {
        return this.timerEvents;
    }

    /**
     * Get the SQL query for the <code>UpdateOrderJeopardyTimerDateProxy</code>
     * @return the SQL query for the <code>UpdateOrderJeopardyTimerDateProxy</code>
     * @throws Exception
     */
    @Override
    protected String formSQL() throws Exception {
        return SQL;
    }

}
