/*
 * Request to change notification definitions, holding the ids and the target status as fields.
 * setNotificationIds copies non-null ids into an unmodifiable set, and getNotificationIds returns
 * an empty set instead of null. setStatus rejects null. The logger is static and created on first
 * use.
 */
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

public class UpdateNotificationDefinitionsRequest extends BaseRequest
{
    private static final long serialVersionUID = 2406251491851507147L;
    private static Log log;
    /**
     * Null until a setter runs; getNotificationIds turns that into an empty set.
     */
    private Set<Long> notificationIds;
    private NotificationDefinition.Status status;

    public UpdateNotificationDefinitionsRequest(int clientType, String userID)
    {
        super(RequestNameKeys.UPDATE_NOTIFICATION_DEFINITIONS_REQUEST, userID, clientType);
    }

    public void setNotificationId(long notificationId)
    {
        // Replaces any earlier ids with a single autoboxed id.
        notificationIds = Collections.singleton(notificationId);
    }

    public void setNotificationIds(Set<Long> notificationIds)
    {
        if (CollectionUtils.isNotEmpty(notificationIds))
        {
            // A HashSet, so iteration order may differ from the input. Example: {5, null, 9} logs
            // one error and stores {5, 9}.
            this.notificationIds = new HashSet<>(notificationIds.size());
            for (Long id : notificationIds)
            {
                if (id != null)
                {
                    this.notificationIds.add(id);
                }
                else getLog().error("Encountered null notification ID; skipping.");
            }

            this.notificationIds = Collections.unmodifiableSet(this.notificationIds);
        }
        else
        {
            // Null or empty input logs a warning and stores an empty set.
            getLog().warn("Notification ID set " + notificationIds + " is null or empty.");
            this.notificationIds = Collections.emptySet();
        }

        // This also fires when the input held only nulls, since nothing was added.
        if (this.notificationIds.isEmpty()) getLog().warn("No notification IDs provided; no notifications will be retrieved");
    }

    public Set<Long> getNotificationIds()
    {
        Set<Long> notNull;
        if (CollectionUtils.isNotEmpty(notificationIds)) notNull = notificationIds;
        else notNull = Collections.emptySet();
        return notNull;
    }

    /**
     * On null, Validate.notNull throws NullPointerException with "Status is null.", and the
     * previous status stays unchanged.
     */
    public void setStatus(NotificationDefinition.Status status) throws NullPointerException
    {
        Validate.notNull(status, "Status is null.");
        this.status = status;
    }

    /**
     * Null until setStatus succeeds.
     */
    public NotificationDefinition.Status getStatus() { return status; }

    private static Log getLog()
    {
        if (log == null)
        {
            log = LogFactory.getLog(UpdateNotificationDefinitionsRequest.class);
        }

        return log;
    }
}
