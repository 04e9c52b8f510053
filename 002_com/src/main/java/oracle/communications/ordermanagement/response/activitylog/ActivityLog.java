/*
 * Converts its implementer's data into a set of typed activity log entries.
 */
package oracle.communications.ordermanagement.response.activitylog;

import java.util.Set;

public interface ActivityLog<E extends AbstractActivityLog> {
    public Set<E> toActivityLogs();
}
