package oracle.communications.ordermanagement.response;

import com.brivanex.oms.response.BaseResponse;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import oracle.communications.ordermanagement.metadata.CartridgeDef;

import org.apache.commons.collections4.MapUtils;

public class SetDefaultCartridgesResponse extends BaseResponse {
    private static final long serialVersionUID = 6354376187283014931L;
    /**
     * Starts as the shared immutable empty map, so the getter never returns null even if the
     * setter is never called.
     */
    private Map<CartridgeDef, String> failedCartridges = Collections.emptyMap();

    /**
     * Standard constructor
     */
    public SetDefaultCartridgesResponse() {
        super(ResponseNameKeys.SET_DEFAULT_CARTRIDGES_RESPONSE);
    }

    /**
     * Replace the failed cartridges with a copy of the given {@link Map}. If {@code null} or empty then the current
     * map is kept.
     *
     * @param failedCartridges A Map of failed cartridges to their cause
     */
    public void setFailedCartridges(final Map<CartridgeDef, String> failedCartridges) {
        // A null or empty argument leaves the previous contents in place. It does not clear them,
        // so a map set earlier survives.
        if (MapUtils.isNotEmpty(failedCartridges)) {
            // Copies the entries, so later changes to the caller's map are not seen here.
            this.failedCartridges = new HashMap<>(failedCartridges.size());
            this.failedCartridges.putAll(failedCartridges);
        }
    }

    /**
     * Return the unmodifiable {@link Map} with cartridges that failed. Mapping cartridge => Cause.
     */
    public Map<CartridgeDef, String> getFailedCartridges() {
        // Wraps the map on each call, so callers cannot modify the stored failures.
        return Collections.unmodifiableMap(failedCartridges);
    }
}
