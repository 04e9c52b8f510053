package oracle.communications.ordermanagement.request;

/**
 * An API Request to retry order orchestration upon a failure.
 */
public class RetryOrderRequest extends OrchestrationOrderRequest {
    private static final long serialVersionUID = 1L;
    
    /**
     * This is routed by RETRY_ORDER_REQUEST, which is the RetryOrderHandler class name.
     */
    public RetryOrderRequest(int clientType, String userID) {
        super(RequestNameKeys.RETRY_ORDER_REQUEST, clientType, userID);
    }
}
