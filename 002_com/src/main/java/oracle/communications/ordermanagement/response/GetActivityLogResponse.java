package oracle.communications.ordermanagement.response;

import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.response.BaseResponse;

import java.util.List;

import oracle.communications.ordermanagement.response.activitylog.AbstractActivityLog;

/**
 * Response of getActivityLog method.
 * 
 */
public class GetActivityLogResponse extends BaseResponse {
    /**
     * Unique serialization ID of the response type.
     */
    private static final long serialVersionUID = -4668790839543208779L;

    /**
     * @param activityLogs
     *            activity log list to set.
     */
    public GetActivityLogResponse(final List<AbstractActivityLog> activityLogs) {
        // The list is stored as given under the parameter name read by getActivityLogs.
        super("GET_ACTIVITY_LOG_RESPONSE");
        setParameter("ACTIVITY_LOGS", activityLogs);
    }

    /**
     * @return the activity logs list.
     * @throws BadParameterException
     *             if the activity logs parameter cannot be read as a list.
     */
    public List<AbstractActivityLog> getActivityLogs()
            throws BadParameterException {
        return getParameterAsList("ACTIVITY_LOGS");
    }
}
