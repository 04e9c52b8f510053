/*
 * Holds one order state change: the state name, start and completion timestamps, the user and the
 * reason. The elapsed time is computed lazily by getActualDuration. It is only computed once both
 * timestamps are set, and it is then cached in actualDuration.
 */
package com.brivanex.oms.response;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;

/**
 * Represents a single order state transition event.
 */
public class OrderStateTransaction implements Serializable {
    /**
     * Fixed so that serialized instances stay readable across builds as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1869938286044922087L;

    private String orderState = null;
    private Timestamp transitionStartDate = null;
    private Timestamp transitionCompletedDate = null;
    /**
     * Cache filled by getActualDuration. The timestamp setters do not clear it, so changing a date
     * after the first successful call leaves the old duration in place.
     */
    private Duration actualDuration = null;
    private String user = null;
    private String reason = null;

    public void setOrderState(final String inOrderState) {
        orderState = inOrderState;
    }

    public String getOrderState() {
        return orderState;
    }

    public void setTransitionStartDate(final Timestamp inTransitionStartDate) {
        transitionStartDate = inTransitionStartDate;
    }

    public Timestamp getTransitionStartDate() {
        return transitionStartDate;
    }

    public void setTransitionCompletedDate(final Timestamp inTransitionCompletedDate) {
        transitionCompletedDate = inTransitionCompletedDate;
    }

    public Timestamp getTransitionCompletedDate() {
        return transitionCompletedDate;
    }

    public Duration getActualDuration() {
        // Computes only when nothing is cached and both timestamps are non-null; otherwise it
        // returns the current value, which may be null.
        if (actualDuration == null
                && getTransitionCompletedDate() != null
                && getTransitionStartDate() != null) {
            // For example, start 10:00:00.000 and completion 10:01:30.500 give 90500 ms.
            long diffMillis = diffTime(getTransitionCompletedDate(), getTransitionStartDate());
            if (diffMillis < 0) {
                // A completion earlier than the start is clamped to zero, so the duration is never
                // negative.
                diffMillis = 0;
            }//end if

            try {
                // With 90500 ms this yields a day-time duration of 1 minute 30.5 seconds. A new
                // DatatypeFactory is obtained on each computation. If that fails the field stays
                // null, and the next call tries again.
                actualDuration = DatatypeFactory.newInstance().newDurationDayTime(diffMillis);
            } catch (DatatypeConfigurationException e) {
                // ignore and return null
            }//end try
        }//end if

        return actualDuration;
    }
    
    private long diffTime(Date dt1, Date dt2) {
        // Both values are milliseconds since the epoch; a Timestamp passes here because it extends
        // Date.
        return dt1.getTime() - dt2.getTime();
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getUser() {
        return user;
    }

    public void setReason(final String reason) {
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }
}//end class
