/*
 * Start-order response carrying one order ID, stored as a boxed Long under the ORDER_ID parameter
 * and read back with the same key.
 */
package oracle.communications.ordermanagement.response;

import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.response.BaseResponse;

public class StartOrderResponse extends BaseResponse {
    private static final long serialVersionUID = 1L;

    public StartOrderResponse() {
        super(ResponseNameKeys.START_ORDER_RESPONSE);
    }

    /**
     * The constructor leaves ORDER_ID unset.
     */
    public void setOrderID(long orderId) {
        setParameter("ORDER_ID", Long.valueOf(orderId));
    }

    public Long getOrderID() throws BadParameterException {
        return getParameterAsLong("ORDER_ID");
    }
}
