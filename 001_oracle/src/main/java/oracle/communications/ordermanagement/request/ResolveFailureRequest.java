package oracle.communications.ordermanagement.request;

/**
 * An API Request to resolve an order failure.
 */
public class ResolveFailureRequest extends OrchestrationOrderRequest {
    private static final long serialVersionUID = 2L;

    /**
     * Note the argument order is clientType then userID, which is the reverse of the superclass
     * call in the sibling requests.
     */
    public ResolveFailureRequest(int clientType, String userID) {
        super(RequestNameKeys.RESOLVE_FAILURE_REQUEST, clientType, userID);
    }
}
