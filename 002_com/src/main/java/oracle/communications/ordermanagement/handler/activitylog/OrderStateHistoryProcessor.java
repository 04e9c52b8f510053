/*
 * Supplies the order state history part of an activity log. It copies the order id, client type,
 * user id and locale from the incoming GetActivityLogRequest into an OrderStateHistoryRequest. It
 * runs that request through a new OrderStateHistoryHandlerEJB with the caller's user info. The
 * response then turns its entries into the returned set of OrderStateHistoryLog objects.
 */
package oracle.communications.ordermanagement.handler.activitylog;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.orderstatehistory.OrderStateHistoryHandlerEJB;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.OrderStateHistoryRequest;
import com.brivanex.oms.response.OrderStateHistoryResponse;

import java.util.Set;

import oracle.communications.ordermanagement.request.GetActivityLogRequest;
import oracle.communications.ordermanagement.response.activitylog.OrderStateHistoryLog;
import oracle.communications.ordermanagement.userinfo.UserInfo;

/**
 * Processor retrieving Order state history information.
 * This processor handles ActivityLogType.ORDER_STATE_HISTORY log type.
 */
public class OrderStateHistoryProcessor extends ActivityLogProcessor<OrderStateHistoryLog>{
    /**
     * {@inheritDoc}
     * @return ActivityLogType.ORDER_STATE_HISTORY
     */
    @Override
    public GetActivityLogRequest.ActivityLogType getActivityLogType() {
        // Identifies the single log type this processor serves; process does not check the request
        // against it.
        return GetActivityLogRequest.ActivityLogType.ORDER_STATE_HISTORY;
    }

    /**
     * {@inheritDoc}
     * Uses the OrderStateHistoryHandlerEJB handler to retrieve information,
     * then translates entries into a set of OrderStateHistoryLog instances.
     */
    @Override
    public Set<OrderStateHistoryLog> process(
        GetActivityLogRequest getActivityLogRequest,
        UserInfo userInformation) throws BadParameterException, OMSException {
        long orderId = getActivityLogRequest.getOrderId();

        // The client type and user id are passed to the constructor, while the order id and locale
        // are set afterwards.
        OrderStateHistoryRequest orderStateHistoryRequest =
            new OrderStateHistoryRequest(getActivityLogRequest.getClientType(),
                                         getActivityLogRequest.getUserID());
        orderStateHistoryRequest.setOrderID(orderId);
        // The locale is forwarded as given, and no default is substituted here.
        orderStateHistoryRequest.setLocale(getActivityLogRequest.getLocale());

        // A fresh handler is created on each call, so the processor keeps no state between calls.
        OrderStateHistoryHandlerEJB orderStateHistoryHandler =
            new OrderStateHistoryHandlerEJB();
        // The cast assumes the handler answers with an OrderStateHistoryResponse; any other
        // response type fails with a ClassCastException. BadParameterException and OMSException
        // from the handler pass straight to the caller.
        OrderStateHistoryResponse orderStateHistoryResponse =
            (OrderStateHistoryResponse)orderStateHistoryHandler.processRequest(orderStateHistoryRequest,
                                                                               userInformation);
        // The response, not this processor, builds the log entries.
        return orderStateHistoryResponse.toActivityLogs();
    }
}
