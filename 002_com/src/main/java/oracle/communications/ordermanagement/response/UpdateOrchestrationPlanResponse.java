/*
 * Response to an orchestration plan update whose order ID is fixed at construction: the
 * constructor stores it under ORDER_ID through a private setter, and only the getter is public.
 */
package oracle.communications.ordermanagement.response;

import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.response.BaseResponse;

public class UpdateOrchestrationPlanResponse extends BaseResponse {
    private static final long serialVersionUID = 1L;

    public UpdateOrchestrationPlanResponse(long orderId) {
        super(ResponseNameKeys.UPDATE_ORCHESTRATION_PLAN_RESPONSE);
        setOrderID(orderId);
    }

    private void setOrderID(long orderId) {
        setParameter("ORDER_ID", orderId);
    }

    public Long getOrderID() throws BadParameterException {
        return getParameterAsLong("ORDER_ID");
    }
}
