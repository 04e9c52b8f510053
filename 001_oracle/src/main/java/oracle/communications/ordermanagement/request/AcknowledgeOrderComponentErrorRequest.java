/*
 * Carries what is needed to acknowledge an order component error. The order ID travels as the
 * ORDER_ID request parameter, while the component node index and the promised resolution timestamp
 * are final fields set only by the constructor.
 */
package oracle.communications.ordermanagement.request;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.BaseRequest;

import java.sql.Timestamp;

/**
 * Request for acknowledging order component errors.
 */

public class AcknowledgeOrderComponentErrorRequest extends BaseRequest {

	private static final long serialVersionUID = 6673289219101294560L;

	private final long orderComponentNodeIndex;
	
	private final Timestamp promisedResolutionTimestamp;
	

	public AcknowledgeOrderComponentErrorRequest(String userID, int clientType, long orderId, long orderComponentNodeIndex, Timestamp promisedResolutionTimestamp) {
		super(RequestNameKeys.ACKNOWLEDGE_ORDER_COMPONENT_ERROR_REQUEST, userID, clientType);
		// Kept in the parameter map rather than in a field, so it is read back through
		// getParameterAsLong.
		setParameter("ORDER_ID", new Long(orderId));
		this.orderComponentNodeIndex = orderComponentNodeIndex;
		this.promisedResolutionTimestamp = promisedResolutionTimestamp;
	}
	
    /**
     * Turns a BadParameterException from reading ORDER_ID into an OMSException with the same
     * localized message, so callers handle a single exception type.
     */
    public Long getOrderId() throws OMSException {
        try {
            return getParameterAsLong("ORDER_ID");
        } catch (BadParameterException e) {
            throw new OMSException(e.getLocalizedMessage());
        }
    }
    
    public long getOrderComponentNodeIndex() {
		return orderComponentNodeIndex;
	}

	public Timestamp getPromisedResolutionTimestamp() {
		return promisedResolutionTimestamp;
	}
}
