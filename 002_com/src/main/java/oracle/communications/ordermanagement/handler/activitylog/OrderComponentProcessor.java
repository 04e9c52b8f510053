/*
 * Produces an order's component log entries from its orchestration plan. It calls
 * GetOrchestrationPlanHandlerEJB with the caller's user and client type and converts the response
 * with toActivityLogs.
 */
package oracle.communications.ordermanagement.handler.activitylog;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.request.BadParameterException;

import java.util.Set;

import oracle.communications.ordermanagement.handler.orchestration.GetOrchestrationPlanHandlerEJB;
import oracle.communications.ordermanagement.request.GetActivityLogRequest;
import oracle.communications.ordermanagement.request.GetOrchestrationPlanRequest;
import oracle.communications.ordermanagement.response.GetOrchestrationPlanResponse;
import oracle.communications.ordermanagement.response.activitylog.OrderComponentLog;
import oracle.communications.ordermanagement.userinfo.UserInfo;

public class OrderComponentProcessor extends ActivityLogProcessor<OrderComponentLog> { 
    @Override
    public GetActivityLogRequest.ActivityLogType getActivityLogType() {
        return GetActivityLogRequest.ActivityLogType.ORDER_COMPONENT;
    }

    @Override
    public Set<OrderComponentLog> process(GetActivityLogRequest getActivityLogRequest, UserInfo userInformation)
            throws BadParameterException, OMSException {
        long orderId = getActivityLogRequest.getOrderId();

        // This constructor takes the user id before the client type, unlike the other request
        // types used by these processors.
        GetOrchestrationPlanRequest orchestrationPlanRequest =
            new GetOrchestrationPlanRequest(getActivityLogRequest.getUserID(), getActivityLogRequest.getClientType(), orderId);
        // The generated plan is not requested; only what toActivityLogs reads from the response is
        // needed.
        orchestrationPlanRequest.setGeneratedPlanRequired(false); 
        GetOrchestrationPlanHandlerEJB orchestrationPlanHandler = new GetOrchestrationPlanHandlerEJB();
        GetOrchestrationPlanResponse orchestrationPlanResponse =
            (GetOrchestrationPlanResponse) orchestrationPlanHandler.processRequest(orchestrationPlanRequest, userInformation);
        return orchestrationPlanResponse.toActivityLogs();
    }
}
