/*
 * Supplies the process history part of an activity log, following the same steps as the order
 * state history processor. It builds an OrderProcessHistoryRequest from the order id, client type,
 * user id and locale of the GetActivityLogRequest. It sends that request to a new
 * OrderProcessHistoryHandlerEJB with the caller's user info. It returns the ProcessHistoryLog set
 * that the response produces.
 */
package oracle.communications.ordermanagement.handler.activitylog;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.orderprocesshistory.OrderProcessHistoryHandlerEJB;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.OrderProcessHistoryRequest;
import com.brivanex.oms.response.OrderProcessHistoryResponse;

import java.util.Set;

import oracle.communications.ordermanagement.request.GetActivityLogRequest;
import oracle.communications.ordermanagement.response.activitylog.ProcessHistoryLog;
import oracle.communications.ordermanagement.userinfo.UserInfo;

/**
 * Processor retrieving Order process history information.
 * This processor handles ActivityLogType.PROCESS_HISTORY log type.
 */
public class ProcessHistoryProcessor extends ActivityLogProcessor<ProcessHistoryLog>{
    /**
     * {@inheritDoc}
     * @return ActivityLogType.PROCESS_HISTORY
     */
    @Override
    public GetActivityLogRequest.ActivityLogType getActivityLogType() {
        // The log type key for this processor; process itself never looks at the requested type.
        return GetActivityLogRequest.ActivityLogType.PROCESS_HISTORY;
    }

    /**
     * {@inheritDoc}
     * Uses the OrderProcessHistoryHandlerEJB handler to retrieve information,
     * then translates entries into a set of ProcessHistoryLog instances.
     */
    @Override
    public Set<ProcessHistoryLog> process(
        GetActivityLogRequest getActivityLogRequest,
        UserInfo userInformation) throws BadParameterException, OMSException {
        long orderId = getActivityLogRequest.getOrderId();

        // The request is built in two stages: caller identity in the constructor, then order id
        // and locale through setters.
        OrderProcessHistoryRequest orderProcessHistoryRequest =
            new OrderProcessHistoryRequest(getActivityLogRequest.getClientType(),
                                         getActivityLogRequest.getUserID());
        orderProcessHistoryRequest.setOrderID(orderId);
        // The locale is copied unchanged from the activity log request.
        orderProcessHistoryRequest.setLocale(getActivityLogRequest.getLocale());

        // A handler instance is made per call, so nothing is shared between requests here.
        OrderProcessHistoryHandlerEJB orderProcessHistoryHandler =
            new OrderProcessHistoryHandlerEJB();
        // The handler result is cast to OrderProcessHistoryResponse, and an unexpected type raises
        // ClassCastException. Exceptions that the handler declares are not caught.
        OrderProcessHistoryResponse orderProcessHistoryResponse =
            (OrderProcessHistoryResponse)orderProcessHistoryHandler.processRequest(orderProcessHistoryRequest,
                                                                                   userInformation);
        // Converting entries into ProcessHistoryLog objects is left to the response.
        return orderProcessHistoryResponse.toActivityLogs();
    }
}
