/*
 * Read-only request naming the cartridges whose notification definitions should be retrieved.
 * Either setter replaces the ID set with an unmodifiable one that drops null entries and keeps the
 * caller's iteration order. getCartridgeIds never returns null, so an empty set signals that
 * nothing will be fetched.
 */
package oracle.communications.ordermanagement.request;

import com.brivanex.oms.request.BaseRequest;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides parameters needed to retrieve notification definitions.
 */

public class GetNotificationDefinitionsRequest extends BaseRequest {

    private static final long serialVersionUID = -8057647640380277145L;

    /**
     * Created lazily by getLog; being static, it is not serialized with the request.
     */
    private static Log log;

    private Set<Long> cartridgeIds;

    public GetNotificationDefinitionsRequest(int clientType, String userID) {
		super(RequestNameKeys.GET_NOTIFICATION_DEFINITIONS_REQUEST, userID, clientType);
	}

    public void setCartridgeId(final long cartridgeId) {
        // Collections.singleton gives an immutable one-element set that replaces any earlier
        // selection.
        this.cartridgeIds = Collections.singleton(Long.valueOf(cartridgeId));
    }

    public void setCartridgeIds(final Set<Long> cartridgeIds) {
        if (CollectionUtils.isNotEmpty(cartridgeIds)) {
            // LinkedHashSet keeps the input's order; for input [7, null, 3] the null is logged and
            // the result is [7, 3].
            this.cartridgeIds = new LinkedHashSet<Long>(cartridgeIds.size());
            for (Long id : cartridgeIds) {
                if (id != null) {
                    this.cartridgeIds.add(id);
                } else {
                    getLog().error("Encountered null cartridge ID; skipping.");
                }
            }
            this.cartridgeIds = Collections.unmodifiableSet(this.cartridgeIds);
        } else {
            // A null input is logged as the text null.
            getLog().warn(new StringBuilder("Cartridge ID set ").append(cartridgeIds).append(" is null or empty.").toString());
            this.cartridgeIds = Collections.emptySet();
        }

        // Reached for empty input and also when every entry was null; empty input therefore logs
        // two warnings.
        if (this.cartridgeIds.isEmpty()) {
            getLog().warn("No cartridge IDs provided; no notifications will be retrieved");
        }
    }

    public Set<Long> getCartridgeIds() {
        final Set<Long> notNull;

        // The field is null until a setter runs; the empty set is returned in its place.
        if (CollectionUtils.isNotEmpty(this.cartridgeIds)) {
            notNull = this.cartridgeIds;
        } else {
            notNull = Collections.emptySet();
        }

        return notNull;
    }

    private static Log getLog() {
        if (log == null) {
            log = LogFactory.getLog(GetNotificationDefinitionsRequest.class);
        }
        return log;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }
}
