/*
 * Request for the component errors of a single order; the order ID is kept only as the ORDER_ID
 * request parameter.
 */
package oracle.communications.ordermanagement.request;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.BaseRequest;

/**
 * Request to retrieve all applicable order component errors for a single 
 * customer order.
 */

public class GetOrderComponentErrorsRequest extends BaseRequest {

	private static final long serialVersionUID = 5048109654262972144L;

	public GetOrderComponentErrorsRequest(String userID, int clientType, long orderId) {
		super(RequestNameKeys.GET_ORDER_COMPONENT_ERRORS_REQUEST, userID, clientType);
		this.setParameter("ORDER_ID", new Long(orderId));
	}
	
    /**
     * Rewraps a BadParameterException from reading ORDER_ID as an OMSException with the same
     * localized message, so callers handle a single exception type.
     */
    public Long getOrderId() throws OMSException {
        try {
            return getParameterAsLong("ORDER_ID");
        } catch (BadParameterException e) {
            throw new OMSException(e.getLocalizedMessage());
        }
    }
}
