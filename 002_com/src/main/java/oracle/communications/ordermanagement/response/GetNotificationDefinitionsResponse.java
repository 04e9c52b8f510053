/*
 * Response named GET_NOTIFICATION_DEFINITIONS_RESPONSE that holds notification definitions as a
 * frozen copy and can also return the definitions for one cartridge. The per-cartridge lookup uses
 * an index that is built lazily from the full set on first use and dropped whenever the set is
 * replaced, so it follows the current definitions. Neither getter returns null.
 */
package oracle.communications.ordermanagement.response;

import com.brivanex.oms.response.BaseResponse;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.model.notification.NotificationDefinition;

import org.apache.commons.collections4.CollectionUtils;

public class GetNotificationDefinitionsResponse extends BaseResponse {
    private static final long serialVersionUID = -6763457795452399207L;

    public GetNotificationDefinitionsResponse() {
        super("GET_NOTIFICATION_DEFINITIONS_RESPONSE");
    }

    public GetNotificationDefinitionsResponse(
            Set<NotificationDefinition> notifications) {
        this();
        setNotificationDefinitions(notifications);
    }

    private Set<NotificationDefinition> notifications;

    private Map<Long, Set<NotificationDefinition>> notificationsByCartridgeId;

    public void setNotificationDefinitions(
            Set<NotificationDefinition> notifications) {
        // The copy keeps the input's iteration order; null or empty input stores null, which the
        // getter reports as an empty set.
        if (CollectionUtils.isNotEmpty(notifications)) {
            this.notifications = Collections
                    .unmodifiableSet(new LinkedHashSet<NotificationDefinition>(
                            notifications));
        } else {
            this.notifications = null;
        }
        // Clearing the index makes the next per-cartridge lookup regroup the new definitions.
        this.notificationsByCartridgeId = null;
    }

    public Set<NotificationDefinition> getNotificationDefinitions() {
        final Set<NotificationDefinition> unmodifiable;
        if (CollectionUtils.isNotEmpty(notifications)) {
            unmodifiable = this.notifications;
        } else {
            unmodifiable = Collections.emptySet();
        }
        return unmodifiable;
    }

    /**
     * @return set of notification definitions from the specified
     *         cartridge; never <code>null</code>
     */
    public Set<NotificationDefinition> getNotificationDefinitions(
            long cartridgeId) {
        // The long ID is boxed to a Long map key; the inner set is wrapped so that callers cannot
        // change the index through it.
        @SuppressWarnings("null")
        Set<NotificationDefinition> found = getNotificationsByCartridgeId()
                .get(cartridgeId);
        @SuppressWarnings("null")
        final Set<NotificationDefinition> unmodifiable;
        if (CollectionUtils.isNotEmpty(found)) {
            unmodifiable = Collections.unmodifiableSet(found);
        } else {
            unmodifiable = Collections.emptySet();
        }
        return unmodifiable;
    }

    /**
     * Groups definitions by cartridge ID and keeps their order within each group. Example: A
     * (cartridge 5), B (7) and C (5) give {5: [A, C], 7: [B]}, so asking for 5 returns [A, C] and
     * asking for 9 returns an empty set.
     */
    private Map<Long, Set<NotificationDefinition>> getNotificationsByCartridgeId() {
        if (this.notificationsByCartridgeId == null) {
            this.notificationsByCartridgeId = new HashMap<Long, Set<NotificationDefinition>>();
            for (final NotificationDefinition notification : getNotificationDefinitions()) {
                final long cartridgeId = notification.getCartridgeID();
                @SuppressWarnings("null")
                Set<NotificationDefinition> notifsForId = this.notificationsByCartridgeId
                        .get(cartridgeId);
                if (notifsForId == null) {
                    notifsForId = new LinkedHashSet<NotificationDefinition>();
                    this.notificationsByCartridgeId
                            .put(cartridgeId, notifsForId);
                }
                notifsForId.add(notification);
            }
        }
        return this.notificationsByCartridgeId;
    }
}
