package oracle.communications.ordermanagement.response;

import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.response.BaseResponse;

/**
 * The {@link OrderProcessingStateChangeResponse} is a response to an Order Processing State Change Request.
 * It includes the Order ID for the request that was updated.
 * The order ID should be the same as the order ID of the request.
 */
public class OrderProcessingStateChangeResponse extends BaseResponse {
    private static final long serialVersionUID = -4668790839543208779L;

    /**
     * Standard class constructor
     *
     * @param orderId The Order ID of the request being responded to.
     */
    public OrderProcessingStateChangeResponse(long orderId) {
        // The name key ties this response to its request type, and the order ID is stored only as
        // a generic parameter, so the getter must read the same "ORDER_ID" key.
        super(ResponseNameKeys.UPDATE_ORDER_PROCESSING_STATE_CHANGE_RESPONSE);
        setParameter("ORDER_ID", orderId);
    }

    /**
     * @return The Order ID of the request being responded to.
     * @throws BadParameterException Thrown when the Order ID parameter cannot be read as a Long.
     */
    public Long getOrderID() throws BadParameterException {
        // Reads back the value set in the constructor under the same key.
        return getParameterAsLong("ORDER_ID");
    }
}
