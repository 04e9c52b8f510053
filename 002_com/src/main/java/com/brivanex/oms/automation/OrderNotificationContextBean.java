/*
 * Order context for a notification handed to automation. It carries the notification's id, history
 * id, name, type and order state, all fixed at construction, plus one mutable acknowledgement
 * flag. Automation calls ackNotificationOnExit while it runs, and _finalizeCheck, after the
 * parent's check, then acknowledges the notification through AcknowledgeNotificationProxy.
 * getSQLString and bindSQLVariables together describe an update of the OM_AUTOMATION_CTX row keyed
 * by order and automation id.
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

public class OrderNotificationContextBean extends OrderContextImpl
        implements OrderNotificationContext {

    private static final long serialVersionUID = 3689347728098210355L;            

    private static Log log = LogFactory.getLog(OrderNotificationContextBean.class);

    private final long notificationHistoryId;                                                   

    private final long notificationId;                                           
                                                                                               
    private final int notificationType;
    private final String notificationName;
    
    private final OrderState.Type orderState;
    // mutable state
    private boolean ack = false;
    
    public OrderNotificationContextBean (
        long orderId, 
        OrderState.Type orderState, 
        long notificationId,
        long orderViewId, 
        String notificationName, 
        int notificationType, 
        long notificationHistoryId, 
        long automationId, 
        String user, 
        long cartridgeId, 
        String namespace, 
        String version)
    {
        // Passes -1 as the second parent argument and false as the fourth. The data-change
        // subclasses call setOrderHistoryId after this constructor returns.
        super(orderId, -1L, orderViewId, false, automationId, user, cartridgeId, namespace, version);
        this.orderState = orderState;
        this.notificationName = notificationName;
        this.notificationType = notificationType;
        this.notificationHistoryId = notificationHistoryId;
        this.notificationId = notificationId;
    }
    
    public long getNotificationId() {
		return notificationId;
	}

	public long getNotificationHistoryId() {
        return notificationHistoryId;
    }

    public int  getNotificationType() {
        return notificationType;
    }
    
    public String getNotificationName() {
        return notificationName;
    }

    public void ackNotificationOnExit() {
        ack = true;
    }

    public boolean getNotificationAckStatus() {
        return ack;
    }

    /**
     * For this context, completed means acknowledgement was requested, so _finalizeCheck does
     * nothing until ackNotificationOnExit has been called.
     */
    protected boolean isContextCompleted() {
        return getNotificationAckStatus();
    }

    public OrderState.Type getOrderState() {
        return orderState;
    }
    
    private enum Params {
        ORDER_VIEW_SEQ_ID,
        NOTIFICATION_MNEMONIC,
        NOTIFICATION_HIST_SEQ_ID,         
        NOTIFICATION_ID,
        ORDER_SEQ_ID,
        AUTOMATION_ID;
        
        /**
         * JDBC parameters count from 1 while ordinals count from 0, so ORDER_VIEW_SEQ_ID binds to
         * 1 and AUTOMATION_ID to 6. Reordering the constants shifts every position, and the order
         * must match the placeholders in getSQLString.
         */
        int bindPosition() {
            return ordinal() + 1;
        }
    }
    
    /**
     * Fills the six placeholders of getSQLString: the four SET values at positions 1 to 4, then
     * the WHERE keys, with the order id at 5 and the automation id at 6.
     */
    public void bindSQLVariables(PreparedStatement statement) throws SQLException {
        statement.setLong(  Params.ORDER_VIEW_SEQ_ID.bindPosition(),           getViewId());
        statement.setString(Params.NOTIFICATION_MNEMONIC.bindPosition(),       notificationName);
        statement.setLong(  Params.NOTIFICATION_HIST_SEQ_ID.bindPosition(),    notificationHistoryId);
        statement.setLong(  Params.NOTIFICATION_ID.bindPosition(),             notificationId);
        statement.setLong(  Params.ORDER_SEQ_ID.bindPosition(),                getOrderId());
        statement.setLong(  Params.AUTOMATION_ID.bindPosition(),               getAutomationId());
    }
    
    public String getSQLString() {
        return 
            "UPDATE OM_AUTOMATION_CTX SET " +
            "ORDER_VIEW_SEQ_ID=?, " +
            "NOTIFICATION_MNEMONIC=?, " +
            "NOTIFICATION_HIST_SEQ_ID=?, " +
            "NOTIFICATION_ID=? " +
            "WHERE ORDER_SEQ_ID = ? AND AUTOMATION_ID=?";
    }

    protected PreparedProxy getDeleteCorrelationProxy() {
        return new OrderContextImpl.DeleteNotificationCorrelationProxy(
            getNotificationId(),
            getNotificationHistoryId(),
            getNotificationName()
        );
    }
    
    public void _finalizeCheck() throws AutomationException {
        super._finalizeCheck();

        // Returns without acknowledging when acknowledgement was not requested or when the
        // notification history id is -1.
        if (!isContextCompleted() || getNotificationHistoryId() == -1) {
            return;
        }
        
        AcknowledgeNotificationProxy ackNotifProxy = 
            new AcknowledgeNotificationProxy(
                getNotificationId(),
                getOrderId(),
                getOrderHistoryId(),
                getUser(),
                "Automated Acknowledge OrderNotification",
                true,
                getNotificationHistoryId());
        
        // close runs whether or not execute succeeded. A close failure is logged as a warning and
        // is thrown onward only when execute had already failed, so a successful acknowledgement
        // does not end in an exception because of close.
        AutomationException rethrow = null;
        try {
            ackNotifProxy.execute();
        } catch (ProxyException ex) {
            rethrow = new AutomationException(ex);
            throw rethrow;
        } finally {
            try {
                ackNotifProxy.close();
            } catch (ProxyException ex) {
                if (log.isWarnEnabled()) {
                    StringBuilder buf = new StringBuilder();
                    buf.append("OrderId=").append(getOrderId());
                    buf.append(", ").append(this.getClass().getName());
                    buf.append(", ").append(ex.getClass().getName());
                    buf.append(", AcknowledgeNotificationProxy#close: ");
                    buf.append(ex.getMessage());
                    log.warn(buf.toString());
                }
                if (rethrow != null) {
                    throw rethrow;
                }
            }
        } 
    }

}
