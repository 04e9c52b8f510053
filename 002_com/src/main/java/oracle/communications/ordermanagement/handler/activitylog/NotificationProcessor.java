/*
 * Turns an order's notification history into notification log entries. It asks
 * NotificationHistoryHandlerEJB for the order's history in the request locale. For each history
 * row, it looks up the notification definition in metadata to add the type and priority. An order
 * with no notifications yields an empty set rather than an error.
 */
package oracle.communications.ordermanagement.handler.activitylog;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.NotificationNotFoundException;
import com.brivanex.oms.handler.notificationhistory.NotificationHistoryHandlerEJB;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.lists.NotificationHistoryRow;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.NotificationHistoryRequest;
import com.brivanex.oms.response.NotificationHistoryResponse;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import oracle.communications.ordermanagement.model.notification.NotificationDefinition;
import oracle.communications.ordermanagement.request.GetActivityLogRequest;
import oracle.communications.ordermanagement.response.activitylog.NotificationLog;
import oracle.communications.ordermanagement.userinfo.UserInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NotificationProcessor extends ActivityLogProcessor<NotificationLog> {
    private static final Log LOG = LogFactory.getLog(NotificationProcessor.class);

    @Override
    public GetActivityLogRequest.ActivityLogType getActivityLogType() {
        return GetActivityLogRequest.ActivityLogType.NOTIFICATION;
    }

    @Override
    public Set<NotificationLog> process(GetActivityLogRequest getActivityLogRequest, UserInfo userInformation)
            throws BadParameterException, OMSException {
        long orderId = getActivityLogRequest.getOrderId();
        Set<NotificationLog> notificationLogs = new HashSet<NotificationLog>();

        NotificationHistoryRequest notificationHistoryRequest =
            new NotificationHistoryRequest(getActivityLogRequest.getClientType(), getActivityLogRequest.getUserID());
        notificationHistoryRequest.setOrderID(orderId);
        notificationHistoryRequest.setLocale(getActivityLogRequest.getLocale());

        NotificationHistoryHandlerEJB notificationHistoryHandler = new NotificationHistoryHandlerEJB();
        NotificationHistoryResponse notificationHistoryResponse;

        try {
            notificationHistoryResponse =
                    (NotificationHistoryResponse) notificationHistoryHandler.processRequest(notificationHistoryRequest,
                        userInformation);
        } catch (NotificationNotFoundException ex) {
            // Collections.emptySet is immutable; the caller only reads it through addAll.
            return Collections.emptySet();
        }

        for (NotificationHistoryRow notificationHistoryRow : notificationHistoryResponse.getNotificationHistoryTable().getRows()) {
            // The definition is looked up for every row; a null definition would throw when its
            // type is read below.
            NotificationDefinition notificationDefinition =
                MetaDataManager.getMetaData().getNotificationDefinition(notificationHistoryRow.getNotificationID());
            // Normalizes the type to a capitalized form, so "EVENT" becomes "Event"; a null type
            // stays null because both StringUtils calls accept null.
            String notificationType = StringUtils.capitalize(StringUtils.lowerCase(notificationDefinition.getType()));

            NotificationLog notificationLog =
                new NotificationLog(orderId, notificationHistoryRow.getTimeStamp(), notificationHistoryRow.getNotificationID(),
                    notificationHistoryRow.getDescription(), notificationType, notificationDefinition.getPriority(),
                    notificationHistoryRow.getAuthor(), notificationHistoryRow.getAction(), notificationHistoryRow.getMessage());

            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("Adding Notification Log [%s]", notificationLog));
            }

            // Rows that yield equal NotificationLog objects collapse into one entry in the
            // HashSet.
            notificationLogs.add(notificationLog);
        }

        return notificationLogs;
    }
}
