/*
 * Gathers an order's activity logs from several sources into one time-ordered list. A static set
 * of six processors is shared by all handler instances. Each processor whose type is in the
 * request filter is called in turn, and its results are appended. HashSet iteration order is
 * unspecified, so the final sort alone fixes the output order. Any exception, including one from a
 * single processor, is wrapped in OMSException, so no partial list is returned.
 */
package oracle.communications.ordermanagement.handler.activitylog;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.Response;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.communications.ordermanagement.request.GetActivityLogRequest;
import oracle.communications.ordermanagement.response.GetActivityLogResponse;
import oracle.communications.ordermanagement.response.activitylog.AbstractActivityLog;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetActivityLogHandler extends AbstractHandlerEJB {
    private static final Log LOG = LogFactory.getLog(GetActivityLogHandler.class);

    /**
     * Built once at class load; a new log source must be added here and have its type present in
     * the request filter to be used.
     */
    private static final Set<ActivityLogProcessor<?>> ACTIVITY_LOG_PROCESSORS;
    static {
        ACTIVITY_LOG_PROCESSORS = new HashSet<ActivityLogProcessor<?>>();
        ACTIVITY_LOG_PROCESSORS.add(new OrderDataHistoryProcessor());
        ACTIVITY_LOG_PROCESSORS.add(new OrderStateHistoryProcessor());
        ACTIVITY_LOG_PROCESSORS.add(new OrderComponentProcessor());
        ACTIVITY_LOG_PROCESSORS.add(new NotificationProcessor());
        ACTIVITY_LOG_PROCESSORS.add(new AmendmentProcessor());
        ACTIVITY_LOG_PROCESSORS.add(new ProcessHistoryProcessor());
    }

    @Override
    public Response process(Request request) throws OMSException, SQLException, ProxyException {
        GetActivityLogRequest getActivityLogRequest = (GetActivityLogRequest) request;

        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Retrieving Activity Logs - orderId=[%s], filter=[%s]",
                        getActivityLogRequest.getOrderId(), getActivityLogRequest.getActivityLogFilter()));
            }
            
            List<AbstractActivityLog> activityLogs = new ArrayList<AbstractActivityLog>();
            EnumSet<GetActivityLogRequest.ActivityLogType> activityLogFilter = getActivityLogRequest.getActivityLogFilter();

            for (ActivityLogProcessor<?> activityLogProcessor : ACTIVITY_LOG_PROCESSORS) {
                // Types missing from the filter are skipped entirely, so an empty filter yields an
                // empty response.
                if (activityLogFilter.contains(activityLogProcessor.getActivityLogType())) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(String.format("Retrieving [%s] activity logs - orderId=[%s]",
                                activityLogProcessor.getActivityLogType(), getActivityLogRequest.getOrderId()));
                    }
                    Set<? extends AbstractActivityLog> processedActivityLogs = activityLogProcessor.process(getActivityLogRequest, getUserInfo());
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(String.format("Completed Retrieving [%s] activity logs (size=[%s]) - orderId=[%s]",
                                activityLogProcessor.getActivityLogType(), processedActivityLogs.size(), getActivityLogRequest.getOrderId()));
                    }                    
                    // Duplicates within one processor were already merged by its set, but the list
                    // keeps every entry across processors.
                    activityLogs.addAll(processedActivityLogs);
                }
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Completed retreiving Activity Logs - orderId=[%s], filter=[%s], #logs=[%s]",
                      getActivityLogRequest.getOrderId(), getActivityLogRequest.getActivityLogFilter(), activityLogs.size()));
            }
            
            // Sorted by timestamp. Ties across types are ordered by type, and ties between
            // logs of the same type fall back to localIndex.
            Collections.sort(activityLogs, new Comparator<AbstractActivityLog>() {
                @Override
                public int compare(AbstractActivityLog a, AbstractActivityLog b) {
                    // A null timestamp would throw here, and the catch below turns that into
                    // OMSException. For example, two logs with equal timestamps and the same type,
                    // with localIndex 3 and 7, sort 3 first.
                    int result = a.getTimestamp().compareTo(b.getTimestamp());
                    if (result == 0) {
                        result = a.getActivityLogType().compareTo(b.getActivityLogType());
                    }
                    if (result == 0) {
                        // Long.compare avoids the overflow that subtracting two long indexes could
                        // cause.
                        return Long.compare(a.getLocalIndex(), b.getLocalIndex());
                    }
                    return result;
                }                
            });
            return new GetActivityLogResponse(activityLogs);
        } catch (Exception ex) {
            // Keeps the underlying message in the text and the exception as the cause.
            throw new OMSException(String.format("Failed to retrieve Activity Logs [%s]", ex.getMessage()), ex);
        }
    }

}
