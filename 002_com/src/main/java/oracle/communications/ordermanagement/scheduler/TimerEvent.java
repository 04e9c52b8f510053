/*
 * Represents one scheduled timer event: an identity made of event id, timer id and order id,
 * paired with an expiry date. The identity lives in the nested Key, which supplies equality,
 * hashing and a total ordering. TimerEvent passes equals and hashCode through to that key, so two
 * events with the same key are equal whatever their expiry. All fields of both types are final and
 * both are serializable.
 */
package oracle.communications.ordermanagement.scheduler;

import java.io.Serializable;
import java.util.Date;

public class TimerEvent implements Serializable, Comparable<TimerEvent> {

    private static final long serialVersionUID = 1L;

    private final Key key;
    private final Date expire;

    public static class Key implements Serializable, Comparable<Key>  {

        private static final long serialVersionUID = 1L;

        private final String eventId;
        private final String timerId;
        private final long orderId;
        /**
         * The hash is computed once in the constructor and only returned by hashCode. This holds
         * because all three identity fields are final.
         */
        private final int hashCode;

        public Key(String eventId, String timerId, long orderId) {
            this.eventId = eventId;
            this.timerId = timerId;
            this.orderId = orderId;
            // Requires non-null eventId and timerId, since their hashCode is called here. The cast
            // keeps only the low 32 bits of orderId, so orders 1 and 4294967297 contribute the
            // same amount; equals still tells them apart.
            this.hashCode = this.eventId.hashCode() + 37 * (int) orderId + 17 * this.timerId.hashCode();
        }

        public String getEventId() {
            return eventId;
        }

        public String getTimerId() {
            return timerId;
        }

        public long getOrderId() {
            return orderId;
        }

        @Override
        public boolean equals(Object other) {
            if (other instanceof Key) {
                Key otherKey = (Key) other;
                return otherKey.getEventId().equals(this.getEventId())
                        && otherKey.getOrderId() == this.getOrderId()
                        && otherKey.getTimerId().equals(this.getTimerId());
            }
            return false;
        }

        @Override
        public int hashCode() {
            return hashCode;
        }

        @Override
        public String toString() {
            return "eventId=" + eventId + "; orderId=" + orderId + "; timerId=" + timerId;
        }

        @Override
        public int compareTo(Key other) {
            // Orders by eventId, then orderId, then timerId. It returns 0 exactly when equals is
            // true, so keys behave alike in sorted and hashed collections.
            int result = eventId.compareTo(other.getEventId());
            if (result != 0) {
                return result;
            }
            result = Long.compare(orderId, other.getOrderId());
            if (result != 0) {
                return result;
            }
            return timerId.compareTo(other.getTimerId());
        }
    }

    public TimerEvent(String eventId, String timerId, long orderId, Date expire) {
        this(new Key(eventId, timerId, orderId), expire);
    }

    /**
     * The key is stored as given, so an event rebuilt with a new expiry keeps the same identity.
     */
    public TimerEvent(Key timerEventKey, Date expire) {
        super();
        this.key = timerEventKey;
        this.expire = expire;
    }

    public Date getExpire() {
        return expire;
    }

    public Key getKey() {
        return key;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof TimerEvent) {
            return ((TimerEvent) other).getKey().equals(getKey());
        }
        return false;
    }

    @Override
    public String toString() {
        return "TimerEvent: " + key + "; expire=" + getExpire();
    }

    @Override
    public int compareTo(TimerEvent other) {
        // Sorts by expiry first and uses the key only to break ties, so a TreeSet of events
        // iterates earliest first. Because equals ignores expiry, two events with one key but
        // different expiries compare non-zero yet are equal.
        int result = Long.compare(getExpire().getTime(), other.getExpire().getTime());
        if (result != 0) {
            return result;
        }
        return key.compareTo(other.key);
    }
}
