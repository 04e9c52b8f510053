/*
 * Activity log entry for an amendment to an order: the constructor fixes the amendment order ID,
 * status and received time, while version and the compensation start and complete times are filled
 * in afterwards through setters. Every field, including the later-set ones, feeds toString, equals
 * and hashCode.
 */
package oracle.communications.ordermanagement.response.activitylog;

import java.sql.Timestamp;

import oracle.communications.ordermanagement.request.GetActivityLogRequest;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class AmendmentLog extends AbstractActivityLog {
    private long amendmentOrderId;
    private String status;
    private int version;
    private Timestamp compensationStartTimestamp;
    private Timestamp compensationCompleteTimestamp;

    /**
     * Version starts at 0 and both compensation timestamps at null until their setters run; the
     * received timestamp becomes the base timestamp and the local index is NO_INDEX.
     */
    public AmendmentLog(final long orderId,
                        final long amendmentOrderId,
                        final String status,
                        final Timestamp receivedTimestamp) {
        super(orderId, receivedTimestamp);
        this.amendmentOrderId = amendmentOrderId;
        this.status = status;
    }

    @Override
    public GetActivityLogRequest.ActivityLogType getActivityLogType() {
        return GetActivityLogRequest.ActivityLogType.AMENDMENT;
    }

    public long getAmendmentOrderId() {
        return amendmentOrderId;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Alias for the base timestamp, which the constructor fills from receivedTimestamp.
     */
    public Timestamp getReceivedStartTimestamp() {
        return getTimestamp();
    }

    /**
     * Can be called any time after construction; a null here prints as null in toString.
     */
    public void setCompensationStartTimestamp(Timestamp compensationStartTimestamp) {
        this.compensationStartTimestamp = compensationStartTimestamp;
    }

    public Timestamp getCompensationStartTimestamp() {
        return compensationStartTimestamp;
    }

    /**
     * Version is a plain int with no range check.
     */
    public void setVersion(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    public void setCompensationCompleteTimestamp(Timestamp compensationCompleteTimestamp) {
        this.compensationCompleteTimestamp = compensationCompleteTimestamp;
    }

    public Timestamp getCompensationCompleteTimestamp() {
        return compensationCompleteTimestamp;
    }

    /**
     * The received timestamp is formatted without a null guard, so it must be non-null here.
     */
    @Override
    public String toString() {
        // compensation timestamps are optional and may not have been set
        return String.format("AmendmentLog [amendmentOrderId=%s, status=%s, version=%s, compensationStartTimestamp=%s, compensationCompleteTimestamp=%s, getOrderId()=%s, getTimestamp()=%s]",
                             amendmentOrderId,
                             status,
                             version,
                             compensationStartTimestamp == null ? null : DATE_FORMATTER.format(compensationStartTimestamp),
                             compensationCompleteTimestamp == null ? null : DATE_FORMATTER.format(compensationCompleteTimestamp),
                             getOrderId(),
                             DATE_FORMATTER.format(getTimestamp()));
    }

    /**
     * Mixes in the mutable version and compensation timestamps, so an entry already in a
     * hash-based set must not have these setters called, or it will sit in the wrong bucket.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder().appendSuper(super.hashCode())
                                    .append(amendmentOrderId)
                                    .append(status)
                                    .append(version)
                                    .append(compensationCompleteTimestamp)
                                    .append(compensationStartTimestamp)
                                    .toHashCode();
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

        AmendmentLog amendmentLog = (AmendmentLog) obj;
        // super.equals repeats the null, identity and class checks, then compares order ID, index
        // and timestamp before the amendment fields.
        return new EqualsBuilder().appendSuper(super.equals(obj))
                                  .append(amendmentOrderId, amendmentLog.amendmentOrderId)
                                  .append(status, amendmentLog.status)
                                  .append(version, amendmentLog.version)
                                  .append(compensationCompleteTimestamp, amendmentLog.compensationCompleteTimestamp)
                                  .append(compensationStartTimestamp, amendmentLog.compensationStartTimestamp)
                                  .isEquals();
    }
}
