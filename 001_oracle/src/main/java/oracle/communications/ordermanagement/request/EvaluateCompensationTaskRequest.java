/*
 * Order request that adds only the compensation-task evaluation request name to its base; the
 * constructor passes its arguments to the superclass as user ID first, then client type.
 */
package oracle.communications.ordermanagement.request;

import com.brivanex.oms.request.BaseOrderRequest;

public class EvaluateCompensationTaskRequest extends BaseOrderRequest {

    private static final long serialVersionUID = 1L;

    public EvaluateCompensationTaskRequest(int clientType, String userID) {
        super(RequestNameKeys.EVALUATE_COMPENSATION_TASK_REQUEST, userID, clientType);
    }

}
