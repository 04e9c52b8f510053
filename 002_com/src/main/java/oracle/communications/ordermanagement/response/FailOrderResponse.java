/*
 * Order transition response named FAIL_ORDER_RESPONSE; it adds nothing to its base class beyond
 * that name.
 */
package oracle.communications.ordermanagement.response;

import com.brivanex.oms.response.OrderTransitionResponse;

public class FailOrderResponse extends OrderTransitionResponse {
    private static final long serialVersionUID = 1L;

    public FailOrderResponse() {
        super("FAIL_ORDER_RESPONSE");
    }
}
