/*
 * Read-only request for an order's activity log. The constructor stores the order, history and
 * view ids and the log-type filter as named parameters, and typed getters read them back by the
 * same keys. A field path list can be added afterwards through its setter.
 */
package oracle.communications.ordermanagement.request;

import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.BaseRequest;

import java.util.EnumSet;
import java.util.List;

public class GetActivityLogRequest extends BaseRequest {

	private static final long serialVersionUID = -4889717627821112100L;
	
	/**
	 * Values placed in the filter set, which is stored under ACTIVIY_LOG_FILTER.
	 */
	public enum ActivityLogType{
		ORDER_DATA_HISTORY,
		ORDER_STATE_HISTORY,
		ORDER_COMPONENT,
		NOTIFICATION,
		AMENDMENT,
		PROCESS_HISTORY
	}

	public GetActivityLogRequest(String userID, int clientType,EnumSet<ActivityLogType> activityLogFilter, long orderId,long orderHistoryId,long orderViewId)
	{
		super(RequestNameKeys.GET_ACTIVITY_LOG_REQUEST, userID, clientType);
		setParameter("ORDER_ID", orderId);
		setParameter("ORDER_HIST_ID", orderHistoryId);
		setParameter("ORDER_VIEW_ID", orderViewId);
		// getActivityLogFilter reads this exact key string, so the two literals must stay
		// identical or the filter can't be found.
		setParameter("ACTIVIY_LOG_FILTER", activityLogFilter);
	}

	public long getOrderId() throws BadParameterException
	{
		return getParameterAsLong("ORDER_ID");
	}


	public long getHistoryId() throws BadParameterException {
		return getParameterAsLong("ORDER_HIST_ID");
	}
    public long getViewID() throws BadParameterException
    {
        return getParameterAsLong("ORDER_VIEW_ID");
    }

	/**
	 * FIELD_PATH_LIST is stored only by setFieldPathList; the constructor never sets it.
	 */
	public List<?> getFieldPathList() throws BadParameterException
	{
		return getParameterAsList("FIELD_PATH_LIST");
	}

	public void setFieldPathList(List<?> fieldPathList)
	{
		setParameter("FIELD_PATH_LIST",fieldPathList);
	}

	@SuppressWarnings("unchecked")
	public EnumSet<ActivityLogType> getActivityLogFilter() throws BadParameterException{
		// The unchecked cast depends on the constructor having stored an EnumSet of
		// ActivityLogType under this key.
		return (EnumSet<ActivityLogType>)getParameterAsSet("ACTIVIY_LOG_FILTER");
	}
	
	@Override
	public boolean isReadOnly() {
		return true;
	}
}
