package oracle.communications.ordermanagement.request;

import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.OrderTransitionRequest;

/**
 * An API request for moving an incomplete order to pending.
 */
public class StartOrderRequest extends OrderTransitionRequest {
    private static final long serialVersionUID = 1L;

    /**
     * The literal here matches RequestNameKeys.START_ORDER_REQUEST; change both together.
     */
    public StartOrderRequest(int clientType, String userID) {
        super("oracle.communications.ordermanagement.handler.startorder.StartOrderHandler", clientType, userID);
    }
    
    /**
     * Sets a description of the reason for starting the order.
     * @param reason
     */
    public void setReason(String reason){
        setParameter("REASON", reason);
    }
    
    public String getReason() throws BadParameterException {
        return getParameterAsString("REASON");
    }
}
