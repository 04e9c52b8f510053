/*
 * Response named LIST_CARTRIDGES_RESPONSE that holds cartridge definitions as a read-only copy in
 * the input's order; the getter never returns null.
 */
package oracle.communications.ordermanagement.response;

import com.brivanex.oms.response.BaseResponse;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.communications.ordermanagement.metadata.CartridgeDef;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Response holding a set of cartridges.
 *
 */
public class ListCartridgesResponse extends BaseResponse {

    private static final long serialVersionUID = 4683941744189505454L;

    private Set<CartridgeDef> cartridges;

    public ListCartridgesResponse() {
        super("LIST_CARTRIDGES_RESPONSE");
    }

    public ListCartridgesResponse(Set<CartridgeDef> cartridges) {
        this();
        setCartridges(cartridges);
    }

    public void setCartridges(Set<CartridgeDef> cartridges) {
        // Null or empty input stores an empty set rather than null; otherwise the copy is detached
        // from the caller's set.
        if (CollectionUtils.isNotEmpty(cartridges)) {
            this.cartridges = Collections
                    .unmodifiableSet(new LinkedHashSet<CartridgeDef>(cartridges));
        } else {
            this.cartridges = Collections.emptySet();
        }
    }

    public Set<CartridgeDef> getCartridges() {
        final Set<CartridgeDef> unmodifiable;
        // The field is still null when the no-argument constructor is used and the setter is never
        // called, which this check handles.
        if (CollectionUtils.isNotEmpty(this.cartridges)) {
            unmodifiable = this.cartridges;
        } else {
            unmodifiable = Collections.emptySet();
        }
        return unmodifiable;
    }

}
