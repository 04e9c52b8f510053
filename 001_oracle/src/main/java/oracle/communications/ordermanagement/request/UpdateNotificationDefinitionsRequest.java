package oracle.communications.ordermanagement.request;

import com.brivanex.oms.request.BaseRequest;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import oracle.communications.ordermanagement.model.notification.NotificationDefinition;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An API request to update a notification's status.
 */
public class UpdateNotificationDefinitionsRequest extends BaseRequest {
    private static final long serialVersionUID = 2406251491851507147L;

    /**
     * Created lazily by getLog() and not synchronized; a race between threads at worst creates the
     * logger twice.
     */
    private static Log log;
    
    private Set<Long> notificationIds;
    
    private NotificationDefinition.Status status;

    /**
     * Default constructor.
     * 
     * @param clientType the type of client that triggered the request.
     * 
     * @param userID the user ID that triggered the request.
     */
    public UpdateNotificationDefinitionsRequest(int clientType, String userID) {
        super(RequestNameKeys.UPDATE_NOTIFICATION_DEFINITIONS_REQUEST, userID, clientType);
    }

    /**
     * Sets the ID of the notification to update.
     * @param notificationId
     */
    public void setNotificationId(long notificationId) {
        // Replaces any earlier IDs with an immutable set holding this one ID.
        this.notificationIds = Collections.singleton(Long.valueOf(notificationId));
    }

    /**
     * Sets of the IDs of the notifications to update.  This value defaults to
     * the empty set and will not be <code>null</code>.
     * @param notificationIds 
     */
    public void setNotificationIds(Set<Long> notificationIds) {
        // Null IDs are logged and dropped rather than stored. A set containing only nulls
        // therefore ends up empty and raises the warning below.
        if (CollectionUtils.isNotEmpty(notificationIds)) {
            this.notificationIds = new HashSet<Long>(notificationIds.size());
            for (Long id : notificationIds) {
                if (id != null) {
                    this.notificationIds.add(id);
                } else {
                    getLog().error("Encountered null notification ID; skipping.");
                }
            }
            // Wrapped as unmodifiable so callers of getNotificationIds cannot change the stored
            // set.
            this.notificationIds = Collections.unmodifiableSet(this.notificationIds);
        } else {
            getLog().warn(new StringBuilder("Notification ID set ").append(notificationIds).append(" is null or empty.").toString());
            this.notificationIds = Collections.emptySet();
        }
        // This check also catches a non-empty input that contained only null IDs.
        if (this.notificationIds.isEmpty()) {
            getLog().warn("No notification IDs provided; no notifications will be retrieved");
        }
    }
    
    /**
     * Returns the IDs of the notifications to update.
     * @return 
     */
    public Set<Long> getNotificationIds() {
        // notificationIds is null until one of the setters is called; this maps null to an empty
        // set.
        Set<Long> notNull;
        
        if (CollectionUtils.isNotEmpty(this.notificationIds)) {
            notNull = this.notificationIds;
        } else {
            notNull = Collections.emptySet();
        }
        return notNull;
    }
    
    /**
     * Sets the status to apply to the notifications.
     * @param status
     * @throws NullPointerException if the specified status is null.
     */
    public void setStatus(NotificationDefinition.Status status)
    throws NullPointerException {
        // Validate.notNull throws NullPointerException on a null status, as the declared throws
        // clause says.
        Validate.notNull(status, "Status is null.", new Object[0]);
        this.status = status;
    }
    
    /**
     * Returns the status to apply to the notifications.
     * @return status
     */
    public NotificationDefinition.Status getStatus() {
        return this.status;
    }

    private static Log getLog() {
        if (log == null) {
            log = LogFactory.getLog(UpdateNotificationDefinitionsRequest.class);
        }
        return log;
    }
    
}
