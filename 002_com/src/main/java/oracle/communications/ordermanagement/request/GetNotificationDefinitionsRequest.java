/*
 * Read-only request for notification definitions, keeping the cartridge ids in a field rather than
 * as a request parameter. setCartridgeIds copies the input into an unmodifiable, insertion-ordered
 * set and drops null entries. getCartridgeIds returns an empty set instead of null. Log messages
 * go through a static logger created on first use.
 */
package oracle.communications.ordermanagement.request;

import com.brivanex.oms.request.BaseRequest;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetNotificationDefinitionsRequest extends BaseRequest
{
    
    private static final long serialVersionUID = -8057647640380277145L;
    private static Log log;
    /**
     * Null until a setter runs; getCartridgeIds turns that into an empty set.
     */
    private Set<Long> cartridgeIds;

    public GetNotificationDefinitionsRequest(int clientType, String userID)
    {
        super(RequestNameKeys.GET_NOTIFICATION_DEFINITIONS_REQUEST, userID, clientType);
    }

    public void setCartridgeId(long cartridgeId)
    {
        // Replaces any earlier ids with one autoboxed id.
        cartridgeIds = Collections.singleton(cartridgeId);
    }

    public void setCartridgeIds(Set<Long> cartridgeIds)
    {
        // Example: {3, null, 7} logs one error for the null and stores {3, 7}, keeping the input's
        // iteration order; null or empty input stores an empty set with a warning.
        if (CollectionUtils.isNotEmpty(cartridgeIds))
        {
            this.cartridgeIds = new LinkedHashSet<>(cartridgeIds.size());
            for (Long id : cartridgeIds)
            {
                if (id != null)
                {
                    this.cartridgeIds.add(id);
                }
                else getLog().error("Encountered null cartridge ID; skipping.");
            }

            this.cartridgeIds = Collections.unmodifiableSet(this.cartridgeIds);
        }
        else
        {
            getLog().warn("Cartridge ID set " + cartridgeIds + " is null or empty.");
            this.cartridgeIds = Collections.emptySet();
        }

        // This also fires when every entry was null, e.g. {null}, since nothing was added.
        if (this.cartridgeIds.isEmpty()) getLog().warn("No cartridge IDs provided; no notifications will be retrieved");

    }

    public Set<Long> getCartridgeIds()
    {
        Set<Long> notNull;
        if (CollectionUtils.isNotEmpty(cartridgeIds)) notNull = cartridgeIds;
        else notNull = Collections.emptySet();
        return notNull;
    }

    private static Log getLog()
    {
        if (log == null)
        {
            log = LogFactory.getLog(GetNotificationDefinitionsRequest.class);
        }
        return log;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }
}
