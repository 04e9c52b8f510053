package oracle.communications.ordermanagement.request;

import com.brivanex.oms.request.BaseRequest;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import oracle.communications.ordermanagement.metadata.CartridgeDef;

import org.apache.commons.collections4.CollectionUtils;

public class SetDefaultCartridgesRequest extends BaseRequest {
    private static final long serialVersionUID = -3290453077313950323L;
    /**
     * Starts as the shared immutable empty set, so getCartridges never returns null even when no
     * cartridges are set.
     */
    private Set<CartridgeDef> cartridges = Collections.emptySet(); 

    /**
     * Default constructor.
     * 
     * @param clientType
     * @param userID  
     */
    public SetDefaultCartridgesRequest(int clientType, String userID) {
        super(RequestNameKeys.SET_DEFAULT_CARTRIDGES_REQUEST, userID, clientType);
    }

    /**
     * Constructor.  Equivalent to the default constructor followed immediately by
     * a call to {@link #setCartridges(Set) }
     * @param clientType 
     * @param userID 
     * @param cartridges 
     */
    public SetDefaultCartridgesRequest(int clientType, String userID, Set<CartridgeDef> cartridges) {
        this(clientType, userID);
        setCartridges(cartridges);
    }
    
    /**
     * Sets the cartridges to make default.  This value defaults to the empty set.
     * @param cartridges 
     */
    public void setCartridges(Set<CartridgeDef> cartridges) {
        // A null or empty argument is ignored and the previous value is kept, so passing an empty
        // set cannot clear cartridges that were set earlier.
        if (CollectionUtils.isNotEmpty(cartridges)) {
            // Copies into a new set, so later changes to the caller's set do not affect this
            // request.
            this.cartridges = new HashSet<CartridgeDef>(cartridges.size());
            this.cartridges.addAll(cartridges);
        }
    }
    
    /**
     * Returns the cartridges to set as default; may be empty, but is never <code>null</code>.
     * @return 
     */
    public Set<CartridgeDef> getCartridges() {
        return Collections.unmodifiableSet(this.cartridges);
    }

}
