/*
 * Response named ACKNOWLEDGE_ORDER_COMPONENT_ERROR_RESPONSE that carries no data of its own beyond
 * what the base response holds.
 */
package oracle.communications.ordermanagement.response;

import com.brivanex.oms.response.BaseResponse;

public class AcknowledgeOrderComponentErrorResponse extends BaseResponse {
	private static final long serialVersionUID = -7062324297861699295L;

	public AcknowledgeOrderComponentErrorResponse() {
        super(
            "ACKNOWLEDGE_ORDER_COMPONENT_ERROR_RESPONSE");
    }
}
