/*
 * Retry-order response that passes the RETRY_ORDER_RESPONSE name key to its base class.
 */
package oracle.communications.ordermanagement.response;

public class RetryOrderResponse extends OrchestrationOrderResponse {
    private static final long serialVersionUID = 1L;

    public RetryOrderResponse() {
        super(ResponseNameKeys.RETRY_ORDER_RESPONSE);
    }
}
