/*
 * Read-only request for an order's activity logs. The constructor stores the order ID, order
 * history ID, view ID and an EnumSet of ActivityLogType filters as request parameters, and the
 * getters read them back. An optional field path list can be added through setFieldPathList.
 */
package oracle.communications.ordermanagement.request;

import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.BaseRequest;

import java.util.EnumSet;
import java.util.List;

/**
 * Used to request activity logs for an order. 
 *
 */
public class GetActivityLogRequest extends BaseRequest {

    /**
     * Kinds of activity log a caller can choose; the EnumSet passed to the constructor selects
     * which of them are requested.
     */
    public enum ActivityLogType {
        ORDER_DATA_HISTORY, 
        ORDER_STATE_HISTORY,
        ORDER_COMPONENT,
        NOTIFICATION,
        AMENDMENT,
        PROCESS_HISTORY        
    };
    
    private static final long serialVersionUID = -4889717627821112100L;
    
    public GetActivityLogRequest(String userID, int clientType, EnumSet<ActivityLogType> activityLogFilter,
            long orderId, long orderHistoryId, long viewId) {
        super(RequestNameKeys.GET_ACTIVITY_LOG_REQUEST, userID, clientType);
        // The long values are autoboxed into the parameter map and later read back with
        // getParameterAsLong.
        this.setParameter("ORDER_ID", orderId);
        this.setParameter("ORDER_HIST_ID", orderHistoryId);
        this.setParameter("ORDER_VIEW_ID", viewId);
        // The key is spelled ACTIVIY_LOG_FILTER here and in getActivityLogFilter, so the two must
        // change together.
        this.setParameter("ACTIVIY_LOG_FILTER", activityLogFilter);
    }
    
    public long getOrderId() throws BadParameterException {
        return getParameterAsLong("ORDER_ID");
    }
    
    public long getHistoryId() throws BadParameterException {
        return getParameterAsLong("ORDER_HIST_ID");
    }
    
    public long getViewID() throws BadParameterException {
        return getParameterAsLong("ORDER_VIEW_ID");
    }
    
    public List<?> getFieldPathList() throws BadParameterException {
        return getParameterAsList("FIELD_PATH_LIST");
    }
    
    public void setFieldPathList(List<?> fieldPathList) {
        this.setParameter("FIELD_PATH_LIST", fieldPathList);
    }
    
    public EnumSet<ActivityLogType> getActivityLogFilter() throws BadParameterException {
        // This unchecked cast holds only while the constructor is the sole writer of this key and
        // always stores an EnumSet.
        return (EnumSet<ActivityLogType>)getParameterAsSet("ACTIVIY_LOG_FILTER");
    }
    
    @Override
    public boolean isReadOnly() {
        return true;
    }

}
