package oracle.communications.ordermanagement.response;

import com.brivanex.oms.response.BaseResponse;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The response to an update notification definitions request. This response will include the Notification IDs that
 * were acted upon.
 */
public class UpdateNotificationDefinitionsResponse extends BaseResponse {
    private static final long serialVersionUID = -8008806167048430033L;
    /**
     * Created lazily by getLog(). This field is not synchronized, so concurrent first calls may
     * each create a logger, which is harmless.
     */
    private static Log log;
    /**
     * Stays null until the setter runs. The getter turns null into an empty set.
     */
    private Set<Long> notificationIds;

    /**
     * Standard class constructor
     */
    public UpdateNotificationDefinitionsResponse() {
        super(ResponseNameKeys.UPDATE_NOTIFICATION_DEFINITIONS_RESPONSE);
    }

    /**
     * Set a new Collection of Notification IDs <b>or</b> clear the internal {@link Set}. If {@code null} or empty then
     * the internal Set is set to an empty Set. {@code null} IDs are skipped.
     *
     * @param notificationIds A Collection of Notification IDs
     */
    @SuppressWarnings("boxing")
    public void setNotificationIds(final Set<Long> notificationIds) {
        // Kept in insertion order through LinkedHashSet. Null entries are logged and dropped, not
        // stored.
        if (CollectionUtils.isNotEmpty(notificationIds)) {
            this.notificationIds = new LinkedHashSet<>(notificationIds.size());
            for (Long id : notificationIds) {
                if (id != null) {
                    this.notificationIds.add(id);
                } else {
                    getLog().error("Encountered null notification ID; skipping.");
                }
            }

            // Wrapped after filling so callers of the getter cannot change the stored IDs.
            this.notificationIds = Collections.unmodifiableSet(this.notificationIds);
        } else {
            this.notificationIds = Collections.emptySet();
        }

        // Also true when every given ID was null: e.g. {null, null} results in an empty set plus
        // an error and a warning.
        if (this.notificationIds.isEmpty()) {
            // Logs the caller's argument, not the filtered set, so the message shows the original
            // input.
            getLog().warn("Notification ID set " + notificationIds + " is null or empty.");
        }
    }

    /**
     * @return The unmodifiable Set of Notification IDs that were either updated or removed.
     */
    public Set<Long> getNotificationIds() {
        Set<Long> notNull;
        // Guards against the setter never having been called, which would leave the field null.
        if (CollectionUtils.isNotEmpty(notificationIds)) {
            notNull = notificationIds;
        } else {
            notNull = Collections.<Long> emptySet();
        }

        return notNull;
    }

    private static Log getLog() {
        if (log == null) {
            log = LogFactory.getLog(UpdateNotificationDefinitionsResponse.class);
        }

        return log;
    }
}
