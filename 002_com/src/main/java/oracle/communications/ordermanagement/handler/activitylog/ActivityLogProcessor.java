/*
 * Contract for one source of order activity log entries: each subclass reports the log type it
 * serves, and GetActivityLogHandler calls process only when that type appears in the request's
 * filter.
 */
package oracle.communications.ordermanagement.handler.activitylog;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.request.BadParameterException;

import java.util.Set;

import oracle.communications.ordermanagement.request.GetActivityLogRequest;
import oracle.communications.ordermanagement.response.activitylog.AbstractActivityLog;
import oracle.communications.ordermanagement.userinfo.UserInfo;

public abstract class ActivityLogProcessor<T extends AbstractActivityLog> {
    public abstract GetActivityLogRequest.ActivityLogType getActivityLogType();
    
    /**
     * Returns a set, so entries equal by their equals method are kept once per processor.
     */
    public abstract Set<T> process(GetActivityLogRequest getActivityLogRequest, UserInfo userInformation) throws BadParameterException, OMSException;
}
