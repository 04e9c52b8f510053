/*
 * Produces an order's data history log entries. It runs an OrderDataHistoryRequest through
 * OrderDataHistoryHandlerEJB and converts the response with toActivityLogs. The request copies the
 * client type, user and order id from the activity log request. The metadata parameter
 * "show_all_data_history_logs_for_orderdetails" and the optional field path list further shape it.
 */
package oracle.communications.ordermanagement.handler.activitylog;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.orderdatahistory.OrderDataHistoryHandlerEJB;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.OrderDataHistoryRequest;
import com.brivanex.oms.response.OrderDataHistoryResponse;

import java.util.Set;

import oracle.communications.ordermanagement.request.GetActivityLogRequest;
import oracle.communications.ordermanagement.response.activitylog.OrderDataHistoryLog;
import oracle.communications.ordermanagement.userinfo.UserInfo;

public class OrderDataHistoryProcessor extends ActivityLogProcessor<OrderDataHistoryLog> { 
    @Override
    public GetActivityLogRequest.ActivityLogType getActivityLogType() {
        return GetActivityLogRequest.ActivityLogType.ORDER_DATA_HISTORY;
    }

    @Override
    public Set<OrderDataHistoryLog> process(GetActivityLogRequest getActivityLogRequest, UserInfo userInformation)
            throws BadParameterException, OMSException {
        long orderId = getActivityLogRequest.getOrderId();

        OrderDataHistoryRequest historyRequest =
            new OrderDataHistoryRequest(getActivityLogRequest.getClientType(), getActivityLogRequest.getUserID());
        // Read from metadata on every call, so a changed parameter value takes effect on the next
        // request.
        historyRequest.setShowAllDataHistory(MetaDataManager.getMetaData()
                .getParameterAsBoolean("show_all_data_history_logs_for_orderdetails"));
        historyRequest.setOrderID(orderId);            
        // Domain id is always 0 for these requests.
        historyRequest.setRequestedDomainId(0L); 
        // Forwards the field path list only when the incoming activity log request supplies one.
        if (getActivityLogRequest.hasParameter("FIELD_PATH_LIST")){
            historyRequest.setFieldPathList(getActivityLogRequest.getFieldPathList());
        }            
        // A nonzero history id targets that one history entry, and the view id is then not set: 42
        // leads to setOrderHistID(42). With 0, the request's view id is used instead.
        if (getActivityLogRequest.getHistoryId() != 0L) {
            historyRequest.setOrderHistID(getActivityLogRequest.getHistoryId());
        }  else {
            historyRequest.setViewID(getActivityLogRequest.getViewID());                                         
        }

        OrderDataHistoryHandlerEJB orderDataHistoryHandler = new OrderDataHistoryHandlerEJB();
        OrderDataHistoryResponse orderDataHistoryResponse =
            (OrderDataHistoryResponse) orderDataHistoryHandler.processRequest(historyRequest, userInformation);
        return orderDataHistoryResponse.toActivityLogs();
    }
}
