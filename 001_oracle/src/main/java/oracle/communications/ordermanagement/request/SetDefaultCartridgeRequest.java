package oracle.communications.ordermanagement.request;

import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.BaseRequest;

/**
 * An API request for setting a new default cartridge that will be used when a new order is created without cartridge
 * specified  
 */
public class SetDefaultCartridgeRequest extends BaseRequest {
    private static final long serialVersionUID = 1L;

    public SetDefaultCartridgeRequest(int clientType, String userID) {
        // BaseRequest takes userID before clientType, the reverse of this constructor's parameter
        // order.
        super(RequestNameKeys.SET_DEFAULT_CARTRIDGE_REQUEST, userID, clientType);
    }
    
    /**
     * Namespace and version are stored as separate parameters; the getters throw
     * BadParameterException if the parameter cannot be read as a String.
     */
    public void setCartridgeNamespace(String namespace){
        setParameter("CARTRIDGE_NAMESPACE", namespace);
    }
    
    public String getCartridgeNamespace() throws BadParameterException{
        return getParameterAsString("CARTRIDGE_NAMESPACE");
    }
    
    public void setCartridgeVersion(String version){
        setParameter("CARTRIDGE_VERSION", version);
    }
    
    public String getCartridgeVersion() throws BadParameterException{
        return getParameterAsString("CARTRIDGE_VERSION");
    }

}
