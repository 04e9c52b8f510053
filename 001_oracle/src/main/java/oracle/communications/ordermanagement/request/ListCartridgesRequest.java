/*
 * Request that lists the registered cartridges. It carries only the request name, user ID and
 * client type, and reports itself read-only.
 */
package oracle.communications.ordermanagement.request;

import com.brivanex.oms.request.BaseRequest;

/**
 * Lists cartridges registered with the OMS.
 */

public class ListCartridgesRequest extends BaseRequest {

    private static final long serialVersionUID = 2941840018274612866L;

    /**
     * Takes client type before user ID but passes them to the base class in the opposite order.
     */
    public ListCartridgesRequest(int clientType, String userID) {
        super(RequestNameKeys.LIST_CARTRIDGES_REQUEST, userID, clientType);
    }

    @Override
    public boolean isReadOnly() {
		return true;
	}

}
