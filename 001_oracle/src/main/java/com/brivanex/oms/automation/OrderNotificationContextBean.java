/*
 * Carries a notification's identity (id, history id, name, type) and order state on top of
 * OrderContextImpl. getSQLString and bindSQLVariables write the view and notification fields into
 * the OM_AUTOMATION_CTX row that matches this order and automation id. On finalization, after the
 * superclass check, the notification is acknowledged through AcknowledgeNotificationProxy, but
 * only if ackNotificationOnExit was called and the history id is not -1. An execute failure is
 * rethrown as AutomationException, while a failure to close the proxy is only logged unless
 * execute also failed.
 */
package com.brivanex.oms.automation;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.acknowledgenotification.AcknowledgeNotificationProxy;
import com.brivanex.oms.model.order.statePolicy.OrderState;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the implementation of the OrderNotificationContext interface, which
 * carries the notification data of an order and acknowledges the notification
 * on finalization when requested.
 * <p>
 *
 */
public class OrderNotificationContextBean extends OrderContextImpl implements OrderNotificationContext {

    /**
     * Serialization version.
     */
    private static final long serialVersionUID = 3689347728098210355L;

    private static Log log = LogFactory.getLog(OrderNotificationContextBean.class);

    /**
     * The constant order must match the order of the ? placeholders in getSQLString; for example
     * AUTOMATION_ID has ordinal 5, which gives bind position 6, the last placeholder in the WHERE
     * clause.
     */
    private enum Params {
        ORDER_VIEW_SEQ_ID, NOTIFICATION_MNEMONIC, NOTIFICATION_HIST_SEQ_ID, NOTIFICATION_ID, ORDER_SEQ_ID, AUTOMATION_ID;

        int bindPosition() {
            return ordinal() + 1; // Start index from 1 rather then 0
        }
    };

    private final long notificationHistoryId;

    private final long notificationId;

    private final int notificationType;

    private final String notificationName;

    private final OrderState.Type orderState;

    /**
     * Starts false and is set only by ackNotificationOnExit; no shown code resets it.
     */
    private boolean ack = false;

    /**
     * Creates an instance of the Order Notification Context for a given
     * OrderId.
     */
    public OrderNotificationContextBean(long orderId, OrderState.Type orderState, long notificationId, long viewId,
            String notificationName, int notificationType, long notificationHistoryId, long automationId, String user,
            long cartridgeId, String namespace, String version) {
        super(orderId, -1, viewId, false, automationId, user, cartridgeId, namespace, version);
        this.orderState = orderState;
        this.notificationName = notificationName;
        this.notificationType = notificationType;
        this.notificationHistoryId = notificationHistoryId;
        this.notificationId = notificationId;
    }

    // OrderNotificationContext contract methods

    public long getNotificationId() {
        return notificationId;
    }

    public long getNotificationHistoryId() {
        return notificationHistoryId;
    }

    public int getNotificationType() {
        return notificationType;
    }

    public String getNotificationName() {
        return notificationName;
    }

    /**
     * Only records the request; the acknowledgement itself happens in _finalizeCheck.
     */
    public void ackNotificationOnExit() {
        ack = true;
    }

    public boolean getNotificationAckStatus() {
        return ack;
    }

    /**
     * Ties completion to the ack flag, so the context counts as completed only after
     * ackNotificationOnExit has been called.
     */
    @Override
    protected boolean isContextCompleted() {
        return getNotificationAckStatus();
    }

    public OrderState.Type getOrderState() {
        return orderState;
    }

    // Persistence and finalization methods

    @Override
    public void bindSQLVariables(PreparedStatement statement) throws SQLException {
        // Positions 1 to 4 fill the SET clause, and positions 5 and 6 fill the WHERE clause with
        // order and automation id.
        statement.setLong(Params.ORDER_VIEW_SEQ_ID.bindPosition(), getViewId());
        statement.setString(Params.NOTIFICATION_MNEMONIC.bindPosition(), notificationName);
        statement.setLong(Params.NOTIFICATION_HIST_SEQ_ID.bindPosition(), notificationHistoryId);
        statement.setLong(Params.NOTIFICATION_ID.bindPosition(), notificationId);
        statement.setLong(Params.ORDER_SEQ_ID.bindPosition(), getOrderId());
        statement.setLong(Params.AUTOMATION_ID.bindPosition(), getAutomationId());
    }

    @Override
    public String getSQLString() {
        return "UPDATE OM_AUTOMATION_CTX SET ORDER_VIEW_SEQ_ID=?,"
                + " NOTIFICATION_MNEMONIC=?, NOTIFICATION_HIST_SEQ_ID=?, NOTIFICATION_ID=?" + " WHERE ORDER_SEQ_ID = ?"
                + " AND AUTOMATION_ID=?";
    }

    /**
     * @see OrderContextImpl#getDeleteCorrelationProxy
     * @return <code>PreparedProxy</code>
     */
    @Override
    protected PreparedProxy getDeleteCorrelationProxy() {
        // The correlation to delete is identified by the notification id, history id and name.
        return new DeleteNotificationCorrelationProxy(this, getNotificationId(), getNotificationHistoryId(),
                getNotificationName());
    }

    @Override
    public void _finalizeCheck() throws AutomationException {
        // The superclass check runs first; if it throws, no acknowledgement is attempted.
        super._finalizeCheck();

        // A history id of -1 skips the acknowledgement even when it was requested.
        if (isContextCompleted() && getNotificationHistoryId() != -1) {
            AcknowledgeNotificationProxy ackNotifProxy = new AcknowledgeNotificationProxy(this.getNotificationId(),
                    this.getOrderId(), this.getOrderHistoryId(), this.getUser(),
                    "Automated Acknowledge OrderNotification", true, this.getNotificationHistoryId());

            // Stays null unless execute failed, which tells the finally block whether an error is
            // already on its way out.
            AutomationException rethrow = null;

            try {
                ackNotifProxy.execute();
            } catch (ProxyException ex) {
                rethrow = new AutomationException(ex);
                // The finally block still runs, so the proxy is closed after a failed execute.
                throw rethrow;
            } finally {
                try {
                    ackNotifProxy.close();
                } catch (ProxyException ex) {
                    // A close failure after a successful execute is only logged, so finalization
                    // still completes normally.
                    if (log.isWarnEnabled()) {
                        StringBuilder buf = new StringBuilder();
                        buf.append("OrderId=").append(getOrderId());
                        buf.append(", ").append(getClass().getName());
                        buf.append(", ").append(ex.getClass().getName());
                        buf.append(", ").append("AcknowledgeNotificationProxy").append("#close: ");
                        buf.append(ex.getMessage());
                        log.warn(buf.toString());
                    }
                    // When execute already failed, its AutomationException is thrown again, so the
                    // close error never replaces it.
                    if (rethrow != null) {
                        throw rethrow;
                    }
                }
            }
        }
    }

}
