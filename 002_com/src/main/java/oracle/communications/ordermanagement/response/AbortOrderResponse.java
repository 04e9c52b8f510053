/*
 * Response named ABORT_ORDER_RESPONSE that carries the aborted order's ID, boxed to a Long and
 * stored as the ORDER_ID parameter of the base response.
 */
package oracle.communications.ordermanagement.response;

import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.response.BaseResponse;

public class AbortOrderResponse extends BaseResponse {

    private static final long serialVersionUID = 1L;

    public AbortOrderResponse() {
        super("ABORT_ORDER_RESPONSE");
    }

    public void setOrderID(long id) {
        setParameter("ORDER_ID", new Long(id));
    }

    public Long getOrderID() throws BadParameterException {
        return getParameterAsLong( "ORDER_ID");
    }

}
