/*
 * Response to an order threshold change, sent under the UPDATE_ORDER_JEOPARDY_RESPONSE name key
 * and carrying the order ID in the ORDER_ID parameter, which setOrderID writes and getOrderID
 * reads.
 */
package oracle.communications.ordermanagement.response;

import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.response.BaseResponse;

public class ThresholdChangeResponse extends BaseResponse {
    private static final long serialVersionUID = 1L;

    public ThresholdChangeResponse() {
        super(ResponseNameKeys.UPDATE_ORDER_JEOPARDY_RESPONSE);
    }

    public void setOrderID(long id) {
        setParameter("ORDER_ID", new Long(id));
    }

    public Long getOrderID() throws BadParameterException {
        return getParameterAsLong("ORDER_ID");
    }
}
