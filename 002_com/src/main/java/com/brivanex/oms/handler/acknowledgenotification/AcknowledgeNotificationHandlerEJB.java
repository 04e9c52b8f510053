/*
 * Records an acknowledgement on an order notification, with a comment and an optional
 * deactivation, through a stored-procedure proxy, and returns an empty response. Request values
 * are copied into fields and handed to AcknowledgeNotificationProxy, which is closed in the
 * finally block. Database errors whose code matches the not-found list become
 * NotificationNotFoundException; other proxy errors are rethrown unchanged.
 */
package com.brivanex.oms.handler.acknowledgenotification;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.NotificationNotFoundException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.request.AcknowledgeNotificationRequest;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.AcknowledgeNotificationResponse;
import com.brivanex.oms.response.Response;

import java.sql.SQLException;

public class AcknowledgeNotificationHandlerEJB extends AbstractHandlerEJB {
    private static final int ORACLE_INTEGRITY_CONSTRAINT_VIOLATED = 2291;
    /**
     * SQL error codes reported as a missing notification; an integrity-constraint violation is
     * reported the same way as code 20055.
     */
    private static final int[] NOTIFICATION_NOT_FOUND = {
            20055,
            ORACLE_INTEGRITY_CONSTRAINT_VIOLATED};
    private long notifID, orderID, orderHistID;
    private String author, message;
    private boolean deactivate;
    private long notifHistID;

    public Response process(Request request) throws OMSException, SQLException, ProxyException {
        AcknowledgeNotificationProxy ackNotifProxy = null;
        try {
            getRequestParameters((AcknowledgeNotificationRequest) request);
            ackNotifProxy = new AcknowledgeNotificationProxy(notifID, orderID, orderHistID, author, message,
                    deactivate, notifHistID);
            ackNotifProxy.execute(); // perform notification ack
            return new AcknowledgeNotificationResponse();
        } catch (BadParameterException bpe) {
            throw new ParameterException(bpe.getMessage());
        } catch (ProxyException ex) {
            Throwable cause = ex.getCause();
            // Only the direct cause is inspected, so a SQLException nested deeper, or one with any
            // other code, propagates as the original ProxyException.
            if (cause != null && (cause instanceof SQLException) && isOneOf((SQLException) cause, NOTIFICATION_NOT_FOUND))
                throw new NotificationNotFoundException("NotificationID: " + notifID + " not found");
            else
                throw ex;
        } finally {
            if (ackNotifProxy != null) {
                ackNotifProxy.close();
            }
        }
    }

    private void getRequestParameters(AcknowledgeNotificationRequest request) throws BadParameterException {
        notifID = request.getNotificationID();
        orderID = request.getOrderID();
        orderHistID = request.getOrderHistID();
        author = request.getAuthor();
        message = request.getMessage();
        deactivate = request.isDeactivate();
        // The notification history ID is optional: when the request rejects it with
        // BadParameterException, -1 is sent instead. A BadParameterException from any other getter
        // still propagates to process and becomes a ParameterException.
        try {
            notifHistID = request.getNotificationHistID();
        } catch (BadParameterException e) {
            notifHistID = -1;
        }
    }

}
