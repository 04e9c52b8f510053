/*
 * Records a correlation id against an automation context by calling
 * OM_AUTOMATION_PKG.OM_AUTOMATION_ADD_CORRELATION with nine parameters. The constructor fixes the
 * correlation id. setContextData copies identifiers from the context into fields, and
 * prepareStatement binds those fields in order. If setContextData is not called first, the
 * defaults (-1, 0 or "") are bound. No output values are read.
 */
package com.brivanex.oms.automation;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.communications.ordermanagement.orderjeopardy.automation.OrderJeopardyNotificationContext;

public class AddCorrelationProxy extends CallableProxy
{

    /**
     * The delimiter and positions of the five values packed into taskMnemonic for jeopardy
     * notifications. Indexes 0 to 4 follow the concatenation order in setContextData.
     */
    public static final String ORDER_JEOPARDY_NOTIFICATION_DETAILS_DELIMITER = ";";
    public static final int ORDER_JEOPARDY_NOTIFICATION_COMPONENT_CID = 0;
    public static final int ORDER_JEOPARDY_NOTIFICATION_POSTPONE_COUNT = 1;
    public static final int ORDER_JEOPARDY_NOTIFICATION_POSTPONE_TOTAL = 2;
    public static final int ORDER_JEOPARDY_NOTIFICATION_JEOPARDY_DATE = 3;
    public static final int ORDER_JEOPARDY_NOTIFICATION_EVENT_ID = 4;

    private static String SQL = "BEGIN OM_AUTOMATION_PKG.OM_AUTOMATION_ADD_CORRELATION(?,?,?,?,?,?,?,?,?); END;";
    private final String correlationId;
    /**
     * Context type codes as set by setContextData: 0 task, 1 order notification, 2 task
     * notification, 3 order jeopardy notification.
     */
    private int ctxType = 0;
    private long orderId = -1;
    private long orderHistId = -1;
    private long viewId = 0;
    private long notificationId = 0;
    private String taskMnemonic = "";
    private String notifName = "";
    private long notifHistId = -1;

    public AddCorrelationProxy(String correlationId)
    {
        this.correlationId = correlationId;

    }

    public void setContextData(AutomationContext automationCtx) throws  Exception
    {
        // This check is separate from the chain below, and it casts to OrderContextImpl, so an
        // OrderContext of another class throws ClassCastException. The task and task notification
        // branches later overwrite orderHistId, while the order notification branch keeps it.
        if (automationCtx instanceof OrderContext)
        {
            OrderContextImpl ocImpl = (OrderContextImpl) automationCtx;
            orderHistId = ocImpl.getOrderHistoryId();
        }

        // Only the first matching branch runs, so a context implementing several of these
        // interfaces is treated by the earliest test.
        if (automationCtx instanceof TaskNotificationContext)
        {
            TaskNotificationContext tncBean = (TaskNotificationContext) automationCtx;
            this.ctxType = 2;
            this.orderId = tncBean.getOrderId();
            this.orderHistId = tncBean.getOrderHistoryId();
            this.taskMnemonic = tncBean.getTaskMnemonic();
            this.viewId = tncBean.getViewId();
            this.notificationId = tncBean.getNotificationId();
            this.notifName = tncBean.getNotificationName();
            this.notifHistId = tncBean.getNotificationHistoryId();
        } else if (automationCtx instanceof OrderNotificationContext)
        {
            OrderNotificationContext oncBean = (OrderNotificationContext) automationCtx;
            this.ctxType = 1;
            if (automationCtx instanceof OrderJeopardyNotificationContext)
            {
                OrderJeopardyNotificationContext ojncBean = (OrderJeopardyNotificationContext) automationCtx;
                // This overrides type 1 and packs the jeopardy details into taskMnemonic. For
                // example, cartridge 12, count 2, total 3, date millis 1000 and event 7 give
                // "12;2;3;1000;7". A non-null jeopardy date is required.
                this.ctxType = 3;
                this.taskMnemonic = ojncBean.getOrderJeopardyDefinitionCartridgeId() + ORDER_JEOPARDY_NOTIFICATION_DETAILS_DELIMITER +
                        ojncBean.getTimerPostponedCount() + ORDER_JEOPARDY_NOTIFICATION_DETAILS_DELIMITER +
                        ojncBean.getTimerPostponedTotal() + ORDER_JEOPARDY_NOTIFICATION_DETAILS_DELIMITER +
                        ojncBean.getJeopardyDate().getTime() + ORDER_JEOPARDY_NOTIFICATION_DETAILS_DELIMITER +
                        ojncBean.getTimerEventId();
            }

            // These are set for plain and jeopardy order notifications alike; taskMnemonic stays
            // "" for the plain case.
            this.orderId = oncBean.getOrderId();
            this.viewId = oncBean.getViewId();
            this.notificationId = oncBean.getNotificationId();
            this.notifName = oncBean.getNotificationName();
            this.notifHistId = oncBean.getNotificationHistoryId();
        } else if (automationCtx instanceof TaskContext)
        {
            TaskContext tcBean = (TaskContext) automationCtx;
            this.ctxType = 0;
            this.orderId = tcBean.getOrderId();
            this.orderHistId = tcBean.getOrderHistoryId();
            this.taskMnemonic = tcBean.getTaskMnemonic();
            this.viewId = tcBean.getViewId();
        }
    }

    @Override
    protected String formSQL()
    {
        return SQL;

    }

    @Override
    public void prepareStatement(CallableStatement statement) throws SQLException
    {
        // Positions 1 to 9 must follow the placeholder order of the procedure call.
        statement.setString(1, correlationId);
        statement.setInt(2, this.ctxType);
        statement.setLong(3, orderId);
        statement.setLong(4, orderHistId);
        statement.setString(5, taskMnemonic);
        statement.setLong(6, this.viewId);
        statement.setLong(7, this.notificationId);
        statement.setString(8, this.notifName);
        statement.setLong(9, this.notifHistId);
    }

    @Override
    protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException
    {
        return null;
    }

}
