package oracle.communications.ordermanagement.request;

import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.OrderTransitionRequest;

/**
 * Abort order request (implements command pattern) The request stores all the
 * parameters needed to abort order. Additional information (not used by the
 * OMS Core) about the reason for aborting the order could be supplied by
 * specifying parameter "REASON" which is set via setReason method.
 */

public class AbortOrderRequest extends OrderTransitionRequest {

    private static final long serialVersionUID = 1L;

    /**
     * Default constructor. It could be used to create a request for aborting
     * the current order.
     *
     * @param clientType -
     *            client type. Client type parameter could be used by the order
     *            processing logic to distinguish between requests coming from
     *            different client types.
     * @param userID -
     *            user Id. A unique system user Id. (could be sent by a system
     *            client)
     */

    public AbortOrderRequest(int clientType, String userID) {
	        // The request name key is fixed here, so every instance of this class is routed as an
	        // abort, whatever the caller's client type.
	        super(RequestNameKeys.ABORT_ORDER_REQUEST, clientType, userID);
	    }

    /**
     * REASON is stored as a plain request parameter for handlers to read and is not consumed by
     * the transition itself.
     */
    public void setReason(String reason) {
        setParameter("REASON", reason);
    }

    /**
     * Throws BadParameterException rather than returning a default when REASON cannot be read as a
     * string.
     */
    public String getReason() throws BadParameterException {
        return getParameterAsString("REASON");
    }

}
