/*
 * Base value type for activity log entries: each entry holds an order ID, a timestamp and a local
 * index, and subclasses add their own fields and report their log type. Equality and hash codes
 * are built from these three fields, and each subclass appends its own fields on top, so entries
 * can be deduplicated in sets.
 */
package oracle.communications.ordermanagement.response.activitylog;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import oracle.communications.ordermanagement.request.GetActivityLogRequest;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public abstract class AbstractActivityLog implements Serializable {
    private static final long serialVersionUID = 7433473797795725428L;
    /**
     * Pattern gives month/day/year with a 12-hour clock, milliseconds and an AM/PM marker;
     * subclasses use it in toString.
     */
    protected static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss.SSS a");
    /**
     * Index stored when the two-argument constructor is used.
     */
    protected static final long NO_INDEX = -1;

    private long orderId;
    private Timestamp timestamp;
    private long localIndex;
    
    public AbstractActivityLog(final long orderId, final Timestamp timestamp) {
        this(orderId, timestamp, NO_INDEX);
    }

    public AbstractActivityLog(final long orderId, final Timestamp timestamp, final long localIndex) {
        this.orderId = orderId;
        this.timestamp = timestamp;
        this.localIndex = localIndex;
    }

    public abstract GetActivityLogRequest.ActivityLogType getActivityLogType();

    public long getOrderId() {
        return orderId;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public long getLocalIndex() {
        return localIndex;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(orderId).append(timestamp).append(localIndex).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (obj == this) {
            return true;
        } else if (obj.getClass() != this.getClass()) {
            return false;
        }

        AbstractActivityLog abstractActivityLog = (AbstractActivityLog) obj;
        return new EqualsBuilder().append(orderId, abstractActivityLog.orderId)
                                  .append(localIndex, abstractActivityLog.localIndex)
                                  .append(timestamp, abstractActivityLog.timestamp)
                                  .isEquals();
    }
    
}
