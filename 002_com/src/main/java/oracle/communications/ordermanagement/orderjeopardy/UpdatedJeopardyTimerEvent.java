package oracle.communications.ordermanagement.orderjeopardy;

import java.util.Date;

/**
 * A bean to bundle the values of Order Jeopardy Timer to Order Jeopardy Mnemonic, after the timer date is updated.
 */
public class UpdatedJeopardyTimerEvent {
    /**
     * Holds one timer row returned by the update procedure: its event id, threshold mnemonic and
     * new expiry.
     */
    private long notificationId;
    private String internalMnemonic;
    private Date expireDate;

    /**
     * Create a Order Jeopardy Timer to Mnemonic bundle, with the given Order Jeopardy notification Id, internal
     * Mnemonic and timer expire date.
     *
     * @param notificationId Order Jeopardy notification Id of the timer.
     * @param internalMnemonic the internal mnemonic of the Order Jeopardy threshold
     * @param expireDate the expired date/time of the Order jeopardy timer.
     */
    public UpdatedJeopardyTimerEvent(long notificationId, String internalMnemonic, Date expireDate) {
        this.notificationId = notificationId;
        this.internalMnemonic = internalMnemonic;
        this.expireDate = expireDate;
    }

    /**
     * Get the Order Jeopardy notification Id of the timer.
     * @return the Order Jeopardy notification Id of the timer.
     */
    public long getNotificationId() {
        return notificationId;
    }

    /**
     * Set the Order Jeopardy notification Id.
     * @param notificationId the Order Jeopardy notification Id.
     */
    public void setNotificationId(long notificationId) {
        this.notificationId = notificationId;
    }

    /**
     * Get the internal Mnemonic of the Order Jeopardy threshold.
     * @return the internal Mnemonic of the Order Jeopardy threshold.
     */
    public String getInternalMnemonic() {
        return this.internalMnemonic;
    }

    /**
     * Set the internal Mnemonic of the Order Jeopardy threshold.
     * @param internalMnemonic the internal Mnemonic of the Order Jeopardy threshold.
     */
    public void setInternalMnemonic(String internalMnemonic) {
        this.internalMnemonic = internalMnemonic;
    }

    /**
     * Get the expire date/time of the Order Jeopardy timer.
     * @return the expire date/time of the Order Jeopardy timer.
     */
    public Date getExpireDate() {
        return this.expireDate;
    }

    /**
     * Set the expire date/time of the Order Jeopardy timer.
     * @param expireDate the expire date/time of the Order Jeopardy timer.
     */
    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    /**
     * Overrides the toString() method.
     */
    @Override
    public String toString() {
        // %tc prints the full date and time. A null expireDate prints "null" rather than throwing.
        return String.format(
            "UpdatedJeopardyTimerEvent[notificationId=[%d], internalMnemonic=[%s], expireData=[%tc]]",
            notificationId,
            internalMnemonic,
            expireDate);
    }
}
