/*
 * Holds one system error record: four identity fields fixed by the constructor, plus optional
 * source, type, text, count and cleared details filled in afterwards through setters, all exposed
 * through the SystemError getters. Equality and hashing rest on the sequence ID alone, so two
 * records with the same ID but different details count as equal and land in the same hash bucket.
 * The hash is computed lazily and cached in a transient field.
 */
package oracle.communications.ordermanagement.model.systemerror;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Implementation of SystemError.
 */
public class SystemErrorImpl implements SystemError, Serializable {

    private static final long serialVersionUID = 608462818115807177L;
    private final long sequenceId;
    private final String userName;
    private final Date timeStamp;
    private final String eventText;

    private Type eventType;
    private Long id1;
    private String type1;
    private Long id2;
    private String type2;
    private boolean cleared;
    private String text1;
    private String text2;
    /**
     * Defaults to one, so a record whose count is never set reports a single occurrence.
     */
    private long total = 1L;

    /**
     * Zero means not yet computed; being transient, it resets to zero on deserialization and is
     * rebuilt on the next hashCode call.
     */
    private transient int hashCode;

    /**
     * Create a new SystemErrorImpl object.
     *
     * @param sequenceId the sequence ID
     * @param userName   the user name
     * @param timeStamp  the system error time stamp
     * @param eventText  the event text
     */
    public SystemErrorImpl(final long sequenceId, final String userName, final Date timeStamp, final String eventText) {
        // Validate.notNull throws NullPointerException with the given message, so the object is
        // never built with a null user name or time stamp.
        Validate.notNull(userName, "User name is null.");
        Validate.notNull(timeStamp, "Event time stamp is null.");
        Validate.notNull(userName, "Event text is null.");
        this.sequenceId = sequenceId;
        this.userName = userName;
        this.timeStamp = timeStamp;
        this.eventText = eventText;
    }

    /**
     * These setters leave the sequence ID untouched, so changing any of them never alters equals
     * or hashCode and the object stays in place inside hash-based collections.
     */
    public void setEventType(final Type eventType) {
        this.eventType = eventType;
    }

    public void setId1(final Long id1) {
        this.id1 = id1;
    }

    public void setType1(final String type1) {
        this.type1 = type1;
    }

    public void setId2(final Long id2) {
        this.id2 = id2;
    }

    public void setType2(final String type2) {
        this.type2 = type2;
    }

    public void setCleared(final boolean cleared) {
        this.cleared = cleared;
    }

    public void setText1(final String text1) {
        this.text1 = text1;
    }

    public void setText2(final String text2) {
        this.text2 = text2;
    }

    public void setTotal(final long total) {
        this.total = total;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // The instanceof check also rejects null, and other SystemError implementations are never
        // equal to this one even when they carry the same sequence ID.
        if (!(o instanceof SystemErrorImpl)) {
            return false;
        }
        final SystemError other = (SystemErrorImpl) o;
        return sequenceId == other.getSequenceId();
    }

    @Override
    public int hashCode() {
        // If the built hash itself comes out as zero, it is simply recomputed on every call; the
        // result stays the same because sequenceId is final.
        if (hashCode == 0) {
            hashCode = new HashCodeBuilder().
                    append(sequenceId).
                    toHashCode();
        }
        return hashCode;
    }

    @Override
    public String toString() {
        // Lists every field, including the mutable ones, so the text can differ between two
        // objects that are equal.
        return new ToStringBuilder(this).
                append("sequence ID", sequenceId).
                append("user name", userName).
                append("time stamp", timeStamp).
                append("event type", eventType).
                append("ID 1", id1).
                append("type 1", type1).
                append("ID 2", id2).
                append("type 2", type2).
                append("text 1", text1).
                append("text2", text2).
                append("event text", eventText).
                append("total", total).
                append("cleared", cleared).
                toString();
    }

    @Override
    public long getSequenceId() {
        return sequenceId;
    }

    @Override
    public Type getEventType() {
        return eventType;
    }

    @Override
    public Long getSourceId() {
        return id1;
    }

    @Override
    public String getType1() {
        return type1;
    }

    @Override
    public Long getAncillarySourceId() {
        return id2;
    }

    @Override
    public String getType2() {
        return type2;
    }

    @Override
    public Date getEventTimeStamp() {
        return timeStamp;
    }

    @Override
    public String getEventText() {
        return eventText;
    }

    @Override
    public boolean isCleared() {
        return cleared;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public String getText1() {
        return text1;
    }

    @Override
    public String getText2() {
        return text2;
    }

    @Override
    public long getTotal() {
        return total;
    }
}
