/*
 * Read-only request under the list-cartridges name key, with no data beyond what BaseRequest
 * takes.
 */
package oracle.communications.ordermanagement.request;

import com.brivanex.oms.request.BaseRequest;

public class ListCartridgesRequest extends BaseRequest
{
    private static final long serialVersionUID = 2941840018274612866L;

    public ListCartridgesRequest(int clientType, String userID)
    {
        super(RequestNameKeys.LIST_CARTRIDGES_REQUEST, userID, clientType);
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }
}
