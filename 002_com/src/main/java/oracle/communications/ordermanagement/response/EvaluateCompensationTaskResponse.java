/*
 * Response named EVALUATE_COMPENSATION_TASK_RESPONSE that reports an order ID, an order history ID
 * and whether a compensation task is available, keeping each value as a named base-response
 * parameter.
 */
package oracle.communications.ordermanagement.response;

import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.response.BaseResponse;

public class EvaluateCompensationTaskResponse extends BaseResponse {
    private static final long serialVersionUID = 1L;

    public EvaluateCompensationTaskResponse() {
        super("EVALUATE_COMPENSATION_TASK_RESPONSE");
    }

    /**
     * IDs are boxed to Long before storing, and the matching getters hand them back as Long
     * objects.
     */
    public void setOrderID(long id) {
        setParameter("ORDER_ID", new Long(id));
    }

    public Long getOrderID() throws BadParameterException {
        return getParameterAsLong("ORDER_ID");
    }

    public void setOrderHistID(long id) {
        setParameter("ORDER_HIST_ID", new Long(id));
    }

    public Long getOrderHistID() throws BadParameterException {
        return getParameterAsLong("ORDER_HIST_ID");
    }

    public void setCompensationTaskAvailable(boolean available)
            throws BadParameterException {
        // The flag is stored as a Boolean under COMPENSATION_TASK_AVAILABLE; once it is set, the
        // getter returns the stored value instead of its default.
        setParameter("COMPENSATION_TASK_AVAILABLE", Boolean.valueOf(available));
    }

    public boolean isCompensationTaskAvailable() throws BadParameterException {
        if (hasParameter("COMPENSATION_TASK_AVAILABLE")) {
            return getParameterAsBoolean("COMPENSATION_TASK_AVAILABLE");
        } else {
            // defaults to available when the parameter is not set
            return true;
        }
    }
}
