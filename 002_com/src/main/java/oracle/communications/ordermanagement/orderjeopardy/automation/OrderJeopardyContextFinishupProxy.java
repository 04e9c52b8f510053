/*
 * Finishes an order jeopardy automation context in one anonymous PL/SQL block. Depending on its
 * flags, the block deletes the automation context row, stops or postpones the jeopardy timer, and
 * comments on the notification. formSQL assembles the block from those same flags.
 * prepareStatement binds each value at its enum position, minus an offset for the fragments that
 * were left out. retrieveOutputValues reads the timer call's result. The static finishupContext
 * builds, executes and closes the proxy, logging failures instead of throwing them.
 */
package oracle.communications.ordermanagement.orderjeopardy.automation;

import com.brivanex.oms.dataaccesslayer.CallableProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OrderJeopardyContextFinishupProxy extends CallableProxy {
    private static final Log LOG = LogFactory.getLog(OrderJeopardyContextFinishupProxy.class);

    private static final String SQL_BEGIN    = "begin ";
    /**
     * Two placeholders: order id and automation id.
     */
    private static final String SQL_DELETE   = " DELETE FROM OM_AUTOMATION_CTX WHERE ORDER_SEQ_ID = ? AND AUTOMATION_ID = ?;";
    /**
     * Stop has four placeholders (result, order, notification id, name). Postpone has five, adding
     * the total. Ack has eight. These counts drive the offsets in prepareStatement.
     */
    private static final String SQL_STOP     = " ? := OM_order_jeopardy_PKG.stop_timer(?, ?, ?);";
    private static final String SQL_POSTPONE = " ? := OM_order_jeopardy_PKG.postpone_timer(?, ?, ?, ?);";
    private static final String SQL_ACK      = " ? := OM_NOTIF_PKG.COMMENT_NOTIFICATION_QUIET(?, ?, ?, ?, ?, ?, ?);";
    private static final String SQL_END      = " end;";

    private final long notifID;
    private final long orderID;
    private final long orderHistID;
    private final String author;
    private final String message;
    private final long notifHistID;
    private final long currentPostponedTotal;
    private final boolean stopTimerOnExit;
    private final boolean ackNotification;
    private final long automationID;
    private final String notifName;
    private final boolean parkNotification;

    /**
     * Ordinal plus one gives the positions of the longest block, delete plus postpone plus ack:
     * 1-2 delete, 3-7 postpone, 8-15 ack. Reordering the constants shifts every bind.
     */
    private enum FinishupContextParams {
        ORDER_ID,
        AUTOMATION_ID,
        RESULT_1,
        ORDER_ID_1,
        NOTIF_ID_1,
        NOTIF_NAME_1,
        POSTPONE_TOTAL,
        RESULT,
        NOTIF_ID,
        ORDER_ID_ACK,
        ORDER_HIST_ID,
        AUTHOR,
        MESSAGE,
        DEACTIVATE,
        NOTIF_HIST_ID;

        int bindPosition() {
            return ordinal() + 1;
        }
    }

    /**
     * Set when the stop or postpone function returns 0; finishupContext reads it after execute.
     */
    private transient boolean timerNotFound = false;

    public OrderJeopardyContextFinishupProxy(long notifID,
                                             long orderID,
                                             long orderHistID,
                                             String author,
                                             String message,
                                             long notifHistID,
                                             long currentPostponedTotal,
                                             boolean stopTimerOnExit,
                                             boolean ackNotification,
                                             long automationID,
                                             String notificationName,
                                             boolean parkNotification) {
        super();
        this.notifID = notifID;
        this.orderID = orderID;
        this.orderHistID = orderHistID;
        this.author = author;
        this.message = message;
        this.notifHistID = notifHistID;
        this.currentPostponedTotal = currentPostponedTotal;
        this.stopTimerOnExit = stopTimerOnExit;
        this.ackNotification = ackNotification;
        this.automationID = automationID;
        notifName = notificationName;
        this.parkNotification = parkNotification;
    }

    @Override
    protected String formSQL() {
        // Each fragment is included or omitted by its flag, and stop takes precedence over
        // postpone. prepareStatement must therefore compute the same positions for the same flags.
        return SQL_BEGIN +
            (parkNotification ? "" : SQL_DELETE) +
            (stopTimerOnExit ? SQL_STOP : "") +
            (!stopTimerOnExit && currentPostponedTotal > 0L ? SQL_POSTPONE : "") +
            (ackNotification ? SQL_ACK : "") +
            SQL_END;
    }

    @Override
    protected void prepareStatement(final CallableStatement statement) throws SQLException {

        // Counts the positions of the longest block that are absent before the current fragment;
        // every bind subtracts it from the enum position.
        int offset = 0;

        if (parkNotification) {
            // A parked notification keeps its context row, so the delete fragment and its two
            // positions are absent.
            offset = 2;
        } else {
            statement.setLong(FinishupContextParams.ORDER_ID.bindPosition(), orderID);
            statement.setLong(FinishupContextParams.AUTOMATION_ID.bindPosition(), automationID);
        }

        // bind for stop/postpone and ack notification calls
        if (ackNotification || stopTimerOnExit || currentPostponedTotal > 0L) {
            if (!stopTimerOnExit && currentPostponedTotal <= 0L) {
                // With ack only and no timer call, the ack positions move down by five. For
                // example, parked with ack only gives an offset of 7, so RESULT binds at 8-7=1.
                offset = offset + 5; // skip the 5 positions
                // that correspond to stop/postpone SQL
            } else {
                statement.registerOutParameter(FinishupContextParams.RESULT_1.bindPosition() - offset, Types.INTEGER);
                statement.setLong(FinishupContextParams.ORDER_ID_1.bindPosition() - offset, orderID);
                statement.setLong(FinishupContextParams.NOTIF_ID_1.bindPosition() - offset, notifID);
                statement.setString(FinishupContextParams.NOTIF_NAME_1.bindPosition() - offset, notifName);

                if (!stopTimerOnExit && currentPostponedTotal > 0L) {
                    statement.setLong(FinishupContextParams.POSTPONE_TOTAL.bindPosition() - offset, currentPostponedTotal);
                } else {
                    // Example with no park, stop and ack: stop binds positions 3-6 and offset
                    // becomes 1. The ack result then goes to 8-1=7 and NOTIF_HIST_ID to 15-1=14,
                    // matching the fourteen placeholders of delete, stop and ack.
                    offset++; // stop SQL has no postpone total position
                    // - increment offset by 1
                }
            }

            statement.setLong(FinishupContextParams.NOTIF_ID.bindPosition() - offset, notifID);
            statement.setLong(FinishupContextParams.ORDER_ID_ACK.bindPosition() - offset, orderID);
            statement.setLong(FinishupContextParams.ORDER_HIST_ID.bindPosition() - offset, orderHistID);
            statement.setString(FinishupContextParams.AUTHOR.bindPosition() - offset, author);
            statement.setString(FinishupContextParams.MESSAGE.bindPosition() - offset, message);
            // Y unless the notification is parked, in which case N.
            statement.setString(FinishupContextParams.DEACTIVATE.bindPosition() - offset, parkNotification ? "N" : "Y");
            statement.setLong(FinishupContextParams.NOTIF_HIST_ID.bindPosition() - offset, notifHistID);

            statement.registerOutParameter(FinishupContextParams.RESULT.bindPosition() - offset, Types.LONGVARCHAR);
        }
    }

    @Override
    protected ResultSet retrieveOutputValues(final CallableStatement statement) throws SQLException {
        int offset = 0;
        if (parkNotification) {
            offset = 2;
        }
        // Only a stop or postpone call produces RESULT_1. Its position is 3, or 1 when parked.
        if (stopTimerOnExit || currentPostponedTotal > 0L) {
            // A function result of 0 marks the timer as not found; the parameter is registered as
            // INTEGER and read with getLong.
            timerNotFound = statement.getLong(FinishupContextParams.RESULT_1.bindPosition() - offset) == 0L;
        }
        return null;
    }

    private boolean isTimerNotFound() {
        return timerNotFound;
    }

    public static void finishupContext(long notifID,
                                       long orderID,
                                       long orderHistID,
                                       String author,
                                       String message,
                                       long notifHistID,
                                       long currentPostponedTotal,
                                       boolean stopTimerOnExit,
                                       boolean ackNotification,
                                       long automationID,
                                       String notifName,
                                       boolean parkNotification) {
        OrderJeopardyContextFinishupProxy finishupProxy =
            new OrderJeopardyContextFinishupProxy(notifID, orderID, orderHistID,
                                                  author, message, notifHistID,
                                                  currentPostponedTotal,
                                                  stopTimerOnExit,
                                                  ackNotification,
                                                  automationID,
                                                  notifName, parkNotification);
        try {
            try {
                finishupProxy.execute();
                // Checked only when a timer call was part of the block, the same condition
                // retrieveOutputValues uses.
                if ((stopTimerOnExit || currentPostponedTotal > 0L) &&
                    finishupProxy.isTimerNotFound()) {
                    LOG.warn("Cannot find the Order Jeopardy Timer associated with Order [" +
                             orderID + "] Notification [" + notifName + "]");
                }
            } catch (ProxyException ex) {
                // ProxyException from execution is logged and not rethrown, so the caller gets no
                // signal of it; unchecked exceptions still propagate.
                LOG.warn("Encountered the following exception during execution of OrderJeopardyContextFinishupProxy: ",
                         ex);
            }
        } finally {
            try {
                // Close runs whether execute succeeded or not; a close failure is only logged.
                finishupProxy.close();
            } catch (ProxyException ex) {
                LOG.warn("Cannot close OrderJeopardyContextFinishupProxy", ex);
            }
        }
    }
}
