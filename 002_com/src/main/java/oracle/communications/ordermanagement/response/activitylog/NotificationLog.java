/*
 * Immutable activity log entry for a notification on an order: the constructor takes the order ID
 * and timestamp for the base class plus the notification ID, description, type, priority, author,
 * action and message, and no setters exist afterwards. toString, equals and hashCode cover every
 * field, so two entries are equal only when all of them match.
 */
package oracle.communications.ordermanagement.response.activitylog;

import java.sql.Timestamp;

import oracle.communications.ordermanagement.request.GetActivityLogRequest;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class NotificationLog extends AbstractActivityLog {
    private long notificationId;
    private String description;
    private String notificationType;
    private long notificationPriority;
    private String author;
    private String action;
    private String message;

    /**
     * Only the two-argument base constructor is used, so every notification entry has local index
     * NO_INDEX; distinct notifications at the same moment differ through their own fields instead.
     */
    public NotificationLog(final long orderId,
                           final Timestamp timestamp,
                           final long notificationId,
                           final String description,
                           final String notificationType,
                           final long notificationPriority,
                           final String author,
                           final String action,
                           final String message) {
        super(orderId, timestamp);
        this.notificationId = notificationId;
        this.description = description;
        this.notificationType = notificationType;
        this.notificationPriority = notificationPriority;
        this.author = author;
        this.action = action;
        this.message = message;
    }

    /**
     * Tags this entry as a NOTIFICATION so readers can tell it apart from the other log
     * subclasses.
     */
    @Override
    public GetActivityLogRequest.ActivityLogType getActivityLogType() {
        return GetActivityLogRequest.ActivityLogType.NOTIFICATION;
    }

    public long getNotificationId() {
        return notificationId;
    }

    public String getDescription() {
        return description;
    }

    public String getNotificationType() {
        return notificationType;
    }

    /**
     * Priority is kept as a long exactly as given; no range is enforced.
     */
    public long getNotificationPriority() {
        return notificationPriority;
    }

    public String getAuthor() {
        return author;
    }

    public String getAction() {
        return action;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The timestamp goes straight to DATE_FORMATTER, so it must be non-null; string fields print
     * as null when unset.
     */
    @Override
    public String toString() {
        return String.format("NotificationLog [notificationId=%s, description=%s, notificationType=%s, notificationPriority=%s, author=%s, action=%s, message=%s, getOrderId()=%s, getTimestamp()=%s]",
                             notificationId,
                             description,
                             notificationType,
                             notificationPriority,
                             author,
                             action,
                             message,
                             getOrderId(),
                             DATE_FORMATTER.format(getTimestamp()));
    }

    /**
     * Field order here matches equals; any field added to one method must be added to the other to
     * keep equal entries hashing alike.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder().appendSuper(super.hashCode())
                                    .append(notificationId)
                                    .append(description)
                                    .append(notificationType)
                                    .append(notificationPriority)
                                    .append(author)
                                    .append(action)
                                    .append(message)
                                    .toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (obj == this) {
            return true;
        } else if (obj.getClass() != this.getClass()) {
            return false;
        }

        NotificationLog notificationLog = (NotificationLog) obj;
        // Strings compare with equals and treat two nulls as equal; the long fields compare by
        // value.
        return new EqualsBuilder().appendSuper(super.equals(obj))
                                  .append(notificationId, notificationLog.notificationId)
                                  .append(description, notificationLog.description)
                                  .append(notificationType, notificationLog.notificationType)
                                  .append(notificationPriority, notificationLog.notificationPriority)
                                  .append(author, notificationLog.author)
                                  .append(action, notificationLog.action)
                                  .append(message, notificationLog.message)
                                  .isEquals();
    }
}
