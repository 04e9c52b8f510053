package oracle.communications.ordermanagement.response;

import com.brivanex.oms.response.BaseResponse;

/**
 * The SetDefaultCartridgeResponse is a response to a set default cartridge request.
 */
public class SetDefaultCartridgeResponse extends BaseResponse {
    /**
     * Has no serialVersionUID, unlike its siblings, so the serialized form depends on the computed
     * default.
     */
    public SetDefaultCartridgeResponse() {
        super(ResponseNameKeys.SET_DEFAULT_CARTRIDGE_RESPONSE);
    }
}
