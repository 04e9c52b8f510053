package oracle.communications.ordermanagement.model.systemerror;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Source and ancillary IDs are boxed Long and may be null when an error has no such source; the
 * sequence ID and total are primitives and always present.
 */
public interface SystemError {

    /**
     * Get the system error sequence ID.
     * @return the system error sequence ID.
     */
    long getSequenceId();

    /**
     * Get the event type of the system error.
     * @return the event type of the system error.
     */
    Type getEventType();

    /**
     * Get the source (also called ID 1) ID of the system error.
     * @return the source (also called ID 1) ID of the system error.
     */
    Long getSourceId();

    /**
     * Get the source type (also called Type 1) of the system error.
     * @return the source type (also called Type 1) of the system error.
     */
    String getType1();

    /**
     * Get the ancillary or additional source ID (also called ID 2) of the system error.
     * @return the ancillary or additional source ID (also called ID 2) of the system error.
     */
    Long getAncillarySourceId();

    /**
     * Get the ancillary or additional source type (also called Type 2) of the system error.
     * @return the ancillary or additional source type (also called Type 2) of the system error.
     */
    String getType2();

    /**
     * Get the event time stamp of the system error.
     * @return the event time stamp of the system error.
     */
    Date getEventTimeStamp();

    /**
     * Get the event text of the system error.
     * @return the event text of the system error.
     */
    String getEventText();

    /**
     * Gets whether or not the system error has been cleared by a client.
     * @return true if the system error has been cleared; false otherwise.
     */
    boolean isCleared();

    /**
     * Get the user name of the user that caused this system error.
     * @return the user name of the user that caused this system error.
     */
    String getUserName();

    /**
     * Get the variable data text of the system error.
     * @return the variable data text of the system error.
     */
    String getText1();

    /**
     * Get the variable data text of the system error.
     * @return the variable data text of the system error.
     */
    String getText2();

    /**
     * Get the system error total.
     * @return the system error total.
     */
    long getTotal();

    /**
     * Enumeration of system error types.
     */
    enum Type {

        /**
         * A type representing a notification event type.
         */
        NOTIFICATION("NOTIF"),

        /**
         * A type representing a rule event type.
         */
        RULE("RULE");

        private final String typeCode;
        private final String stringRepresentation;

        /**
         * The display form is derived from the constant name, not the code: RULE becomes "Rule"
         * and NOTIFICATION becomes "Notification".
         */
        Type(final String typeCode) {
            this.typeCode = typeCode;
            stringRepresentation = StringUtils.capitalize(name().toLowerCase());
        }

        /**
         * Get the type code for the event type.
         * @return the type code for the event type.
         */
        public String getTypeCode() {
            return typeCode;
        }

        /**
         * Returns the capitalized display name, so persist or compare with getTypeCode() instead;
         * toString() of NOTIFICATION gives "Notification" while its code is "NOTIF".
         */
        @Override
        public String toString() {
            return stringRepresentation;
        }

        /**
         * Get the Type corresponding to the given type code.
         * @param typeCode the type code.
         * @return the Type corresponding to the given type code, or null if none matches.
         */
        public static Type fromTypeCode(final String typeCode) {
            // Matching is exact and case-sensitive on the type code, so "notif" or "Notification"
            // do not match NOTIFICATION.
            for (final Type type : values()) {
                if (type.typeCode.equals(typeCode)) {
                    return type;
                }
            }
            // Callers must handle null here: an unknown code, or a null argument, yields no match
            // rather than an exception.
            return null;
        }
    }

}
